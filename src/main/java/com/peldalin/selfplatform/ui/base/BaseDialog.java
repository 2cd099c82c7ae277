/*
 * Custom Dialog built on the dialog_base layout, with a header title, a message text, a
 * replaceable content frame and two footer buttons. The window's own title is removed, and
 * setTitle writes into the header instead. Buttons stay hidden until setLeftButton or
 * setRightButton shows them and wires a click that calls the listener with the negative or
 * positive button id, or dismisses when no listener is given. Subclasses put their own layout into
 * the frame through setDialogContentView.
 */
package com.peldalin.selfplatform.ui.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;

/**
 * the app's dialog: a header with the title, a content area and a footer with up to two buttons
 */
public class BaseDialog extends Dialog {

    private View mHeader, mFooter;
    private TextView mTvTitle, mTvContent;
    private FrameLayout mContent;
    private Button mBtnLeft, mBtnRight;

    public BaseDialog(Context context) {
        super(context);
        // Android requires requestWindowFeature before setContentView, so the no-title request
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_base);
        mHeader = findViewById(R.id.dialog_header);
        mFooter = findViewById(R.id.dialog_footer);
        mTvTitle = (TextView) findViewById(R.id.dialog_title);
        mTvContent = (TextView) findViewById(R.id.dialog_message);
        mContent = (FrameLayout) findViewById(R.id.dialog_content);
        mBtnLeft = (Button) findViewById(R.id.dialog_left_btn);
        mBtnRight = (Button) findViewById(R.id.dialog_right_btn);
        // Both buttons start hidden, so a dialog shows only the buttons it sets.
        mBtnLeft.setVisibility(View.GONE);
        mBtnRight.setVisibility(View.GONE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's header text, since the window title was removed in the
        // constructor.
        mTvTitle.setText(title);
    }

    public void setContent(CharSequence content) {
        mTvContent.setText(content);
    }

    public void showHeader(boolean show) {
        mHeader.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showFooter(boolean show) {
        mFooter.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setLeftButton(String text, DialogInterface.OnClickListener listener) {
        // The left button reports BUTTON_NEGATIVE and the right one BUTTON_POSITIVE as which.
        setButton(mBtnLeft, text, listener, DialogInterface.BUTTON_NEGATIVE);
    }

    public void setRightButton(String text, DialogInterface.OnClickListener listener) {
        setButton(mBtnRight, text, listener, DialogInterface.BUTTON_POSITIVE);
    }

    public void setTwoButton(String leftText, DialogInterface.OnClickListener leftListener, String rightText,
                             DialogInterface.OnClickListener rightListener) {
        setLeftButton(leftText, leftListener);
        setRightButton(rightText, rightListener);
    }

    /**
     * replaces the content area with the given layout
     *
     * @return the inflated content
     */
    public View setDialogContentView(int layoutId) {
        // Removing old children first means repeated calls replace the content instead of stacking
        // layouts.
        mContent.removeAllViews();
        // With attachToRoot true, inflate returns the root, which is mContent itself, so callers
        // look up views in it with findViewById.
        return getLayoutInflater().inflate(layoutId, mContent, true);
    }

    private void setButton(Button button, String text, final DialogInterface.OnClickListener listener,
                           final int which) {
        button.setVisibility(View.VISIBLE);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A listener that is given must dismiss the dialog itself; only a null listener
                // closes it automatically.
                if (listener != null) {
                    listener.onClick(BaseDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }
}
