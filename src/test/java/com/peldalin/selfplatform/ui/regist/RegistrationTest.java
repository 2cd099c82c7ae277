/*
 * Runs the registration flow from the select screen to a stored order under Robolectric. Each test
 * gets its own HospitalServer, with login and hospital info loaded in setUp and logout in
 * tearDown. selectAndConfirm drives the shared first half: department, source and the loaded
 * confirm screen. Each test then picks a pay mode and checks what the confirm screen started and
 * what the server recorded, orders through onlyOrder and source locks through locks(). Some tests
 * change hospital parameters, card money or the current member before calling selectAndConfirm, so
 * the new confirm screen loads with them.
 */
package com.peldalin.selfplatform.ui.regist;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.pay.zhifubao.ExternalPartner;
import com.peldalin.selfplatform.stubs.pay.AlipayStandIn;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.HosCardOperationActivity;
import com.peldalin.selfplatform.ui.MainActivity;
import com.peldalin.selfplatform.ui.MobileChargeActivity;
import com.peldalin.selfplatform.ui.OrderInfoActivity;
import com.peldalin.selfplatform.ui.RegisterConfirmNewActivity;
import com.peldalin.selfplatform.ui.RegistrationSelectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration and appointment, from the home tile to a created order, against the hospital server stand-in
 * (张三's card holds 500.00, 李四's 5.00, 王五 has none; 内科's first source is 刘明, 15.00).
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private Application mApp;
    private HospitalServer mServer;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = HospitalServer.start(mApp);
        HospitalServer.loginApp(mApp, "13800000001", "123456");
        // Loaded after login; the tests then read and change its parameters, such as
        // RegisterPayType.
        GlobalSettings.INSTANCE.loadHospitalInfo();
    }

    @After
    public void tearDown() {
        // GlobalSettings is a singleton that outlives each test, so logout runs before the server
        // stops.
        GlobalSettings.INSTANCE.logout();
        mServer.stop();
    }

    @Test
    public void sameDayRegistrationPaidFromCard() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> main.findViewById(R.id.home_layout) != null);
        GridView grid = (GridView) main.findViewById(R.id.home_layout);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            // The tile whose tag is RegistrationSelectActivity's class is clicked. Its intent goes
            // to selectAndConfirm, which checks the target.
            if (tile.getTag() == RegistrationSelectActivity.class) {
                grid.performItemClick(tile, i, i);
            }
        }
        RegisterConfirmNewActivity confirm = selectAndConfirm(shadowOf(main).getNextStartedActivity(), true);
        assertEquals("张三", text(confirm, R.id.register_confirm_patient));
        assertEquals("内科", text(confirm, R.id.register_confirm_dept));
        assertEquals("刘明", text(confirm, R.id.register_confirm_doctor));
        assertEquals("15.00元", text(confirm, R.id.register_confirm_amount));
        assertEquals("500.00元", text(confirm, R.id.register_confirm_cardMoney));

        confirm.findViewById(R.id.pay_mode_medical_card).performClick();
        // Card payment needs an SMS code. The get button turns disabled once the request is under
        // way, and the code is read back from the server for the login phone.
        confirm.findViewById(R.id.register_confirm_validat_get).performClick();
        waitFor(() -> !confirm.findViewById(R.id.register_confirm_validat_get).isEnabled());
        ((EditText) confirm.findViewById(R.id.register_confirm_validate_input)).setText(mServer.authCode("13800000001"));
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        Intent next = waitForStarted(confirm);
        assertEquals(OrderInfoActivity.class.getName(), next.getComponent().getClassName());
        // Card payment locks one source before the order screen opens. Its TranSerNo later becomes
        // the order's RegSourceID.
        assertEquals(1, mServer.locks().size()); // NeedLockRegister "1"

        OrderInfoActivity order = Robolectric.buildActivity(OrderInfoActivity.class, next).setup().get();
        order.findViewById(R.id.order_info_confirm).performClick();
        // The order number shows once the server has created the order; onlyOrder also asserts it
        // is the sole order.
        waitFor(() -> text(order, R.id.order_info_order_no).length() > 0);
        JsonObject stored = onlyOrder(text(order, R.id.order_info_order_no));
        assertEquals("1", stored.get("BussinessType").getAsString());
        assertEquals(mServer.locks().get(0).get("TranSerNo").getAsString(),
                stored.getAsJsonObject("Dct").get("RegSourceID").getAsString());
    }

    @Test
    public void appointmentPaidAtHospital() throws Exception {
        RegisterConfirmNewActivity confirm = selectAndConfirm(
                new Intent(mApp, RegistrationSelectActivity.class), false);
        confirm.findViewById(R.id.register_confirm_pay_in_hospital).performClick();
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        Intent next = waitForStarted(confirm);
        // Paying at the hospital passes PayMode "0" to the order screen and locks no source, as
        // the final check shows.
        assertEquals("0", next.getStringExtra("PayMode"));

        OrderInfoActivity order = Robolectric.buildActivity(OrderInfoActivity.class, next).setup().get();
        assertTrue(text(order, R.id.order_info_time).endsWith("08:00-12:00"));
        order.findViewById(R.id.order_info_confirm).performClick();
        waitFor(() -> text(order, R.id.order_info_order_no).length() > 0);
        JsonObject stored = onlyOrder(text(order, R.id.order_info_order_no));
        assertEquals("2", stored.get("BussinessType").getAsString());
        // The server keeps only the date: the first ten characters of the OrderDate extra.
        assertEquals(next.getStringExtra("OrderDate").substring(0, 10), stored.get("OrderDate").getAsString());
        assertEquals(0, mServer.locks().size());
    }

    @Test
    public void alipayOrderIsCreatedAndReportedUnpaid() throws Exception {
        RegisterConfirmNewActivity confirm = selectAndConfirm(
                new Intent(mApp, RegistrationSelectActivity.class), true);
        // No pay mode was clicked, so alipay is the checked default here.
        assertTrue(((android.widget.RadioButton) confirm.findViewById(R.id.pay_mode_alipay)).isChecked());
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        Intent next = waitForStarted(confirm);
        assertEquals(ExternalPartner.class.getName(), next.getComponent().getClassName());
        // Confirming creates the order with PayType "7" before any payment and starts
        // ExternalPartner with its number.
        assertEquals("7", onlyOrder(next.getStringExtra("OrderNo")).get("PayType").getAsString());

        ExternalPartner pay = Robolectric.buildActivity(ExternalPartner.class, next).setup().get();
        assertEquals("挂号", text(pay, R.id.external_partner_subject));
        assertEquals("15.00元", text(pay, R.id.external_partner_price));
        pay.findViewById(R.id.external_partner_pay).performClick();
        waitFor(() -> text(pay, R.id.external_partner_result).length() > 0);
        assertTrue(text(pay, R.id.external_partner_result).startsWith("订单未支付"));

        // the billing stand-in answers paid only when a test sets it
        Field paid = AlipayStandIn.class.getDeclaredField("sPaid");
        // sPaid is a private static field, set through reflection and reset in finally so later
        // tests see false.
        paid.setAccessible(true);
        paid.setBoolean(null, true);
        try {
            pay.findViewById(R.id.external_partner_pay).performClick();
            waitFor(() -> text(pay, R.id.external_partner_result).equals("支付成功"));
        } finally {
            paid.setBoolean(null, false);
        }
    }

    @Test
    public void onlyPayTypeIsShownChecked() throws Exception {
        // With RegisterPayType "7" alone, the test expects alipay checked and confirm leading
        // straight to ExternalPartner.
        GlobalSettings.INSTANCE.getHospitalParams().put("RegisterPayType", "7");
        RegisterConfirmNewActivity confirm = selectAndConfirm(
                new Intent(mApp, RegistrationSelectActivity.class), true);
        assertTrue(((android.widget.RadioButton) confirm.findViewById(R.id.pay_mode_alipay)).isChecked());
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        assertEquals(ExternalPartner.class.getName(), waitForStarted(confirm).getComponent().getClassName());
    }

    @Test
    public void balanceEqualToFeeOrNotANumber() throws Exception {
        // no recharge offered: a balance equal to the fee still pays by card
        GlobalSettings.INSTANCE.getHospitalParams().put("MobileFunctionList", "1001,1002");
        JsonObject card = mServer.cards("EHR0001").get(0);
        // cards() returns the server's card object, which is changed in place. A balance of 15.00
        // equals the 15.00 fee, and confirm must stay enabled.
        card.addProperty("Money", "15.00");
        RegisterConfirmNewActivity confirm = selectAndConfirm(
                new Intent(mApp, RegistrationSelectActivity.class), true);
        confirm.findViewById(R.id.pay_mode_medical_card).performClick();
        assertTrue(confirm.findViewById(R.id.register_confirm_btn_confirm).isEnabled());

        // an empty balance shows and counts as 0
        card.addProperty("Money", "");
        GlobalSettings.INSTANCE.getHospitalParams().put("RegisterPayType", "1,9");
        // A fresh confirm screen loads the changed card and pay types.
        confirm = selectAndConfirm(new Intent(mApp, RegistrationSelectActivity.class), true);
        assertEquals("0.00元", text(confirm, R.id.register_confirm_cardMoney));
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        assertEquals("当前余额不足，是否需要充值？", text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        // a wrong validation code
        RegisterConfirmNewActivity confirm = selectAndConfirm(
                new Intent(mApp, RegistrationSelectActivity.class), true);
        confirm.findViewById(R.id.pay_mode_medical_card).performClick();
        View getCode = confirm.findViewById(R.id.register_confirm_validat_get);
        getCode.performClick();
        waitFor(() -> !getCode.isEnabled());
        EditText code = (EditText) confirm.findViewById(R.id.register_confirm_validate_input);
        // Whatever code the server issued, a different six-digit code is entered: "000001" if the
        // real one is "000000", otherwise "000000".
        code.setText(mServer.authCode("13800000001").equals("000000") ? "000001" : "000000");
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refusal appears as the input's error. No screen is started and no source is locked.
        assertEquals("验证码错误", String.valueOf(code.getError()));
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertEquals(0, mServer.locks().size());

        // a balance too low for card payment offers recharge
        GlobalSettings.INSTANCE.setCurrentFamilyAccount(member("李四"));
        confirm = selectAndConfirm(new Intent(mApp, RegistrationSelectActivity.class), true);
        assertEquals("5.00元", text(confirm, R.id.register_confirm_cardMoney));
        confirm.findViewById(R.id.pay_mode_medical_card).performClick();
        confirm.findViewById(R.id.register_confirm_btn_confirm).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("当前余额不足，是否需要充值？", text(dialog, R.id.dialog_message));
        dialog.findViewById(R.id.dialog_right_btn).performClick();
        // Accepting recharge starts MobileChargeActivity, and no order exists on the server.
        assertEquals(MobileChargeActivity.class.getName(),
                shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, mServer.orders().size());

        // no bound card offers binding
        GlobalSettings.INSTANCE.setCurrentFamilyAccount(member("王五"));
        // 王五 has no card, so selectAndConfirm returns on the no-card dialog instead of a balance.
        confirm = selectAndConfirm(new Intent(mApp, RegistrationSelectActivity.class), true);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(mApp.getString(R.string.msg_no_card), text(dialog, R.id.dialog_message));
        dialog.findViewById(R.id.dialog_right_btn).performClick();
        ShadowActivity.IntentForResult bind = shadowOf(confirm).getNextStartedActivityForResult();
        assertEquals(HosCardOperationActivity.class.getName(), bind.intent.getComponent().getClassName());
        // Binding is started for a result with request code 7.
        assertEquals(7, bind.requestCode);
    }

    /**
     * on the select screen: today or the first appointment day, 内科, its first source; then the confirm
     * screen with the card loaded (or the no-card dialog shown)
     */
    private RegisterConfirmNewActivity selectAndConfirm(Intent intent, boolean regist) throws Exception {
        assertEquals(RegistrationSelectActivity.class.getName(), intent.getComponent().getClassName());
        RegistrationSelectActivity select = Robolectric.buildActivity(RegistrationSelectActivity.class, intent)
                .setup().get();
        if (!regist) {
            // For an appointment the order tab is clicked first; otherwise the screen stays in
            // same-day registration.
            select.findViewById(R.id.regist_select_order).performClick();
        }
        ListView depts = (ListView) select.findViewById(R.id.regist_select_dept_list);
        waitFor(() -> depts.getAdapter().getCount() > 0);
        assertEquals("内科", depts.getAdapter().getItem(0));
        // Clicks are sent with a null view, so only the position reaches the list's item listener.
        depts.performItemClick(null, 0, 0);
        ListView sources = (ListView) select.findViewById(R.id.regist_select_source_list);
        waitFor(() -> sources.getAdapter().getCount() > 0);
        sources.performItemClick(null, 0, 0);
        Intent next = shadowOf(select).getNextStartedActivity();
        // The default is the opposite of regist, so a missing extra fails the check.
        assertEquals(regist, next.getBooleanExtra("is_type_regist", !regist));
        RegisterConfirmNewActivity confirm = Robolectric.buildActivity(RegisterConfirmNewActivity.class, next)
                .setup().get();
        // Returns once the balance text is filled or a dialog is showing, the second case covering
        // a member without a card.
        waitFor(() -> text(confirm, R.id.register_confirm_cardMoney).length() > 0
                || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return confirm;
    }

    private T_Phr_BaseInfo member(String name) {
        // Matches by display name among the family members; an unknown name throws an
        // AssertionError carrying it.
        for (T_Phr_BaseInfo member : GlobalSettings.INSTANCE.getFamilyMembers()) {
            if (name.equals(member.getName())) {
                return member;
            }
        }
        throw new AssertionError(name);
    }

    private JsonObject onlyOrder(String orderNo) {
        List<JsonObject> orders = mServer.orders();
        // Asserts the server holds exactly one order and that its OrderNo matches.
        assertEquals(1, orders.size());
        assertEquals(orderNo, orders.get(0).get("OrderNo").getAsString());
        return orders.get(0);
    }

    private static Intent waitForStarted(android.app.Activity activity) throws Exception {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it takes off the queue.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    private static String text(android.app.Activity activity, int id) {
        // Searches the activity's views; a missing id or a non-TextView view throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        // Looks inside the dialog's own window, which activity lookups do not reach.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Unlike ScaleTests.waitFor, this idles before the first check and fails through
        // assertTrue after 10 s, sleeping 20 ms between rounds.
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
