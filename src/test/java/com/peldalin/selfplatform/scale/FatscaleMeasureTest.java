/*
 * Drives the scale tile's screens under Robolectric through the ScaleTests helpers. Each test
 * opens FatscaleActivity from the home grid, then acts on member pages, dialogs and child screens
 * by following the intents each screen starts. Readings come from a ScaleStandIn that the test
 * loads before shaking the phone. Results are checked in three places: the page's text views, the
 * day's records read back through ExDBController, and the records HospitalServer received.
 * Profiles and records are written straight into the database before home() is called, so the
 * screens load them on start.
 */
package com.peldalin.selfplatform.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.cache.PortraitCache;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleActivity;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleHistoryActivity;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleRangeManager;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleResult;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleUserDetailActivity;
import com.peldalin.selfplatform.stubs.devices.scale.ScaleStandIn;
import com.peldalin.selfplatform.ui.activity.FatScaleConfigActivity;
import com.peldalin.selfplatform.ui.view.FatscaleDialIndicatorView;
import com.peldalin.selfplatform.ui.view.RulerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Members, profile, measuring, details, history and standards of the scale tile. */
@RunWith(RobolectricTestRunner.class)
public class FatscaleMeasureTest extends ScaleTests {

    @Test
    public void shakeMeasuresTwoMembersSavesUploadsAndOpensDetails() {
        // The arguments are sex, age and height. Each profile must later reach the scale unchanged
        // as the array {sex, age, height}.
        saveProfile(ZHANG, 1, 46, 175);
        saveProfile(LI, 2, 44, 162);
        ScaleStandIn scale = new ScaleStandIn();
        FatscaleActivity a = home();
        // Each row holds the EHR id, page name, weight, the value expected under code 5, the
        // page's BMI text and the profile the scale should get. The BMI texts match weight /
        // height²: 72.5 / 1.75² = 72.5 / 3.0625 ≈ 23.7, and 55.0 / 1.62² ≈ 21.0.
        Object[][] runs = { { ZHANG, "张三", 72.5, 21.0, "BMI:23.7", new int[] { 1, 46, 175 } },
                { LI, "李四", 55.0, 26.5, "BMI:21.0", new int[] { 2, 44, 162 } } };
        for (Object[] run : runs) {
            // The reading is on the scale before the shake. later(2500) advances the main looper
            // 2.5 s, so delayed main-thread work due by then runs first.
            scale.stepOn((Double) run[2], (Double) run[3]);
            later(2500);
            shake();
            assertTrue(scale.advertise());
            // The result arrives asynchronously, so the page's BMI text is polled. Only after it
            // matches are the weight, result text and stored records checked.
            waitFor("measured", () -> text(page(a, (String) run[1]), R.id.fat_scale_user_bmi).equals(run[4]));
            assertArrayEquals((int[]) run[5], scale.profile());
            // Weight is compared as one-decimal text, so 55.0 must appear as "55.0", not "55".
            String weight = String.format("%.1f", (Double) run[2]);
            assertEquals(weight, text(page(a, (String) run[1]), R.id.fat_scale_user_weight));
            assertEquals("健康", text(page(a, (String) run[1]), R.id.fat_scale_user_result));
            // today() also asserts that exactly eight records exist for the day. Code 6 must hold
            // the weight and code 5 the second reading.
            assertEquals(weight, today((String) run[0]).get(6));
            assertEquals(String.format("%.1f", (Double) run[3]), today((String) run[0]).get(5));
            // Upload is awaited separately from the local save: the server's code-6 records for
            // the member must contain the weight text.
            waitFor("uploaded", () -> server.signRecs((String) run[0], 6).toString().contains(weight));
            // A finished measurement must have started the detail screen, and follow() consumes
            // that intent. The right arrow then moves the pager to the next row's member.
            follow(a, FatscaleUserDetailActivity.class);
            a.findViewById(R.id.fat_scale_arrow_right).performClick();
        }
        // Neither run passes this number in, so the check covers what the measuring path stored
        // under code 10 for 张三.
        assertEquals("1594.0", today(ZHANG).get(10));
    }

