package com.peldalin.selfplatform.module.net.response;

/**
 * G1213: answer of locking a registration source: the transaction serial number.
 */
public class G1213 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String TranSerNo;

    public String getTranSerNo() {
        return TranSerNo;
    }
}
