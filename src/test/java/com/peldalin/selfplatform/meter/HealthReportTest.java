/*
 * Tests the health report screen against a HospitalServer. Each test logs in, drops the cached
 * family info and uploads nine records dated now: codes 2, 1 and 3 for EHR0001, codes 5, 6 and 13
 * also for EHR0001, and codes 2, 1 and 3 for EHR0002. The tests pick members in the name spinner
 * and read the report's text views and the body view's content description. They also cover a
 * failed load with its retry, a start with the server down, and the portrait flow from the choice
 * dialog to PortraitCache and PickImage. Every check of loaded data waits through
 * MeterTests.waitFor.
 */
package com.peldalin.selfplatform.meter;

import static com.peldalin.selfplatform.meter.MeterTests.openTile;
import static com.peldalin.selfplatform.meter.MeterTests.shown;
import static com.peldalin.selfplatform.meter.MeterTests.text;
import static com.peldalin.selfplatform.meter.MeterTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Spinner;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.cache.PortraitCache;
import com.peldalin.selfplatform.common.utils.PickImage;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.activity.HealthReportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HealthReportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
        // GlobalSettings is a singleton that lives across tests. Clearing this key makes the
        // screen build its member list again instead of reusing the previous test's memory cache.
        GlobalSettings.INSTANCE.getAppMemoryCache().remove("key_family_info");
        Date now = new Date();
        // The asserts below show how the codes map onto the screen. Codes 2 and 1 make the
        // pressure pair 124/79 and code 3 the heart rate 70. Code 6 is the weight 68.0kg, code 5
        // the body fat 20.5 shown as 20%, and code 13 the BMI 22.0.
        ExApiCodeTemplate.uploadSignRec(Arrays.asList(
                new T_Phr_SignRec(null, "EHR0001", "own-1", 2, "124", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0001", "own-1", 1, "79", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0001", "own-1", 3, "70", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0001", "own-2", 5, "20.5", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0001", "own-2", 6, "68.0", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0001", "own-2", 13, "22.0", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0002", "own-3", 2, "152", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0002", "own-3", 1, "98", null, now, "test", false),
                new T_Phr_SignRec(null, "EHR0002", "own-3", 3, "91", null, now, "test", false)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsTheReportTheServerComputesForTheSelectedMember() throws Exception {
        HealthReportActivity a = openTile(HealthReportActivity.class).get();
        // The first member's report is the first one shown. A score of 100 marks that it has
        // arrived.
        waitFor("张三's report", () -> text(a, R.id.health_report_score).equals("100"));
        // Fat and BMI are joined into one content description. The fraction of 20.5 is dropped.
        assertEquals("体脂率 20% BMI 22.0", a.findViewById(R.id.health_report_body).getContentDescription());
        assertEquals("70\n次/分", text(a, R.id.health_report_heartrate_value));
        assertEquals("124/79\nmmHg", text(a, R.id.health_report_bloodpressure_value));
        assertEquals("68.0kg", text(a, R.id.health_report_weight_value));
        // 176cm is not among the uploaded records, so the height comes from the server's member
        // data.
        assertEquals("176cm", text(a, R.id.health_report_height_value));
        assertEquals("各项指标正常，请继续保持", text(a, R.id.health_report_result));

        Spinner family = a.findViewById(R.id.health_report_name);
        family.setSelection(1);
        // Waiting on the pressure value, which belongs only to the second member, proves the
        // spinner change loaded a new report rather than leaving the old one.
        waitFor("李四's report", () -> text(a, R.id.health_report_bloodpressure_value).equals("152/98\nmmHg"));
        assertEquals("91\n次/分", text(a, R.id.health_report_heartrate_value));
        assertEquals("体脂率 31% BMI 22.7", a.findViewById(R.id.health_report_body).getContentDescription());
        // The raised pressure lowers the score to 90 and changes the advice text.
        assertEquals("90", text(a, R.id.health_report_score));
        assertEquals("血压偏高，请注意", text(a, R.id.health_report_result));

        family.setSelection(2);
        // The third member has no records, so the report falls back to the no-data text with a
        // score of 0.
        waitFor("王五: no data", () -> text(a, R.id.health_report_result).equals("暂无体征数据，请先测量"));
        assertEquals("0", text(a, R.id.health_report_score));
    }

    @Test
    public void retryReloadsTheSelectedMemberAndOfflineFamilyComesFromTheLocalStore() throws Exception {
        HealthReportActivity a = openTile(HealthReportActivity.class).get();
        waitFor("张三's report", () -> text(a, R.id.health_report_score).equals("100"));
        // Selecting a member with the server down must end in the retry control being shown, not
        // in a crash or stale data.
        server.stop();
        ((Spinner) a.findViewById(R.id.health_report_name)).setSelection(1);
        waitFor("retry", () -> shown(a, R.id.health_report_pb_retry));
        // The field is reassigned so tearDown stops this new server and not the stopped one.
        server = HospitalServer.start(app);
        a.findViewById(R.id.health_report_pb_retry).performClick();
        // the fresh server holds 李四's seed records only: 145/95
        waitFor("李四's report", () -> text(a, R.id.health_report_bloodpressure_value).equals("145/95\nmmHg"));

        server.stop();
        // With the server down and the cache cleared, the spinner can only get its three members
        // from the local store, filled by the earlier loads.
        GlobalSettings.INSTANCE.getAppMemoryCache().remove("key_family_info");
        HealthReportActivity offline = openTile(HealthReportActivity.class).get();
        Spinner family = offline.findViewById(R.id.health_report_name);
        waitFor("family from the local store", () -> family.getAdapter() != null && family.getAdapter().getCount() == 3);
        waitFor("retry", () -> shown(offline, R.id.health_report_pb_retry));
    }

    @Test
    public void pickedPortraitIsShownAndKeptUnderTheMember() throws Exception {
        HealthReportActivity a = openTile(HealthReportActivity.class).get();
        waitFor("report", () -> text(a, R.id.health_report_score).equals("100"));
        ((Spinner) a.findViewById(R.id.health_report_name)).setSelection(1);
        MeterTests.idle();

        // The portrait tap offers two choices. Item 1 starts an ACTION_GET_CONTENT request for a
        // result.
        a.findViewById(R.id.health_report_headIcon).performClick();
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, choice.getListView().getAdapter().getCount());
        shadowOf(choice).clickOnItem(1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // Writes a real 640x480 PNG so the returned Uri points at a readable file.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The result carries both the file Uri and a 200x200 bitmap in the data extra. assertSame
        // then shows the screen displays the extra bitmap as it is.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)).putExtra("data", cropped));

        ImageView head = a.findViewById(R.id.health_report_headIcon);
        assertSame(cropped, ((BitmapDrawable) head.getDrawable()).getBitmap());
        // EHR0002 is the member selected above. Width 200 rather than 640 shows the stored
        // portrait is the cropped bitmap.
        Bitmap kept = new PortraitCache(app).get("EHR0002");
        assertEquals(200, kept.getWidth());
        // the fat-scale screens read the portrait the same way
        assertEquals(200, new PickImage(a, "EHR0002").getImage().getWidth());

        // a photo is cropped, and the crop comes back with no Uri
        a.findViewById(R.id.health_report_headIcon).performClick();
        // Item 0 starts a request. Its result, an empty intent, leads to a second request. That
        // second result has only the data extra, so the bitmap must be taken without any Uri.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", photo));
        assertSame(photo, ((BitmapDrawable) head.getDrawable()).getBitmap());
    }
}
