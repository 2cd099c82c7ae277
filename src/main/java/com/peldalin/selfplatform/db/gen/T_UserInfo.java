/*
 * Serializable holder of one account's four fields: a numeric user id, EhrId, user name and mobile
 * phone. They are read and written only through plain getters and setters, start out null, and no
 * value is checked here.
 */
package com.peldalin.selfplatform.db.gen;

/**
 * The logged-in user's account.
 */
public class T_UserInfo implements java.io.Serializable {

    /**
     * Fixed at 1, so a serialized form keeps loading as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long UserId;
    private String EhrId;
    private String UserName;
    private String MobilePhone;

    public T_UserInfo() {
    }

    public Long getUserId() {
        return UserId;
    }

    public void setUserId(Long UserId) {
        this.UserId = UserId;
    }

    public String getEhrId() {
        return EhrId;
    }

    public void setEhrId(String EhrId) {
        this.EhrId = EhrId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getMobilePhone() {
        return MobilePhone;
    }

    public void setMobilePhone(String MobilePhone) {
        this.MobilePhone = MobilePhone;
    }

}
