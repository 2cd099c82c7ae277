/*
 * Builds a day's activity totals from a wristband GATT characteristic and carries them between
 * components as a Parcelable. parse reads steps, distance and calorie as unsigned 32-bit values at
 * byte offsets 4, 8 and 12, scales distance and calorie from tenths, and returns null when the
 * value is too short to read. writeToParcel and the parcel constructor must keep the same field
 * order.
 */
package com.peldalin.selfplatform.module.net.bluetooth.wristband;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.peldalin.selfplatform.common.utils.CommonUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DailySport extends Result {

	private String daily_date;

	private int steps;
	private float distance;
	private float calorie;
	private long timestamp;
	private int _uploaded;
	private int _converted;
	@SuppressWarnings("unused")
	private String __chamobile__;

	/**
	 * A new record is dated today, and its timestamp in milliseconds comes from the same instant,
	 * so the two agree.
	 */
	public DailySport() {
		super();
		steps = 0;
		distance = 0f;
		calorie = 0f;
		_uploaded = 0;
		_converted = 0;
		__chamobile__ = "";
		Date d = new Date();
		daily_date = CommonUtils.phareDateFormat("yyyy-MM-dd", d);
		timestamp = d.getTime();
	}

	/**
	 * getIntValue returns null for an offset past the end, and unboxing that null throws the
	 * NullPointerException caught below, so any value shorter than 16 bytes yields null rather
	 * than a partly filled record. For example, a raw distance of 1234 becomes 123.4.
	 */
	public static DailySport parse(BluetoothGattCharacteristic characteristic) {
		DailySport dailySport = new DailySport();
		try {
			dailySport.setSteps(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT32, 4));
			dailySport.setDistance((float) characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT32, 8) * 0.1f);
			dailySport.setCalorie((float) characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT32, 12) * 0.1f);
			// Formatting and reparsing rounds to one decimal place, trimming float noise such as
			// 123.40001. The point is used whatever the phone's locale, as parseFloat expects.
			DecimalFormat fnum = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
			dailySport.setDistance(Float.parseFloat(fnum.format(dailySport
					.getDistance())));
			dailySport.setCalorie(Float.parseFloat(fnum.format(dailySport
					.getCalorie())));
		} catch (NullPointerException e) {
			e.printStackTrace();
			dailySport = null;
		}
		return dailySport;
	}

	public int getSteps() {
		return steps;
	}

	public void setSteps(int steps) {
		this.steps = steps;
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}

	public float getCalorie() {
		return calorie;
	}

	public void setCalorie(float calorie) {
		this.calorie = calorie;
	}

	/**
	 * Writes its own fields first and the superclass's part last; the parcel constructor reads the
	 * same eight fields in this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(daily_date);
		dest.writeInt(steps);
		dest.writeFloat(distance);
		dest.writeFloat(calorie);
		dest.writeLong(timestamp);
		dest.writeInt(_uploaded);
		dest.writeInt(_converted);
		dest.writeString(__chamobile__);
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<DailySport> CREATOR = new Parcelable.Creator<DailySport>() {

		@Override
		public DailySport[] newArray(int size) {
			return new DailySport[size];
		}

		@Override
		public DailySport createFromParcel(Parcel source) {
			return new DailySport(source);
		}
	};

	private DailySport(Parcel source) {
		daily_date = source.readString();
		steps = source.readInt();
		distance = source.readFloat();
		calorie = source.readFloat();
		timestamp = source.readLong();
		_uploaded = source.readInt();
		_converted = source.readInt();
		__chamobile__ = source.readString();
	}

}
