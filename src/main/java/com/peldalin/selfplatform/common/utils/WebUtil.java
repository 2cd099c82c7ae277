package com.peldalin.selfplatform.common.utils;

/**
 * hospital web constants
 */
public class WebUtil {

    /**
     * code of the hospital this app serves
     */
    public static String HOSP_CODE = "H0001";
}
