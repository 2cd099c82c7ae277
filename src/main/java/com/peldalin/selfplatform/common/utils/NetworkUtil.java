/*
 * Checks whether the hospital server can be reached. It first asks ConnectivityManager for an
 * active, connected network, then requests /api/ping on the address from
 * GlobalSettings.getServerUrl, which falls back to the local default before init runs. The connect
 * and read timeouts are each 3 seconds.
 */
package com.peldalin.selfplatform.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldalin.selfplatform.GlobalSettings;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    /**
     * Whether the hospital server answers (network connected and its ping answered). Blocks up to
     * 3 seconds: call it off the main thread.
     */
    public static boolean isServiceAvaliable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated the same as having no network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(GlobalSettings.INSTANCE.getServerUrl() + "/api/ping").openConnection();
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            // Only a 200 answer counts as available; any other status, a timeout or a bad address
            // yields false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.w(TAG, "isServiceAvaliable: " + e.getLocalizedMessage());
            return false;
        } finally {
            if (conn != null) {
                // The connection is released on every path, including after an exception.
                conn.disconnect();
            }
        }
    }
}
