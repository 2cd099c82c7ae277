/*
 * Lets the user choose a repeat mode (daily, weekly, monthly or off) and a time for a fat-scale
 * reminder, kept as a JSON-serialised AlarmTime in the global settings. initViews reads the saved
 * JSON into three Calendars, one per mode, and checks the matching radio button. The check
 * listener then shows the controls for that mode and records it in mCurType. Dial moves write hour
 * and minute into the daily calendar, and day of week or day of month into their own calendars.
 * Any change sets mIsChanged, so Back offers to save the current mode's calendar and start
 * AlarmService.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.ui.base.BaseActivity;
import com.peldalin.selfplatform.ui.base.BaseDialog;
import com.peldalin.selfplatform.ui.service.AlarmService;
import com.peldalin.selfplatform.ui.view.HoloCircleSeekBar;

import java.text.ParseException;
import java.util.Calendar;

public class FatscaleTimerActivity extends BaseActivity {
	private static final String TAG = FatscaleTimerActivity.class.getSimpleName();

	RadioButton mRbAlarmOff;
	RadioButton mRbEveryMonth;
	RadioButton mRbEveryWeek;
	RadioButton mRbEveryday;
	HoloCircleSeekBar mHcsHour;
	HoloCircleSeekBar mHcsMinute;
	HoloCircleSeekBar mHcsMonth;
	HoloCircleSeekBar mHcsWeek;
	/**
	 * Shown only in off mode, in place of the time labels and dials.
	 */
	ImageView mIvAlarmOff;
	
	View mTimeContainer;
	TextView mTvHour;
	TextView mTvMiniute;
	TextView mTvDate;

	// 修改过闹钟标志
	boolean mIsChanged = false;
	
	/**
	 * One instance both parses the stored JSON at start-up and serialises mAlarmTime on save.
	 */
	Gson mGson;

	// json结构
	public static class AlarmTime {
		public int getType() {
			return type;
		}

		public String getDate() {
			return date;
		}

		/**
		 * Either an AlarmService repeat constant or -1 for off; date uses the pattern "yyyy-MM-dd
		 * HH:mm:ss" on both read and write.
		 */
		int type;
		String date;
	}

	/**
	 * Never null after initAlarmTime; saveSetting overwrites its fields in place and writes it
	 * back.
	 */
	AlarmTime mAlarmTime;

	// 每天的calendar
	Calendar mEverydayCal;
	// 每周的calendar
	Calendar mEveryWeekCal;
	// 每月的calendar
	Calendar mEveryMonthCal;

	// 当前闹钟类型 默认为每天
	int mCurType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true); // ActionBar
															// 启用返回键
		addHomeButton();

		setContentView(R.layout.activity_fat_scale_timer);

		// The listeners are attached only after initViews loaded the saved alarm, so its radio
		// button is applied here: mCurType and the controls follow it, and loading is no change.
		initViews();
		initEvents();
		for (RadioButton rb : new RadioButton[] { mRbEveryday, mRbEveryWeek, mRbEveryMonth, mRbAlarmOff }) {
			if (rb.isChecked()) mOnCheckChangeListener.onCheckedChanged(rb, true);
		}
		// The replayed listener call above sets the flag, so it must be cleared last, or Back
		// would prompt without any user edit.
		mIsChanged = false;
	}
	
	@Override
	protected void onDestroy() {
		// Stops AlarmService under its test action when the screen goes away.
		stopAlarmTestSerice();
		super.onDestroy();
	}

	@Override
	protected void initEvents() {
		// Must run after initViews, since it uses the views that initViews looks up.
		mRbEveryday.setOnCheckedChangeListener(mOnCheckChangeListener);
		mRbEveryMonth.setOnCheckedChangeListener(mOnCheckChangeListener);
		mRbEveryWeek.setOnCheckedChangeListener(mOnCheckChangeListener);
		mRbAlarmOff.setOnCheckedChangeListener(mOnCheckChangeListener);

		mHcsHour.setOnSeekBarChangeListener(mOnCircleSeekBarChangeListener);
		mHcsMinute.setOnSeekBarChangeListener(mOnCircleSeekBarChangeListener);
		mHcsWeek.setOnSeekBarChangeListener(mOnCircleSeekBarChangeListener);
		mHcsMonth.setOnSeekBarChangeListener(mOnCircleSeekBarChangeListener);
	}

	@Override
	protected void initViews() {
		mRbEveryday = (RadioButton) findViewById(R.id.fat_scale_timer_everyday);
		mRbEveryMonth = (RadioButton) findViewById(R.id.fat_scale_timer_everymonth);
		mRbEveryWeek = (RadioButton) findViewById(R.id.fat_scale_timer_everyweek);
		mRbAlarmOff = (RadioButton) findViewById(R.id.fat_scale_timer_off);

		mHcsHour = (HoloCircleSeekBar) findViewById(R.id.fat_scale_timer_set_hour);
		mHcsMinute = (HoloCircleSeekBar) findViewById(R.id.fat_scale_timer_set_miniute);
		mHcsWeek = (HoloCircleSeekBar) findViewById(R.id.fat_scale_timer_set_week);
		mHcsMonth = (HoloCircleSeekBar) findViewById(R.id.fat_scale_timer_set_month);
		mIvAlarmOff = (ImageView)findViewById(R.id.fat_scale_alarm_off);
		
		mTimeContainer  = findViewById(R.id.fat_scale_timer_time_container);
		mTvHour = (TextView)findViewById(R.id.fat_scale_timer_hour);
		mTvMiniute = (TextView)findViewById(R.id.fat_scale_timer_miniute);
		mTvDate = (TextView)findViewById(R.id.fat_scale_timer_date);

		initAlarmTime();
	}

	/**
	 * 初始化闹钟时间
	 */
	private void initAlarmTime() {
		mGson = new Gson();
		// Gson yields null when no JSON is stored, which selects the off branch below.
		mAlarmTime = mGson.fromJson(ExGlobalSettings.INSTANCE.getAlarmTimeJson(),
				AlarmTime.class);
		
		mEverydayCal = Calendar.getInstance();
		mEveryWeekCal = Calendar.getInstance();
		mEveryMonthCal = Calendar.getInstance();
		// aramtime初始化成功则需要根据已保存的alarmtime_json改变ui
		if (null == mAlarmTime) {
			// Off by default, with the current time as the date so the labels still show a time.
			mAlarmTime = new AlarmTime();
			mAlarmTime.type = -1;
			mAlarmTime.date = CommonUtils.phareDateFormat("yyyy-MM-dd HH:mm:ss", mEverydayCal.getTime());
			
			// The listener is not attached yet, so this check fires nothing; onCreate replays it.
			mRbAlarmOff.setChecked(true);
		} else {
			try {
				// Weekly and monthly alarms load their own date. Any other stored type, daily
				// included, is loaded as daily.
				switch (mAlarmTime.type) {
				case AlarmService.ALARM_REPEAT_EVERYWEEK:
					mEveryWeekCal.setTime(CommonUtils.stringPhaseDate(
							mAlarmTime.date, "yyyy-MM-dd HH:mm:ss"));
					mEverydayCal.setTime(mEveryWeekCal.getTime());
					mRbEveryWeek.setChecked(true);
					break;
				case AlarmService.ALARM_REPEAT_EVERYMONTH:
					mEveryMonthCal.setTime(CommonUtils.stringPhaseDate(
							mAlarmTime.date, "yyyy-MM-dd HH:mm:ss"));
					mEverydayCal.setTime(mEveryMonthCal.getTime());
					mRbEveryMonth.setChecked(true);
					break;
				default:
					mEverydayCal.setTime(CommonUtils.stringPhaseDate(
							mAlarmTime.date, "yyyy-MM-dd HH:mm:ss"));
					mRbEveryday.setChecked(true);
					break;
				}
			} catch (ParseException e) {
				// On a parse failure the calendars keep the current time and no radio button gets
				// checked here.
				Logger.e(TAG, "initAlarmTime", e);
			}
		}
		
		// The hour and minute labels always come from the daily calendar, which holds the loaded
		// alarm's time whatever its type.
		mTvHour.setText(String.format("%02d", mEverydayCal.get(Calendar.HOUR_OF_DAY)));
		mTvMiniute.setText(String.format("%02d", mEverydayCal.get(Calendar.MINUTE)));
		// Correct for daily only; for weekly or monthly the replayed listener overwrites it
		// through updateAlarmTimeIndicator.
		mTvDate.setText(R.string.repeat_everyday);
	}

	private CompoundButton.OnCheckedChangeListener mOnCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Switching buttons calls this for the old button with false and for the new one with
			// true, so only the true call does the work.
			if(!isChecked){
				return;
			}
			mIsChanged = true;
			int id = buttonView.getId();
			// Daily is the only mode that shows the hour and minute dials.
			if (id == R.id.fat_scale_timer_everyday) {
				mTvDate.setVisibility(View.VISIBLE);
				mTimeContainer.setVisibility(View.VISIBLE);
				mHcsHour.setVisibility(View.VISIBLE);
				mHcsMinute.setVisibility(View.VISIBLE);
				mHcsMonth.setVisibility(View.GONE);
				mHcsWeek.setVisibility(View.GONE);
				mIvAlarmOff.setVisibility(View.GONE);
				
				mCurType = AlarmService.ALARM_REPEAT_EVERYDAY;
				updateAlarmTimeIndicator(mCurType);
			} else if (id == R.id.fat_scale_timer_everyweek) {
				mTvDate.setVisibility(View.VISIBLE);
				mTimeContainer.setVisibility(View.VISIBLE);
				mHcsHour.setVisibility(View.GONE);
				mHcsMinute.setVisibility(View.GONE);
				mHcsMonth.setVisibility(View.GONE);
				mHcsWeek.setVisibility(View.VISIBLE);
				mIvAlarmOff.setVisibility(View.GONE);
				
				mCurType = AlarmService.ALARM_REPEAT_EVERYWEEK;
				updateAlarmTimeIndicator(mCurType);
			} else if (id == R.id.fat_scale_timer_everymonth) {
				mTvDate.setVisibility(View.VISIBLE);
				mTimeContainer.setVisibility(View.VISIBLE);
				mHcsHour.setVisibility(View.GONE);
				mHcsMinute.setVisibility(View.GONE);
				mHcsMonth.setVisibility(View.VISIBLE);
				mHcsWeek.setVisibility(View.GONE);
				mIvAlarmOff.setVisibility(View.GONE);
				
				mCurType = AlarmService.ALARM_REPEAT_EVERYMONTH;
				updateAlarmTimeIndicator(mCurType);
			} else if (id == R.id.fat_scale_timer_off) {
				mTvDate.setVisibility(View.GONE);
				mTimeContainer.setVisibility(View.GONE);
				mHcsHour.setVisibility(View.GONE);
				mHcsMinute.setVisibility(View.GONE);
				mHcsMonth.setVisibility(View.GONE);
				mHcsWeek.setVisibility(View.GONE);
				mIvAlarmOff.setVisibility(View.VISIBLE);
				
				mCurType = -1;
			}
		}
	};
	
	private HoloCircleSeekBar.OnCircleSeekBarChangeListener mOnCircleSeekBarChangeListener = 
			new HoloCircleSeekBar.OnCircleSeekBarChangeListener() {
		
		@Override
		public void onProgressChanged(HoloCircleSeekBar seekBar, int progress,
				boolean fromUser) {
			// Any progress change counts as an edit, whether or not it came from the user.
			mIsChanged = true;
			int id = seekBar.getId();
			if (id == R.id.fat_scale_timer_set_hour) {
				setEverydayHour(progress);
			} else if (id == R.id.fat_scale_timer_set_miniute) {
				setEveryDayMiniute(progress);
			} else if (id == R.id.fat_scale_timer_set_week) {
				setAlarmTime(progress,AlarmService.ALARM_REPEAT_EVERYWEEK);
			} else if (id == R.id.fat_scale_timer_set_month) {
				setAlarmTime(progress,AlarmService.ALARM_REPEAT_EVERYMONTH);
			}
		}
	};

	/**
	 * 设置每天的小时
	 * 
	 * @param hour
	 */
	private void setEverydayHour(int hour) {
		// Only the daily calendar receives the hour; the weekly and monthly calendars keep their
		// own hour.
		mEverydayCal.set(Calendar.HOUR_OF_DAY, hour);
		mTvHour.setText(String.format("%02d", hour));
		printTime();
	}

	/**
	 * 设置分钟
	 * 
	 * @param miniute
	 */
	private void setEveryDayMiniute(int miniute) {
		mEverydayCal.set(Calendar.MINUTE, miniute);
		mTvMiniute.setText(String.format("%02d", miniute));
		printTime();
	}

	private void printTime() {
		Logger.d(TAG, "upadte time==>" + CommonUtils
				.phareDateFormat("yyyy-MM-dd HH:mm:ss", mEverydayCal.getTime()));
	}
	/**
	 * 设置每周或者每月的提醒时间
	 * @param time
	 * @param type 1:每周 2:每月
	 *
	 */
	private void setAlarmTime(int time,int type) {
		switch (type) {
		case AlarmService.ALARM_REPEAT_EVERYWEEK:
			// Maps dial progress to a Calendar day of week: progress 0 gives 2 (Calendar.MONDAY),
			// and progress 3 gives 5 (Calendar.THURSDAY).
			mEveryWeekCal.set(Calendar.DAY_OF_WEEK, (time + 2) % 7);
			mTvDate.setText(CommonUtils.phareDateFormat("E", mEveryWeekCal.getTime()));
			break;
		case AlarmService.ALARM_REPEAT_EVERYMONTH:
			// Progress is used directly as the day of the month.
			mEveryMonthCal.set(Calendar.DAY_OF_MONTH, time);
			// Non-letter characters in the pattern are copied literally, so day 5 shows as "每月5号".
			mTvDate.setText(CommonUtils.phareDateFormat("每月d号", mEveryMonthCal.getTime()));
			break;
		}
		printTime();
	}

	/**
	 * 切换闹钟时更新界面上相关时间的提示
	 */
	private void updateAlarmTimeIndicator(int type) {
		switch(type){
		case AlarmService.ALARM_REPEAT_EVERYDAY:
			// The weekly and monthly labels come from their calendars, so they match what
			// setAlarmTime last showed.
			mTvDate.setText("每天");
			break;
		case AlarmService.ALARM_REPEAT_EVERYWEEK:
			mTvDate.setText(CommonUtils.phareDateFormat("E", mEveryWeekCal.getTime()));
			break;
		case AlarmService.ALARM_REPEAT_EVERYMONTH:
			mTvDate.setText(CommonUtils.phareDateFormat("每月d号", mEveryMonthCal.getTime()));
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Without changes Back just closes the screen, and nothing is saved or restarted.
		if(mIsChanged){
			BaseDialog dlg = new BaseDialog(this);
			dlg.setTitle(getText(R.string.dialog_title_prompt));
			dlg.setContent("设置以改变，是否保存修改？");
			dlg.setLeftButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cancel discards every edit and leaves the stored setting as it was.
					finish();
				}
			});
			dlg.setRightButton(getString(R.string.dialog_cofirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Saving comes before the service start, so the settings already hold the new
					// value when AlarmService gets the fat-scale action.
					saveSetting();
					Intent i = new Intent(FatscaleTimerActivity.this,AlarmService.class);
					i.setAction(AlarmService.ACTION_ALARM_FAT_SCALE);
					startService(i);
					dialog.dismiss();
					finish();
				}
			});
			dlg.show();
		}else{
			super.onBackPressed();
		}
	}
	
	// 停止测试闹钟服务
	public void stopAlarmTestSerice(){
		Intent i = new Intent(this,AlarmService.class);
		i.setAction(AlarmService.ACTION_ALARM_TEST);
		stopService(i);
	}
	
	/**
	 * 将设置保存。
	 */
	private void saveSetting(){
		// Picks the calendar for the current mode. A type that matches no case writes mAlarmTime
		// back unchanged.
		switch(mCurType){
		case -1:
			// 关闭闹钟
			ExGlobalSettings.INSTANCE.remove("key_alarm_fat_scale");
			// Returns before the JSON write below, so in off mode no AlarmTime is stored.
			return;
		case AlarmService.ALARM_REPEAT_EVERYDAY:
			// Daily mode saves the daily calendar, the one the hour and minute dials edit.
			clearSecond(mEverydayCal);
			mAlarmTime.date = CommonUtils.phareDateFormat("yyyy-MM-dd HH:mm:ss", mEverydayCal.getTime());
			mAlarmTime.type = mCurType;
			break;
		case AlarmService.ALARM_REPEAT_EVERYWEEK:
			// The weekly date, hour and minute all come from the week calendar alone.
			clearSecond(mEveryWeekCal);
			mAlarmTime.date = CommonUtils.phareDateFormat("yyyy-MM-dd HH:mm:ss", mEveryWeekCal.getTime());
			mAlarmTime.type = mCurType;
			break;
		case AlarmService.ALARM_REPEAT_EVERYMONTH: 
			clearSecond(mEveryMonthCal);
			mAlarmTime.date = CommonUtils.phareDateFormat("yyyy-MM-dd HH:mm:ss", mEveryMonthCal.getTime());
			mAlarmTime.type = mCurType;
			break;
		}
		
		// Overwrites the JSON that initAlarmTime reads the next time the screen opens.
		ExGlobalSettings.INSTANCE.setAlarmTimeJson(mGson.toJson(mAlarmTime));
	}
	
	private void clearSecond(Calendar c){
		// Clearing unsets the field, so the next getTime computes seconds as 0 and the saved
		// string ends in ":00".
		c.clear(Calendar.SECOND);
	}
}
