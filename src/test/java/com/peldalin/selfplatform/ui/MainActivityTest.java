package com.peldalin.selfplatform.ui;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.stubs.server.HospitalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private HospitalServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HospitalServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void launcherShowsHomeGridWithTilesAndUserItem() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GridView grid = null;
        for (long end = System.currentTimeMillis() + 10000; grid == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            grid = (GridView) activity.findViewById(R.id.home_layout);
            Thread.sleep(20);
        }
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.homeItemText))
                    .getText().toString());
        }
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.main_tab_blood_sugar)));
        assertTrue(titles.toString(), titles.contains(activity.getString(R.string.dptTitle)));
        assertEquals(0, titles.size() % 3);
        List<TextView> userItem = new ArrayList<TextView>();
        activity.getWindow().getDecorView().findViewsWithText(new ArrayList<android.view.View>() {
            @Override
            public boolean add(android.view.View view) {
                return view.getId() == R.id.menu_main_user && userItem.add((TextView) view);
            }
        }, activity.getString(R.string.login), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, userItem.size());
    }
}
