package com.peldalin.selfplatform.common.exception;

/**
 * an error of the app's own, whose message is shown to the user
 */
public class BaseException extends Exception {

    public BaseException(String msg) {
        super(msg);
    }
}
