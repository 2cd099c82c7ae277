package com.peldalin.selfplatform.module.net.connector;

/**
 * A failed hospital request: a network error, or a {@link GWIVolleyError} when the server refused.
 */
public class RequestError {

    private final Exception mException;

    public RequestError(Exception exception) {
        mException = exception;
    }

    public Exception getException() {
        return mException;
    }
}
