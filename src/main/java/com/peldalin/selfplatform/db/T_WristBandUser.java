/*
 * Data holder for one row of T__WRIST_BAND_USER, keyed by EhrID and holding sex, height, weight,
 * age and goal as nullable integers. T_WristBandUserDao builds and reads instances positionally.
 */
package com.peldalin.selfplatform.db;

import java.io.Serializable;

/**
 * Entity mapped to table "T__WRIST_BAND_USER".
 */
@SuppressWarnings("serial")
public class T_WristBandUser implements Serializable{

    /**
     * Primary key. The caller sets it, nothing generates it, and it must be non-null before an
     * insert.
     */
    private String EhrID;
    /**
     * Boxed so that an unknown value can stay null, which the DAO writes as SQL NULL.
     */
    private Integer Sex;
    private Integer Height;
    private Integer Weight;
    private Integer Age;
    private Integer Goal;

    public T_WristBandUser() {
    }

    public T_WristBandUser(String EhrID) {
        this.EhrID = EhrID;
    }

    public T_WristBandUser(String EhrID, Integer Sex, Integer Height, Integer Weight, Integer Age, Integer Goal) {
        this.EhrID = EhrID;
        this.Sex = Sex;
        this.Height = Height;
        this.Weight = Weight;
        this.Age = Age;
        this.Goal = Goal;
    }

    public String getEhrID() {
        return EhrID;
    }

    public void setEhrID(String EhrID) {
        this.EhrID = EhrID;
    }

    public Integer getSex() {
        return Sex;
    }

    public void setSex(Integer Sex) {
        this.Sex = Sex;
    }

    public Integer getHeight() {
        return Height;
    }

    public void setHeight(Integer Height) {
        this.Height = Height;
    }

    public Integer getWeight() {
        return Weight;
    }

    public void setWeight(Integer Weight) {
        this.Weight = Weight;
    }

    public Integer getAge() {
        return Age;
    }

    public void setAge(Integer Age) {
        this.Age = Age;
    }

    public Integer getGoal() {
        return Goal;
    }

    public void setGoal(Integer Goal) {
        this.Goal = Goal;
    }

}
