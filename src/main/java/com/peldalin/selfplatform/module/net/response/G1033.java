/*
 * Read-only doctor record filled by Gson: the field names match the answer's capitalized keys
 * because GWIRequest's Gson uses no naming policy, so renaming a field stops that key from being
 * decoded.
 */
package com.peldalin.selfplatform.module.net.response;

/**
 * G1033: a doctor of the hospital, with the department it belongs to and its introduction.
 */
public class G1033 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * RecordId is what getDoctListOrDetails takes to fetch this doctor's details.
     */
    private String RecordId;
    private String DeptCode;
    private String Name;
    private String ImageUrl;
    private String DoctorClass;
    private String Profession;
    private String Remind;
    private String Specify;

    public String getRecordId() {
        return RecordId;
    }

    public String getDeptCode() {
        return DeptCode;
    }

    public String getName() {
        return Name;
    }

    public String getImageUrl() {
        return ImageUrl;
    }

    public String getDoctorClass() {
        return DoctorClass;
    }

    public String getProfession() {
        return Profession;
    }

    public String getRemind() {
        return Remind;
    }

    public String getSpecify() {
        return Specify;
    }
}
