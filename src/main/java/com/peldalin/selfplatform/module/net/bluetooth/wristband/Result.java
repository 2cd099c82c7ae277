package com.peldalin.selfplatform.module.net.bluetooth.wristband;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * Base of the wristband's data objects: parcelable, and stored as json.
 */
public class Result implements Parcelable {

	public Result() {
	}

	/**
	 * Serializes the runtime object, so a subclass's fields are all written.
	 */
	public String toJson() {
		return new Gson().toJson(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
}
