package com.peldalin.selfplatform.module.net.response;

/**
 * G1011: a patient's account at the hospital, looked up by card (balance in yuan).
 */
public class G1011 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String CardNo;
    private String Money;

    public String getMoney() {
        return Money;
    }
}
