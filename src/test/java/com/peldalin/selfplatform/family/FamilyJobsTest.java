/*
 * Drives the family-management and hospital-card screens from end to end. Each test starts a local
 * hospital server, logs the app in with a fixed phone number, builds activities with Robolectric
 * and checks both the screens and what the server holds. Network replies arrive asynchronously, so
 * await polls a condition while advancing the main looper. start checks that the expected activity
 * was launched before building it from the captured intent. The server's member list for user 1
 * and GlobalSettings' family members are the shared state the tests compare against, and tearDown
 * stops the server and logs out after every test.
 */
package com.peldalin.selfplatform.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.FamilyModifyActivity;
import com.peldalin.selfplatform.ui.HosCardBindingActivity;
import com.peldalin.selfplatform.ui.HosCardOperationActivity;
import com.peldalin.selfplatform.ui.HosPersonalInfoActivity;
import com.peldalin.selfplatform.ui.MainActivity;
import com.peldalin.selfplatform.ui.activity.FamilyActivity;
import com.peldalin.selfplatform.ui.activity.FamilyExchangeActivity;
import com.peldalin.selfplatform.ui.activity.FamilyInfoActivity;
import com.peldalin.selfplatform.ui.wristband.WristbandMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Family members and hospital cards, logged in as 张三 against the hospital server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyJobsTest {

    /**
     * Phone number used both to log in and to look up the validation code the server issued for
     * it.
     */
    private static final String PHONE = "13800000001";

    private HospitalServer mServer;

    @Before
    public void setUp() throws Exception {
        // Login goes through this server, so the server must be started first.
        mServer = HospitalServer.start(RuntimeEnvironment.getApplication());
        HospitalServer.loginApp(RuntimeEnvironment.getApplication(), PHONE, "123456");
    }

    @After
    public void tearDown() {
        // Stopping the server and logging out keeps one test's session and server from leaking
        // into the next.
        mServer.stop();
        GlobalSettings.INSTANCE.logout();
    }

    /**
     * Polls done for up to ten seconds of wall time. Each round runs the main-looper tasks due
     * within the next 50 ms of simulated time, then sleeps 20 ms so background request threads can
     * deliver. The assertion fails the test instead of letting it hang.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /**
     * Finds a member in the logged-in family list held by GlobalSettings; returns null when it is
     * absent. Tests use this to hand screens the same object the app holds.
     */
    private static T_Phr_BaseInfo member(String ehrId) {
        for (T_Phr_BaseInfo m : GlobalSettings.INSTANCE.getFamilyMembers()) {
            if (m.getEhrID().equals(ehrId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Returns the server's JSON copy of one of user 1's members, or null once the server has
     * dropped it. Tests read and modify server state through this.
     */
    private JsonObject held(String ehrId) {
        for (JsonObject m : mServer.members(1)) {
            if (m.get("EhrID").getAsString().equals(ehrId)) {
                return m;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Checks that the captured intent targets the expected class, then creates, starts and resumes
     * that activity from the same intent, so the new screen sees the original extras.
     */
    private static <T extends Activity> T start(Class<T> clz, Intent started) {
        assertEquals(clz.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(clz, started).setup().get();
    }

    /** the launcher's user item opens the family list, which loads from the server */
    private FamilyActivity openFamily() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_user));
        final FamilyActivity family = start(FamilyActivity.class, shadowOf(main).getNextStartedActivity());
        final ListView list = family.findViewById(android.R.id.list);
        // The list loads asynchronously, so this waits until it shows as many rows as the server
        // holds.
        await(() -> list.getAdapter().getCount() == mServer.members(1).size());
        return family;
    }

    /**
     * Finds a member row by matching the end of its name text, so text placed before the name does
     * not prevent a match; returns null when no row matches.
     */
    private static View row(FamilyActivity family, String name) {
        ListView list = family.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view from the adapter instead of relying on the list's laid-out
            // children, which may not exist off screen.
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.item_family_manager_name)).getText().toString().endsWith(name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Clicks a button in the most recently shown dialog. In these tests the right button confirms
     * and the left button cancels.
     */
    private static void clickDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
    }

    /** enters an ID card through FamilyModifyActivity's input dialog */
    private static void enterIdCard(FamilyModifyActivity modify, String idCard) {
        // Tapping the ID field opens an input dialog; its text1 field takes the number and the
        // right button applies it.
        modify.findViewById(R.id.hos_personal_info_id_card).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(android.R.id.text1)).setText(idCard);
        clickDialog(R.id.dialog_right_btn);
    }

    @Test
    public void familyListShowsCurrentMemberAndGreysOwnRow() throws Exception {
        FamilyActivity family = openFamily();
        // The header names the logged-in member, and the list holds all three server members.
        assertEquals("当前成员：张三", text(family, R.id.family_manager_current_member));
        assertEquals(3, family.<ListView>findViewById(android.R.id.list).getAdapter().getCount());

        // The own row's delete text is grey and its delete and edit areas do not take taps, while
        // another member's row keeps its normal colour and stays clickable.
        int gray = family.getResources().getColor(R.color.gray);
        View own = row(family, "张三");
        assertEquals(gray, ((TextView) own.findViewById(R.id.item_family_manage_delete)).getCurrentTextColor());
        assertFalse(own.findViewById(R.id.item_family_manage_delete_layout).isClickable());
        assertFalse(own.findViewById(R.id.item_family_manage_edit_layout).isClickable());
        View other = row(family, "李四");
        assertFalse(gray == ((TextView) other.findViewById(R.id.item_family_manage_delete)).getCurrentTextColor());
        assertTrue(other.findViewById(R.id.item_family_manage_delete_layout).isClickable());
    }

    @Test
    public void deletingTheCurrentMemberFallsBackToOwnRecord() throws Exception {
        // Making the second member current first is what makes deleting it trigger the fallback.
        GlobalSettings.INSTANCE.setCurrentFamilyAccount(member("EHR0002"));
        final FamilyActivity family = openFamily();
        row(family, "李四").findViewById(R.id.item_family_manage_delete_layout).performClick();
        clickDialog(R.id.dialog_right_btn);

        // Waits for the server to drop the member, then for the list to reload with two rows; the
        // current account must then be the own EHR id again.
        await(() -> held("EHR0002") == null);
        final ListView list = family.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("EHR0001", GlobalSettings.INSTANCE.getCurrentFamilyAccountId());
        assertEquals("当前成员：张三", text(family, R.id.family_manager_current_member));
        assertNull(row(family, "李四"));
    }

    @Test
    public void editingMemberSavesToServerAndListFollows() throws Exception {
        final FamilyActivity family = openFamily();
        row(family, "王五").findViewById(R.id.item_family_manage_edit_layout).performClick();
        // The edit screen opens for the tapped member and first asks the server about that
        // member's card.
        final FamilyModifyActivity modify = start(FamilyModifyActivity.class, shadowOf(family).getNextStartedActivity());
        // This text appears once the card lookup finds no bound card.
        await(() -> text(modify, R.id.family_modify_card).equals("还没有绑定诊疗卡，立刻去绑定"));

        // tapping the card opens the card operation screen for this member
        modify.findViewById(R.id.family_modify_card).performClick();
        Intent cardIntent = shadowOf(modify).getNextStartedActivity();
        assertEquals(HosCardOperationActivity.class.getName(), cardIntent.getComponent().getClassName());
        // The edited member is passed to the card screen under key_card_binder.
        assertEquals("EHR0003", ((T_Phr_BaseInfo) cardIntent.getSerializableExtra("key_card_binder")).getEhrID());

        ((EditText) modify.findViewById(R.id.hos_personal_info_real_name)).setText("王小五");
        // Entering the ID number fills the birth and sex fields on the screen.
        enterIdCard(modify, "110101195001010017");
        assertEquals("1950年01月01日", text(modify, R.id.hos_personal_info_birth));
        assertEquals("男", text(modify, R.id.family_add_sex));
        modify.findViewById(R.id.family_add).performClick();

        // Saving finishes the screen only after the server replies, and shows the success toast.
        await(() -> modify.isFinishing());
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        // The server copy now holds the new name, the ID number and a birth date taken from that
        // number.
        JsonObject saved = held("EHR0003");
        assertEquals("王小五", saved.get("Name").getAsString());
        assertEquals("110101195001010017", saved.get("IDCard").getAsString());
        assertTrue(saved.get("BirthDay").getAsString().startsWith("1950-01-01"));

        // The family list refreshes to show the new name, while the current member stays the own
        // record.
        await(() -> row(family, "王小五") != null);
        assertEquals("当前成员：张三", text(family, R.id.family_manager_current_member));
    }

    /**
     * Finds the tile whose tag is the given activity class and clicks it; returns null when no
     * tile has that tag.
     */
    private View tile(GridView grid, Class<?> clz) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (tile.getTag() == clz) {
                grid.performItemClick(tile, i, 0);
                return tile;
            }
        }
        return null;
    }

    @Test
    public void completingInformationStoresBirthdayAndTheTileOpens() throws Exception {
        // Reports Bluetooth LE as present before the main screen is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The third member is made current; its server record has no birth date at this point.
        GlobalSettings.INSTANCE.setCurrentFamilyAccount(member("EHR0003"));
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The home grid and its adapter appear asynchronously, so the test waits for both.
        await(() -> main.findViewById(R.id.home_layout) != null
                && main.<GridView>findViewById(R.id.home_layout).getAdapter() != null);
        GridView grid = main.findViewById(R.id.home_layout);

        // With no birth date, tapping the wristband tile shows a prompt toast and opens
        // FamilyInfoActivity instead of the wristband screen.
        assertNotNull(tile(grid, WristbandMainActivity.class));
        assertEquals("请先完善身份信息", ShadowToast.getTextOfLatestToast());
        FamilyInfoActivity info = start(FamilyInfoActivity.class, shadowOf(main).getNextStartedActivity());
        // This text appears once the card lookup for the third member finds no card.
        await(() -> text(info, R.id.family_modify_card).equals("没有绑定诊疗卡，立刻去绑定"));
        info.findViewById(R.id.family_modify_card).performClick();
        Intent toCard = shadowOf(info).getNextStartedActivity();
        assertEquals(HosCardOperationActivity.class.getName(), toCard.getComponent().getClassName());
        assertEquals("EHR0003", ((T_Phr_BaseInfo) toCard.getSerializableExtra("key_card_binder")).getEhrID());
        ((EditText) info.findViewById(R.id.hos_personal_info_id_card)).setText("110101195001010017");
        // Saving with an ID number writes the birth date derived from it both to the server and to
        // the current account.
        info.findViewById(R.id.family_add).performClick();
        await(() -> held("EHR0003").has("BirthDay"));
        assertTrue(held("EHR0003").get("BirthDay").getAsString().startsWith("1950-01-01"));
        assertNotNull(GlobalSettings.INSTANCE.getCurrentFamilyAccount().getBirthDay());

        // With a birth date present, the same tile no longer leads to FamilyInfoActivity.
        tile(grid, WristbandMainActivity.class);
        String opened = shadowOf(main).getNextStartedActivity().getComponent().getClassName();
        assertFalse(opened.equals(FamilyInfoActivity.class.getName()));

        // the user's own record goes to HosPersonalInfoActivity
        T_Phr_BaseInfo own = member("EHR0001");
        // Clears the own record's birth date both locally and on the server so that the tile
        // prompts again.
        own.setBirthDay(null);
        held("EHR0001").remove("BirthDay");
        GlobalSettings.INSTANCE.setCurrentFamilyAccount(own);
        tile(grid, WristbandMainActivity.class);
        HosPersonalInfoActivity personal = start(HosPersonalInfoActivity.class,
                shadowOf(main).getNextStartedActivity());
        // The personal screen is prefilled with the own record's name.
        assertEquals("张三", text(personal, R.id.hos_personal_info_real_name));
        ((EditText) personal.findViewById(R.id.hos_personal_info_id_card)).setText("110101198005120014");
        personal.findViewById(R.id.family_add).performClick();
        await(() -> held("EHR0001").has("BirthDay"));
        assertTrue(held("EHR0001").get("BirthDay").getAsString().startsWith("1980-05-12"));
    }

    @Test
    public void switchingMemberMakesItCurrent() throws Exception {
        final FamilyActivity family = openFamily();
        // On the family screen the user menu item opens the member switcher.
        family.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_user));
        FamilyExchangeActivity exchange = start(FamilyExchangeActivity.class, shadowOf(family).getNextStartedActivity());
        final ListView list = exchange.findViewById(android.R.id.list);
        await(() -> list.getAdapter().getCount() == 3);

        // 王五 has no card: his row offers binding one
        View wang = list.getAdapter().getView(2, null, list);
        // The third row is the member without a card; its card view starts card binding for that
        // member.
        assertEquals("王五", ((TextView) wang.findViewById(R.id.item_family_exchange_name)).getText().toString());
        wang.findViewById(R.id.item_family_exchange_card).performClick();
        Intent bind = shadowOf(exchange).getNextStartedActivity();
        assertEquals(HosCardOperationActivity.class.getName(), bind.getComponent().getClassName());
        assertEquals("EHR0003", ((T_Phr_BaseInfo) bind.getSerializableExtra("key_card_binder")).getEhrID());

        // The second row shows its card number grouped in fours; its button1 makes that member
        // current.
        View li = list.getAdapter().getView(1, null, list);
        assertEquals("6200 0000 0000 0002",
                ((TextView) li.findViewById(R.id.item_family_exchange_card)).getText().toString());
        li.findViewById(android.R.id.button1).performClick();

        // Picking finishes the switcher at once, sets the current account and stores the member in
        // the logged-in user's local base-info list; the family header follows asynchronously.
        assertTrue(exchange.isFinishing());
        assertEquals("EHR0002", GlobalSettings.INSTANCE.getCurrentFamilyAccountId());
        boolean stored = false;
        for (T_Phr_BaseInfo m : DBHelper.getSingleInstance().getBaseInfoList(
                GlobalSettings.INSTANCE.getCurrentUser().getUserId())) {
            stored |= m.getEhrID().equals("EHR0002");
        }
        assertTrue(stored);
        await(() -> text(family, R.id.family_manager_current_member).equals("当前成员：李四"));
    }

    /**
     * Opens the card operation screen for a member and submits a card number. It then follows the
     * intent started for a result, which carries the number under key_binding_card, into the
     * binding screen.
     */
    private HosCardBindingActivity bindingFor(String ehrId, String cardNo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HosCardOperationActivity.class);
        intent.putExtra("key_card_binder", member(ehrId));
        HosCardOperationActivity operation = start(HosCardOperationActivity.class, intent);
        ((EditText) operation.findViewById(R.id.hos_card_operation_card_no)).setText(cardNo);
        operation.findViewById(R.id.hos_card_operation_next).performClick();
        // The operation screen starts binding for a result, which is why the intent is taken from
        // the for-result queue.
        Intent next = shadowOf(operation).getNextStartedActivityForResult().intent;
        assertEquals(cardNo, next.getStringExtra("key_binding_card"));
        return start(HosCardBindingActivity.class, next);
    }

    @Test
    public void bindingCardWithValidationCodeReachesServerAndCaller() throws Exception {
        final FamilyActivity family = openFamily();
        row(family, "王五").findViewById(R.id.item_family_manage_edit_layout).performClick();
        final FamilyModifyActivity modify = start(FamilyModifyActivity.class, shadowOf(family).getNextStartedActivity());

        // Starts the operation screen for the third member directly, while the edit screen stays
        // open to receive the outcome.
        Intent opIntent = new Intent(RuntimeEnvironment.getApplication(), HosCardOperationActivity.class);
        opIntent.putExtra("key_card_binder", member("EHR0003"));
        HosCardOperationActivity operation = start(HosCardOperationActivity.class, opIntent);
        ((EditText) operation.findViewById(R.id.hos_card_operation_card_no)).setText("6200000000000003");
        operation.findViewById(R.id.hos_card_operation_next).performClick();
        Intent next = shadowOf(operation).getNextStartedActivityForResult().intent;
        // The member carries through to the binding screen.
        assertEquals("EHR0003", ((T_Phr_BaseInfo) next.getSerializableExtra("key_card_binder")).getEhrID());
        final HosCardBindingActivity binding = start(HosCardBindingActivity.class, next);

        // Asking for a code makes the server issue one for the login phone and disables the button
        // while its countdown runs.
        binding.findViewById(R.id.hos_card_bind_validate).performClick();
        final View button = binding.findViewById(R.id.hos_card_bind_validate);
        await(() -> mServer.authCode(PHONE) != null && !button.isEnabled());
        ((EditText) binding.findViewById(R.id.hos_card_binding_validate_code)).setText(mServer.authCode(PHONE));
        binding.findViewById(R.id.hos_card_bind_binding_now).performClick();
        await(() -> binding.isFinishing());
        // A correct code binds the card on the server, and the binding screen returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(binding).getResultCode());
        assertEquals("6200000000000003", mServer.cards("EHR0003").get(0).get("CardNo").getAsString());

        // Passing that result back to the operation screen makes it finish with RESULT_OK too,
        // after which the edit screen shows the new card number.
        shadowOf(operation).receiveResult(next, Activity.RESULT_OK, null);
        assertTrue(operation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(operation).getResultCode());
        await(() -> text(modify, R.id.family_modify_card).equals("6200000000000003"));

        // the countdown ends and a new code may be asked for
        assertFalse(button.isEnabled());
        // 61 seconds of looper time is enough for the button to become enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(button.isEnabled());

        // the registration screen asks without extras: the current member binds
        HosCardOperationActivity forCurrent = Robolectric.setupActivity(HosCardOperationActivity.class);
        // When built without extras, the operation screen names the current member, here the own
        // record.
        assertEquals("张三", text(forCurrent, R.id.hos_card_operation_member));
    }

    @Test
    public void harmlessMistakesAreRefusedWithTheirMessages() throws Exception {
        // a cancelled delete keeps the member
        FamilyActivity family = openFamily();
        row(family, "王五").findViewById(R.id.item_family_manage_delete_layout).performClick();
        // Cancelling closes the dialog; a second of looper time lets any pending request run
        // before the test checks that the server and the list still hold the member.
        clickDialog(R.id.dialog_left_btn);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(held("EHR0003"));
        assertNotNull(row(family, "王五"));

        // an invalid ID card is refused on saving
        row(family, "王五").findViewById(R.id.item_family_manage_edit_layout).performClick();
        FamilyModifyActivity modify = start(FamilyModifyActivity.class, shadowOf(family).getNextStartedActivity());
        // This number differs from the valid one in its last character. Confirming the birth
        // dialog next still fills the birth field, but saving rejects the number, and the server
        // record stays without IDCard.
        enterIdCard(modify, "110101195001010018");
        modify.findViewById(R.id.hos_personal_info_birth).performClick();
        clickDialog(R.id.dialog_right_btn);
        assertFalse(text(modify, R.id.hos_personal_info_birth).isEmpty());
        modify.findViewById(R.id.family_add).performClick();
        assertEquals("身份证号码不正确", ShadowToast.getTextOfLatestToast());
        assertFalse(modify.isFinishing());
        assertFalse(held("EHR0003").has("IDCard"));

        // a wrong validation code, then an expired one
        final HosCardBindingActivity binding = bindingFor("EHR0003", "6200000000000003");
        binding.findViewById(R.id.hos_card_bind_validate).performClick();
        await(() -> mServer.authCode(PHONE) != null && !binding.findViewById(R.id.hos_card_bind_validate).isEnabled());
        EditText code = binding.findViewById(R.id.hos_card_binding_validate_code);
        String right = mServer.authCode(PHONE);
        // Picks a code that is sure to differ from the issued one.
        code.setText(right.equals("000000") ? "111111" : "000000");
        binding.findViewById(R.id.hos_card_bind_binding_now).performClick();
        // The wrong code is refused with an error set on the code field.
        assertEquals("验证码错误", code.getError().toString());

        // Six minutes of looper time make the issued code expire, so even the right code is
        // refused; no card is bound and the screen stays open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        code.setText(right);
        binding.findViewById(R.id.hos_card_bind_binding_now).performClick();
        assertEquals("验证码已过期，请重新获取", code.getError().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(binding.isFinishing());
        assertTrue(mServer.cards("EHR0003").isEmpty());
    }
}
