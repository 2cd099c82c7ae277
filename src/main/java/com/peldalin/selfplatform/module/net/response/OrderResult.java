package com.peldalin.selfplatform.module.net.response;

/**
 * Answer of creating an order: the order number.
 */
public class OrderResult implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String OrderNo;

    public String getOrderNo() {
        return OrderNo;
    }
}
