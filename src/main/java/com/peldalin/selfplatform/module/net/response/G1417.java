/*
 * Gson-filled registration source, sent back whole as "Dct" by lockRegistRegResourceAsync, so
 * every field here travels in that request.
 */
package com.peldalin.selfplatform.module.net.response;

/**
 * G1417: a registration source (doctor or clinic) of a department on a day. TimeRegion 1 morning, 2 afternoon, 3 evening.
 */
public class G1417 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String RegSourceID;
    private String DeptName;
    private String DoctName;
    private String RegSourceName;
    private String RankName;
    /**
     * TimeRegion is a String, so its codes compare as text: "1", not 1.
     */
    private String TimeRegion;
    private String StartTime;
    private String EndTime;
    /**
     * Fees are doubles; a key missing from the answer leaves them at 0.0.
     */
    private double RegFee;
    private double TotalRegFee;

    public String getRegSourceID() {
        return RegSourceID;
    }

    /**
     * Only RegSourceID and DeptName can be changed; the change goes out with the object in the
     * reg/lock request.
     */
    public void setRegSourceID(String RegSourceID) {
        this.RegSourceID = RegSourceID;
    }

    public String getDeptName() {
        return DeptName;
    }

    public void setDeptName(String DeptName) {
        this.DeptName = DeptName;
    }

    public String getDoctName() {
        return DoctName;
    }

    public String getRegSourceName() {
        return RegSourceName;
    }

    public String getRankName() {
        return RankName;
    }

    public String getTimeRegion() {
        return TimeRegion;
    }

    public String getStartTime() {
        return StartTime;
    }

    public String getEndTime() {
        return EndTime;
    }

    public double getRegFee() {
        return RegFee;
    }

    public double getTotalRegFee() {
        return TotalRegFee;
    }
}
