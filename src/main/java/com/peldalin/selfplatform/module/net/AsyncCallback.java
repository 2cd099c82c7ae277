package com.peldalin.selfplatform.module.net;

/**
 * Work done off the main thread by {@link AsyncTasks}; the result or the failure is handed back on
 * the main thread.
 */
public interface AsyncCallback<T> {

    /**
     * runs on a worker thread
     */
    T callAsync() throws Exception;

    /**
     * runs on the main thread with the result of callAsync
     */
    void onPostCall(T result);

    /**
     * runs on the main thread when callAsync threw
     */
    void onCallFailed(Exception exception);
}
