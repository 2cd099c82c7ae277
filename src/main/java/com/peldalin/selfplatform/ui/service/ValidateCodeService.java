/*
 * Keeps one code and the elapsed-realtime instant it arrived, and each start replaces both; before
 * any start, isValid is false and isExpired is true.
 */
package com.peldalin.selfplatform.ui.service;

import android.os.SystemClock;

/**
 * 保存服务器发来的手机验证码，校验用户输入的验证码及其有效期
 */
public class ValidateCodeService {

    /** 验证码有效期：5分钟 */
    private static final long EXPIRE_MILLIS = 5 * 60 * 1000;

    private String mCode;
    private long mStartTime;

    /**
     * 收到新的验证码时调用，有效期从此时开始
     */
    public void start(String code) {
        mCode = code;
        mStartTime = SystemClock.elapsedRealtime();
    }

    public boolean isValid(String input) {
        // Only the input is trimmed, so the stored code must match it exactly, case included.
        return mCode != null && input != null && mCode.equals(input.trim());
    }

    public boolean isExpired() {
        return mCode == null || SystemClock.elapsedRealtime() - mStartTime > EXPIRE_MILLIS;
    }
}