    /** Confirms the "set your profile" dialog and sets the height and a portrait. */
    private void setProfile(FatscaleActivity a, String name, String height, boolean camera) {
        // The latest dialog must be the height prompt, so the caller must have just reached a
        // member without a height.
        View dlg = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(app.getString(R.string.msg_improve_height_info), text(dlg, R.id.dialog_message));
        dlg.findViewById(R.id.dialog_right_btn).performClick();
        // The dialog's right button starts the config screen for that member, whose name header
        // must match.
        FatScaleConfigActivity config = follow(a, FatScaleConfigActivity.class);
        assertEquals(name, text(config, R.id.wb_config_user));
        ((EditText) config.findViewById(R.id.wb_config_height)).setText(height);
        config.findViewById(R.id.fat_scale_config_portait).performClick();
        // Item 0 of the portrait chooser is the camera path. That path first answers an
        // image-capture request, then faces a second started-for-result activity, which both paths
        // answer with a 200×200 bitmap in the "data" extra.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        ShadowActivity sc = shadowOf(config);
        if (camera) {
            Intent capture = sc.getNextStartedActivityForResult().intent;
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
            sc.receiveResult(capture, Activity.RESULT_OK, null);
        }
        sc.receiveResult(sc.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
        config.findViewById(R.id.fat_scale_config_save).performClick();
        // Save must finish with RESULT_OK and return the user under T_WristBandUser's simple class
        // name, carrying the entered height.
        assertEquals(Activity.RESULT_OK, sc.getResultCode());
        T_WristBandUser returned = (T_WristBandUser) sc.getResultIntent()
                .getSerializableExtra(T_WristBandUser.class.getSimpleName());
        assertEquals(Integer.valueOf(height), returned.getHeight());
        assertTrue(config.isFinishing());
    }

    @Test
    public void membersWithoutProfileSetHeightAndPortrait() {
        FatscaleActivity a = home();
        // With no saved profile the first page shows "0.0" and the height prompt is already up for
        // setProfile to consume.
        assertEquals("0.0", text(page(a, "张三"), R.id.fat_scale_user_weight));
        setProfile(a, "张三", "175", false);
        // Moving to 李四's page raises the same prompt for him.
        a.findViewById(R.id.fat_scale_arrow_right).performClick();
        setProfile(a, "李四", "162", true);

        T_WristBandUser zhang = ExDBController.INSTANCE.getWristBandUser(ZHANG);
        T_WristBandUser li = ExDBController.INSTANCE.getWristBandUser(LI);
        assertEquals(Integer.valueOf(175), zhang.getHeight());
        // Age counts calendar years only: the current year minus 1980, whatever the birthday's
        // month.
        assertEquals(Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1980), zhang.getAge());
        assertEquals(Integer.valueOf(162), li.getHeight());
        // setProfile never sets sex, so 2 comes from data outside this config screen.
        assertEquals(Integer.valueOf(2), li.getSex());
        // Both portraits end up in PortraitCache: 张三's from the non-camera item and 李四's from the
        // camera.
        assertNotNull(new PortraitCache(app).get(ZHANG));
        assertNotNull(new PortraitCache(app).get(LI));

        // 王五 has no birthday: no profile can be saved for him
        a.findViewById(R.id.fat_scale_arrow_right).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_right_btn).performClick();
        FatScaleConfigActivity config = follow(a, FatScaleConfigActivity.class);
        ((EditText) config.findViewById(R.id.wb_config_height)).setText("170");
        config.findViewById(R.id.fat_scale_config_save).performClick();
        // Saving is refused with this toast and the screen stays open.
        assertEquals("请先完善身份信息", ShadowToast.getTextOfLatestToast());
        assertFalse(config.isFinishing());
    }

    /** A day's eight scale records as the scale screen stores them. */
    private static void storeToday(String ehrId, String... values) {
        // Codes are given in the order of the values. values needs at least eight entries, or
        // indexing throws.
        int[] codes = { 6, 13, 5, 10, 15, 16, 17, 18 };
        List<T_Phr_SignRec> recs = new ArrayList<T_Phr_SignRec>();
        for (int i = 0; i < codes.length; i++) {
            // Every record gets the same scaleDay() time so that today() and the screens find
            // them. The second id is "G-" plus the EHR id, and the source is "VScale".
            recs.add(new T_Phr_SignRec(null, ehrId, "G-" + ehrId, codes[i], values[i], null,
                    scaleDay().getTime(), "VScale", true));
        }
        ExDBController.INSTANCE.savingSignDatas(recs, true);
    }

    @Test
    public void detailsShowRangesAndHistoryChartsMonthsAndYears() {
        saveProfile(ZHANG, 1, 10, 140);
        saveProfile(LI, 2, 44, 162);
        // The values follow storeToday's code order, so 72.5 goes to code 6, 23.7 to 13, 21.0 to 5
        // and 1594 to 10.
        storeToday(ZHANG, "72.5", "23.7", "21.0", "1594", "57.7", "45.6", "12", "2.9");
        storeToday(LI, "55.0", "21.0", "26.5", "1209", "53.7", "40.3", "11", "2.0");
        FatscaleActivity a = home();
        FatscaleUserDetailActivity d = null;
        // Each row holds the page name, EHR id, ruler value, fat value, calories normal range and
        // calories result text.
        for (String[] m : new String[][] { { "张三", ZHANG, "72.5", "21.0", "1290.0", "偏高23.6%" }, { "李四", LI, "55.0", "26.5", "1170.0", "偏高3.3%" } }) {
            page(a, m[0]).findViewById(R.id.fat_scale_user_pie_show_details).performClick();
            d = follow(a, FatscaleUserDetailActivity.class);
            // later(600) lets the details screen's delayed work run before the ruler and dials are
            // read.
            later(600);
            assertEquals(Double.parseDouble(m[2]), ((RulerView) d.findViewById(R.id.fat_scale_detail_ruler)).getValue(), 0.001);
            FatscaleResult fat = ((FatscaleDialIndicatorView) d.findViewById(R.id.fat_scale_detail_fat)).getMeasureResult();
            // The fat dial is checked against FatscaleRangeManager.computeResult for type 5 on the
            // same user, so its range is not fixed here. The calories dial, by contrast, must show
            // fixed texts.
            FatscaleResult expected = FatscaleRangeManager.computeResult(d, 5, m[3], ExDBController.INSTANCE.getWristBandUser(m[1]));
            assertEquals(expected.getNormalRange(), fat.getNormalRange());
            assertEquals(expected.getResult(), fat.getResult());
            assertEquals(Float.parseFloat(m[3]), fat.getValue(), 0.001);
            FatscaleResult kcal = ((FatscaleDialIndicatorView) d.findViewById(R.id.fat_scale_detail_calories)).getMeasureResult();
            assertEquals(m[4], kcal.getNormalRange());
            assertEquals(m[5], kcal.getResult());
            // This is the home screen's arrow; after the loop d holds 李四's details.
            a.findViewById(R.id.fat_scale_arrow_right).performClick();
        }

        // 李四's profile edited from the details: the header names the sex
        d.findViewById(R.id.fat_scale_detail_edit).performClick();
        // The edit screen is started for a result, so its result is handed back to d by hand after
        // saving.
        Intent edit = shadowOf(d).getNextStartedActivityForResult().intent;
        FatScaleConfigActivity config = Robolectric.buildActivity(FatScaleConfigActivity.class, edit).setup().get();
        ((EditText) config.findViewById(R.id.wb_config_height)).setText("165");
        config.findViewById(R.id.fat_scale_config_save).performClick();
        shadowOf(d).receiveResult(edit, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        // The header gives age, sex and height. Age is the current year minus 1982, and 165 is the
        // height just saved.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1982) + "岁，女，165厘米",
                text(d, R.id.fat_scale_detail_details));

        // 李四's weight history: the server's 58.0 is fetched and kept locally
        d.findViewById(R.id.fat_scale_detail_ruler).performClick();
        FatscaleHistoryActivity h = follow(d, FatscaleHistoryActivity.class);
        FrameLayout chart = h.findViewById(R.id.fat_scale_history_chart_container);
        waitFor("month chart", () -> chart.getChildCount() == 1);
        boolean fetched = false;
        // This test never stored 58.0. Finding it in this month's local code-6 records shows the
        // history screen saved what it fetched.
        for (T_Phr_SignRec r : ExDBController.INSTANCE.getMeasuredSignDataList(LI, 6, Calendar.getInstance(),
                DBController.DataRange.month)) {
            fetched |= "58.0".equals(r.getSignValue());
        }
        assertTrue(fetched);

        Calendar c = Calendar.getInstance();
        h.findViewById(R.id.fat_scale_history_year).performClick();
        waitFor("year chart", () -> chart.getChildCount() == 1);
        assertEquals(CommonUtils.phareDateFormat("yyyy年", c.getTime()), text(h, R.id.fat_scale_indicator_time));
        // In year view the left arrow steps back one year, and c is moved the same way to build
        // the expected label.
        h.findViewById(R.id.fat_scale_arrow_left).performClick();
        c.add(Calendar.YEAR, -1);
        assertEquals(CommonUtils.phareDateFormat("yyyy年", c.getTime()), text(h, R.id.fat_scale_indicator_time));
        h.findViewById(R.id.fat_scale_history_month).performClick();
        h.findViewById(R.id.fat_scale_arrow_right).performClick();
        // Back in month view, the shown month keeps the earlier year with the current month, and
        // the right arrow moves one month on. c is set to day 1 before adding the month.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 1);
        assertEquals(CommonUtils.phareDateFormat("yyyy年M月", c.getTime()), text(h, R.id.fat_scale_indicator_time));
        // That month has no records, so the screen reports msg_no_record by toast.
        waitFor("no record", () -> app.getString(R.string.msg_no_record).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void detailsWithoutProfileOrExtrasAndHistoryWithoutResult() {
        // 王五 has readings but no profile: the dials stay empty and the ruler still opens the history
        storeToday("EHR0003", "70.0", "24.2", "20.0", "1500", "58.0", "45.0", "10", "3.0");
        FatscaleActivity a = home();
        // One step right from 张三 reaches 李四, which brings 王五's page among the pager's children.
        a.findViewById(R.id.fat_scale_arrow_right).performClick();
        page(a, "王五").findViewById(R.id.fat_scale_user_pie_show_details).performClick();
        FatscaleUserDetailActivity d = follow(a, FatscaleUserDetailActivity.class);
        later(600);
        // Without a profile no result is computed for the fat dial.
        assertNull(((FatscaleDialIndicatorView) d.findViewById(R.id.fat_scale_detail_fat)).getMeasureResult());
        d.findViewById(R.id.fat_scale_detail_ruler).performClick();
        // The ruler starts the history with a FatscaleResult under "key_result". Its type is 6,
        // the code checked for weight in this file.
        Intent history = shadowOf(d).getNextStartedActivity();
        assertEquals(6, history.<FatscaleResult>getParcelableExtra("key_result").getType());

        // a history without a result closes with a message
        history.removeExtra("key_result");
        // The same intent without that extra makes the history screen finish at once with the
        // common error toast.
        assertTrue(Robolectric.buildActivity(FatscaleHistoryActivity.class, history).setup().get().isFinishing());
        assertEquals(app.getString(R.string.msg_error_common), ShadowToast.getTextOfLatestToast());

        // details without extras show the current member
        d = Robolectric.buildActivity(FatscaleUserDetailActivity.class).setup().get();
        assertEquals("张三", text(d, R.id.fat_scale_detail_name));
    }

    @Test
    public void standardsSwitchBySex() {
        FatscaleActivity a = home();
        TableLayout fat = a.findViewById(R.id.fat_scale_fat_container);
        TableLayout calories = a.findViewById(R.id.fat_scale_calories_container);
        // The sex toggle keeps six rows and changes the cells. Fat row 1 goes from "3.0~12.0" to
        // "3.0~15.0" and calories row 2 from "900" to "860".
        assertEquals(6, fat.getChildCount());
        assertEquals("3.0~12.0", cell(fat, 1, 1));
        assertEquals("900", cell(calories, 2, 1));
        a.findViewById(R.id.fat_scale_info_sex).performClick();
        assertEquals(6, fat.getChildCount());
        assertEquals("3.0~15.0", cell(fat, 1, 1));
        assertEquals("860", cell(calories, 2, 1));
        assertEquals(">60.0", cell((TableLayout) a.findViewById(R.id.fat_scale_water_container), 1, 3));
    }

    private static String cell(TableLayout table, int row, int col) {
        // Both indexes count from 0, and the cell must be a TextView inside a TableRow, or the
        // casts throw.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(col)).getText().toString();
    }
}
