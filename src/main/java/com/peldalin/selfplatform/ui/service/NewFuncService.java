package com.peldalin.selfplatform.ui.service;

import android.content.Context;

/**
 * helper of the home grid's functions
 */
public class NewFuncService {

    private Context mContext;

    private int mType;

    public NewFuncService(Context context, int type) {
        mContext = context;
        mType = type;
    }
}
