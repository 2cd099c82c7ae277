/*
 * Feeds a five-tab pager of health readings. Each tab's list of record series is stored by page
 * through updateDataSet. That list is then handed, with the tab's unit and the current range, to a
 * new ContentFragment in a Bundle. The fragment builds a ContentAdapter that splits the first
 * series into per-day groups by record date. When a second series is present, it is kept
 * index-aligned with the first so each row can show both values. Groups are expanded shortly after
 * the view is built, clicking a group does not collapse it, and each row's value text widens with
 * an animation.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBController.DataRange;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.ui.view.TimeLineExpandableListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HealthAnalysisAdapter extends FragmentStatePagerAdapter {

	/**
	 * One range shared by all pages; the latest updateDataSet call sets it for every fragment
	 * built afterwards.
	 */
	private DataRange mDataRange;
	private final String[] mTitles;
	/**
	 * UNIT, SIGNCODE and mTitles are parallel arrays indexed by page position, five entries each,
	 * so positions run 0 to 4.
	 */
	private final String[] UNIT = { "mmHg", "%", "次/分", "%", "kg" };
	private final int[] SIGNCODE = { -1, 4, 3, 5, 6 };
	/**
	 * Series lists by page position; a page never given data yields null, which leaves its list
	 * empty.
	 */
	private SparseArray<List<List<T_Phr_SignRec>>> mDataSetArray;

	public HealthAnalysisAdapter(FragmentManager fm) {
		super(fm);
		mDataRange = DataRange.month;
		mTitles = new String[] { "血压", "血氧", "心率", "体脂率", "体重" };
		mDataSetArray = new SparseArray<List<List<T_Phr_SignRec>>>();
	}

	public void updateDataSet(List<List<T_Phr_SignRec>> data, DataRange range,
			int page) {
		// SparseArray.append replaces any earlier list stored for the same page.
		mDataSetArray.append(page, data);
		mDataRange = range;
		notifyDataSetChanged();
	}

	/**
	 * Each call wraps the page's current data, unit and range in a fresh Bundle, so a fragment
	 * shows the state at its creation.
	 */
	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
		b.putSerializable("key_data_set", (Serializable) mDataSetArray
				.get(position));
		b.putString("key_date_unit", UNIT[position]);
		// The range is passed as an ordinal. getRangeByValue reads ordinal 1 as week and every
		// other value as month, so reordering DataRange changes what the fragment shows.
		b.putInt("key_date_range", mDataRange.ordinal());
		return ContentFragment.newInstance(b);
	}

	public int getSignCode(int position) {
		return SIGNCODE[position];
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTitles[position];
	}

	/**
	 * POSITION_NONE makes the pager recreate every fragment on notifyDataSetChanged, so
	 * updateDataSet reaches pages already on screen.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return mTitles.length;
	}

	public static class ContentFragment extends Fragment {

		TextView mEmptyView;
		/**
		 * Created in onCreate, which runs before onCreateView, and shared with the ContentAdapter
		 * for its delayed tasks.
		 */
		private Handler mHandler;

		public static ContentFragment newInstance(Bundle b) {
			ContentFragment f = new ContentFragment();
			f.setArguments(b);
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mHandler = new Handler();
		}

		@Override
		public View onCreateView(final LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			Bundle b = getArguments();
			Logger.d("key_data_set", "oncretView");
			final List<List<T_Phr_SignRec>> data = (List<List<T_Phr_SignRec>>) b
					.get("key_data_set");
			// A missing key reads as 0, which getRangeByValue turns into month.
			final int rangeVal = b.getInt("key_date_range");
			final String unit = b.getString("key_date_unit", "");

			final ContentAdapter adapter = new ContentAdapter(getActivity(),
					mHandler, data, getRangeByValue(rangeVal), unit);
			View v = inflater.inflate(R.layout.fragment_expandable_listview,
					container, false);
			final TimeLineExpandableListView exLv = (TimeLineExpandableListView) v
					.findViewById(android.R.id.list);
			mEmptyView = (TextView) v.findViewById(R.id.empty_text);
			exLv.setAdapter(adapter);
			exLv.setEmptyView(mEmptyView);
			exLv.setGroupIndicator(null);
			// Expansion waits 300 ms and uses the group count at that moment.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < adapter.getGroupCount(); i++) {
						exLv.expandGroup(i);
					}
				}
			}, 300);
			// Consuming every group click keeps the expanded groups from collapsing.
			exLv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v,
						int groupPosition, long id) {
					return true;
				}
			});
			return v;
		}

		private DataRange getRangeByValue(int val) {
			DataRange range;
			switch (val) {
			case 1:
				range = DataRange.week;
				break;
			default:
				range = DataRange.month;
				break;
			}
			return range;
		}
	}

	/**
	 * Shows series 0 grouped by day; mChilData1 mirrors mChilData0 group by group and row by row
	 * from series 1, so series 1 must be at least as long as series 0 and index-aligned with it.
	 */
	private static class ContentAdapter extends BaseExpandableListAdapter {
		private List<String> mGrpData;
		private List<List<T_Phr_SignRec>> mChilData0;
		private List<List<T_Phr_SignRec>> mChilData1;
		Context mContext;
		private List<List<T_Phr_SignRec>> mData;
		private Handler mHandler;
		private String mUnit;
		/**
		 * Counts value animations since the last reset, letting expandWidth animate at most
		 * mData.size() rows per burst of binding.
		 */
		private int mAnimatedCount = 0;

		public ContentAdapter(Context mContext, Handler mHandler,
				List<List<T_Phr_SignRec>> data, DataRange range, String mUnit) {
			super();
			this.mHandler = mHandler;
			this.mUnit = mUnit;

			this.mContext = mContext;
			// 数据源
			this.mData = data;
			mGrpData = new ArrayList<String>();
			mChilData0 = new ArrayList<List<T_Phr_SignRec>>();
			mChilData1 = new ArrayList<List<T_Phr_SignRec>>();
			// Grouping runs only when series 0 has records; otherwise there are no groups and the
			// list shows its empty view.
			if (mData != null && mData.get(0) != null && !mData.get(0).isEmpty()) {
				groupBy();
			}
		}

		/**
		 * Each record's date, formatted yyyy-MM-dd, is compared with the first date of the current
		 * group, and a difference starts a new group. Same-day records must therefore be adjacent:
		 * dates 1st, 2nd, 1st give three groups.
		 */
		private void groupBy() {
			final List<T_Phr_SignRec> data0 = mData.get(0);
			List<Integer> dataDividerPosList = new ArrayList<Integer>();

			final Calendar tmpCal = Calendar.getInstance();
			final Calendar formerCal = Calendar.getInstance();
			boolean isFirst = true;
			String dateStr;
			// 遍历第一组数据，得到每天的数据起始下标
			int n = data0.size();
			for (int i = 0; i < n; i++) {
				T_Phr_SignRec item = data0.get(i);
				tmpCal.setTime(item.getRecordDate());
				dateStr = CommonUtils.phareDateFormat(
						"yyyy-MM-dd", tmpCal.getTime());
				if (isFirst) {
					isFirst = false;
					mGrpData.add(dateStr);
					formerCal.setTime(tmpCal.getTime());
					// Divider positions are indices into series 0 where a group begins; the first
					// is always 0.
					dataDividerPosList.add(i);
					continue;
				}

				// The whole date is compared, and only against the previous group start.
				if (!CommonUtils.phareDateFormat("yyyy-MM-dd", formerCal.getTime()).equals(dateStr)) {
					// 此条数据 与前一条数据日期不同，表示需要划分组
					formerCal.setTime(tmpCal.getTime());
					mGrpData.add(dateStr);
					dataDividerPosList.add(i);
				}
			}

			// 分类子数据，即组内数据
			classifyChild(dataDividerPosList, data0);
		}

		/**
		 * Splits series 0, and series 1 alongside it, at the divider indices. With dividers [0, 2]
		 * over three records, index 0 opens a group without flushing, index 2 flushes [r0, r1],
		 * and [r2] is flushed after the loop.
		 */
		private void classifyChild(List<Integer> dataDividerPosList,
				List<T_Phr_SignRec> data) {
			final boolean mHasPairData;
			if (mData.size() > 1) {
				mHasPairData = true;
			} else {
				mHasPairData = false;
			}

			List<T_Phr_SignRec> data1 = null;
			if (mHasPairData) {
				data1 = mData.get(1);
			}
			// A single record, or no divider, puts every record into one group.
			if (data.size() == 1 || dataDividerPosList.isEmpty()) {// 只有一条数据
				List<T_Phr_SignRec> child = new ArrayList<T_Phr_SignRec>();
				List<T_Phr_SignRec> child2 = new ArrayList<T_Phr_SignRec>();
				int n = data.size();
				for (int i = 0; i < n; i++) {
					child.add(data.get(i));
					if (mHasPairData) {
						child2.add(data1.get(i));
					}
				}
				mChilData0.add(child);
				if (mHasPairData) {
					mChilData1.add(child2);
				}
			} else {
				int dataDivider = dataDividerPosList.get(0);
				int dataDividedCount = 0;
				List<T_Phr_SignRec> child = new ArrayList<T_Phr_SignRec>();
				List<T_Phr_SignRec> child2 = null;
				int n = data.size();
				for (int i = 0; i < n; i++) {
					if (i == dataDivider) {
						// 将上一组数据加入容器
						if (i != 0) {
							// At index 0 the group is still empty, so nothing is flushed.
							mChilData0.add(child);
							if (mHasPairData) {
								mChilData1.add(child2);
							}
						}

						// 从此处开始计算数据组
						child = new ArrayList<T_Phr_SignRec>();
						child2 = new ArrayList<T_Phr_SignRec>();
						dataDividedCount++;
						// After the last divider the index stays on a position already passed, so
						// no further split happens.
						if (dataDividedCount < dataDividerPosList.size()) {
							dataDivider = dataDividerPosList
									.get(dataDividedCount);
						}
					}
					if (child != null) {
						child.add(data.get(i));
						if (mHasPairData) {
							child2.add(data1.get(i));
						}
					}
				}

				// 将最后一段数据加入到容器
				mChilData0.add(child);
				if (mHasPairData) {
					mChilData1.add(child2);
				}
			}
		}

		@Override
		public int getGroupCount() {
			return mGrpData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Row counts come from series 0; series 1 rows are read at the same indices.
			return mChilData0.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mGrpData.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mChilData0.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_health_analysis_content_group, parent,
						false);
			}
			TextView title = (TextView) convertView
					.findViewById(android.R.id.text1);
			Logger.d("getGroupView", "id:" + android.R.id.text1);
			title.setText((String) getGroup(groupPosition));
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_health_analysis_content_item, parent,
						false);
			}

			TextView content = (TextView) convertView
					.findViewById(R.id.health_analysis_child_value);
			expandWidth(content);

			TextView time = (TextView) convertView
					.findViewById(R.id.health_analysis_child_time);
			T_Phr_SignRec data0 = (T_Phr_SignRec) getChild(groupPosition,
					childPosition);
			time.setText(CommonUtils.phareDateFormat("HH:mm:ss ",
					data0.getRecordDate()));
			// With two series a row reads first/second followed by the unit, for example
			// 120/80mmHg.
			if (mData.size() > 1) {
				T_Phr_SignRec data1 = mChilData1.get(groupPosition).get(
						childPosition);
				content.setText(data0.getSignValue() + "/"
						+ data1.getSignValue() + mUnit);
			} else {
				content.setText(data0.getSignValue() + mUnit);
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		/**
		 * Animates the view's width from 0 to its measured width. Only the first mData.size()
		 * calls animate. Each later call schedules a counter reset 500 ms out and returns, leaving
		 * the width as it is, so the next burst of bound rows animates again.
		 */
		public void expandWidth(final View v) {

			if (v == null) {
				return;
			}

			if (++mAnimatedCount > mData.size()) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mAnimatedCount = 0;
					}
				}, 500);
				return;
			}
			// Measured as wide as the screen, which the row ends at, and as high as its content.
			v.measure(View.MeasureSpec.makeMeasureSpec(v.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			final int targetWidth = v.getMeasuredWidth();
			final int targetHeight = v.getMeasuredHeight();

			// Starting at width 0 with the measured height fixed means only the width grows.
			v.getLayoutParams().width = 0;
			v.getLayoutParams().height = targetHeight;
			v.setVisibility(View.VISIBLE);
			Animation a = new Animation() {
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					// The final frame switches to MATCH_PARENT instead of the measured pixel
					// width.
					v.getLayoutParams().width = interpolatedTime == 1 ? ViewGroup.LayoutParams.MATCH_PARENT
							: (int) (targetWidth * interpolatedTime);
					v.getLayoutParams().height = targetHeight;
					v.requestLayout();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			// One millisecond per dp of width: 1080 px at density 3 runs 360 ms.
			a.setDuration((int) (targetWidth / v.getContext().getResources()
					.getDisplayMetrics().density));
			v.startAnimation(a);
		}
	}
}
