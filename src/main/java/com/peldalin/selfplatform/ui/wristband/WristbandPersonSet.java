/*
 * Edits the current user's wristband profile (step goal, height and weight), prefilled from the
 * stored T_WristBandUser. In the background it fetches the family member list and keeps the entry
 * whose ehrId matches the current user; that entry supplies sex and age on save. onClick validates
 * the three fields, saves a new profile, posts it on EventBus so WristbandMainActivity updates its
 * goal, and closes. When the screen was launched with key_request_source, it also opens the main
 * screen. If no member was fetched, sex 1 and age 20 are used.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBController;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.connector.RequestError;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class WristbandPersonSet extends BaseActivity {
	
	private TextView mTvUserName;
	private EditText mEtTargetStep;
	private EditText mEtHeight;
	private EditText mEtWeight;
	
	private T_Phr_BaseInfo mMember = null;
	/**
	 * -1 means the intent had no key_request_source extra; any other value makes a successful save
	 * also open WristbandMainActivity.
	 */
	private int mCaller = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wristband_config);
        initViews();
        initEvents();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void initViews() {
		mTvUserName = (TextView)findViewById(R.id.wb_config_user);
		mEtTargetStep = (EditText)findViewById(R.id.wb_config_step_target);
		mEtHeight = (EditText)findViewById(R.id.wb_config_height);
		mEtWeight = (EditText)findViewById(R.id.wb_config_weight);
		
		T_UserInfo currenUserInfo = GlobalSettings.INSTANCE.getCurrentUser();
		mTvUserName.setText(currenUserInfo.getUserName());
		
		// Fields are prefilled only when a profile is stored; otherwise they stay blank.
		T_WristBandUser userInfo = ExDBController.INSTANCE.getWristBandUser(currenUserInfo.getEhrId());
		if ( userInfo != null ) {
			mEtTargetStep.setText(userInfo.getGoal().toString());
			mEtHeight.setText(userInfo.getHeight().toString());
			mEtWeight.setText(userInfo.getWeight().toString());
		}
		
		mCaller = getIntent().getIntExtra("key_request_source", -1);
	}

	@Override
	protected void initEvents() {
		loadCurrentMemberInfoAsync();
	}

	/**
	 * Nothing is built or saved unless validate passes.
	 */
	public void onClick(View v) {
		if (validate()) {
			T_WristBandUser wbUser = new T_WristBandUser();
			wbUser.setEhrID(GlobalSettings.INSTANCE.getCurrentUser().getEhrId());
		
			if (mMember != null) {
				wbUser.setSex(mMember.getSex());
				// mMember is still null if the member request has not returned, failed, or found
				// no match, so the defaults below apply. A member with no birthday also gets age
				// 20.
				wbUser.setAge(mMember.getBirthDay() == null ? 20 : computeAge(mMember.getBirthDay()));
			} else {
				wbUser.setSex(1);
				wbUser.setAge(20);
			}
			// validate has already parsed each of these fields and checked its range.
			wbUser.setGoal(Integer.valueOf(mEtTargetStep.getText().toString()));
			wbUser.setHeight(Integer.valueOf(mEtHeight.getText().toString()));
			wbUser.setWeight(Integer.valueOf(mEtWeight.getText().toString()));
			
			if ( ExDBController.INSTANCE.saveWristBandUser(wbUser) ) {
				EventBus.getDefault().post(wbUser);
				showToast("个人设置保存成功");
				// The screen finishes first; when opened with key_request_source, the main screen
				// is then started.
				finish(R.anim.zoom_enter, R.anim.zoom_exit);
				if ( mCaller != -1 ) {
					openActivity(WristbandMainActivity.class);
				}
			} else
				showToast("保存到数据库失败，请稍后再试！");
			
		}
	}
	
	/**
	 * Subtracts calendar years only and ignores month and day. A birthday late in one year,
	 * checked early in a later year, therefore counts one year more than the completed years.
	 */
	public int computeAge(Date birth) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(birth.getTime());
		
		GregorianCalendar now = new GregorianCalendar();
		return now.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
	}
	
	/**
	 * Checks the fields in order and stops at the first failure, putting an error on that field
	 * alone. The ranges are exclusive, so the goal must be 1 to 999999999, height 11 to 299 and
	 * weight 2 to 299.
	 */
	public boolean validate( ) {
		boolean valid = false;
		// 进行输入验证
		if (TextUtils.isEmpty(mEtTargetStep.getText())) {
			mEtTargetStep.setError("目标步数不能为空");
		} else if (!validRange(mEtTargetStep.getText().toString(), 0, 1000000000)) {
			mEtTargetStep.setError(String.format("步数范围限制（%1$d,%2$d）", 0, 1000000000));
		} else if (TextUtils.isEmpty(mEtHeight.getText())) {
			mEtHeight.setError("身高不能为空");
		} else if (!validRange(mEtHeight.getText().toString(), 10, 300)) {
			mEtHeight.setError(String.format("身高范围限制（%1$d,%2$d）", 10, 300));
		} else if (TextUtils.isEmpty(mEtWeight.getText())) {
			mEtWeight.setError("体重不能为空");
		} else if (!validRange(mEtWeight.getText().toString(), 1, 300)) {
			mEtWeight.setError(String.format("体重范围限制（%1$d,%2$d）", 1, 300));
		}  else 
			valid = true; 
		
		return valid;
	}
	
	private boolean validRange(String value, int min, int max) {
		 // Both bounds are exclusive: validRange("10", 10, 300) returns false, while "11" passes.
		 int nVal = Integer.valueOf(value);
		 return nVal < max && nVal > min;
	}
	
	/**
	 * On success, the member whose ehrId matches the current user is stored in ExGlobalSettings
	 * and in mMember. A null or empty result, or no match, leaves mMember null.
	 */
	private void loadCurrentMemberInfoAsync() {
		ApiCodeTemplate.loadFamilyMembersAsync(this, "WristbandPersonSet", null,
				new RequestCallback<List<T_Phr_BaseInfo>>() {

					@Override
					public void onRequestSuccess(List<T_Phr_BaseInfo> result) {
						if (result == null || result.isEmpty()) {
							return;
						}
						String ehrId = GlobalSettings.INSTANCE.getCurrentUser().getEhrId();

						for (T_Phr_BaseInfo info : result) {
							if (info.getEhrID().equals(ehrId)) {
								ExGlobalSettings.INSTANCE.setCurrentUserBaseInfo(info);
								mMember = info;
								break;
							}
						}
					}

					@Override
					public void onRequestError(RequestError error) {
						// A failed request only shows the error; the save still works, using the
						// default sex and age.
						CommonUtils.showError(WristbandPersonSet.this, error.getException());
					}
				});
	}
}
