/*
 * Checks the running Android release against API 16 (Jelly Bean) so that features needing it can
 * be skipped on older devices.
 */
package com.peldalin.selfplatform.common.utils;

import android.os.Build;

/**
 * platform version checks
 */
public class Version {

    public static boolean isGeJELLY_BEAN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
