/*
 * A branch record with no fields: writeToParcel writes nothing and createFromParcel returns a
 * fresh instance, so only its type survives a trip through an Intent.
 */
package com.peldalin.selfplatform.module.net.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * G1017: a sub-hospital (branch) of the hospital, handed between the registration screens.
 */
public class G1017 implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    /**
     * Parcel looks up this public static CREATOR to rebuild the object.
     */
    public static final Creator<G1017> CREATOR = new Creator<G1017>() {
        @Override
        public G1017 createFromParcel(Parcel source) {
            return new G1017();
        }

        @Override
        public G1017[] newArray(int size) {
            return new G1017[size];
        }
    };
}
