package com.peldalin.selfplatform.db.gen;

/**
 * A bound card with its number formatted for display.
 */
public class ExT_Phr_CardBindRec extends T_Phr_CardBindRec {

    private String CardNoFormat;

    public ExT_Phr_CardBindRec() {
    }

    public String getCardNoFormat() {
        return CardNoFormat;
    }

    public void setCardNoFormat(String CardNoFormat) {
        this.CardNoFormat = CardNoFormat;
    }

}
