/*
 * A serializable holder for one family member's health-record details. DBHelper stores it per user
 * with (USER_ID, EHR_ID) as the key, and GlobalSettings.login matches its EhrID against the user's
 * own id to pick the current account.
 */
package com.peldalin.selfplatform.db.gen;

/**
 * A person's basic health-record info (a family member). Sex: 1 male, 2 female.
 */
public class T_Phr_BaseInfo implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The member's identity: DBHelper.saveBaseInfo updates the stored row that has this id,
     * otherwise it inserts a new one.
     */
    private String EhrID;
    private String Name;
    private String Alias;
    private String SelfPhone;
    private String IDCard;
    /**
     * Sex is nullable; DBHelper reads SQL NULL back as null instead of 0.
     */
    private Integer Sex;
    /**
     * DBHelper stores the birth date as epoch milliseconds and turns it back into a Date when
     * reading.
     */
    private java.util.Date BirthDay;

    public T_Phr_BaseInfo() {
    }

    public String getEhrID() {
        return EhrID;
    }

    public void setEhrID(String EhrID) {
        this.EhrID = EhrID;
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public String getAlias() {
        return Alias;
    }

    public void setAlias(String Alias) {
        this.Alias = Alias;
    }

    public String getSelfPhone() {
        return SelfPhone;
    }

    public void setSelfPhone(String SelfPhone) {
        this.SelfPhone = SelfPhone;
    }

    public String getIDCard() {
        return IDCard;
    }

    public void setIDCard(String IDCard) {
        this.IDCard = IDCard;
    }

    public Integer getSex() {
        return Sex;
    }

    public void setSex(Integer Sex) {
        this.Sex = Sex;
    }

    public java.util.Date getBirthDay() {
        return BirthDay;
    }

    public void setBirthDay(java.util.Date BirthDay) {
        this.BirthDay = BirthDay;
    }

}
