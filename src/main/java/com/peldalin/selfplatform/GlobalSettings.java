package com.peldalin.selfplatform;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.peldalin.selfplatform.common.cache.AppMemoryCache;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.connector.GWIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * global settings of the session: the hospital server's address (a setting), the hospital's name and
 * parameters, and the logged-in user with the family members and the current family account
 */
public class GlobalSettings {

    public static final GlobalSettings INSTANCE = GlobalSettingsHolder.INSTANCE;

    /**
     * the setting that holds the hospital server's base address, in the "phr_net" preferences
     */
    public static final String KEY_SERVER_URL = "key_server_url";

    /**
     * the server runs on this machine unless the setting says otherwise
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080";

    private Context mContext;

    private SharedPreferences mPrefrences;

    private String mHospitalName;

    private Map<String, String> mHospitalParams = new HashMap<String, String>();

    private T_UserInfo mCurrentUser;

    private List<T_Phr_BaseInfo> mFamilyMembers = new ArrayList<T_Phr_BaseInfo>();

    private T_Phr_BaseInfo mCurrentFamilyAccount;

    private AppMemoryCache mAppMemoryCache = new AppMemoryCache();

    // init function
    public void init(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefrences = mContext.getSharedPreferences("phr_net", Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return mContext;
    }

    public String getServerUrl() {
        if (mPrefrences == null) {
            return DEFAULT_SERVER_URL;
        }
        return mPrefrences.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL);
    }

    public void setServerUrl(String url) {
        mPrefrences.edit().putString(KEY_SERVER_URL, url).commit();
    }

    /**
     * Fetches the hospital's name and parameters from the server and keeps them (synchronous, never
     * on the main thread).
     */
    public void loadHospitalInfo() throws Exception {
        JsonObject info = GWIRequest.call("hospital/info", new HashMap<String, Object>(), JsonObject.class);
        mHospitalName = info.get("HospitalName").getAsString();
        mHospitalParams = GWIRequest.GSON.fromJson(info.get("Params"),
                new TypeToken<Map<String, String>>() {
                }.getType());
    }

    public String getHospitalName() {
        return mHospitalName;
    }

    public Map<String, String> getHospitalParams() {
        return mHospitalParams;
    }

    public AppMemoryCache getAppMemoryCache() {
        return mAppMemoryCache;
    }

    public boolean isIsLogined() {
        return mCurrentUser != null;
    }

    /**
     * Holds a logged-in user with the family; the user's own record becomes the current account.
     */
    public void login(T_UserInfo user, List<T_Phr_BaseInfo> familyMembers) {
        mCurrentUser = user;
        mFamilyMembers = familyMembers;
        mCurrentFamilyAccount = null;
        for (T_Phr_BaseInfo member : familyMembers) {
            if (user.getEhrId().equals(member.getEhrID())) {
                mCurrentFamilyAccount = member;
            }
        }
    }

    public void logout() {
        mCurrentUser = null;
        mFamilyMembers = new ArrayList<T_Phr_BaseInfo>();
        mCurrentFamilyAccount = null;
        mAppMemoryCache = new AppMemoryCache();
    }

    public T_UserInfo getCurrentUser() {
        return mCurrentUser;
    }

    public List<T_Phr_BaseInfo> getFamilyMembers() {
        return mFamilyMembers;
    }

    public T_Phr_BaseInfo getCurrentFamilyAccount() {
        return mCurrentFamilyAccount;
    }

    public void setCurrentFamilyAccount(T_Phr_BaseInfo account) {
        mCurrentFamilyAccount = account;
    }

    public String getCurrentFamilyAccountId() {
        return mCurrentFamilyAccount == null ? null : mCurrentFamilyAccount.getEhrID();
    }

    private static class GlobalSettingsHolder {
        private static final GlobalSettings INSTANCE = new GlobalSettings();
    }
}
