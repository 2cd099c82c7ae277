/*
 * Robolectric tests for the blood pressure collection flow, using a simulated PressureMonitor and
 * a stub HospitalServer. The monitor answers Bluetooth discovery with preset readings. The collect
 * screen shows the live cuff pressure and then starts the result screen with an intent. Saving on
 * the result screen stores the three values both in the local database and on the stub server, and
 * local and onServer read them back by sign code. tearDown stops the monitor and then the server.
 */
package com.peldalin.selfplatform.meter;

import static com.peldalin.selfplatform.meter.MeterTests.openTile;
import static com.peldalin.selfplatform.meter.MeterTests.shown;
import static com.peldalin.selfplatform.meter.MeterTests.text;
import static com.peldalin.selfplatform.meter.MeterTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.stubs.devices.meter.PressureMonitor;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.activity.BPCollectResultActivity;
import com.peldalin.selfplatform.ui.activity.BloodPressureCollectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureCollectTest {
    private static final String EHR = "EHR0001";

    /**
     * Test fields are built per test instance, so each test gets its own simulated monitor.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PressureMonitor monitor = new PressureMonitor();
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
    }

    @After
    public void tearDown() {
        monitor.stop();
        server.stop();
    }

    /**
     * Returns the stored sign values for one code within an hour on either side of now (3600000
     * ms), which covers every record saved during the test.
     */
    private List<String> local(int code) {
        List<String> values = new ArrayList<String>();
        for (T_Phr_SignRec r : ExDBController.INSTANCE.getMeasuredSignDataList(EHR, code,
                new Date(System.currentTimeMillis() - 3600000), new Date(System.currentTimeMillis() + 3600000))) {
            values.add(r.getSignValue());
        }
        return values;
    }

    private List<String> onServer(int code) {
        List<String> values = new ArrayList<String>();
        for (JsonObject r : server.signRecs(EHR, code)) {
            values.add(r.get("SignValue").getAsString());
        }
        return values;
    }

    /** Two readings: the cuff pressure shows live, the result shows with its band, save stores them. */
    @Test
    public void measuresShowsBandAndSavesTwoReadings() throws Exception {
        // Each triple is passed to setReading in the order the result screen shows it: systolic,
        // diastolic, heart beat.
        int[][] readings = { { 118, 76, 66 }, { 200, 70, 88 } };
        String[] bandColors = { "#1d9a00", "#ff0000" };
        for (int i = 0; i < readings.length; i++) {
            int[] r = readings[i];
            ActivityController<BloodPressureCollectActivity> c = openTile(BloodPressureCollectActivity.class);
            BloodPressureCollectActivity a = c.get();
            // The reading is set before the monitor answers discovery, so the values are ready
            // once the screen connects.
            monitor.setReading(r[0], r[1], r[2]);
            monitor.answerDiscovery(app);
            waitFor("connected", () -> shown(a, R.id.blood_pressure_collect_ll_operation));
            a.findViewById(R.id.blood_pressure_collect_btn_start).performClick();
            waitFor("live cuff pressure", () -> Integer.parseInt(text(a, R.id.blood_pressure_collect_value)) > 0);
            // peek leaves the intent queued, so the next line can still take it.
            waitFor("result", () -> shadowOf(a).peekNextStartedActivity() != null);
            Intent result = shadowOf(a).getNextStartedActivity();
            // The collect screen is destroyed before the result screen is built, so the next round
            // opens a fresh tile.
            c.pause().stop().destroy();

            ActivityController<BPCollectResultActivity> rc = Robolectric.buildActivity(BPCollectResultActivity.class, result).setup();
            BPCollectResultActivity ra = rc.get();
            assertEquals(String.valueOf(r[0]), text(ra, R.id.bp_result_systolic));
            assertEquals(String.valueOf(r[1]), text(ra, R.id.bp_result_diastolic));
            assertEquals(String.valueOf(r[2]), text(ra, R.id.bp_result_heart_beat));
            // The systolic value's text color is checked against the expected band color for each
            // reading: "#1d9a00" for 118/76 and "#ff0000" for 200/70.
            assertEquals(Color.parseColor(bandColors[i]), ((TextView) ra.findViewById(R.id.bp_result_systolic)).getCurrentTextColor());
            ra.findViewById(R.id.bp_result_save).performClick();
            waitFor("saved", ra::isFinishing);
            for (int code = 1; code <= 3; code++) {
                // Maps sign code to reading: code 1 expects the second value (76 in the first
                // round), code 2 the first (118), and code 3 the third (66).
                String expected = String.valueOf(r[code == 1 ? 1 : code == 2 ? 0 : 2]);
                assertTrue(local(code).contains(expected));
                assertTrue(onServer(code).contains(expected));
            }
        }
    }

    /** One page: a lower second reading shows live, Bluetooth back on searches, closing keeps it on. */
    @Test
    public void secondReadingBluetoothBackOnAndClose() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth is on before the screen opens. The last assertion checks that it is still on
        // after the screen closes.
        shadowOf(adapter).setEnabled(true);
        ActivityController<BloodPressureCollectActivity> c = openTile(BloodPressureCollectActivity.class);
        BloodPressureCollectActivity a = c.get();
        monitor.answerDiscovery(app);
        waitFor("connected", () -> shown(a, R.id.blood_pressure_collect_ll_operation));
        for (int[] r : new int[][] { { 200, 150, 90 }, { 60, 40, 70 } }) {
            monitor.setReading(r[0], r[1], r[2]);
            a.findViewById(R.id.blood_pressure_collect_btn_start).performClick();
            // getNextStartedActivity takes the intent off the queue, so the second round waits for
            // a new result rather than the first one.
            waitFor("result", () -> shadowOf(a).getNextStartedActivity() != null);
            // After a result, the live value field holds the reading's second value: 150, then 40.
            assertEquals(String.valueOf(r[1]), text(a, R.id.blood_pressure_collect_value));
            // Takes the screen through pause and back to resume, as happens when returning from
            // the result screen, before the next reading.
            c.pause().stop().restart().resume();
        }
        for (int state : new int[] { BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON }) {
            // An off broadcast followed by an on broadcast is expected to bring the screen back to
            // searching.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        waitFor("search", () -> shown(a, R.id.blood_pressure_collect_ll_reloading));
        a.finish();
        c.pause().stop().destroy();
        assertTrue(adapter.isEnabled());
    }

    @Test
    public void retestGoesBack() throws Exception {
        // The cast is needed because 135 is outside Java's signed byte range; it is stored as
        // -121.
        Intent result = new Intent(app, BPCollectResultActivity.class).putExtra("key_bp_result", new byte[] { (byte) 135, 88, 70 });
        BPCollectResultActivity ra = Robolectric.buildActivity(BPCollectResultActivity.class, result).setup().get();
        ra.findViewById(R.id.bp_result_reTest).performClick();
        assertTrue(ra.isFinishing());
        // Retest only finishes the screen, so nothing is stored under code 2, the code that a save
        // would write the first value to.
        assertTrue(local(2).isEmpty());
    }
}
