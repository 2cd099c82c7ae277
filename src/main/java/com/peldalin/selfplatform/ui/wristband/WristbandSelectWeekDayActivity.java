/*
 * Lets the user pick which weekdays the wristband alarm repeats on and returns that choice to the
 * caller. The day bitmask in repeatBit is seeded from the shared WristBand's saved mask and shown
 * on the seven check boxes. It is then updated one bit at a time as boxes change. The save button
 * packs the checked days into a text label and the mask into the result Intent with code 20, then
 * closes the page.
 */
package com.peldalin.selfplatform.ui.wristband;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ExGlobalSettings;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.WristBand;
import com.peldalin.selfplatform.ui.base.BaseActivity;

/**
 * 手环选择提醒星期的页面
 */
public class WristbandSelectWeekDayActivity extends BaseActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private Button save;

	private CheckBox sun;
	private CheckBox mon;
	private CheckBox tue;
	private CheckBox wes;
	private CheckBox thir;
	private CheckBox fir;
	private CheckBox sat;

	/**
	 * Day mask, starting at -128, which is 0x80 with no day bits set. Every clear mask in
	 * onCheckedChanged keeps bit 7, so whatever bit 7 holds is carried through unchanged.
	 */
	private byte repeatBit = -128;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wristband_select_repeat_activity);

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 对UI进行控制。
	 */
	@Override
	protected void initViews() {
		save = (Button) findViewById(R.id.button_save_weekday);

		sun = (CheckBox) findViewById(R.id.sun);
		mon = (CheckBox) findViewById(R.id.mon);
		tue = (CheckBox) findViewById(R.id.tue);
		wes = (CheckBox) findViewById(R.id.wes);
		thir = (CheckBox) findViewById(R.id.thir);
		fir = (CheckBox) findViewById(R.id.fir);
		sat = (CheckBox) findViewById(R.id.sat);
		
		// Listeners are attached before the saved mask is applied below. Each setChecked there
		// therefore calls onCheckedChanged, which only ORs in a bit that repeatBit already has.
		sun.setOnCheckedChangeListener(this);
		mon.setOnCheckedChangeListener(this);
		tue.setOnCheckedChangeListener(this);
		wes.setOnCheckedChangeListener(this);
		thir.setOnCheckedChangeListener(this);
		fir.setOnCheckedChangeListener(this);
		sat.setOnCheckedChangeListener(this);
		
		save.setOnClickListener(this);

		WristBand mWristBand = ExGlobalSettings.INSTANCE.getWristBand();
		if (mWristBand != null) {
			repeatBit = mWristBand.getRepeat_week_byte();
			// A saved mask of exactly -128 has no day bits, so every box is left unchecked. Bits
			// run from sun at 0x01, then sat, fir, thir, wes, tue, up to mon at 0x40.
			if (repeatBit != -128) {
				if ((byte) (repeatBit & 0x01) != 0)
					sun.setChecked(true);
				if ((byte) (repeatBit & 0x02) != 0)
					sat.setChecked(true);
				if ((byte) (repeatBit & 0x04) != 0)
					fir.setChecked(true);
				if ((byte) (repeatBit & 0x08) != 0)
					thir.setChecked(true);
				if ((byte) (repeatBit & 0x10) != 0)
					wes.setChecked(true);
				if ((byte) (repeatBit & 0x20) != 0)
					tue.setChecked(true);
				if ((byte) (repeatBit & 0x40) != 0)
					mon.setChecked(true);
			}
		}
	}

	/**
	 * 初始化事件。
	 */
	@Override
	protected void initEvents() {
	}

	/**
	 * 监听星期多选按钮的辅助方法。
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each box owns one bit: checking ORs it in and unchecking ANDs with its complement, and
		// compound assignment narrows the int result back to byte. Example from -128: checking sun
		// gives 0x81, then mon gives 0xC1 (-63); unchecking sun gives 0xC1 & 0xFE = 0xC0 (-64).
		if (isChecked) {
			if (buttonView.getId() == R.id.sun) {
				repeatBit |= 0x01;
			}
			if (buttonView.getId() == R.id.sat) {
				repeatBit |= 0x02;
			}
			if (buttonView.getId() == R.id.fir) {
				repeatBit |= 0x04;
			}
			if (buttonView.getId() == R.id.thir) {
				repeatBit |= 0x08;
			}
			if (buttonView.getId() == R.id.wes) {
				repeatBit |= 0x10;
			}
			if (buttonView.getId() == R.id.tue) {
				repeatBit |= 0x20;
			}
			if (buttonView.getId() == R.id.mon) {
				repeatBit |= 0x40;
			}
		} else {
			if (buttonView.getId() == R.id.sun) {
				repeatBit &= 0xFE;
			}
			if (buttonView.getId() == R.id.sat) {
				repeatBit &= 0xFD;
			}
			if (buttonView.getId() == R.id.fir) {
				repeatBit &= 0xFB;
			}
			if (buttonView.getId() == R.id.thir) {
				repeatBit &= 0xF7;
			}
			if (buttonView.getId() == R.id.wes) {
				repeatBit &= 0xEF;
			}
			if (buttonView.getId() == R.id.tue) {
				repeatBit &= 0xDF;
			}
			if (buttonView.getId() == R.id.mon) {
				repeatBit &= 0xBF;
			}
		}
	}

	/**
	 * 保存所选星期并返回结果。
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		Intent mIntent = new Intent();
		// The label lists checked days from sun to sat, each followed by a space. It has a
		// trailing space and is empty when nothing is checked. The mask sent with it is the
		// running repeatBit, not one rebuilt from the boxes.
		StringBuilder week = new StringBuilder();

		if (sun.isChecked()) {
			week.append(this.getString(R.string.clock_week_sun)).append(" ");
		}
		if (mon.isChecked()) {
			week.append(this.getString(R.string.clock_week_mon)).append(" ");
		}
		if (tue.isChecked()) {
			week.append(this.getString(R.string.clock_week_tue)).append(" ");
		}
		if (wes.isChecked()) {
			week.append(this.getString(R.string.clock_week_wes)).append(" ");
		}
		if (thir.isChecked()) {
			week.append(this.getString(R.string.clock_week_thir)).append(" ");
		}
		if (fir.isChecked()) {
			week.append(this.getString(R.string.clock_week_fir)).append(" ");
		}
		if (sat.isChecked()) {
			week.append(this.getString(R.string.clock_week_sat)).append(" ");
		}
		mIntent.putExtra("week", week.toString());

		mIntent.putExtra("weekByte", repeatBit);
		// Result code 20 is the value WristbandSleepSet.onActivityResult tests for.
		setResult(20, mIntent);
		finish();
	}
}
