/*
 * Plain data holder for one row of the T__LOCAL_SPORT table. Each row holds an EhrID, a timestamp
 * split into year, month, day, hour and minute fields, and step, distance and calorie figures for
 * that moment. T_LocalSportDao builds instances from cursor rows and reads them back through the
 * getters when it binds writes. The constructor's argument order must therefore match the DAO's
 * column ordinals.
 */
package com.peldalin.selfplatform.db;

/**
 * Entity mapped to table "T__LOCAL_SPORT".
 */
public class T_LocalSport {

    /**
     * Must be non-null before an insert, because the DAO binds it unchecked into a NOT NULL
     * column.
     */
    private String EhrID;
    /**
     * Boxed types let each time and measurement field stay null, which the DAO writes as SQL NULL.
     */
    private Integer Year;
    private Integer Month;
    private Integer Day;
    private Integer Hour;
    private Integer Minute;
    private Integer Steps;
    private Float Distance;
    private Float Calorie;

    public T_LocalSport() {
    }

    public T_LocalSport(String EhrID, Integer Year, Integer Month, Integer Day, Integer Hour, Integer Minute, Integer Steps, Float Distance, Float Calorie) {
        this.EhrID = EhrID;
        this.Year = Year;
        this.Month = Month;
        this.Day = Day;
        this.Hour = Hour;
        this.Minute = Minute;
        this.Steps = Steps;
        this.Distance = Distance;
        this.Calorie = Calorie;
    }

    public String getEhrID() {
        return EhrID;
    }

    public void setEhrID(String EhrID) {
        this.EhrID = EhrID;
    }

    public Integer getYear() {
        return Year;
    }

    public void setYear(Integer Year) {
        this.Year = Year;
    }

    public Integer getMonth() {
        return Month;
    }

    public void setMonth(Integer Month) {
        this.Month = Month;
    }

    public Integer getDay() {
        return Day;
    }

    public void setDay(Integer Day) {
        this.Day = Day;
    }

    public Integer getHour() {
        return Hour;
    }

    public void setHour(Integer Hour) {
        this.Hour = Hour;
    }

    public Integer getMinute() {
        return Minute;
    }

    public void setMinute(Integer Minute) {
        this.Minute = Minute;
    }

    public Integer getSteps() {
        return Steps;
    }

    public void setSteps(Integer Steps) {
        this.Steps = Steps;
    }

    public Float getDistance() {
        return Distance;
    }

    public void setDistance(Float Distance) {
        this.Distance = Distance;
    }

    public Float getCalorie() {
        return Calorie;
    }

    public void setCalorie(Float Calorie) {
        this.Calorie = Calorie;
    }

}
