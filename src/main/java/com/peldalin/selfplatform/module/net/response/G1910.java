/*
 * Gson-filled consume record; its ItemID is what getConsumeDetails sends to fetch the record's
 * lines.
 */
package com.peldalin.selfplatform.module.net.response;

/**
 * G1910: a consume record of a card. BusiType 1 registration, 2 appointment, 3 recharge, 4 payment, 5 refund.
 */
public class G1910 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String ItemID;
    private String ItemName;
    /**
     * A missing BusiType leaves 0, matching none of the codes 1 to 5.
     */
    private int BusiType;
    private String ExecDeptName;
    /**
     * ItemFee and Date stay as the server's text; nothing here parses them.
     */
    private String ItemFee;
    private String Date;

    public String getItemID() {
        return ItemID;
    }

    public String getItemName() {
        return ItemName;
    }

    public int getBusiType() {
        return BusiType;
    }

    public String getExecDeptName() {
        return ExecDeptName;
    }

    public String getItemFee() {
        return ItemFee;
    }

    public String getDate() {
        return Date;
    }
}
