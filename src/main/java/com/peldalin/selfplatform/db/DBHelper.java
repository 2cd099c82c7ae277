package com.peldalin.selfplatform.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.wrapper.ExDBManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the family members of each user in the local database, so they can be shown offline.
 */
public class DBHelper
{
    /**
     * 1 diastolic, 2 systolic, 3 heart rate, 4 blood oxygen, 5 body fat %, 6 weight, 9 steps,
     * 10 calories, 11 distance, 12 blood sugar, 13 BMI, 15 water, 16 muscle, 17 visceral fat,
     * 18 bone, 19 sport minutes.
     */
    public static final int[] SIGNCODES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    private static final String TABLE = "T__PHR__BASE_INFO";

    private static DBHelper instance;

    private SQLiteDatabase mTableCreatedIn;

    public static synchronized DBHelper getSingleInstance()
    {
        if (instance == null)
            instance = new DBHelper();
        return instance;
    }

    private synchronized SQLiteDatabase db()
    {
        SQLiteDatabase db = ExDBManager.INSTANCE.getDaoSession().getDatabase();
        if (db == mTableCreatedIn)
            return db;
        db.execSQL("CREATE TABLE IF NOT EXISTS '" + TABLE + "' ('USER_ID' INTEGER NOT NULL, 'EHR_ID' TEXT NOT NULL, "
                + "'NAME' TEXT, 'ALIAS' TEXT, 'SELF_PHONE' TEXT, 'IDCARD' TEXT, 'SEX' INTEGER, 'BIRTH_DAY' INTEGER, "
                + "PRIMARY KEY ('USER_ID', 'EHR_ID'));");
        mTableCreatedIn = db;
        return db;
    }

    /**
     * The family members stored for a user, in the order they were first saved.
     */
    public List<T_Phr_BaseInfo> getBaseInfoList(long userId)
    {
        List<T_Phr_BaseInfo> list = new ArrayList<T_Phr_BaseInfo>();
        Cursor c = db().rawQuery("select EHR_ID, NAME, ALIAS, SELF_PHONE, IDCARD, SEX, BIRTH_DAY from " + TABLE
                + " where USER_ID = ? order by rowid", new String[]{String.valueOf(userId)});
        try
        {
            while (c.moveToNext())
            {
                T_Phr_BaseInfo info = new T_Phr_BaseInfo();
                info.setEhrID(c.getString(0));
                info.setName(c.getString(1));
                info.setAlias(c.getString(2));
                info.setSelfPhone(c.getString(3));
                info.setIDCard(c.getString(4));
                info.setSex(c.isNull(5) ? null : c.getInt(5));
                info.setBirthDay(c.isNull(6) ? null : new Date(c.getLong(6)));
                list.add(info);
            }
        }
        finally
        {
            c.close();
        }
        return list;
    }

    /**
     * Replaces the family members stored for a user by the given list.
     */
    public void saveBaseInfoList(long userId, List<T_Phr_BaseInfo> members)
    {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try
        {
            db.delete(TABLE, "USER_ID = ?", new String[]{String.valueOf(userId)});
            for (T_Phr_BaseInfo member : members)
            {
                db.insertOrThrow(TABLE, null, values(userId, member));
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    /**
     * Stores one family member of a user, updating the stored one with the same EHR id.
     */
    public void saveBaseInfo(long userId, T_Phr_BaseInfo member)
    {
        SQLiteDatabase db = db();
        ContentValues values = values(userId, member);
        if (db.update(TABLE, values, "USER_ID = ? and EHR_ID = ?", new String[]{String.valueOf(userId), member.getEhrID()}) == 0)
            db.insertOrThrow(TABLE, null, values);
    }

    private static ContentValues values(long userId, T_Phr_BaseInfo member)
    {
        ContentValues values = new ContentValues();
        values.put("USER_ID", userId);
        values.put("EHR_ID", member.getEhrID());
        values.put("NAME", member.getName());
        values.put("ALIAS", member.getAlias());
        values.put("SELF_PHONE", member.getSelfPhone());
        values.put("IDCARD", member.getIDCard());
        values.put("SEX", member.getSex());
        values.put("BIRTH_DAY", member.getBirthDay() == null ? null : member.getBirthDay().getTime());
        return values;
    }
}
