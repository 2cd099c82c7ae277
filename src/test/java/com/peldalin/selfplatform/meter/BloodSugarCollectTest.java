/*
 * Robolectric tests for the blood sugar collection screen, using a simulated SugarMeter and a stub
 * HospitalServer. The measure helper opens the tile, sets the reading and an optional error,
 * answers discovery, presses start and waits for the testing text, then returns the controller for
 * the caller to go on with. The tests cover saving (locally and to the server), an error frame, a
 * meter that never answers discovery, saving while offline, and dropping to reconnect when
 * Bluetooth turns off. The screen uses the blood_pressure_collect view ids for its connect, value
 * and reconnect areas.
 */
package com.peldalin.selfplatform.meter;

import static com.peldalin.selfplatform.meter.MeterTests.openTile;
import static com.peldalin.selfplatform.meter.MeterTests.shown;
import static com.peldalin.selfplatform.meter.MeterTests.text;
import static com.peldalin.selfplatform.meter.MeterTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.stubs.devices.meter.SppMeter;
import com.peldalin.selfplatform.stubs.devices.meter.SugarMeter;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.activity.BloodSugarCollectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BloodSugarCollectTest {
    private static final String EHR = "EHR0001";
    /**
     * The sign code under which blood sugar records are stored and read back, both locally and on
     * the server.
     */
    private static final int SUGAR = 12;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SugarMeter meter = new SugarMeter();
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
    }

    @After
    public void tearDown() {
        meter.stop();
        server.stop();
    }

    /** Tile, discovery, connect, start: "testing", then the value; returns the screen. */
    private ActivityController<BloodSugarCollectActivity> measure(double value, int error) throws Exception {
        ActivityController<BloodSugarCollectActivity> c = openTile(BloodSugarCollectActivity.class);
        BloodSugarCollectActivity a = c.get();
        // The reading is set before discovery is answered, so the meter is ready to report it once
        // start is pressed.
        meter.setReading(value);
        // Only a positive error code is passed to the meter. 0 means a normal reading.
        if (error > 0) {
            meter.setError(error);
        }
        meter.answerDiscovery(app);
        waitFor("connected", () -> shown(a, R.id.blood_pressure_collect_ll_operation));
        a.findViewById(R.id.blood_pressure_collect_btn_start).performClick();
        // The "测试中..." text appears after start and before the value or error, so callers can wait
        // on either next.
        waitFor("testing", () -> text(a, R.id.blood_pressure_collect_value).equals("测试中..."));
        return c;
    }

    /**
     * Reads the stored sugar values within an hour on either side of now, which covers every
     * record saved during the test.
     */
    private List<String> localValues() {
        List<String> values = new ArrayList<String>();
        for (T_Phr_SignRec r : ExDBController.INSTANCE.getMeasuredSignDataList(EHR, SUGAR,
                new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 3600000))) {
            values.add(r.getSignValue());
        }
        return values;
    }

    @Test
    public void measuresSavesAndUploadsTwoReadings() throws Exception {
        for (String expected : new String[] { "8.7", "5.4" }) {
            ActivityController<BloodSugarCollectActivity> c = measure(Double.parseDouble(expected), 0);
            BloodSugarCollectActivity a = c.get();
            // The value is shown with the mmol/L suffix, while it is stored without one, as the
            // checks below expect.
            waitFor("value", () -> text(a, R.id.blood_pressure_collect_value).equals(expected + "mmol/L"));
            a.findViewById(R.id.blood_sugar_collect_btn_save_data).performClick();
            waitFor("saved", a::isFinishing);
            assertEquals(app.getString(R.string.msg_save_success), ShadowToast.getTextOfLatestToast());
            c.pause().stop().destroy();
            assertTrue(localValues().contains(expected));
            boolean onServer = false;
            // Checks every server record, since records from the first round are still there
            // during the second.
            for (com.google.gson.JsonObject r : server.signRecs(EHR, SUGAR)) {
                onServer |= r.get("SignValue").getAsString().equals(expected);
            }
            assertTrue(onServer);
        }
    }

    @Test
    public void errorFrameMissingMeterAndOfflineSave() throws Exception {
        // an error frame shows the error
        ActivityController<BloodSugarCollectActivity> c = measure(0, 3);
        BloodSugarCollectActivity a = c.get();
        waitFor("error", () -> text(a, R.id.blood_pressure_collect_value).equals("出错了..."));
        assertFalse(shown(a, R.id.blood_sugar_collect_btn_save_data));
        c.pause().stop().destroy();

        // a meter that is not there leaves reconnect on offer
        ActivityController<BloodSugarCollectActivity> c2 = openTile(BloodSugarCollectActivity.class);
        // Discovery ends without the meter answering, so the screen offers reconnect and shows the
        // not-found toast.
        SppMeter.finishDiscovery(app);
        waitFor("reconnect", () -> shown(c2.get(), R.id.blood_pressure_collect_ll_reconnect));
        assertFalse(shown(c2.get(), R.id.blood_pressure_collect_ll_operation));
        assertEquals("没有发现血糖仪", ShadowToast.getTextOfLatestToast());
        c2.pause().stop().destroy();

        // offline: saved locally only, with the offline message
        ActivityController<BloodSugarCollectActivity> c3 = measure(6.1, 0);
        waitFor("value", () -> text(c3.get(), R.id.blood_pressure_collect_value).equals("6.1mmol/L"));
        // The server is stopped only after the value is shown, so the measurement itself runs
        // online and only the save finds the server down.
        server.stop();
        c3.get().findViewById(R.id.blood_sugar_collect_btn_save_data).performClick();
        waitFor("saved", c3.get()::isFinishing);
        assertTrue(localValues().contains("6.1"));
        assertFalse(server.signRecs(EHR, SUGAR).toString().contains("6.1"));
        // showedToast checks every toast shown so far, not just the latest, so this assertion
        // holds even if another toast followed.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_save_offline)));
    }

    /** Bluetooth off drops to reconnect; a new search without the meter says it is not found. */
    @Test
    public void reconnectWithoutTheMeterSaysSo() throws Exception {
        ActivityController<BloodSugarCollectActivity> c = openTile(BloodSugarCollectActivity.class);
        BloodSugarCollectActivity a = c.get();
        meter.answerDiscovery(app);
        waitFor("connected", () -> shown(a, R.id.blood_pressure_collect_ll_operation));
        // Turning Bluetooth off after a connection is expected to drop the screen back to its
        // reconnect area.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        waitFor("reconnect", () -> shown(a, R.id.blood_pressure_collect_ll_reconnect));
        a.findViewById(R.id.blood_pressure_collect_btn_reconnect).performClick();
        // The meter does not answer the new search, so the screen stays on reconnect and shows the
        // not-found toast again.
        SppMeter.finishDiscovery(app);
        waitFor("not found", () -> shown(a, R.id.blood_pressure_collect_ll_reconnect));
        assertEquals("没有发现血糖仪", ShadowToast.getTextOfLatestToast());
        c.pause().stop().destroy();
    }
}
