/*
 * ExDBController is an enum singleton facade over the app's health-record database: nearly every
 * method fetches the ExDBHelper singleton (or, for family members, DBHelper) and forwards to it,
 * with error handling that differs from method to method. Sign records are read by code and date
 * or by date range, and are saved, deleted and flagged. Wristband users and per-minute local sport
 * rows are stored and read the same way. Two averaging queries and a presence check build their
 * own SQL on T__PHR__SIGN_REC and read the raw cursor directly, using CommonUtils.getDateRange to
 * turn a start calendar and DataRange into millisecond bounds.
 */
package com.peldalin.selfplatform.db.wrapper;

import android.database.Cursor;

import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.T_LocalSport;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_WristBandUser;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.DailySport;
import com.peldalin.selfplatform.module.net.bluetooth.wristband.LocalSport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public enum  ExDBController
{
    INSTANCE;

    /**
     * Log tag used by every Logger call in this enum.
     */
    public static final String TAG = "DBController";

    /**
     * No exception handling here, so failures from the helper reach the caller; the result is
     * whatever getSign returns for that code and date.
     */
    public T_Phr_SignRec getMeasuredSignData(String ehrId, int signCode, Date recDate)
    {
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        return dbHelper.getSign(ehrId, signCode, recDate);
    }

    /**
     * Returns null, not an empty list, if the helper throws; the stack trace is printed rather
     * than logged through Logger.
     */
    public List<T_Phr_SignRec> getStepCountData(String ehrId, Date recDate)
    {
        List<T_Phr_SignRec> sc = null;
        try
        {
            ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
            sc = dbHelper.getGroupedSign(ehrId, recDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sc;
    }

    /**
     * Makes the same getGroupedSign call as getStepCountData, so both return the same records for
     * the same arguments, and null on failure.
     */
    public List<T_Phr_SignRec> getWeightScaleSignData(String ehrId, Date recDate)
    {
        List<T_Phr_SignRec> sc = null;
        try
        {
            ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
            sc = dbHelper.getGroupedSign(ehrId, recDate);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return sc;
    }

    /**
     * Reads through DBHelper rather than ExDBHelper; on any exception it logs and returns an empty
     * list, so the catch path never yields null.
     */
    public List<T_Phr_BaseInfo> getFamilyMembers(long userId)
    {
        List<T_Phr_BaseInfo> list;
        try
        {
            DBHelper dbHelper = DBHelper.getSingleInstance();
            list = dbHelper.getBaseInfoList(userId);

        }
        catch (Exception e)
        {
            Logger.e(TAG, "getFamilyMembers", e);
            list = new ArrayList<T_Phr_BaseInfo>();
        }
        return list;
    }

    /**
     * The Calendar plus DataRange form leaves computing the time window to the helper; the
     * single-argument overload below passes no code or date filter.
     */
    public List<T_Phr_SignRec> getNotUpdatedSignDataList(String ehrId, int signCode, Calendar recDate, DBController.DataRange dataRange)
    {
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        return dbHelper.getNotUpdatedSignList(ehrId, signCode, recDate, dataRange);
    }

    public List<T_Phr_SignRec> getNotUpdatedSignDataList(String ehrId)
    {
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        return dbHelper.getNotUpdatedSignList(ehrId);
    }

    public List<T_Phr_SignRec> getMeasuredSignDataList(String ehrId, int signCode, Calendar recDate, DBController.DataRange dataRange)
    {
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        return dbHelper.getSignList(ehrId, signCode, recDate, dataRange);
    }

    /**
     * Begin and end dates are passed to the helper exactly as given.
     */
    public List<T_Phr_SignRec> getMeasuredSignDataList(String ehrId, int signCode, Date beginDate, Date endDate)
    {
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        return dbHelper.getSignList(ehrId, signCode, beginDate, endDate);
    }

    /**
     * True when both records carry the same group id; group ids must be non-null, since compareTo
     * is called on them.
     */
    public boolean sameTableTo(T_Phr_SignRec sc1, T_Phr_SignRec sc2)
    {
        return sc1.getGroupId().compareTo(sc2.getGroupId()) == 0;
    }

    public boolean sameTableTo(T_Phr_SignRec sc1, T_Phr_SignRec sc2, T_Phr_SignRec sc3)
    {
        // Checking sc2 and sc3 each against sc1 is enough for all three to match.
        return sc1.getGroupId().compareTo(sc2.getGroupId()) == 0 &&
                sc1.getGroupId().compareTo(sc3.getGroupId()) == 0;
    }

    /**
     * The add flag chooses insert versus update; there is no try/catch, so unlike savingSignDatas,
     * helper exceptions reach the caller.
     */
    public boolean saveSignData(T_Phr_SignRec sc, boolean add)
    {
        boolean result;
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        if (add)
            result = dbHelper.addSignData(sc);
        else
            result = dbHelper.updateSignData(sc);

        return result;
    }

    /**
     * Returns false for null or empty input and when the helper throws; otherwise true, because
     * the batch helpers' own results are not read.
     */
    public boolean savingSignDatas(List<T_Phr_SignRec> list, boolean add)
    {
        if (list == null || list.isEmpty())
            return false;

        boolean result = false;
        try
        {
            if (add)
                ExDBHelper.getSingleInstance().addSignDatas(list);
            else
                ExDBHelper.getSingleInstance().updateSignDatas(list);
            result=true;
        }
        catch (Exception e)
        {
            Logger.e(TAG,"savingSignDatas()",e);
        }

        return result;
    }

    public boolean deleteSignData(T_Phr_SignRec sc)
    {
        ExDBHelper dbHelper = ExDBHelper.getSingleInstance();
        return dbHelper.delSignData(sc);
    }

    /**
     * Same null, empty and exception handling as savingSignDatas, but here the helper's boolean is
     * passed on.
     */
    public boolean deleteSignDatas(List<T_Phr_SignRec> list){
        boolean result=false;
        if(list==null||list.isEmpty()) return result;
        try
        {
            result = ExDBHelper.getSingleInstance().delSignDatas(list);
        }
        catch (Exception e)
        {
            Logger.e(TAG,"deleteSignDatas",e);
        }
        return result;
    }

    /**
     * Sets the flag on the in-memory objects only and writes nothing, so the records must be saved
     * afterwards for the change to persist; a null list is ignored.
     */
    public static void updateFlag(List<T_Phr_SignRec> list, boolean flag)
    {
        if (list != null)
        {
            for (T_Phr_SignRec item : list)
            {
                item.setUpdateFlag(flag);
            }
        }
    }

    /**
     * Null when the helper throws, besides whatever the helper itself returns for an unknown id.
     */
    public T_WristBandUser getWristBandUser(String ehrid){
        T_WristBandUser user=null;
        try
        {
            user = ExDBHelper.getSingleInstance().getWristBandUser(ehrid);
        }
        catch (Exception e)
        {
            Logger.e(TAG,"getWristBandUser",e);
        }
        return user;
    }

    /**
     * True unless the helper throws.
     */
    public boolean saveWristBandUser(T_WristBandUser user){
        boolean flag;
        try
        {
            ExDBHelper.getSingleInstance().saveWristBandUser(user);
            flag=true;
        }
        catch (Exception e)
        {
            Logger.e(TAG,"saveWristBandUser",e);
            flag=false;
        }
        return flag;
    }

    /**
     * The caller owns the returned cursor and must close it, as the query methods below do.
     */
    public Cursor executeRawQuery(String sql,String[] params){
       return ExDBHelper.getSingleInstance().executeRaw(sql,params);
    }

    /**
     * Averages one sign code per local calendar day within the window built from fromdate and
     * dataRange.
     */
    public List<T_Phr_SignRec> getAverageSignRecPerDay(String ehrId, int signCode, Calendar fromdate, DBController.DataRange dataRange)
    {
        Date[] range = CommonUtils.getDateRange(fromdate, dataRange);
        StringBuilder sql = new StringBuilder();
        // RECORD_DATE holds epoch milliseconds (the bounds are bound as getTime()), so it is
        // divided by 1000 for SQLite's unixepoch and grouped by local date; readings 80 and 90 at
        // 08:00 and 20:00 on one day become a single row with SIGN_VALUE 85. RECORD_DATE, which is
        // neither grouped nor aggregated, comes from one row of that day's group.
        sql.append(" select EHR_ID,GROUP_ID,SIGN_CODE ,avg(SIGN_VALUE) as SIGN_VALUE,SIGN_ESTIMATE,RECORD_DATE ")
                .append("from T__PHR__SIGN_REC ")
                .append("where ")
                .append("EHR_ID=? and  RECORD_DATE between ? and ? and SIGN_CODE = ? ")
                .append("group by strftime('%Y-%m-%d',datetime(RECORD_DATE/1000,'unixepoch','localtime')),SIGN_CODE;");
        // Every parameter is bound as a string, including the millisecond bounds and the code;
        // BETWEEN includes both bounds.
        Cursor cursor = ExDBHelper.getSingleInstance().executeRaw(sql.toString(), new String[]{ehrId, String.valueOf(range[0].getTime()), String.valueOf(range[1].getTime()), String.valueOf(signCode)});
        List<T_Phr_SignRec> list = new ArrayList<T_Phr_SignRec>();
        // moveToFirst guards the do-while, which would otherwise read from an empty cursor. Only
        // value, code and date are copied, so EHR_ID, GROUP_ID and SIGN_ESTIMATE stay unset on the
        // records.
        if (cursor.moveToFirst())
        {
            T_Phr_SignRec rec;
            do
            {
                rec = new T_Phr_SignRec();
                rec.setSignValue(cursor.getString(cursor.getColumnIndex("SIGN_VALUE")));
                rec.setSignCode(cursor.getInt(cursor.getColumnIndex("SIGN_CODE")));
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("RECORD_DATE")));
                rec.setRecordDate(cal.getTime());
                list.add(rec);
                cursor.moveToNext();
            }
            while (!cursor.isAfterLast());
        }
        cursor.close();
        return list;
    }
    /**
     * Averages one sign code over the whole window rather than per day.
     */
    public List<T_Phr_SignRec> getAverageSignRecByDataRange(String ehrId, int signCode, Calendar fromdate, DBController.DataRange dataRange){
        Date[] range = CommonUtils.getDateRange(fromdate, dataRange);
        StringBuilder sql = new StringBuilder();
        // Without GROUP BY the aggregate yields exactly one row, so the loop below runs once and
        // the list holds at most one record; its RECORD_DATE comes from one matched row.
        sql.append("select avg(SIGN_VALUE) as SIGN_VALUE,SIGN_CODE,RECORD_DATE from  T__PHR__SIGN_REC ")
                .append("where ")
                .append("EHR_ID=? and  RECORD_DATE between ? and ? and SIGN_CODE = ?;");
        Cursor cursor = ExDBHelper.getSingleInstance().executeRaw(sql.toString(), new String[]{ehrId, String.valueOf(range[0].getTime()),String.valueOf(range[1].getTime()), String.valueOf(signCode)});

        // Returns null, not an empty list, when no record matches (the one row's SIGN_VALUE is NULL).
        // Callers must check for null.
        if (cursor.moveToFirst() && !cursor.isNull(cursor.getColumnIndex("SIGN_VALUE"))) {
            List<T_Phr_SignRec> list = new ArrayList<T_Phr_SignRec>();
            while (!cursor.isAfterLast()) {
                T_Phr_SignRec rec = new T_Phr_SignRec();
                rec.setSignValue(cursor.getString(cursor.getColumnIndex("SIGN_VALUE")));
                rec.setSignCode(cursor.getInt(cursor.getColumnIndex("SIGN_CODE")));
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(cursor.getLong(cursor.getColumnIndex("RECORD_DATE")));
                rec.setRecordDate(cal.getTime());
                list.add(rec);
                cursor.moveToNext();
            }
            cursor.close();
            return list;
        }else{
            cursor.close();
            return null;
        }
    }

    /**
     * Copies one wristband sample's per-minute calorie, distance and steps, plus its
     * year-to-minute time fields, into a T_LocalSport row tagged with ehrid; returns false if
     * anything throws, including a null localSport.
     */
    public boolean saveLoaclSportData(String ehrid,LocalSport localSport){
        boolean flag;
        try
        {
            T_LocalSport mLocalSport=new T_LocalSport();
            mLocalSport.setCalorie(localSport.getMinuteCalorie());
            mLocalSport.setDay(localSport.getDay());
            mLocalSport.setDistance(localSport.getMinuteDistance());
            mLocalSport.setEhrID(ehrid);
            mLocalSport.setHour(localSport.getHour());
            mLocalSport.setMinute(localSport.getMinute());
            mLocalSport.setMonth(localSport.getMonth());
            mLocalSport.setSteps(localSport.getMinuteSteps());
            mLocalSport.setYear(localSport.getYear());
            ExDBHelper.getSingleInstance().saveWristBandLocalSport(mLocalSport);
            flag=true;
        }
        catch (Exception e)
        {
            Logger.e(TAG,"saveLoaclSportData",e);
            flag=false;
        }
        return flag;
    }

    /**
     * Empty list when the helper throws.
     */
    public List<T_LocalSport> getLoaclSports(){
        List<T_LocalSport> list;
        try
        {
            list = ExDBHelper.getSingleInstance().getWristBandLocalSportList();
        }
        catch (Exception e)
        {
            Logger.e(TAG,"getLoaclSports",e);
            list=new ArrayList<T_LocalSport>();
        }
        return list;
    }

    /**
     * Returns 0 when the helper throws.
     */
    public int getSportDailyMinutes(Calendar cal){
        int minutes;
        try
        {
            minutes = ExDBHelper.getSingleInstance().getWristBandDailySportMinutes(cal);
        }
        catch (Exception e)
        {
            Logger.e(TAG,"getLoaclSports",e);
            minutes=0;
        }
        return minutes;
    }

    /**
     * Uses today's date at 23:59:00.000 in the default time zone as the lookup date, then reads
     * the records for codes 10, 11 and 9 into calorie, distance and steps. A missing record leaves
     * that field at DailySport's default, while a null or unparsable value makes the whole result
     * null.
     */
    public DailySport getDailySportRec(String enrId){
        DailySport sport=new DailySport();
        Calendar c = Calendar.getInstance();
        // Calendar.getInstance starts at the current moment, so only the time fields change and
        // the date stays today.
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date dayEnd = new Date();
        dayEnd.setTime(c.getTimeInMillis());

        try
        {
            T_Phr_SignRec sign=ExDBHelper.getSingleInstance().getSign(enrId,10,dayEnd);
            if(sign!=null){
                // parseFloat throws NumberFormatException on non-numeric text and
                // NullPointerException on null, and both are caught below.
                sport.setCalorie(Float.parseFloat(sign.getSignValue()));
            }
            sign=ExDBHelper.getSingleInstance().getSign(enrId,11,dayEnd);
            if(sign!=null){
                sport.setDistance(Float.parseFloat(sign.getSignValue()));
            }
            sign=ExDBHelper.getSingleInstance().getSign(enrId,9,dayEnd);
            if(sign!=null){
                sport.setSteps(Integer.parseInt(sign.getSignValue()));
            }
        }
        catch (Exception e)
        {
            Logger.e(TAG,"getLoaclSports",e);
            sport=null;
        }

        return sport;
    }

    /**
     * True when any sign record, for any ehr id, falls in the month window that
     * CommonUtils.getDateRange builds from the current date. Only the first row is checked, and
     * the finally block closes the cursor even if moveToFirst throws.
     */
    public boolean haveSignRec(){
        Date[] range = CommonUtils.getDateRange(Calendar.getInstance(), DBController.DataRange.month);
        StringBuilder sql = new StringBuilder();
        sql.append("select * from  T__PHR__SIGN_REC ")
                .append("where ")
                .append("RECORD_DATE between ? and ?;");
        Cursor cursor = ExDBHelper.getSingleInstance().executeRaw(sql.toString(), new String[]{String.valueOf(range[0].getTime()),String.valueOf(range[1].getTime())});
        try {
            return cursor.moveToFirst();
        } finally {
            cursor.close();
        }
    }
}
