/*
 * A serializable holder for a hospital card bound to a health record: the card's number, type and
 * status, the hospital code, and the person who bound it. ExT_Phr_CardBindRec extends it with a
 * number formatted for display.
 */
package com.peldalin.selfplatform.db.gen;

/**
 * A hospital card bound to a person's health record.
 */
public class T_Phr_CardBindRec implements java.io.Serializable {

    /**
     * A fixed serialVersionUID keeps serialized cards readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1L;

    private String EhrId;
    private String CardNo;
    /**
     * Type and status are nullable Integers, so an absent value stays null instead of becoming 0.
     */
    private Integer CardType;
    private String HospitalCode;
    private String BindMan;
    private Integer CardStatus;

    public T_Phr_CardBindRec() {
    }

    public String getEhrId() {
        return EhrId;
    }

    public void setEhrId(String EhrId) {
        this.EhrId = EhrId;
    }

    public String getCardNo() {
        return CardNo;
    }

    public void setCardNo(String CardNo) {
        this.CardNo = CardNo;
    }

    public Integer getCardType() {
        return CardType;
    }

    public void setCardType(Integer CardType) {
        this.CardType = CardType;
    }

    public String getHospitalCode() {
        return HospitalCode;
    }

    public void setHospitalCode(String HospitalCode) {
        this.HospitalCode = HospitalCode;
    }

    public String getBindMan() {
        return BindMan;
    }

    public void setBindMan(String BindMan) {
        this.BindMan = BindMan;
    }

    public Integer getCardStatus() {
        return CardStatus;
    }

    public void setCardStatus(Integer CardStatus) {
        this.CardStatus = CardStatus;
    }

}
