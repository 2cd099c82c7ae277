/*
 * Tests the health analysis screen under Robolectric against a HospitalServer started for each
 * test. setUp logs in and uploads two code 3 records dated yesterday at noon, one per EHR id,
 * whose values 81 and 93 later show on the heart rate tab. The single test moves through the date
 * picker, the range buttons, the pager tabs and the member spinner, then the chart view, and
 * finally a load made with the server stopped. rows gathers the visible list values and chart
 * finds a chart that holds data. Both are polled through MeterTests.waitFor, because every load
 * finishes asynchronously.
 */
package com.peldalin.selfplatform.meter;

import static com.peldalin.selfplatform.meter.MeterTests.idle;
import static com.peldalin.selfplatform.meter.MeterTests.openTile;
import static com.peldalin.selfplatform.meter.MeterTests.text;
import static com.peldalin.selfplatform.meter.MeterTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.ExApiCodeTemplate;
import com.peldalin.selfplatform.stubs.server.HospitalServer;
import com.peldalin.selfplatform.ui.activity.HealthAnalysisActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthAnalysisTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reassigned in setUp and stopped in tearDown, so no server outlives a test.
     */
    private HospitalServer server;

    @Before
    public void setUp() throws Exception {
        server = HospitalServer.start(app);
        HospitalServer.loginApp(app, "13800000001", "123456");
        // Noon keeps the record well away from midnight, so it stays on yesterday's date when the
        // test later picks that day and the week and month ranges.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 12);
        // The third argument is the sign code. Code 3 is the one the heart rate tab lists, so 81
        // belongs to the first member and 93 to the second.
        ExApiCodeTemplate.uploadSignRec(Arrays.asList(
                new T_Phr_SignRec(null, "EHR0001", "own-1", 3, "81", null, yesterday.getTime(), "test", false),
                new T_Phr_SignRec(null, "EHR0002", "own-2", 3, "93", null, yesterday.getTime(), "test", false)));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The values shown in the list pages that are alive. */
    private static List<String> rows(View root) {
        // Walks the view tree depth first. Each ExpandableListView found adds the child value text
        // of every child of every group, built through its adapter, so collapsed groups still
        // count. A list with no adapter adds nothing. An empty result is what the test reads as a
        // member with no data.
        List<String> rows = new ArrayList<String>();
        if (root instanceof ExpandableListView) {
            ExpandableListView list = (ExpandableListView) root;
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    // A null convertView makes the adapter inflate a new row, so reading it has no
                    // effect on the list on screen.
                    rows.add(((TextView) adapter.getChildView(g, c, false, null, list)
                            .findViewById(R.id.health_analysis_child_value)).getText().toString());
                }
            }
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                rows.addAll(rows(((ViewGroup) root).getChildAt(i)));
            }
        }
        return rows;
    }

    /**
     * Looks only at the pager's direct children and skips charts without entries. It returns null
     * until a page with loaded data is attached, which is the condition the test polls.
     */
    private static BarLineChartBase<?> chart(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v instanceof BarLineChartBase && ((BarLineChartBase<?>) v).getData().getEntryCount() > 0) {
                return (BarLineChartBase<?>) v;
            }
        }
        return null;
    }

    @Test
    public void showsMembersRecordsByTabRangeAndDayAsListAndChart() throws Exception {
        // openTile reaches the screen through the home grid tile, so the screen gets the intent
        // the home screen builds.
        HealthAnalysisActivity a = openTile(HealthAnalysisActivity.class).get();
        Spinner family = a.findViewById(R.id.health_analysis_family);
        ViewPager list = a.findViewById(R.id.health_analysis_content);
        // Three members must be loaded before positions 1 and 2 can be selected below.
        waitFor("members", () -> family.getAdapter().getCount() == 3);

        // a day from the date picker: yesterday, month range, blood pressure tab
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        // Tapping the day label opens the picker dialog. Its right button confirms the date set
        // through updateDate.
        a.findViewById(R.id.health_analysis_day).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_time_picker)).updateDate(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.dialog_right_btn).performClick();
        // The label shows the confirmed day in yyyy-MM-dd form.
        assertEquals(CommonUtils.phareDateFormat("yyyy-MM-dd", day.getTime()), text(a, R.id.health_analysis_day));
        // 132/85mmHg is not among the records uploaded in setUp, so this waits on data the screen
        // fetched for the first member.
        waitFor("blood pressure", () -> rows(list).contains("132/85mmHg"));
        // After the screen has loaded, the local store must answer a month-range query for the
        // first member's code 2 records with at least one row.
        assertTrue(ExDBController.INSTANCE.getMeasuredSignDataList("EHR0001", 2, day, com.peldalin.selfplatform.db.DBController.DataRange.month).size() > 0);

        // heart rate tab, week: own records with their unit
        a.findViewById(R.id.health_analysis_week).performClick();
        // Page 2 of the content pager is the heart rate tab.
        list.setCurrentItem(2);
        // 81 is the uploaded record and 76 is not; both must show in the week range.
        waitFor("heart rate", () -> rows(list).containsAll(Arrays.asList("76次/分", "81次/分")));
        // the heart rate tab, seen before, is loaded again for the member chosen on another tab
        list.setCurrentItem(0);
        family.setSelection(1);
        idle();
        list.setCurrentItem(2);
        waitFor("李四", () -> rows(list).contains("93次/分") && !rows(list).contains("81次/分"));
        family.setSelection(2);
        // The third member has no records, so the lists go empty and the empty text view becomes
        // visible.
        waitFor("no data for 王五", () -> rows(list).isEmpty());
        assertEquals(View.VISIBLE, a.findViewById(R.id.empty_text).getVisibility());

        // charts: 李四's heart rate as a line with its limit lines; a tap shows the value
        family.setSelection(1);
        waitFor("李四 again", () -> rows(list).contains("93次/分"));
        // The chart menu item swaps in the chart pager, which is a separate view from the list
        // pager.
        shadowOf(a).clickMenuItem(R.id.menu_chart);
        ViewPager charts = a.findViewById(R.id.health_analysis_content_chart);
        waitFor("chart", () -> chart(charts) != null);
        BarLineChartBase<?> chart = chart(charts);
        // The heart rate data carries two limit lines.
        assertEquals(2, chart.getData().getLimitLines().size());
        Entry e = chart.getData().getDataSets().get(0).getEntries().get(0);
        waitFor("laid out", () -> chart.getWidth() > 0);
        // Computes the centre of the entry's x slot, taking the plot as starting 50 px from the
        // left and using width minus 90. For example, a width of 590 with 10 x values gives 50 px
        // per slot, so index 3 lands at 50 + 3.5 × 50 = 225.
        float x = 50 + (e.getXIndex() + 0.5f) * (chart.getWidth() - 90) / chart.getData().getXVals().size();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart make a tap. The toast must then show
        // String.valueOf of the entry's float value, such as 93.0.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, chart.getHeight() / 2f, 0));
        assertEquals(String.valueOf(e.getVal()), ShadowToast.getTextOfLatestToast());

        // a load that fails is told to the user
        server.stop();
        // Resetting first means the count below holds only toasts from the failed month load.
        ShadowToast.reset();
        a.findViewById(R.id.health_analysis_month).performClick();
        waitFor("the failure shown", () -> ShadowToast.shownToastCount() > 0);
    }
}
