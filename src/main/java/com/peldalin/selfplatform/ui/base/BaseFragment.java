package com.peldalin.selfplatform.ui.base;

import android.support.v4.app.Fragment;

/**
 * base of the app's fragments
 */
public class BaseFragment extends Fragment {

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }
}
