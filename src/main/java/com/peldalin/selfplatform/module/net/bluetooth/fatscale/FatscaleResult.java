/*
 * Holds one evaluated scale measurement and passes it between Android components as a Parcelable.
 * The fields are type code, title, verdict text, result code, normal-range text, value, display
 * maximum and unit. writeToParcel and the Parcel constructor must write and read these eight
 * fields in the same order, and CREATOR rebuilds instances through that constructor.
 */
package com.peldalin.selfplatform.module.net.bluetooth.fatscale;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 体脂称 结果实体
 * 
 *
 */
public class FatscaleResult implements Parcelable {
	private int mType;// 类型
	private String mTitle;// 标题
	private String mResult;// 等级描述，偏高，偏低
	/**
	 * Level matching the verdict text: 0 low, 1 normal, higher numbers for higher levels; 1 is
	 * also used when the reading was empty.
	 */
	private int mResultCode;// 结果
	private String mNormalRange;
	private float mValue;// 值
	/**
	 * Upper end of the scale, set by the range manager; for calories it is twice the reference
	 * figure.
	 */
	private float mValueMax;
	private String mUnit; // 单位

	public String getUnit() {
		return mUnit;
	}

	public void setUnit(String mUnit) {
		this.mUnit = mUnit;
	}

	public FatscaleResult() {

	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
	 * needs the same change in both places, or every later field is misread.
	 */
	public FatscaleResult(Parcel parcel) {
		mType = parcel.readInt();
		mTitle = parcel.readString();
		mResult = parcel.readString();
		mResultCode = parcel.readInt();
		mNormalRange = parcel.readString();
		mValue = parcel.readFloat();
		mValueMax = parcel.readFloat();
		mUnit = parcel.readString();
	}

	public float getValueMax() {
		return mValueMax;
	}

	public void setValueMax(float mValueMax) {
		this.mValueMax = mValueMax;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public void setResultCode(int mResultCode) {
		this.mResultCode = mResultCode;
	}

	public String getNormalRange() {
		return mNormalRange;
	}

	public void setNormalRange(String mNormalRange) {
		this.mNormalRange = mNormalRange;
	}

	public int getType() {
		return mType;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getResult() {
		return mResult;
	}

	public float getValue() {
		return mValue;
	}

	public void setType(int mType) {
		this.mType = mType;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public void setResult(String mResult) {
		this.mResult = mResult;
	}

	public void setValue(float mValue) {
		this.mValue = mValue;
	}

	@Override
	public int describeContents() {
		// Returns 0 because no field holds a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeString(mTitle);
		dest.writeString(mResult);
		dest.writeInt(mResultCode);
		dest.writeString(mNormalRange);
		dest.writeFloat(mValue);
		dest.writeFloat(mValueMax);
		dest.writeString(mUnit);
	}
	
	/**
	 * Android looks up this static field by the name CREATOR to unmarshal the class, so it must
	 * stay public, static and keep that name.
	 */
	public static final Parcelable.Creator<FatscaleResult> CREATOR = new Parcelable.Creator<FatscaleResult>() {

		@Override
		public FatscaleResult createFromParcel(Parcel source) {
			return new FatscaleResult(source);
		}

		@Override
		public FatscaleResult[] newArray(int size) {
			return new FatscaleResult[size];
		}
	};

}
