/*
 * sendBlockMessage disables the button and runs mTick on a Handler bound to the thread that
 * created the view. mTick shows the seconds left and posts itself again each second. When the
 * count reaches zero it restores the saved text and enables the button again.
 */
package com.peldalin.selfplatform.ui.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码按钮：发出请求后倒计时，倒计时结束前不能再次点击
 */
public class ValidateButton extends Button {

    /** 倒计时秒数 */
    private static final int BLOCK_SECONDS = 60;

    private final Handler mHandler = new Handler();
    private CharSequence mNormalText;
    private int mRemain;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mRemain > 0) {
                setText(mRemain + "秒后重新获取");
                mRemain--;
                mHandler.postDelayed(this, 1000);
            } else {
                setText(mNormalText);
                setEnabled(true);
            }
        }
    };

    public ValidateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 禁用按钮并开始倒计时
     */
    public void sendBlockMessage() {
        // The label is saved only while the button is enabled, so a second call during the
        // countdown keeps the original text instead of saving the countdown text.
        if (isEnabled()) {
            mNormalText = getText();
        }
        // Removing pending ticks first restarts the countdown at 60 instead of running two
        // countdowns at once.
        mHandler.removeCallbacks(mTick);
        setEnabled(false);
        mRemain = BLOCK_SECONDS;
        // Running the tick directly shows 60 at once. The last number shown is 1, and the original
        // text returns one second after it.
        mTick.run();
    }
}
