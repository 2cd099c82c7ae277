/*
 * Provides static helpers for the meter tests. openTile starts MainActivity, finds the home grid
 * tile whose tag is the target class, clicks it and checks the started intent. It then builds the
 * target activity from that same intent. waitFor polls a condition, advancing the main looper
 * through idle on each round, and fails after 15 seconds. text and shown read one view by id.
 */
package com.peldalin.selfplatform.meter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Opens screens the way a user does and waits for asynchronous results. */
final class MeterTests {

    /** Starts the launcher screen and taps the home tile that opens clz. */
    static <T extends Activity> ActivityController<T> openTile(Class<T> clz) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The grid may not exist right after setup, so the loop waits until it is attached.
        waitFor("home grid", () -> main.findViewById(R.id.home_layout) != null);
        GridView grid = main.findViewById(R.id.home_layout);
        ListAdapter adapter = grid.getAdapter();
        // Each tile is built through getView only to read its tag. The first match is clicked. If
        // no tile matches, nothing starts and the class name check below cannot pass.
        for (int i = 0; i < adapter.getCount(); i++) {
            View tile = adapter.getView(i, null, grid);
            if (tile.getTag() == clz) {
                grid.performItemClick(tile, i, adapter.getItemId(i));
                break;
            }
        }
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(clz.getName(), next.getComponent().getClassName());
        // setup runs the create, start and resume steps, so the returned screen is ready for its
        // views to be read.
        return Robolectric.buildActivity(clz, next).setup();
    }

    /** Runs what is due on the main looper, the clock moved on a little (delayed posts come due). */
    static void idle() {
        // idleFor moves the paused looper clock forward 50 ms. A post delayed by 10 s therefore
        // comes due after about 200 calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, separate from the looper clock. Each round runs the
        // looper, checks the condition, then sleeps 15 ms so background threads such as network
        // calls can progress.
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                // BooleanSupplier callers declare no checked exceptions, so the interrupt is
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both give false.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
