/*
 * Reads and writes sign records, wristband users and local sport records, asking
 * ExDBManager.INSTANCE for the DAO on every call instead of keeping one. Sign queries filter by
 * EhrID and usually by sign code and RecordDate. The Calendar-and-DataRange variants turn their
 * input into a begin/end pair with CommonUtils.getDateRange and pass it to the Date-based query.
 * The "not updated" queries share one builder that matches a false or null UpdateFlag. Sport
 * totals come from raw SQL on T__LOCAL_SPORT, bound by dayArgs to year, 1-based month and day.
 * DBOpenHelper handles a schema upgrade by dropping every table and creating it again.
 */
package com.peldalin.selfplatform.db.wrapper;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.db.DBController;
import com.peldalin.selfplatform.db.DBHelper;
import com.peldalin.selfplatform.db.DaoMaster;
import com.peldalin.selfplatform.db.T_LocalSport;
import com.peldalin.selfplatform.db.T_LocalSportDao;
import com.peldalin.selfplatform.db.T_Phr_SignRec;
import com.peldalin.selfplatform.db.T_Phr_SignRecDao;
import com.peldalin.selfplatform.db.T_WristBandUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import de.greenrobot.dao.query.QueryBuilder;

/**
 * Queries and writes on the greenDAO session opened by ExDBManager.
 */
public class ExDBHelper
{
    /**
     * Log tag for every Logger call in this file, including DBOpenHelper.
     */
    public static final String TAG = "ExDBHelper";

    /**
     * The sign codes, shared with DBHelper: SIGNCODES[i] == i + 1.
     */
    public static final int[] SIGNCODES = DBHelper.SIGNCODES;

    private static ExDBHelper instance;

    private Context mContext;

    /**
     * Opens the database; an older schema is dropped and created again.
     */
    public static class DBOpenHelper extends DaoMaster.OpenHelper
    {
        public DBOpenHelper(Context context, String name, CursorFactory factory)
        {
            super(context, name, factory);
        }

        /**
         * Every version change reported as an upgrade drops each table (the true flag lets missing
         * tables be skipped) and then rebuilds the current schema through onCreate, so all rows
         * stored before the upgrade are lost.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Logger.i(TAG, "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ExDBHelper getSingleInstance()
    {
        if (instance == null)
            instance = new ExDBHelper();
        return instance;
    }

    public void init(Context context)
    {
        mContext = context;
    }

    /**
     * The DAO is fetched anew on each call; nothing is cached in this class.
     */
    private T_Phr_SignRecDao signDao()
    {
        return ExDBManager.INSTANCE.getT_Phr_SignRecDao();
    }

    private T_LocalSportDao sportDao()
    {
        return ExDBManager.INSTANCE.getT_WristBandLocalSportDaoDao();
    }

