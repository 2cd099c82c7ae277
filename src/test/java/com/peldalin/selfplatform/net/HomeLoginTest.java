/*
 * Tests MainActivity's home grid and LoginActivity against a HospitalServer started for each test,
 * with GlobalSettings logged out both before and after so login state cannot carry between tests.
 * await polls a Callable, idling the main looper between tries, and fails after 10 seconds.
 * startHome uses it to wait for the grid and its adapter, and titles turns adapter items into
 * their string titles. The tests cover the tile set for default and changed MobileFunctionList
 * values, a gated tile opening login while logged out, a refused password, and a login whose user
 * name shows in the options menu until logout.
 */
package com.peldalin.selfplatform.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.LoginActivity;
import com.peldalin.selfplatform.ui.MainActivity;
import com.peldalin.selfplatform.ui.MobileChargeActivity;
import com.peldalin.selfplatform.ui.adapter.ExHomeLayoutAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The home grid built from the stand-in's hospital parameters, and logging in from it.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeLoginTest {

    private HospitalServer mServer;

    @Before
    public void setUp() throws Exception {
        // GlobalSettings is a process-wide singleton, so a login left by another test would change
        // which tiles open login.
        GlobalSettings.INSTANCE.logout();
        mServer = HospitalServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
        GlobalSettings.INSTANCE.logout();
    }

    /**
     * Unlike MeterTests.waitFor, the condition is checked before any idling. idle only runs tasks
     * already due and does not move the looper clock, so delayed posts never fire here.
     */
    static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            // Reached only after a false result, so a condition already true returns at once even
            // past the deadline.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private GridView startHome(final MainActivity main) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView grid = main.findViewById(R.id.home_layout);
                // Both checks are needed: the grid can exist before its adapter is set.
                return grid != null && grid.getAdapter() != null;
            }
        });
        return main.findViewById(R.id.home_layout);
    }

    private List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ExHomeLayoutAdapter.HomeItem item = (ExHomeLayoutAdapter.HomeItem) grid.getAdapter().getItem(i);
            // resTitle is a string resource id, resolved here so the tests compare visible text.
            titles.add(RuntimeEnvironment.getApplication().getString(item.resTitle));
        }
        return titles;
    }

    @Test
    public void homeGridShowsTheTilesOfMobileFunctionList() throws Exception {
        List<String> all = titles(startHome(Robolectric.setupActivity(MainActivity.class)));
        assertTrue(all.contains("预约挂号"));
        assertTrue(all.contains("住院费用"));
        assertTrue(all.contains("检查导航"));
        assertEquals("示例市第一人民医院", GlobalSettings.INSTANCE.getHospitalName());

        // The new parameter only takes effect in a MainActivity built after it is set. The asserts
        // show that two listed codes bring at least four tiles and drop the default ones.
        mServer.setParam("MobileFunctionList", "1001,1201");
        List<String> few = titles(startHome(Robolectric.setupActivity(MainActivity.class)));
        assertTrue(few.contains("预约"));
        assertTrue(few.contains("充值"));
        assertTrue(few.contains("手环"));
        assertTrue(few.contains("科室医生"));
        assertFalse(few.contains("住院费用"));
        assertFalse(few.contains("预约挂号"));
        // The tile count must be a multiple of three.
        assertEquals(0, few.size() % 3);
    }

    @Test
    public void gatedTileOpensLoginWhileLoggedOut() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        GridView grid = startHome(main);
        // Every tile tagged with the charge screen is clicked; there is no break after the first
        // match.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View tile = grid.getAdapter().getView(i, null, grid);
            if (tile.getTag() == MobileChargeActivity.class) {
                grid.performItemClick(tile, i, 0);
            }
        }
        // While logged out, the gated tile starts LoginActivity instead of its own screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Fills the phone and password and submits. It returns without waiting, so callers await the
     * outcome.
     */
    private LoginActivity login(String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.login_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_submit).performClick();
        return login;
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        final LoginActivity login = login("654321");
        // Any toast ends the wait; the next line checks that it is the server's message.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A refused login keeps the screen open and leaves no user or family account set.
        assertFalse(login.isFinishing());
        assertFalse(GlobalSettings.INSTANCE.isIsLogined());
        assertNull(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
    }

    @Test
    public void rightPasswordLogsInAndTheUserItemShowsTheName() throws Exception {
        final LoginActivity login = login("123456");
        // A successful login finishes the screen with RESULT_OK and fills the user, the three
        // family members and the current account.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("张三", GlobalSettings.INSTANCE.getCurrentUser().getUserName());
        assertEquals(3, GlobalSettings.INSTANCE.getFamilyMembers().size());
        assertEquals("EHR0001", GlobalSettings.INSTANCE.getCurrentFamilyAccountId());

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        startHome(main);
        // An in-memory menu is created once. Only onPrepareOptionsMenu is called again after
        // logout, so it alone must update the user item's title.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertEquals("张三", menu.findItem(R.id.menu_main_user).getTitle().toString());

        GlobalSettings.INSTANCE.logout();
        main.onPrepareOptionsMenu(menu);
        // After logout, the same item falls back to the login string, and the family list is
        // emptied.
        assertEquals(main.getString(R.string.login), menu.findItem(R.id.menu_main_user).getTitle().toString());
        assertFalse(GlobalSettings.INSTANCE.isIsLogined());
        assertNull(GlobalSettings.INSTANCE.getCurrentFamilyAccount());
        assertTrue(GlobalSettings.INSTANCE.getFamilyMembers().isEmpty());
    }
}
