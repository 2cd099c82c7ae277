/*
 * Collects the inputs of one order through setters alone. There are no getters, so the values are
 * read only when the object is used as a whole. The fields are the user account, the member's base
 * info, business and pay type, doctor, department, patient info, amount, bound card, type id and
 * order date.
 */
package com.peldalin.selfplatform.module.net.beans;

import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.response.G1011;
import com.peldalin.selfplatform.module.net.response.G1211;
import com.peldalin.selfplatform.module.net.response.G1417;

/**
 * What an order is created from (sent to the hospital server as it is).
 * BussinessType 1 registration, 2 appointment.
 */
public class OrderParamater {

    private T_UserInfo UserInfo;
    private T_Phr_BaseInfo BaseInfo;
    private String BussinessType;
    private String PayType;
    private G1417 Dct;
    private G1211 Dept;
    private G1011 PatientInfo;
    /**
     * A primitive double: left unset, it is 0.0, while the other fields stay null.
     */
    private double TransactionValue;
    private ExT_Phr_CardBindRec CardInfo;
    private String TypeID;
    /**
     * Kept as a string; no date format is enforced here.
     */
    private String OrderDate;

    public void setUserInfo(T_UserInfo UserInfo) {
        this.UserInfo = UserInfo;
    }

    public void setBaseInfo(T_Phr_BaseInfo BaseInfo) {
        this.BaseInfo = BaseInfo;
    }

    public void setBussinessType(String BussinessType) {
        this.BussinessType = BussinessType;
    }

    public void setPayType(String PayType) {
        this.PayType = PayType;
    }

    public void setDct(G1417 Dct) {
        this.Dct = Dct;
    }

    public void setDept(G1211 Dept) {
        this.Dept = Dept;
    }

    public void setPatientInfo(G1011 PatientInfo) {
        this.PatientInfo = PatientInfo;
    }

    public void setTransactionValue(double TransactionValue) {
        this.TransactionValue = TransactionValue;
    }

    public void setCardInfo(ExT_Phr_CardBindRec CardInfo) {
        this.CardInfo = CardInfo;
    }

    public void setTypeID(String TypeID) {
        this.TypeID = TypeID;
    }

    public void setOrderDate(String OrderDate) {
        this.OrderDate = OrderDate;
    }
}