    /**
     * The latest record of a sign code stamped exactly at recDate (day records are stamped at a
     * fixed time of their day), or null.
     */
    public T_Phr_SignRec getSign(String ehrId, int signCode, Date recDate)
    {
        // When several records share the code and timestamp, the highest RecNo wins: with RecNo 7
        // and 9 stored, limit(1) after the descending sort returns 9.
        List<T_Phr_SignRec> list = signDao().queryBuilder()
                .where(T_Phr_SignRecDao.Properties.EhrID.eq(ehrId),
                        T_Phr_SignRecDao.Properties.SignCode.eq(signCode),
                        T_Phr_SignRecDao.Properties.RecordDate.eq(recDate))
                .orderDesc(T_Phr_SignRecDao.Properties.RecNo)
                .limit(1)
                .list();
        // An empty result gives null, not an exception.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * All records stamped at recDate, by measurement group and sign code.
     */
    public List<T_Phr_SignRec> getGroupedSign(String ehrId, Date recDate)
    {
        // Sorting by GroupId and then SignCode keeps each group's codes together: group 3's codes
        // 1 and 2 come before anything in group 4.
        return signDao().queryBuilder()
                .where(T_Phr_SignRecDao.Properties.EhrID.eq(ehrId),
                        T_Phr_SignRecDao.Properties.RecordDate.eq(recDate))
                .orderAsc(T_Phr_SignRecDao.Properties.GroupId, T_Phr_SignRecDao.Properties.SignCode)
                .list();
    }

    /**
     * The or() joins the two UpdateFlag tests, so records never flagged (null) count as not
     * uploaded, just like those flagged false. Callers add further where() conditions, which
     * greenDAO ANDs with these.
     */
    private QueryBuilder<T_Phr_SignRec> notUpdated(String ehrId)
    {
        QueryBuilder<T_Phr_SignRec> qb = signDao().queryBuilder();
        qb.where(T_Phr_SignRecDao.Properties.EhrID.eq(ehrId),
                qb.or(T_Phr_SignRecDao.Properties.UpdateFlag.eq(false),
                        T_Phr_SignRecDao.Properties.UpdateFlag.isNull()));
        return qb;
    }

    public List<T_Phr_SignRec> getNotUpdatedSignList(String ehrId, int signCode, Calendar recDate, DBController.DataRange dataRange)
    {
        // range[0] is used as the begin and range[1] as the end of an inclusive between().
        Date[] range = CommonUtils.getDateRange(recDate, dataRange);
        return notUpdated(ehrId)
                .where(T_Phr_SignRecDao.Properties.SignCode.eq(signCode),
                        T_Phr_SignRecDao.Properties.RecordDate.between(range[0], range[1]))
                .orderAsc(T_Phr_SignRecDao.Properties.RecordDate)
                .list();
    }

    /**
     * All of the member's records not yet uploaded, over every sign code and date, oldest first.
     */
    public List<T_Phr_SignRec> getNotUpdatedSignList(String ehrId)
    {
        return notUpdated(ehrId).orderAsc(T_Phr_SignRecDao.Properties.RecordDate).list();
    }

    public List<T_Phr_SignRec> getSignList(String ehrId, int signCode, Calendar recDate, DBController.DataRange dataRange)
    {
        Date[] range = CommonUtils.getDateRange(recDate, dataRange);
        return getSignList(ehrId, signCode, range[0], range[1]);
    }

    /**
     * Records of a sign code from beginDate to endDate, both inclusive, oldest first.
     */
    public List<T_Phr_SignRec> getSignList(String ehrId, int signCode, Date beginDate, Date endDate)
    {
        return signDao().queryBuilder()
                .where(T_Phr_SignRecDao.Properties.EhrID.eq(ehrId),
                        T_Phr_SignRecDao.Properties.SignCode.eq(signCode),
                        T_Phr_SignRecDao.Properties.RecordDate.between(beginDate, endDate))
                .orderAsc(T_Phr_SignRecDao.Properties.RecordDate)
                .list();
    }

    /**
     * insert returns the new row id, and a positive id counts as success. Any exception, such as a
     * constraint violation, is logged and reported as false.
     */
    public boolean addSignData(T_Phr_SignRec sc)
    {
        try
        {
            return signDao().insert(sc) > 0;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "addSignData", e);
            return false;
        }
    }

    /**
     * True whenever update throws nothing; the result does not say whether a row matched.
     */
    public boolean updateSignData(T_Phr_SignRec sc)
    {
        try
        {
            signDao().update(sc);
            return true;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "updateSignData", e);
            return false;
        }
    }

    /**
     * A record already stored for the same member, measurement group and sign code is replaced, so
     * records fetched from the server again are not stored twice.
     */
    public void addSignDatas(List<T_Phr_SignRec> list)
    {
        // One lookup runs per incoming record before the single write. If a stored row matches
        // member, group and code, its RecNo is copied onto the new record, so insertOrReplace
        // overwrites that row by key. Example: stored RecNo 12 for group 5, code 2, gives the
        // incoming record RecNo 12, and row 12 is replaced.
        for (T_Phr_SignRec sc : list)
        {
            T_Phr_SignRec stored = signDao().queryBuilder()
                    .where(T_Phr_SignRecDao.Properties.EhrID.eq(sc.getEhrID()),
                            T_Phr_SignRecDao.Properties.GroupId.eq(sc.getGroupId()),
                            T_Phr_SignRecDao.Properties.SignCode.eq(sc.getSignCode()))
                    .limit(1).unique();
            if (stored != null)
                sc.setRecNo(stored.getRecNo());
        }
        // The whole list is written in one transaction.
        signDao().insertOrReplaceInTx(list);
    }

