/*
 * Data holder for one row of T__PHR__SIGN_REC. Each row holds a record number key, an EhrID and
 * group id, a numeric sign code with its value and estimate text, the record time, a terminal
 * number and an update flag. T_Phr_SignRecDao builds instances positionally from cursor rows and
 * fills in RecNo after an insert.
 */
package com.peldalin.selfplatform.db;

/**
 * Entity mapped to table "T__PHR__SIGN_REC".
 */
public class T_Phr_SignRec implements java.io.Serializable {

    /**
     * Stays null on a new record until an insert, when the DAO stores the row id that SQLite
     * assigned.
     */
    private Long RecNo;
    /**
     * Must be set, along with GroupId, before an insert, because both are bound without null
     * checks into NOT NULL columns.
     */
    private String EhrID;
    private String GroupId;
    /**
     * A primitive, so it defaults to 0 and can never be null, matching its NOT NULL column.
     */
    private int SignCode;
    private String SignValue;
    private String SignEstimate;
    private java.util.Date RecordDate;
    private String TerminalNo;
    private Boolean UpdateFlag;

    public T_Phr_SignRec() {
    }

    public T_Phr_SignRec(Long RecNo) {
        this.RecNo = RecNo;
    }

    public T_Phr_SignRec(Long RecNo, String EhrID, String GroupId, int SignCode, String SignValue, String SignEstimate, java.util.Date RecordDate, String TerminalNo, Boolean UpdateFlag) {
        this.RecNo = RecNo;
        this.EhrID = EhrID;
        this.GroupId = GroupId;
        this.SignCode = SignCode;
        this.SignValue = SignValue;
        this.SignEstimate = SignEstimate;
        this.RecordDate = RecordDate;
        this.TerminalNo = TerminalNo;
        this.UpdateFlag = UpdateFlag;
    }

    public Long getRecNo() {
        return RecNo;
    }

    public void setRecNo(Long RecNo) {
        this.RecNo = RecNo;
    }

    public String getEhrID() {
        return EhrID;
    }

    public void setEhrID(String EhrID) {
        this.EhrID = EhrID;
    }

    public String getGroupId() {
        return GroupId;
    }

    public void setGroupId(String GroupId) {
        this.GroupId = GroupId;
    }

    public int getSignCode() {
        return SignCode;
    }

    public void setSignCode(int SignCode) {
        this.SignCode = SignCode;
    }

    public String getSignValue() {
        return SignValue;
    }

    public void setSignValue(String SignValue) {
        this.SignValue = SignValue;
    }

    public String getSignEstimate() {
        return SignEstimate;
    }

    public void setSignEstimate(String SignEstimate) {
        this.SignEstimate = SignEstimate;
    }

    public java.util.Date getRecordDate() {
        return RecordDate;
    }

    public void setRecordDate(java.util.Date RecordDate) {
        this.RecordDate = RecordDate;
    }

    public String getTerminalNo() {
        return TerminalNo;
    }

    public void setTerminalNo(String TerminalNo) {
        this.TerminalNo = TerminalNo;
    }

    public Boolean getUpdateFlag() {
        return UpdateFlag;
    }

    public void setUpdateFlag(Boolean UpdateFlag) {
        this.UpdateFlag = UpdateFlag;
    }

}
