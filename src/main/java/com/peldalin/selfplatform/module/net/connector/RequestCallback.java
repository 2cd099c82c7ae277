package com.peldalin.selfplatform.module.net.connector;

/**
 * Answer of an asynchronous hospital request, always on the main thread.
 */
public interface RequestCallback<T> {

    void onRequestSuccess(T result);

    void onRequestError(RequestError error);
}
