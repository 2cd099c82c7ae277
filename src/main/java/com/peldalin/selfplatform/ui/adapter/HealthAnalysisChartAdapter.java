/*
 * Shows five health-sign charts in a paged view, one page per code in SIGNCODE, with titles and
 * units taken from mTitles and UNIT at the same index, so all three arrays must keep the same
 * length and order. Data arrives through updateDataSet, keyed by page position. getItem packs that
 * page's records, its unit, the shared range ordinal and the position into a Bundle for a new
 * ChartFragment. The fragment reads the Bundle back in onCreateView, picks a ChartFactory builder
 * by the sign code at its position, and returns the chart as its view.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarLineChartBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.OnChartValueSelectedListener;
import com.peldalin.selfplatform.db.DBController.DataRange;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.ui.view.ChartFactory;

import java.io.Serializable;
import java.util.Calendar;
import java.util.List;

/** 
 * 健康体征折线图定制化Adapter<br>
 */
public class HealthAnalysisChartAdapter extends FragmentStatePagerAdapter {
	
	// Sign code per page: -1 blood pressure, 4 blood oxygen, 3 heart beat, 5 fat rate, 6 weight
	private static final int[] SIGNCODE = new int[]{-1, 4, 3, 5, 6};
	
	/**
	 * Shared by every page: the last updateDataSet call sets the range for all charts, not only
	 * for the page it updated.
	 */
	private DataRange mDataRange = DataRange.month;

	// Count = 5
	private String[] mTitles = new String[] { "血压", "血氧", "心率", "体脂率", "体重" };

	private final String[] UNIT = new String[] { "mmHg" ,"%","次/分","%","kg"};

	/**
	 * Page records keyed by pager position; a position with no entry gives null from get, and the
	 * fragment then passes null to its chart builder.
	 */
	private SparseArray<List<List<T_Phr_SignRec>>> mDataSetArray = new SparseArray<List<List<T_Phr_SignRec>>>();

	public HealthAnalysisChartAdapter(FragmentManager fm) {
		super(fm);
	}

	public void updateDataSet(List<List<T_Phr_SignRec>> dataSet,
			DataRange range, int pos) {
		// SparseArray.append falls back to put when the key is not the largest, so an existing key
		// gets its value replaced.
		mDataSetArray.append(pos, dataSet);
		mDataRange = range;
		// Because getItemPosition returns POSITION_NONE, this rebuilds every page, so all pages
		// pick up the new range.
		notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
		// A null entry passes the cast and reaches the fragment as null; a non-Serializable list
		// would throw ClassCastException here.
		b.putSerializable(ChartFragment.KEY_DATA_SET,
				(Serializable) mDataSetArray.get(position));
		b.putString(ChartFragment.KEY_DATA_UNIT, UNIT[position]);
		b.putInt(ChartFragment.KEY_DATA_RANGE, mDataRange.ordinal());

		// The fragment reads this back to index SIGNCODE.
		b.putInt("Pos", position);
		return ChartFragment.newInstance(b);
	}

	/**
	 * Maps a page to its sign code, e.g. position 2 gives 3 (heart beat); positions outside 0..4
	 * throw ArrayIndexOutOfBoundsException.
	 */
	public int getSignCode(int pos){
		return SIGNCODE[pos];
	}
	
	@Override
	public int getCount() {
		return mTitles.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles[position];
	}

	@Override
	public int getItemPosition(Object object) {
		return PagerAdapter.POSITION_NONE;
	}

	/**
	 * Builds its chart only from its arguments, so a fragment recreated from saved state rebuilds
	 * the same chart.
	 */
	public static class ChartFragment extends Fragment {

		public static final String KEY_DATA_SET = "key_data_set";

		public static final String KEY_DATA_RANGE = "key_date_range";

		public static final String KEY_DATA_UNIT = "key_date_unit";

		public static ChartFragment newInstance(Bundle b) {
			ChartFragment f = new ChartFragment();
			f.setArguments(b);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Stays null for a sign code the switch does not handle; onCreateView then returns
			// null and the page has no view.
			BarLineChartBase<?> chart = null;
			Bundle b = getArguments();
			List<List<T_Phr_SignRec>> data = (List<List<T_Phr_SignRec>>) b
					.get(KEY_DATA_SET);
			int rangeVal = b.getInt(KEY_DATA_RANGE);
			String unit = b.getString(KEY_DATA_UNIT, "");
			int pos = b.getInt("Pos");
			// Date
			Calendar c = Calendar.getInstance();
			// The calendar starts at the current time and moves to the first record's date only
			// when the first inner list holds at least one record.
			if (data != null && !data.isEmpty() && data.get(0) != null
					&& !data.get(0).isEmpty())
				c.setTime(data.get(0).get(0).getRecordDate());

			// Blood pressure receives the whole outer list; every other sign receives only the
			// first inner list, or null when no data was set for the page.
			switch (SIGNCODE[pos]) {
			case -1:
				// blood pressure
				chart = ChartFactory.generateBloodPressureChart(getActivity(),
						data, getRangeByValue(rangeVal), c, unit);
				break;
			case 6:
				chart = ChartFactory.generateWeightChart(getActivity(),
						data != null ? data.get(0) : null,
						getRangeByValue(rangeVal), c, unit);
				break;
			case 4:
				chart = ChartFactory.generateBoodOxygenChart(getActivity(),
						data == null ? null : data.get(0),
						getRangeByValue(rangeVal), c, unit);
				break;
			case 3:
				chart = ChartFactory.generateHeartBeatChart(getActivity(),
						data != null ? data.get(0) : null,
						getRangeByValue(rangeVal), c, unit);
				break;
			case 5:
				chart = ChartFactory.generateFatChart(getActivity(),
						data != null ? data.get(0) : null,
						getRangeByValue(rangeVal), c, unit);
				break;
			default:
				break;
			}
			if(null != chart)
			{
				chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
				{
					@Override
					public void onValueSelected(Entry e, int dataSetIndex)
					{
						if(null != e)
						{
							// Shows the tapped entry's value as a long toast.
							Toast.makeText(getActivity(), e.getVal() + "", Toast.LENGTH_LONG).show();
						}
					}
					
					@Override
					public void onNothingSelected()
					{
						
					}
				});
			}
			return chart;
		}

		/**
		 * Reverses the ordinal stored by getItem: 1 gives week, and any other value, 0 included,
		 * gives month.
		 */
		private DataRange getRangeByValue(int val) {
			DataRange retRange = DataRange.month;
			switch (val) {
			case 1: {
				retRange = DataRange.week;
				break;
			}
			}
			return retRange;
		}
	}
}
