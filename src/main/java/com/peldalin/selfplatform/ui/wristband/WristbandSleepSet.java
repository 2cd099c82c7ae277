/*
 * Shows and edits the wristband's morning and night alarm: the two times, an on/off toggle and the
 * repeat-day label, all read from the shared WristBand held by ExGlobalSettings. Edits arrive
 * three ways: the toggle, a result from the weekday page, and broadcasts carrying a new night or
 * morning time. Each edit updates the WristBand and stores it back with setWristBandDevice, then
 * calls saveSleepSetToWristband. That method sends an 8-byte alarm payload through
 * WristbandLeService only while the wristband is connected and the alarm is on.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.WristBand;
import com.peldalin.selfplatform.ui.base.BaseActivity;

/**
 * 手环睡眠设置的主界面
 */
public class WristbandSleepSet extends BaseActivity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Static, so it is shared by all instances. It must be set before any write path runs;
	 * initEvents sets it before attaching the listeners that trigger writes.
	 */
	private static WristbandLeService mWristbandLeService = null;

	private Context context;
	private LinearLayout morningAndnight;
	private TextView sleepTime;
	private TextView wakeupTime;
	private ToggleButton clockOpen;
	private Button btn_select_weekday;
	private byte weekByte = -1; // 星期选择页面返回的闹钟周期掩码
	byte[] data = new byte[32];

	private MyBroadCastReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wristband_sleep_set);
		context = this;

		mReceiver = new MyBroadCastReceiver();
		// 注册广播
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.peldalin.phr.devices.wristband.ACTION_NIGHT_CLOCK_TIME");
		filter.addAction("com.peldalin.phr.devices.wristband.ACTION_MORNING_CLOCK_TIME");
		// Registered here and unregistered in onDestroy, so time broadcasts update this screen
		// only while it exists.
		this.registerReceiver(mReceiver, filter);

		initViews();
		// initViews runs first, so its clockOpen.setChecked happens before initEvents attaches the
		// listener. Loading the saved state therefore writes nothing to the wristband.
		initEvents();
	}

	@Override
	protected void onDestroy() {
		this.unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	/**
	 * 对UI进行控制。
	 */
	@Override
	protected void initViews() {
		morningAndnight = (LinearLayout) findViewById(R.id.morning_and_night_layout);
		// 睡觉/起来时刻UI
		sleepTime = (TextView) findViewById(R.id.sleep_time);
		wakeupTime = (TextView) findViewById(R.id.wakeup_time);
		clockOpen = (ToggleButton) findViewById(R.id.morning_and_night_open);
		// 星期
		btn_select_weekday = (Button) findViewById(R.id.button_select_repate_weekday);
		// With no saved label, or no wristband, all seven days are shown.
		String rep_week_str = ExGlobalSettings.INSTANCE.getWristBand() == null ? null
				: ExGlobalSettings.INSTANCE.getWristBand().getRepeat_week_string();
		if (rep_week_str == null) {
			StringBuilder week = new StringBuilder();
			week.append(this.getString(R.string.clock_week_sun)).append(" ")
					.append(this.getString(R.string.clock_week_mon)).append(" ")
					.append(this.getString(R.string.clock_week_tue)).append(" ")
					.append(this.getString(R.string.clock_week_wes)).append(" ")
					.append(this.getString(R.string.clock_week_thir))
					.append(" ")
					.append(this.getString(R.string.clock_week_fir)).append(" ")
					.append(this.getString(R.string.clock_week_sat)).append(" ");
			btn_select_weekday.setText(week.toString());
		}else {
			btn_select_weekday.setText(rep_week_str);
		}
		
		WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();
		if (mWristBand != null) {
			if(mWristBand.isAlarm_enable()) {
				clockOpen.setChecked(true);
			}else {
				clockOpen.setChecked(false);
			}
		}
		
		//从设备读取到保存了的闹钟数据，设置睡眠时刻控件显示。
		setSleepTimeText();
	}

	/**
	 * 初始化事件。
	 */
	@Override
	protected void initEvents() {
		// 初始化公共对象
		mWristbandLeService = WristbandLeService.getInstance(mHandler);
		morningAndnight.setOnClickListener(this);
		btn_select_weekday.setOnClickListener(this);
		clockOpen.setOnCheckedChangeListener(this);
	}
	
	/**
	 * 从设备读取到保存了的闹钟数据，设置睡眠时刻控件显示。
	 */
	private void setSleepTimeText() {
		WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();
		if (mWristBand != null) {
			String timeStr = null;
			// Minutes are zero-padded and hours are not. Hour 7 with minute 5 shows "7:05"; hour
			// 22 with minute 30 shows "22:30".
			if (mWristBand.getNight_minute() < 10) {
				timeStr = "0" + mWristBand.getNight_minute();
			} else {
				timeStr = Integer.toString(mWristBand.getNight_minute());
			}
			sleepTime.setText(mWristBand.getNight_hour() + ":" + timeStr);
			if (mWristBand.getMorning_minute() < 10) {
				timeStr = "0" + mWristBand.getMorning_minute();
			} else {
				timeStr = Integer.toString(mWristBand.getMorning_minute());
			}
			wakeupTime.setText(mWristBand.getMorning_hour() + ":" + timeStr);
		}
	}
	/**
	 * 当更新了闹钟数据的时候，保存到手环去。
	 */
	private void saveSleepSetToWristband() {
		// 2 表示手环已连接
		if (mWristbandLeService.getWristbandConnectStatus() == WristbandLeService.STATE_CONNECTED) {
			WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();
			// When the alarm is off nothing is sent, so switching the toggle off only changes the
			// stored setting.
			if (mWristBand != null && mWristBand.isAlarm_enable()) {
				// 早晚两个闹钟数据：星期掩码、分、时、类型（1 起床，2 睡觉）
				byte[] alarm_data = new byte[8];
				// Both alarms share one day mask, and the int times are narrowed to bytes.
				// Example: mask -63, morning 7:30, night 22:15 gives {-63, 30, 7, 1, -63, 15, 22,
				// 2}.
				alarm_data[0] = mWristBand.getRepeat_week_byte();
				alarm_data[1] = (byte) mWristBand.getMorning_minute();
				alarm_data[2] = (byte) mWristBand.getMorning_hour();
				alarm_data[3] = 1;
				alarm_data[4] = mWristBand.getRepeat_week_byte();
				alarm_data[5] = (byte) mWristBand.getNight_minute();
				alarm_data[6] = (byte) mWristBand.getNight_hour();
				alarm_data[7] = 2;

				mWristbandLeService.writeWristBandSleepSet(alarm_data);
			}
		}
	}

	/**
	 * 监听星期按钮。
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.morning_and_night_layout:
			// The time page opens only while the wristband is connected; otherwise a toast shows
			// and nothing opens.
			if (mWristbandLeService != null
					&& mWristbandLeService.getWristbandConnectStatus() == WristbandLeService.STATE_CONNECTED) {
				startActivity(new Intent(context,
						WristbandNightClockActivity.class));
			} else {
				Toast.makeText(WristbandSleepSet.this,
						R.string.clock_data_write_error, Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.button_select_repate_weekday:
			Intent intent = new Intent(context,WristbandSelectWeekDayActivity.class);
			// Request code 80 is not checked on return; onActivityResult acts on result code 20
			// alone.
			startActivityForResult(intent, 80);
			break;
		}
	}

	/**
	 * 开关
	 * 
	 * @param buttonView
	 * @param isChecked
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();
			// Without a wristband there is nothing to keep the setting in.
			if (mWristBand == null) {
				return;
			}
			// The setting is stored first and then written. A write happens only when the
			// wristband is connected and the new state is on.
			mWristBand.setAlarm_enable(isChecked);
			ExGlobalSettings.INSTANCE.setWristBandDevice(mWristBand);
			saveSleepSetToWristband();
		
	}

	/**
	 * 接收从星期选择页面返回的数据，用于设置按钮上星期字符串结果。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Choosing days also turns the alarm on and writes to the wristband if it is connected;
		// without a wristband there is nothing to keep them in. data is non-null because the week
		// page always returns an Intent with code 20.
		if (20 == resultCode && ExGlobalSettings.INSTANCE.getWristBand() != null) {
			String result = data.getStringExtra("week");
			btn_select_weekday.setText(result);
			// Falls back to -1, which has all bits set, if the extra is missing.
			weekByte = data.getByteExtra("weekByte", (byte) -1);
			
			WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();
			mWristBand.setAlarm_enable(true);
			mWristBand.setRepeat_week_string(result);
			mWristBand.setRepeat_week_byte(weekByte);
			ExGlobalSettings.INSTANCE.setWristBandDevice(mWristBand);
			saveSleepSetToWristband();
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 接收闹钟广播
	 */
	private class MyBroadCastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();

			// Each action fills one half of the shared WristBand. A missing extra defaults to 0;
			// for example, with no nightHour the night hour becomes 0.
			if (intent.getAction().equals(
					"com.peldalin.phr.devices.wristband.ACTION_NIGHT_CLOCK_TIME")) {
				int hour = intent.getIntExtra("nightHour", 0);
				int minute = intent.getIntExtra("nightMin", 0);
				String timeStr = null;
				if (minute < 10) {
					timeStr = "0" + minute;
				} else {
					timeStr = Integer.toString(minute);
				}
				sleepTime.setText(hour + ":" + timeStr);

				mWristBand.setAlarm_enable(true);
				mWristBand.setNight_hour(hour);
				mWristBand.setNight_minute(minute);
			}
			if (intent.getAction().equals(
					"com.peldalin.phr.devices.wristband.ACTION_MORNING_CLOCK_TIME")) {
				int hour = intent.getIntExtra("morningHour", 0);
				int minute = intent.getIntExtra("morningMin", 0);
				String timeStr = null;
				if (minute < 10) {
					timeStr = "0" + minute;
				} else {
					timeStr = Integer.toString(minute);
				}
				wakeupTime.setText(hour + ":" + timeStr);
				// If the toggle was off, this fires onCheckedChanged, which stores and writes
				// before the new morning time is set below. The save at the end of onReceive then
				// sends the new time.
				clockOpen.setChecked(true);

				mWristBand.setAlarm_enable(true);
				mWristBand.setMorning_hour(hour);
				mWristBand.setMorning_minute(minute);
			}
			
			// Stored and written once per broadcast. setSleepTimeText then redraws both times from
			// the stored WristBand, replacing the text set above with the same values.
			ExGlobalSettings.INSTANCE.setWristBandDevice(mWristBand);
			saveSleepSetToWristband();
			//设置显示。
			setSleepTimeText();
		}
	}
}
