package com.peldalin.selfplatform.module.net.connector;

import com.android.volley.VolleyError;

/**
 * The hospital server answered but refused the request; the cause carries the server's message.
 */
public class GWIVolleyError extends VolleyError {

    public GWIVolleyError(String serverMessage) {
        super(serverMessage, new Exception(serverMessage));
    }
}
