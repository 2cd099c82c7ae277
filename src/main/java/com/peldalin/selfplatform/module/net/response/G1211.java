/*
 * Filled by Gson from keys named exactly like the fields; getRegResources sends DeptCode back to
 * pick the department.
 */
package com.peldalin.selfplatform.module.net.response;

/**
 * G1211: a department of the hospital.
 */
public class G1211 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String DeptCode;
    private String DeptName;

    public String getDeptCode() {
        return DeptCode;
    }

    public String getDeptName() {
        return DeptName;
    }
}