    public void updateSignDatas(List<T_Phr_SignRec> list)
    {
        signDao().updateInTx(list);
    }

    public boolean delSignData(T_Phr_SignRec sc)
    {
        try
        {
            signDao().delete(sc);
            return true;
        }
        catch (Exception e)
        {
            Logger.e(TAG, "delSignData", e);
            return false;
        }
    }

    /**
     * Unlike delSignData, exceptions from deleteInTx are not caught; they reach the caller, so
     * true is returned only after the deletion finished.
     */
    public boolean delSignDatas(List<T_Phr_SignRec> list)
    {
        signDao().deleteInTx(list);
        return true;
    }

    public T_WristBandUser getWristBandUser(String ehrId)
    {
        // Loads by primary key, so ehrId must be the key value; greenDAO returns null when no row
        // has it.
        return ExDBManager.INSTANCE.getT_WristBandUserDao().load(ehrId);
    }

    public void saveWristBandUser(T_WristBandUser user)
    {
        ExDBManager.INSTANCE.getT_WristBandUserDao().insertOrReplace(user);
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor executeRaw(String sql, String[] params)
    {
        return ExDBManager.INSTANCE.getDaoSession().getDatabase().rawQuery(sql, params);
    }

    public void saveWristBandLocalSport(T_LocalSport sport)
    {
        sportDao().insert(sport);
    }

    /**
     * Today's records summed per hour, for the day's trend chart.
     */
    public List<T_LocalSport> getWristBandLocalSportList()
    {
        // One Calendar supplies both the query arguments and the fields set on each row, so the
        // two always describe the same day.
        Calendar cal = Calendar.getInstance();
        // Groups the day's records into one row per hour: records at 9:00 and 9:05 with 100 and
        // 150 steps give a single row with hour 9 and 250 steps.
        Cursor cursor = executeRaw("select HOUR, sum(STEPS), sum(DISTANCE), sum(CALORIE) from T__LOCAL_SPORT "
                + "where YEAR = ? and MONTH = ? and DAY = ? group by HOUR order by HOUR", dayArgs(cal));
        List<T_LocalSport> list = new ArrayList<T_LocalSport>();
        try
        {
            while (cursor.moveToNext())
            {
                T_LocalSport sport = new T_LocalSport();
                sport.setYear(cal.get(Calendar.YEAR));
                // Calendar months run from 0, but stored MONTH values run from 1, as in dayArgs.
                sport.setMonth(cal.get(Calendar.MONTH) + 1);
                sport.setDay(cal.get(Calendar.DAY_OF_MONTH));
                sport.setHour(cursor.getInt(0));
                // Minute 0 because each row stands for the whole hour.
                sport.setMinute(0);
                sport.setSteps(cursor.getInt(1));
                sport.setDistance(cursor.getFloat(2));
                sport.setCalorie(cursor.getFloat(3));
                list.add(sport);
            }
        }
        finally
        {
            // Closed in finally, so the cursor is released even if reading a column throws.
            cursor.close();
        }
        return list;
    }

    /**
     * The minutes of the calendar day (months stored 1-based) in which steps were taken: each record
     * is a five-minute slot.
     */
    public int getWristBandDailySportMinutes(Calendar cal)
    {
        // distinct HOUR, MINUTE counts a slot once even when several records share it: slots 9:00,
        // 9:05 and 9:05 again give 2 slots × 5 = 10 minutes.
        Cursor cursor = executeRaw("select count(*) * 5 from (select distinct HOUR, MINUTE from T__LOCAL_SPORT "
                        + "where YEAR = ? and MONTH = ? and DAY = ? and STEPS > 0)", dayArgs(cal));
        try
        {
            // count(*) returns a row even when nothing matches, giving 0; the fallback covers a
            // cursor with no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
        finally
        {
            cursor.close();
        }
    }

    /**
     * Order matches the YEAR, MONTH, DAY placeholders; the month is shifted to the 1-based value
     * stored in the table.
     */
    private static String[] dayArgs(Calendar cal)
    {
        return new String[]{String.valueOf(cal.get(Calendar.YEAR)), String.valueOf(cal.get(Calendar.MONTH) + 1),
                String.valueOf(cal.get(Calendar.DAY_OF_MONTH))};
    }
}
