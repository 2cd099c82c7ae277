/*
 * Gson-filled detail line shared by the consume/details and recipe/details answers.
 */
package com.peldalin.selfplatform.module.net.response;

/**
 * G1911: a detail line of a consume record or of a recipe.
 */
public class G1911 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String ItemName;
    private String ItemUnit;
    private String ItemPrice;
    private String ItemQuantity;
    /**
     * TotalFee is a double taken from the server, not computed here from ItemPrice and
     * ItemQuantity, which stay text; a missing key leaves 0.0.
     */
    private double TotalFee;
    private String ItemLocation;

    public String getItemName() {
        return ItemName;
    }

    public String getItemUnit() {
        return ItemUnit;
    }

    public String getItemPrice() {
        return ItemPrice;
    }

    public String getItemQuantity() {
        return ItemQuantity;
    }

    public double getTotalFee() {
        return TotalFee;
    }

    public String getItemLocation() {
        return ItemLocation;
    }
}
