package com.peldalin.selfplatform.module.net.connector;

import com.android.volley.VolleyError;

/**
 * The hospital server answered but refused the request; the cause carries the server's message.
 */
public class GWIVolleyError extends VolleyError {

    private final int mCode;

    public GWIVolleyError(int code, String serverMessage) {
        super(serverMessage, new Exception(serverMessage));
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
