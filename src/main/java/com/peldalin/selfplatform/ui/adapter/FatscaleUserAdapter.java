/*
 * Backs a ViewPager with one page per family member, showing the member's name, the first record
 * as weight and the second as BMI. The second record also sets a status drawable and text. Records
 * come from a map keyed by member name. Callers push one member's records with updateData or swap
 * everything with updatDataSet, and each call triggers notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, every page is rebuilt on each change, and that rebuild is
 * when the one-shot colour from setPieColor and the pending detail-open flag from updateData are
 * used and cleared.
 */
package com.peldalin.selfplatform.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleRangeManager;
import com.peldalin.selfplatform.module.net.bluetooth.fatscale.FatscaleUserDetailActivity;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * FatScaState Viewpager适配器
 * 
 */
public class FatscaleUserAdapter extends PagerAdapter implements
		IconPagerAdapter {

	private int mPieColorResId;
	private List<T_Phr_BaseInfo> mMembers;
	private Context mContext;
	/**
	 * Index 0 of each list is read as the weight shown and index 1 as the BMI value that also
	 * drives the status; members sharing a name share one entry.
	 */
	private Map<String, List<T_Phr_SignRec>> mDataSet;
	/**
	 * One-shot indicator drawables by page position, filled by setPieColor and removed once
	 * applied.
	 */
	private SparseIntArray mPieColorResIds;
	/**
	 * Pages whose detail screen opens as soon as they are next built, set by updateData and
	 * cleared after use.
	 */
	private SparseBooleanArray mNeedGoToDetails;

	public FatscaleUserAdapter(Context context,
			List<T_Phr_BaseInfo> familyInfos,
			Map<String, List<T_Phr_SignRec>> dataSet) {
		this.mContext = context;
		this.mMembers = familyInfos;
		this.mDataSet = dataSet;
		this.mPieColorResIds = new SparseIntArray();
		this.mNeedGoToDetails = new SparseBooleanArray();
	}

	@Override
	public int getCount() {
		return mMembers.size();
	}

	public T_Phr_BaseInfo getFamilyInfo(int position) {
		return mMembers.get(position);
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = LayoutInflater.from(mContext).inflate(
				R.layout.layout_fat_scale_collect, container, false);
		ImageButton showDetails = (ImageButton) v
				.findViewById(R.id.fat_scale_user_pie_show_details);
		final ImageView indicator = (ImageView) v
				.findViewById(R.id.fat_scale_user_pie_indicator);
		final TextView name = (TextView) v
				.findViewById(R.id.fat_scale_user_name);
		final TextView weight = (TextView) v
				.findViewById(R.id.fat_scale_user_weight);
		final TextView bmi = (TextView) v.findViewById(R.id.fat_scale_user_bmi);
		final Button unit = (Button) v.findViewById(R.id.fat_scale_user_unit);
		final TextView result = (TextView) v
				.findViewById(R.id.fat_scale_user_result);

		final T_Phr_BaseInfo member = mMembers.get(position);
		final List<T_Phr_SignRec> data = mDataSet.get(member.getName());

		// 判断用户健康状态、初始化饼图颜色
		if (mPieColorResIds.get(position, -1) != -1) {
			indicator.setBackgroundResource(mPieColorResIds.get(position));
			// Deleting the override lets a later rebuild fall back to the computed status; this
			// branch leaves the status text at its layout default.
			mPieColorResIds.delete(position);
		} else if (data != null && data.size() > 1) {
			T_WristBandUser wbUser = ExDBController.INSTANCE
					.getWristBandUser(member.getEhrID());
			// The status comes from the second record's sign code and value plus the member's
			// wristband profile; a result code outside 0 to 4 changes neither drawable nor text.
			switch (FatscaleRangeManager.computeResult(mContext,
							data.get(1).getSignCode(), data.get(1).getSignValue(), wbUser)
					.getResultCode()) {
			case 0:
				// 偏瘦
				indicator.setBackgroundResource(R.drawable.user_thin);
				result.setText(R.string.healthy_status_under_weight);
				break;
			case 1:
				// 健康
				indicator.setBackgroundResource(R.drawable.user_health);
				result.setText(R.string.healthy_status_normal);
				break;
			case 2:
				// 略胖
				indicator.setBackgroundResource(R.drawable.user_subhealth);
				result.setText(R.string.healthy_status_over_weight);
				break;
			case 3:
				// 肥胖
				result.setText(R.string.healthy_status_obese);
				indicator.setBackgroundResource(R.drawable.user_unhealth);
				break;
			case 4:
				// 重度肥胖
				indicator.setBackgroundResource(R.drawable.user_unhealth);
				result.setText(R.string.healthy_status_severely_obese);
				break;
			default:
				break;
			}
		}else{
			// With no records or only one there is nothing to judge, so the healthy drawable is
			// shown and the status text is untouched.
			indicator.setBackgroundResource(R.drawable.user_health);
		}

		unit.setOnClickListener(new View.OnClickListener() {

			// Per-page state, reset whenever the page is rebuilt; it starts at kilograms, so the
			// first click switches away from them.
			boolean isKg = true;

			@Override
			public void onClick(View v) {
				isKg = !isKg;
				if (isKg) {
					unit.setText("千克");
				} else {
					unit.setText("英镑");
				}

				if (data != null && !data.isEmpty()) {
					changeWeigthByUnit(weight, isKg, data.get(0));
				} else {
					changeWeigthByUnit(weight, isKg, null);
				}
			}
		});

		showDetails.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext,
						FatscaleUserDetailActivity.class);
				i.putExtra("key_FatscaleUserAdapter_info",
						member);
				i.putExtra(
						"key_FatscaleUserAdapter_details",
						(Serializable) data);
				mContext.startActivity(i);
			}
		});

		name.setText(member.getName());
		final String val_weight;
		if (data != null && !data.isEmpty()) {
			val_weight = data.get(0).getSignValue();
			if (data.size() > 1) {
				String val_bmi = data.get(1).getSignValue();
				bmi.setVisibility(View.VISIBLE);
				bmi.setText(String.format("BMI:%s", val_bmi));
			} else {
				// INVISIBLE keeps the BMI slot's space when only a weight exists, whereas no
				// records at all uses GONE below.
				bmi.setVisibility(View.INVISIBLE);
			}
			weight.setText(val_weight);
		} else {
			val_weight = "0.0";
			weight.setText(val_weight);
			bmi.setVisibility(View.GONE);
		}

		container.addView(v);

		if (mNeedGoToDetails.get(position, false)) {
			showDetails.callOnClick();
			mNeedGoToDetails.delete(position);
		}
		return v;
	}

	/**
	 * The colour only takes effect when that page is next instantiated; isNeedUpdate true forces
	 * that at once through notifyDataSetChanged and POSITION_NONE.
	 */
	public void setPieColor(int colorId, boolean isNeedUpdate, int pPos) {
		mPieColorResIds.put(pPos, colorId);
		mPieColorResId = colorId;
		if (isNeedUpdate) {
			notifyDataSetChanged();
		}
	}

	private void changeWeigthByUnit(TextView weight, boolean isKg,
			T_Phr_SignRec signRec) {
		final String val;

		if (signRec != null) {
			val = signRec.getSignValue();
		} else {
			val = "0.0";
		}

		if (isKg) {
			weight.setText(val);
		} else {
			// Kilograms to pounds: a stored 70.0 becomes 154.32, shown with the %.1f pattern; the
			// kilogram branch shows the stored string unchanged.
			double tranfered = Double.valueOf(val) * 2.2046226d;
			weight.setText(CommonUtils.formatNumber(tranfered, "%.1f"));
		}
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	/**
	 * Replaces one member's records by name; a position of -1 schedules no auto-open, any other
	 * opens that page's detail screen when the notify below rebuilds it.
	 */
	public void updateData(String memName, List<T_Phr_SignRec> recs, int mNeedGoToDetailPos) {
		mDataSet.put(memName, recs);
		if (mNeedGoToDetailPos != -1) {
			mNeedGoToDetails.append(mNeedGoToDetailPos, true);
		}
		notifyDataSetChanged();
	}

	public void updatDataSet(List<T_Phr_BaseInfo> familyInfos,
			Map<String, List<T_Phr_SignRec>> dataSet) {
		mMembers = familyInfos;
		mDataSet = dataSet;
		notifyDataSetChanged();
	}

	/**
	 * POSITION_NONE makes the ViewPager destroy and rebuild every page on notifyDataSetChanged,
	 * which is how new records, colour overrides and detail flags reach the screen.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getIconResId(int arg0) {
		return R.drawable.selector_fat_scale_tab_circle;
	}
}
