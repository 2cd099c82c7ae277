/*
 * Robolectric tests for the hospital screens (doctors by department, consume records and their
 * line details, recipes, inpatient fees, and the no-card or no-record messages), run against a
 * stub HospitalServer. Each test starts the stub and logs in in setUp, and stops it in tearDown.
 * Screens load asynchronously, so each test opens a screen and then polls with waitFor, which
 * drains the main looper, before it reads adapters, rows, popups, toasts or started intents. State
 * is shared through the GlobalSettings singleton: the current family member and the hospital
 * parameters decide what each screen shows.
 */
package com.peldalin.selfplatform.hosp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.response.G2210;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.ECheckNavActivity;
import com.peldalin.selfplatform.ui.HospitalPersonalActivity;
import com.peldalin.selfplatform.ui.HospitalizationFeeActivity;
import com.peldalin.selfplatform.ui.PayActivity;
import com.peldalin.selfplatform.ui.PayDetailActivity;
import com.peldalin.selfplatform.ui.adapter.HospitalFeeAdapter;
import com.peldalin.selfplatform.ui.view.NestedExpandableListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class HospScreensTest {

    /**
     * A new stub server is started for each test and stopped in tearDown, so records added by one
     * test do not carry into the next.
     */
    private HospitalServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The order matters: the server must be running before the login, and the hospital
        // information is loaded only after the login succeeds.
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
        // Later tests read or change the member list and the hospital parameters that this loads
        // into GlobalSettings, so it runs before any screen is opened.
        GlobalSettings.INSTANCE.loadHospitalInfo();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls the condition until it holds. Each round runs pending main-looper work and then sleeps
     * 20 ms, so work finishing on other threads can post its results. The 10000 ms deadline stops
     * a hung load from blocking the run.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // This check is reached only while the condition is still false, so the test fails
            // with "timed out" once more than ten seconds have passed.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One more idle after the condition holds, so UI updates posted together with the result
        // run before the caller asserts on them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** waits until the screen's load ended (it then sets the list's empty view) */
    private static <T extends Activity> T open(Class<T> clz, Intent intent) throws Exception {
        // setup() runs the lifecycle through resume, which is what triggers the screen's load. A
        // null intent is passed through unchanged for screens that take no extras.
        final T activity = Robolectric.buildActivity(clz, intent).setup().get();
        // The cast requires every screen opened this way to hold an AdapterView with the id
        // android.R.id.list.
        waitFor(() -> ((AdapterView<?>) activity.findViewById(android.R.id.list)).getEmptyView() != null);
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Selects the family member whose name matches. If several match, the last one wins. If none
     * match, the current account stays as it was and the assertion below fails.
     */
    private void switchMember(String name) {
        for (T_Phr_BaseInfo member : GlobalSettings.INSTANCE.getFamilyMembers()) {
            if (name.equals(member.getName())) {
                GlobalSettings.INSTANCE.setCurrentFamilyAccount(member);
            }
        }
        assertEquals(name, GlobalSettings.INSTANCE.getCurrentFamilyAccount().getName());
    }

    @Test
    public void doctorsByDepartmentWithDetailsPopup() throws Exception {
        // This screen uses an ExpandableListView, which open() cannot wait on, so the test waits
        // for groups to appear instead.
        HospitalPersonalActivity activity = Robolectric.setupActivity(HospitalPersonalActivity.class);
        final ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(3, adapter.getGroupCount());
        String neike = ((TextView) adapter.getGroupView(0, false, null, list)).getText().toString();
        // Only the prefix of the group label is checked, so anything the adapter appends after the
        // department name does not break the test.
        assertTrue(neike, neike.startsWith("内科"));
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("陈静", text(adapter.getChildView(0, 1, false, null, list), android.R.id.text1));
        // getChildView is called on collapsed groups here, so these checks read the adapter's data
        // directly, without any rows being laid out.
        assertEquals("孙丽", text(adapter.getChildView(2, 0, true, null, list), android.R.id.text1));

        // 刘明: details in the popup
        list.expandGroup(0);
        // After group 0 is expanded, flat position 0 is its header and position 1 is its first
        // child. The test waits until that row is laid out before clicking it.
        waitFor(() -> list.getChildCount() > 1);
        // Clicking the first child of the first department opens the details popup, whose fields
        // are checked below.
        list.performItemClick(list.getChildAt(1), 1, 0);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals("刘明", text(content, R.id.doct_details_name));
        assertEquals("内科", text(content, R.id.doct_details_dept));
        assertEquals("主任医师", text(content, R.id.doct_detals_duty));
        assertEquals("从事内科临床工作二十年。擅长高血压、糖尿病的诊治。", text(content, R.id.doct_details_special));
        popup.dismiss();

        // 孙丽 has no introduction
        list.expandGroup(2);
        // With groups 0 and 2 expanded and group 1 collapsed, the flat positions are: group 0 at
        // 0, its two children at 1 and 2, group 1 at 3, group 2 at 4. The first child of group 2
        // is therefore at 5.
        final int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
        waitFor(() -> list.getChildCount() > pos);
        // This doctor has no introduction, so the screen shows a toast instead of the popup.
        list.performItemClick(list.getChildAt(pos), pos, 0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.msg_no_introduction), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consumeRecordsAndTheirLines() throws Exception {
        // Uses the open() helper because this screen's list is a plain AdapterView whose empty
        // view is set when loading ends.
        PayActivity activity = open(PayActivity.class, null);
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(android.R.id.list);
        ListAdapter adapter = (ListAdapter) list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        // The row title is the receipts string followed directly by the record's type text. The
        // fee is shown with two decimals and the 元 suffix.
        assertEquals(app.getString(R.string.receipts) + "门诊缴费", text(row, R.id.title_pay));
        assertEquals("缴费", text(row, R.id.busiType));
        assertEquals("检验科", text(row, R.id.execDeptName));
        assertEquals("30.00元", text(row, R.id.itemfee));
        assertEquals("2026-12-10", text(row, R.id.feeDate));

        row.findViewById(R.id.paydtBtn).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue. The same intent is
        // then used to build the detail screen, so that screen receives the extras the button put
        // in.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayDetailActivity.class.getName(), next.getComponent().getClassName());
        PayDetailActivity detail = open(PayDetailActivity.class, next);
        AdapterView<?> lines = (AdapterView<?>) detail.findViewById(android.R.id.list);
        assertEquals(2, lines.getAdapter().getCount());
        View line = ((ListAdapter) lines.getAdapter()).getView(1, null, lines);
        assertEquals("采血针", text(line, R.id.pay_detail_name));
        assertEquals("2", text(line, R.id.pay_detail_number));
        // The line total is shown with two decimals and no 元 suffix, unlike the amount on the
        // record row.
        assertEquals("5.00", text(line, R.id.pay_detail_total));
    }

    @Test
    public void consumeColumnsAndDetailButtonFollowParameters() throws Exception {
        // Both parameters are changed after setUp has loaded them and before the screen is opened,
        // so the adapter builds its rows with these values.
        GlobalSettings.INSTANCE.getHospitalParams().put("ConsumeRecordSummaryField", "ItemFee");
        GlobalSettings.INSTANCE.getHospitalParams().put("HasFeeSummary", "2");
        PayActivity activity = open(PayActivity.class, null);
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(android.R.id.list);
        View row = ((ListAdapter) list.getAdapter()).getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.layout_busiType).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.layout_execDeptName).getVisibility());
        // The fee date is INVISIBLE rather than GONE, so its layout keeps its space while hidden.
        // With HasFeeSummary set to "2", the detail button is removed entirely.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.layout_feeDate).getVisibility());
        assertEquals("15.00元", text(row, R.id.itemfee));
        assertEquals(View.GONE, row.findViewById(R.id.paydtBtn).getVisibility());
    }

    @Test
    public void recipesGroupedByDepartmentAndRegistration() throws Exception {
        ECheckNavActivity activity = open(ECheckNavActivity.class, null);
        ExpandableListView list = (ExpandableListView) activity.findViewById(android.R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Outer groups are departments. Each child of a group is a NestedExpandableListView whose
        // own groups are registrations.
        assertEquals(2, adapter.getGroupCount());
        String group = ((TextView) adapter.getGroupView(1, true, null, list)).getText().toString();
        // This group's label is the department's directions text, not its name.
        assertEquals("前往放射科医技楼一楼", group);

        NestedExpandableListView nested = (NestedExpandableListView) adapter.getChildView(1, 0, true, null, list);
        ExpandableListAdapter regs = nested.getExpandableListAdapter();
        assertEquals(1, regs.getGroupCount());
        assertEquals("挂号流水号：R20260001", ((TextView) regs.getGroupView(0, true, null, nested)).getText().toString());
        NestedExpandableListView labNested = (NestedExpandableListView) adapter.getChildView(0, 0, true, null, list);
        View paid = labNested.getExpandableListAdapter().getChildView(0, 0, true, null, labNested);
        assertEquals("2026-12-10 09:30", text(paid, R.id.e_check_nav_payment_time));
        // the paid recipe's row is reused for the unpaid one
        View recipe = regs.getChildView(0, 0, true, paid, nested);
        assertEquals("胸部X光", text(recipe, R.id.e_check_nav_recipe_name));
        assertEquals("(未缴费)", text(recipe, R.id.e_check_nav_status));
        assertEquals("", text(recipe, R.id.e_check_nav_payment_time));
        assertEquals("100.00元", text(recipe, R.id.e_check_nav_total_fee));

        // Position 1 in the nested list is the first recipe after the registration header at 0.
        // Clicking it starts the detail screen with the recipe passed as the "Reciepe" extra.
        nested.performItemClick(recipe, 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next.getSerializableExtra("Reciepe"));
        PayDetailActivity detail = open(PayDetailActivity.class, next);
        AdapterView<?> lines = (AdapterView<?>) detail.findViewById(android.R.id.list);
        assertEquals(2, lines.getAdapter().getCount());
        assertEquals("胸部正位片", text(((ListAdapter) lines.getAdapter()).getView(0, null, lines), R.id.pay_detail_name));
    }

    @Test
    public void inpatientFeeItems() throws Exception {
        HospitalizationFeeActivity activity = open(HospitalizationFeeActivity.class, null);
        AdapterView<?> list = (AdapterView<?>) activity.findViewById(android.R.id.list);
        // The list is expected to hold three items before one is added below.
        assertEquals(3, list.getAdapter().getCount());
        View row = ((ListAdapter) list.getAdapter()).getView(2, null, list);
        assertEquals("输液", text(row, R.id.item_hos_fee_item_name));
        assertEquals("35.50元", text(row, R.id.item_hos_fee_price));
        assertEquals("2", text(row, R.id.item_hos_fee_number));
        // Worked example: a price of 35.50 with a number of 2 gives a total of 71.00.
        assertEquals("71.00", text(row, R.id.item_hos_fee_total));
        // the row is reused for an item that has only its name
        ((HospitalFeeAdapter) list.getAdapter()).add(new Gson().fromJson("{ItemName:'药费'}", G2210.GItem.class));
        // Reusing row 2 as convertView checks that the price and total left over from the previous
        // item are cleared when those fields are absent.
        row = ((ListAdapter) list.getAdapter()).getView(3, row, list);
        assertEquals("药费", text(row, R.id.item_hos_fee_item_name));
        assertEquals("", text(row, R.id.item_hos_fee_price));
        assertEquals("", text(row, R.id.item_hos_fee_total));
    }

    @Test
    public void noCardOrNoDataIsSaid() throws Exception {
        // The first member selected here has no hospital card, so all three screens show the
        // no-card text in their empty view.
        switchMember("王五");
        for (Class<? extends Activity> clz : new Class[]{PayActivity.class, ECheckNavActivity.class,
                HospitalizationFeeActivity.class}) {
            Activity activity = open(clz, null);
            TextView empty = (TextView) activity.findViewById(android.R.id.empty);
            assertEquals(clz.getSimpleName(), View.VISIBLE, empty.getVisibility());
            assertEquals(app.getString(R.string.hosp_no_card), empty.getText().toString());
        }
        // The second member is expected to have a card but no records. ECheckNavActivity is left
        // out of this loop, so only the consume and inpatient screens are checked for the
        // no-record text.
        switchMember("李四");
        for (Class<? extends Activity> clz : new Class[]{PayActivity.class, HospitalizationFeeActivity.class}) {
            Activity activity = open(clz, null);
            TextView empty = (TextView) activity.findViewById(android.R.id.empty);
            assertEquals(clz.getSimpleName(), View.VISIBLE, empty.getVisibility());
            assertEquals(app.getString(R.string.msg_no_record), empty.getText().toString());
        }
    }
}
