/*
 * Holds a paired wristband's identity (name, address and pairing code) and its night, morning and
 * alarm settings as plain fields behind getters and setters. Only the name, address and pairing
 * code go into a parcel, after the superclass's part.
 */
package com.peldalin.selfplatform.module.net.bluetooth.wristband;

import android.os.Parcel;

public class WristBand extends Result {

	/**
	 * 设备名称
	 */
	private String name;
	/**
	 * 设备地址
	 */
	private String address;
	/**
	 * 配对码
	 */
	private String pair_code;

	/**
	 * 夜间时间
	 */
	private int night_hour;

	/**
	 * Minute part of the night time, paired with night_hour.
	 */
	private int night_minute;

	/**
	 * 早间时间
	 */
	private int morning_hour;

	/**
	 * Minute part of the morning time, paired with morning_hour.
	 */
	private int morning_minute;

	/**
	 * 是否启用闹钟
	 */
	private boolean alarm_is_enable;
	/**
	 * 闹钟重复周
	 */
	private String repeat_week_string;

	/**
	 * 闹钟重复周
	 */
	private byte repeat_week_byte;

	public int getNight_hour() {
		return night_hour;
	}

	public void setNight_hour(int night_hour) {
		this.night_hour = night_hour;
	}

	public int getNight_minute() {
		return night_minute;
	}

	public void setNight_minute(int night_minute) {
		this.night_minute = night_minute;
	}

	public int getMorning_hour() {
		return morning_hour;
	}

	public void setMorning_hour(int morning_hour) {
		this.morning_hour = morning_hour;
	}

	public int getMorning_minute() {
		return morning_minute;
	}

	public void setMorning_minute(int morning_minute) {
		this.morning_minute = morning_minute;
	}

	public boolean isAlarm_enable() {
		return alarm_is_enable;
	}

	public void setAlarm_enable(boolean alarm_enable) {
		this.alarm_is_enable = alarm_enable;
	}

	public String getRepeat_week_string() {
		return repeat_week_string;
	}

	public void setRepeat_week_string(String repeat_week_string) {
		this.repeat_week_string = repeat_week_string;
	}

	/**
	 * The string and byte forms of the repeat week are stored separately; neither setter updates
	 * the other.
	 */
	public byte getRepeat_week_byte() {
		return repeat_week_byte;
	}

	public void setRepeat_week_byte(byte repeat_week_byte) {
		this.repeat_week_byte = repeat_week_byte;
	}

	/**
	 * The pairing code starts null; Parcel.writeString accepts null.
	 */
	public WristBand(String name, String address) {
		super();
		this.address = address;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(this.name);
		dest.writeString(this.address);
		dest.writeString(this.pair_code);
	}

}
