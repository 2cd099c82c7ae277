package com.peldalin.selfplatform.common.utils;

/**
 * text helpers
 */
public class TextUtil {

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.toString().trim().length() == 0;
    }

    /**
     * a mobile phone number: 11 digits starting with 1
     */
    public static boolean matchPhone(String phone) {
        return phone != null && phone.matches("^1\\d{10}$");
    }
}
