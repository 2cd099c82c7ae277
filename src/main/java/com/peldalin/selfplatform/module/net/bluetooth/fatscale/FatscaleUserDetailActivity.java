/*
 * Shows one family member's latest scale reading: weight on a ruler, seven body-composition dials,
 * and an age, sex and height line from that member's wristband profile. onCreate runs initViews,
 * which resolves the member and the readings from the intent extras, and then initEvents, which
 * wires the edit button. The readings list keeps weight at index 0 and the dial values after it,
 * and the dials are filled 500 ms later, from the list only when it holds exactly eight records.
 * The edit button opens a config screen under request code 0, and its result refreshes the profile
 * line; onItemClick opens the history screen for a dial or for weight.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.cache.PortraitCache;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBHelper;
import com.peldalin.selfplatform.ui.activity.FatScaleConfigActivity;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.view.CircleImageView;
import com.peldalin.selfplatform.ui.view.FatscaleDialIndicatorView;
import com.peldalin.selfplatform.ui.view.RulerView;

import java.util.Date;
import java.util.List;

public class FatscaleUserDetailActivity extends BaseActivity {

	private RulerView mRulerView;
	private ImageButton mIbEdit;
	private TextView mTvMeasureDate;
	private CircleImageView mPortraitView;
	private TextView mTvName;
	private TextView mTvDetailsInfo;

	private FatscaleDialIndicatorView mFrvBmi;
	private FatscaleDialIndicatorView mFrvCalories;
	private FatscaleDialIndicatorView mFrvFat;
	private FatscaleDialIndicatorView mFrvWater;
	private FatscaleDialIndicatorView mFrvMuscle;
	private FatscaleDialIndicatorView mFrvFatInternal;
	private FatscaleDialIndicatorView mFrvBones;

	/**
	 * Readings from the intent: index 0 holds weight and indexes 1 to 7 feed the dials, so a full
	 * set has eight records.
	 */
	private List<T_Phr_SignRec> mData;
	private T_Phr_BaseInfo mMember;
	/**
	 * Wristband profile looked up in initViews; setMeasureResults needs it to compute any dial,
	 * and it also writes the reading's weight into it.
	 */
	T_WristBandUser wbUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fat_scale_user_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addHomeButton();
		initViews();
		initEvents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void initEvents() {
		mIbEdit.setOnClickListener(mClickListener);
	}

	@Override
	protected void initViews() {
		mRulerView = (RulerView) findViewById(R.id.fat_scale_detail_ruler);
		mIbEdit = (ImageButton) findViewById(R.id.fat_scale_detail_edit);
		mTvMeasureDate = (TextView) findViewById(R.id.fat_scale_detail_date);
		mPortraitView = (CircleImageView) findViewById(R.id.fat_scale_detail_portrait);
		mTvName = (TextView) findViewById(R.id.fat_scale_detail_name);
		mTvDetailsInfo = (TextView) findViewById(R.id.fat_scale_detail_details);
		mFrvBmi = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_bmi);
		mFrvCalories = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_calories);
		mFrvFat = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_fat);
		mFrvWater = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_water);
		mFrvMuscle = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_muscle);
		mFrvFatInternal = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_fat_internal);
		mFrvBones = (FatscaleDialIndicatorView) findViewById(R.id.fat_scale_detail_bones);

		// Created on the main thread during onCreate, so the delayed dial update posted below also
		// runs on the main thread.
		mHandler = new Handler();
		// Cleared first so the line stays empty when no profile is found or formatting it fails.
		mTvDetailsInfo.setText("");
		// Indexed by sex minus one, so a sex value of 1 selects the first label.
		final CharSequence[] sexArray = getResources().getTextArray(R.array.sex_type);
		if (getIntent() != null) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				// A member passed by the caller wins; otherwise the screen shows the current
				// family account.
				if (b.containsKey("key_FatscaleUserAdapter_info")) {
					mMember = (T_Phr_BaseInfo) b.getSerializable("key_FatscaleUserAdapter_info");
				} else {
					mMember = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
				}

				// A failure in the lookup or the formatting, such as a sex value outside the label
				// array, is only logged and leaves the details line empty; if the lookup itself
				// fails, wbUser stays null and the dials are never filled.
				try {
					wbUser = ExDBHelper.getSingleInstance().getWristBandUser(mMember.getEhrID());
					if (wbUser != null) {
						// Age, sex label and height in centimetres; for example age 30, sex 2 and
						// height 170 give "30岁，", the second sex label, then "，170厘米".
						mTvDetailsInfo.setText(String.format("%d岁，%s，%d厘米", wbUser.getAge(),
								sexArray[wbUser.getSex() - 1], wbUser.getHeight()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (b.containsKey("key_FatscaleUserAdapter_details")) {
					mData = (List<T_Phr_SignRec>) b.getSerializable("key_FatscaleUserAdapter_details");
					// An empty list zeros the dials when a profile exists, but does not update the
					// ruler.
					if (mData == null || mData.isEmpty()) {
						setMeasureResults(null);
					} else {

						// The first record is the weight and goes to the ruler at once, before the
						// dials are filled.
						mRulerView.updateValue(Double.valueOf(mData.get(0).getSignValue()));
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Only a full set of eight records is shown; any other count shows
								// zeros, so a partial list never reaches the fixed indexes read in
								// setMeasureResults.
								if (mData.size() == 8) {
									setMeasureResults(mData);
								} else {
									setMeasureResults(null);
								}
							}
						}, 500);
					}
				} else {
					// With no readings key, the ruler shows 0 and the dials keep whatever the
					// layout gives them.
					mRulerView.updateValue(0D);
				}
			} else {
				// Without extras the profile is never looked up, so wbUser stays null and
				// setMeasureResults would do nothing.
				mMember = GlobalSettings.INSTANCE.getCurrentFamilyAccount();
				mRulerView.updateValue(0D);
			}
		}

		// From here mMember must be set; it comes from the extras or from the current family
		// account.
		mTvName.setText(mMember.getName());
		PortraitCache pCache = new PortraitCache(this);
		// The portrait is cached under the member's ehr ID; on a miss the view keeps the image the
		// layout gives it.
		Bitmap portraitBmp = (Bitmap) pCache.get(mMember.getEhrID());
		if (portraitBmp != null) {
			mPortraitView.setImageBitmap(portraitBmp);
		}
		// The date shown is today's, not one taken from the records.
		mTvMeasureDate.setText(CommonUtils.phareDateFormat("yyyy-MM-dd", new Date()));
	}

	/**
	 * Fills the seven dials. A null argument shows "0" for every type. Otherwise values are read
	 * from mData, not from the argument, by fixed index: 1 BMI (13), 2 fat (5), 3 calories (10), 4
	 * water (15), 5 muscle (16), 6 fat_internal (17), 7 bones (18). Without a wristband profile
	 * the ranges can't be computed, and the dials are left untouched.
	 */
	private void setMeasureResults(List<T_Phr_SignRec> result) {
		if (wbUser == null) {
			return;
		}
		if (result == null) {
			mFrvBmi.setMeasureResult(FatscaleRangeManager.computeResult(this,
					13, "0", wbUser));
			mFrvFat.setMeasureResult(FatscaleRangeManager.computeResult(this,
					5,
					"0", wbUser));
			mFrvWater.setMeasureResult(FatscaleRangeManager.computeResult(this,
					15,
					"0", wbUser));
			mFrvCalories.setMeasureResult(FatscaleRangeManager
					.computeResult(
							this,
							10,
							"0", wbUser));
			mFrvMuscle.setMeasureResult(FatscaleRangeManager.computeResult(
					this, 16,
					"0", wbUser));
			mFrvFatInternal.setMeasureResult(FatscaleRangeManager
					.computeResult(
							this,
							17,
							"0", wbUser));
			mFrvBones.setMeasureResult(FatscaleRangeManager.computeResult(this,
					18,
					"0", wbUser));
		} else {
			mFrvBmi.setMeasureResult(FatscaleRangeManager.computeResult(this,
					13,
					mData.get(1).getSignValue(), wbUser));
			mFrvFat.setMeasureResult(FatscaleRangeManager.computeResult(this,
					5,
					mData.get(2).getSignValue(), wbUser));
			mFrvCalories.setMeasureResult(FatscaleRangeManager.computeResult(
					this,
					10,
					mData.get(3).getSignValue(), wbUser));
			mFrvWater
					.setMeasureResult(FatscaleRangeManager.computeResult(this,
							15,
							mData.get(4).getSignValue(), wbUser));
			mFrvMuscle.setMeasureResult(FatscaleRangeManager.computeResult(this,
					16,
					mData.get(5).getSignValue(), wbUser));
			mFrvFatInternal.setMeasureResult(FatscaleRangeManager
					.computeResult(
							this,
							17,
							mData.get(6).getSignValue(), wbUser));
			// The weight from record 0, truncated to an int (for example "65.8" becomes 65), is
			// stored in the shared profile just before the bones computation. Of the seven calls
			// here, only bones receives this reading's weight, so moving this line changes what
			// that dial is given.
			wbUser.setWeight(Float.valueOf(mData.get(0).getSignValue())
					.intValue());
			mFrvBones.setMeasureResult(FatscaleRangeManager.computeResult(this,
					18,
					mData.get(7).getSignValue(), wbUser));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the one the edit button uses.
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// The profile comes back under the class's simple name. It lands in a local that
				// hides the field, so only the label is refreshed; the wbUser field and the dials
				// keep their earlier values.
				T_WristBandUser wbUser = (T_WristBandUser) data.getSerializableExtra(T_WristBandUser.class.getSimpleName());
				if (wbUser != null) {
					mTvDetailsInfo.setText(String.format("%d岁，%s，%d厘米", wbUser.getAge(),
							getResources().getTextArray(R.array.sex_type)[wbUser.getSex() - 1], wbUser.getHeight()));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles only the edit button, which hands the member to the config screen and waits for its
	 * result under request code 0.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fat_scale_detail_edit: {
				Bundle b = new Bundle();
				b.putSerializable(FatscaleUserFragment.KEY_FAMILY_INFO, mMember);
				openActivityForResult(FatScaleConfigActivity.class, 0, b);
			}
				break;
			}
		}
	};

	/**
	 * Opens the history screen with the member and one result under "key_result". For a dial's ID
	 * that is the dial's current result. For any other view it is a weight entry built from the
	 * ruler, with type 6, a maximum of 150, the unit 千克 and an empty normal range.
	 */
	public void onItemClick(View v) {
		Bundle b = new Bundle();
		b.putSerializable("key_family_info", mMember);
		switch (v.getId()) {
		case R.id.fat_scale_detail_bmi:
			b.putParcelable("key_result", mFrvBmi.getMeasureResult());
			break;
		case R.id.fat_scale_detail_calories:
			b.putParcelable("key_result", mFrvCalories.getMeasureResult());
			break;
		case R.id.fat_scale_detail_fat:
			b.putParcelable("key_result", mFrvFat.getMeasureResult());
			break;
		case R.id.fat_scale_detail_water:
			b.putParcelable("key_result", mFrvWater.getMeasureResult());
			break;
		case R.id.fat_scale_detail_muscle:
			b.putParcelable("key_result", mFrvMuscle.getMeasureResult());
			break;
		case R.id.fat_scale_detail_fat_internal:
			b.putParcelable("key_result", mFrvFatInternal.getMeasureResult());
			break;
		case R.id.fat_scale_detail_bones:
			b.putParcelable("key_result", mFrvBones.getMeasureResult());
			break;

		default: {
			FatscaleResult result = new FatscaleResult();
			result.setValue((float) mRulerView.getValue());
			result.setTitle("体重");
			result.setNormalRange("");
			result.setType(6);
			// The weight entry reuses the BMI dial's result text, when the dial has a result.
			result.setResult(mFrvBmi.getMeasureResult() == null ? null : mFrvBmi.getMeasureResult().getResult());
			result.setValueMax(150);
			result.setUnit("千克");
			b.putParcelable("key_result", result);
		}
			break;
		}

		openActivity(FatscaleHistoryActivity.class, b);
	}

}
