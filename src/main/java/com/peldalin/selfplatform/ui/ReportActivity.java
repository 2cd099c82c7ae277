/*
 * Sets the action bar title from a string resource and the up arrow, with no content view;
 * BaseActivity finishes the screen on that arrow.
 */
package com.peldalin.selfplatform.ui;

import android.os.Bundle;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.ui.base.BaseActivity;

/**
 * the home tile's screen, showing its title
 */
public class ReportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.checkTitle);
        addHomeButton();
    }
}
