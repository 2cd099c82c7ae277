/*
 * A serializable holder for a validation code that was sent to a phone.
 */
package com.peldalin.selfplatform.db.gen;

/**
 * A validation code sent to a phone.
 */
public class T_Phone_AuthCode implements java.io.Serializable {

    /**
     * A fixed serialVersionUID keeps serialized objects readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String AuthCode;

    public T_Phone_AuthCode() {
    }

    public String getAuthCode() {
        return AuthCode;
    }

    public void setAuthCode(String AuthCode) {
        this.AuthCode = AuthCode;
    }

}
