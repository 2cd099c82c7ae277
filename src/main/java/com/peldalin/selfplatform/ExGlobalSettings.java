package com.peldalin.selfplatform;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.WristBand;

/**
 * global settings according to user
 * 
 */
public class ExGlobalSettings {

    /**
     * lazy get a instance
     */
    public static final ExGlobalSettings INSTANCE = ExGlobalSettingsHolder.INSTANCE;

    private Context mContext;

    private SharedPreferences mPrefrences;

    // flags of the sign collection items
    public int SIGN_COLLECT_ITEM_NONE = 0;
    public int SIGN_COLLECT_ITEM_WRISTBAND = 1;
    /**
     * Each flag is one bit: wristband 1, fat scale 2, blood sugar 4, blood pressure 8, so several
     * can be OR-ed into one mask.
     */
    public int SIGN_COLLECT_ITEM_FATSCALE = SIGN_COLLECT_ITEM_WRISTBAND << 1;
    public int SIGN_COLLECT_ITEM_BLOODSUGAR = SIGN_COLLECT_ITEM_FATSCALE << 1;
    public int SIGN_COLLECT_ITEM_BLOODPRESSURE = SIGN_COLLECT_ITEM_BLOODSUGAR << 1;

    /**
     * Every item bit OR-ed together: 1 | 2 | 4 | 8 = 15.
     */
    public int SIGN_COLLECT_ITEM_ALL = SIGN_COLLECT_ITEM_WRISTBAND | SIGN_COLLECT_ITEM_FATSCALE
            | SIGN_COLLECT_ITEM_BLOODSUGAR | SIGN_COLLECT_ITEM_BLOODPRESSURE;

    public int SIGN_COLLECT_ITEM = SIGN_COLLECT_ITEM_ALL;

    /**
     * use to save settings
     */
    private SharedPreferences.Editor mEditor = null;

    private String mAlarmTimeJson;

    private WristBand mWristBand = null;

    private boolean mIsInfoCompleted = false;

    private T_Phr_BaseInfo mCurrentBaseInfo = null;
    // init function
    public void init(Context context) {

        mContext = context;
        // init(Context) must run before any getter or setter, because mPrefrences and mEditor are
        // null until then.
        mPrefrences = mContext.getSharedPreferences("phr_health",
                Context.MODE_PRIVATE);
        // One editor is shared by every setter, and each setter commits at once.
        mEditor = mPrefrences.edit();

        // Defaults to false when the key has never been stored.
        mIsInfoCompleted = mPrefrences.getBoolean("key_is_info_completed",
                false);
    }

    /**
     * get fat scale alarm time json
     * 
     * @return a json style of alarm time for fat scale
     */
    public String getAlarmTimeJson() {
        // A null cache means nothing is stored yet, so preferences are read again on each call
        // until a value exists.
        if (mAlarmTimeJson == null)
            mAlarmTimeJson = mPrefrences.getString("key_alarm_fat_scale", null);

        return mAlarmTimeJson;
    }

    /**
     * save fat scale alarm time object as json string.
     * 
     * @param timeJson
     *            : an time object for fat scale.
     */
    public void setAlarmTimeJson(String timeJson) {

        mAlarmTimeJson = timeJson;
        mEditor.putString("key_alarm_fat_scale", mAlarmTimeJson);
        mEditor.commit();
    }


    /**
     * get wrist band device
     * 
     * @return current bound wrist band device
     */
    public WristBand getWristBand() {

        if (mWristBand == null) {
            String wristBandStr = mPrefrences.getString(
                    "key_wrist_band_device", null);

            // Parsed with Gson only once, then served from mWristBand until it is set or unbound.
            if (wristBandStr != null)
                mWristBand = new Gson().fromJson(wristBandStr, WristBand.class);
        }

        return mWristBand;
    }

    /**
     * set wrist band device
     * 
     * @param wristBand
     *            : a bound wrist band device
     */
    public void setWristBandDevice(WristBand wristBand) {
        mWristBand = wristBand;

        // wristBand must not be null, because toJson() is called on it.
        mEditor.putString("key_wrist_band_device", mWristBand.toJson());
        mEditor.commit();
    }

    public void unbindWristBandDevice() {

        mEditor.remove("key_wrist_band_device");
        mEditor.commit();

        mWristBand = null;
    }


    /**
     * remove key - value in shared preferences
     * 
     * @param key
     *            : the selected key
     * @return true: success but maybe not exist
     */
    public boolean remove(String key) {

        // The cached alarm json goes with its key, so the getter reads the removal.
        if ("key_alarm_fat_scale".equals(key)) {
            mAlarmTimeJson = null;
        }
        return mEditor.remove(key).commit();
    }

    private static class ExGlobalSettingsHolder {
        private static final ExGlobalSettings INSTANCE = new ExGlobalSettings();
    }

    public void setCurrentUserBaseInfo(T_Phr_BaseInfo baseInfo) {
        mCurrentBaseInfo = baseInfo;
    }
}
