/*
 * Gson-filled recipe line; its RecipeNo is what getRecipeDetails sends to fetch the recipe's G1911
 * lines.
 */
package com.peldalin.selfplatform.module.net.response;

/**
 * G1615: a recipe line of a visit (RegNo), executed by a department (ExecDeptID). Status 1 unpaid, 2 paid.
 */
public class G1615 implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String RegNo;
    private String RecipeNo;
    private String RecipeName;
    /**
     * TotalFee is kept as the server's text, so sums need parsing first.
     */
    private String TotalFee;
    /**
     * Status is an int: a missing key leaves 0, which is neither 1 nor 2.
     */
    private int Status;
    /**
     * PaymentTime stays text; GSON's date format applies only to Date-typed fields, so it is not
     * parsed.
     */
    private String PaymentTime;
    private String ExecDeptID;
    private String ExecDeptName;
    private String ExecLocation;

    public String getRegNo() {
        return RegNo;
    }

    public String getRecipeNo() {
        return RecipeNo;
    }

    public String getRecipeName() {
        return RecipeName;
    }

    public String getTotalFee() {
        return TotalFee;
    }

    public int getStatus() {
        return Status;
    }

    public String getPaymentTime() {
        return PaymentTime;
    }

    public String getExecDeptID() {
        return ExecDeptID;
    }

    public String getExecDeptName() {
        return ExecDeptName;
    }

    public String getExecLocation() {
        return ExecLocation;
    }
}
