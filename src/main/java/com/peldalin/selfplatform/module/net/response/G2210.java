/*
 * Wrapper that the inpatient/fees answer's Data decodes into; getInpatientFees returns only its
 * Items list, and the nested GItem carries one fee line.
 */
package com.peldalin.selfplatform.module.net.response;

import java.util.List;

/**
 * G2210: the fee items of a card's inpatient stay.
 */
public class G2210 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Items is null when the answer has no Items key, and getInpatientFees passes that null on to
     * its caller.
     */
    private List<GItem> Items;

    public List<GItem> getItems() {
        return Items;
    }

    /**
     * one inpatient fee item (money in yuan)
     */
    public static class GItem implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * GItem is static so Gson can build it without an outer G2210; all its values, fee and
         * price included, stay as text.
         */
        private String ItemName;
        private String ItemFee;
        private String Number;
        private String Standard;
        private String Price;
        private String Units;

        public String getItemName() {
            return ItemName;
        }

        public String getItemFee() {
            return ItemFee;
        }

        public String getNumber() {
            return Number;
        }

        public String getStandard() {
            return Standard;
        }

        public String getPrice() {
            return Price;
        }

        public String getUnits() {
            return Units;
        }
    }
}
