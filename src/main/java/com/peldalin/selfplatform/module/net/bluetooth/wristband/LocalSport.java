/*
 * Decodes one wristband activity record of steps, distance and calorie together with its device
 * date and time, and carries it as a Parcelable. parse reads single bytes at offsets 0 to 6, a
 * 16-bit step count at 7, a 16-bit distance at 9 and an 8-bit calorie at 11, with distance and
 * calorie in tenths. A record whose date and time bytes are all 255 gets 255 in every date field,
 * and isLive reports false for it. Unlike DailySport.parse, a short value still yields an object,
 * only partly filled.
 */
package com.peldalin.selfplatform.module.net.bluetooth.wristband;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LocalSport extends Result {
	private int bcc;
	private int minute;
	private int hour;
	private int day;
	private int month;
	private int year;
	private int flag;
	private int minute_steps;
	private float minute_distance;
	private float minute_calorie;
	private long timestamp;
	@SuppressWarnings("unused")
	private int _uploaded;
	@SuppressWarnings("unused")
	private int _converted;
	@SuppressWarnings("unused")
	private String __chamobile__;

	public LocalSport() {
		super();
		_uploaded = 0;
		_converted = 0;
		__chamobile__ = "";
	}

	/**
	 * Day and month arrive counted from zero and the year as an offset from 2000, so raw bytes 0,
	 * 0 and n give day 1, month 1 and year 2000 + n. The minute is rounded down to a multiple of
	 * five, so 37 becomes 35.
	 */
	public static LocalSport parse(BluetoothGattCharacteristic characteristic) {
		LocalSport sport = new LocalSport();
		try {
			// 日期默认为无效值255
			sport.setYear(255);
			sport.setMonth(255);
			sport.setDay(255);

			// 计步、卡路里、距离重置
			sport.setMinuteSteps(0);
			sport.setMinuteCalorie(0f);
			sport.setMinuteDistance(0f);

			sport.setBcc(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0));
			sport.setMinute(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 1));
			// 255 is already a multiple of five, so the rounding leaves the all-255 marker intact
			// for the check below.
			sport.setMinute((sport.getMinute() - (sport.getMinute() % 5)));
			sport.setHour(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 2));
			sport.setDay(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 3) + 1);
			sport.setMonth(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 4) + 1);
			sport.setYear(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 5) + 2000);

			// Each field is compared with its offset removed, because day, month and year were
			// already shifted above; a match restores the plain 255 marker in all five fields.
			if (sport.getYear() - 2000 == 255 && sport.getMonth() - 1 == 255
					&& sport.getDay() - 1 == 255 && sport.getHour() == 255
					&& sport.getMinute() == 255) {
				sport.setYear(255);
				sport.setMonth(255);
				sport.setDay(255);
				sport.setHour(255);
				sport.setMinute(255);
			}
			// Seconds from the phone's clock at parse time, not a time read from the device.
			sport.setTimestamp(System.currentTimeMillis() / 1000);
			sport.setFlag(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 6));
			sport.setMinuteSteps(characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT16, 7));
			sport.setMinuteDistance((float) characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT16, 9) * 0.1f);
			// A single byte, so the calorie is at most 25.5.
			sport.setMinuteCalorie((float) characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 11) * 0.1f);
			// The point is used whatever the phone's locale, as parseFloat expects.
			DecimalFormat fnum = new DecimalFormat("##0.0", DecimalFormatSymbols.getInstance(Locale.US));
			sport.setMinuteDistance(Float.parseFloat(fnum.format(sport
					.getMinuteDistance())));
			sport.setMinuteCalorie(Float.parseFloat(fnum.format(sport
					.getMinuteCalorie())));

		} catch (NullPointerException e) {
			// A value cut short stops parsing at the failing read: fields read before it keep
			// their values and the rest keep the defaults above. If even byte 0 is missing, the
			// date stays 255 while hour and minute stay 0, so isLive still returns true.
			e.printStackTrace();
		}
		return sport;
	}

	public void setBcc(int bcc) {
		this.bcc = bcc;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getMinuteSteps() {
		return minute_steps;
	}

	public void setMinuteSteps(int minute_steps) {
		this.minute_steps = minute_steps;
	}

	public float getMinuteDistance() {
		return minute_distance;
	}

	public void setMinuteDistance(float minute_distance) {
		this.minute_distance = minute_distance;
	}

	public float getMinuteCalorie() {
		return minute_calorie;
	}

	public void setMinuteCalorie(float minute_calorie) {
		this.minute_calorie = minute_calorie;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Same field order as the parcel constructor, with the superclass's part written last.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(bcc);
		dest.writeInt(minute);
		dest.writeInt(hour);
		dest.writeInt(day);
		dest.writeInt(month);
		dest.writeInt(year);
		dest.writeInt(flag);
		dest.writeInt(minute_steps);
		dest.writeFloat(minute_distance);
		dest.writeFloat(minute_calorie);
		dest.writeLong(timestamp);
		dest.writeInt(_uploaded);
		dest.writeInt(_converted);
		dest.writeString(__chamobile__);
		super.writeToParcel(dest, flags);
	}

	public static final Parcelable.Creator<LocalSport> CREATOR = new Parcelable.Creator<LocalSport>() {

		@Override
		public LocalSport[] newArray(int size) {
			return new LocalSport[size];
		}

		@Override
		public LocalSport createFromParcel(Parcel source) {
			return new LocalSport(source);
		}
	};

	private LocalSport(Parcel source) {
		bcc = source.readInt();
		minute = source.readInt();
		hour = source.readInt();
		day = source.readInt();
		month = source.readInt();
		year = source.readInt();
		flag = source.readInt();
		minute_steps = source.readInt();
		minute_distance = source.readFloat();
		minute_calorie = source.readFloat();
		timestamp = source.readLong();
		_uploaded = source.readInt();
		_converted = source.readInt();
		__chamobile__ = source.readString();
	}

	/**
	 * False only when all five date and time fields hold 255, the marker parse sets for an all-255
	 * record.
	 */
	public boolean isLive() {
		return (year != 255 || month != 255 || day != 255 || hour != 255 || minute != 255);
	}

}
