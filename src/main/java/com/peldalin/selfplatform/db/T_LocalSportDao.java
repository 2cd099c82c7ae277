/*
 * Maps T_LocalSport objects to and from the T__LOCAL_SPORT SQLite table by giving greenDAO's
 * AbstractDao the table's DDL, column metadata and row conversion. Writes go through bindValues,
 * which fills a prepared statement from the entity's getters. Reads go through the readEntity
 * overloads, which pull columns by position relative to a cursor offset. The table has no primary
 * key, so every key hook yields null. Properties, createTable, bindValues and readEntity share one
 * column layout and must change together.
 */
package com.peldalin.selfplatform.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "T__LOCAL_SPORT".
 */
public class T_LocalSportDao extends AbstractDao<T_LocalSport, Void> {

    public static final String TABLENAME = "T__LOCAL_SPORT";

    /**
     * Properties of entity T_LocalSport.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first constructor argument is the column's position. readEntity reads the column at
         * offset plus that number, and bindValues binds it at that number plus one because
         * statement parameters start at 1.
         */
        public final static Property EhrID = new Property(0, String.class, "EhrID", false, "EHR_ID");
        public final static Property Year = new Property(1, Integer.class, "Year", false, "YEAR");
        public final static Property Month = new Property(2, Integer.class, "Month", false, "MONTH");
        public final static Property Day = new Property(3, Integer.class, "Day", false, "DAY");
        public final static Property Hour = new Property(4, Integer.class, "Hour", false, "HOUR");
        public final static Property Minute = new Property(5, Integer.class, "Minute", false, "MINUTE");
        public final static Property Steps = new Property(6, Integer.class, "Steps", false, "STEPS");
        public final static Property Distance = new Property(7, Float.class, "Distance", false, "DISTANCE");
        public final static Property Calorie = new Property(8, Float.class, "Calorie", false, "CALORIE");
    };


    public T_LocalSportDao(DaoConfig config) {
        super(config);
    }
    
    public T_LocalSportDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The trailing space keeps the keyword apart from the table name. When the flag is false,
        // the plain CREATE TABLE fails if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'T__LOCAL_SPORT' (" + //
                "'EHR_ID' TEXT NOT NULL ," + // 0: EhrID
                "'YEAR' INTEGER," + // 1: Year
                "'MONTH' INTEGER," + // 2: Month
                "'DAY' INTEGER," + // 3: Day
                "'HOUR' INTEGER," + // 4: Hour
                "'MINUTE' INTEGER," + // 5: Minute
                "'STEPS' INTEGER," + // 6: Steps
                "'DISTANCE' REAL," + // 7: Distance
                "'CALORIE' REAL);"); // 8: Calorie
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'T__LOCAL_SPORT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, T_LocalSport entity) {
        // Null fields below are skipped rather than bound, so clearing first is what makes them
        // SQL NULL. Without it, a reused statement would keep the previous entity's values in
        // those slots.
        stmt.clearBindings();
        // Bound without a null check, so EhrID must be set, since Android's bindString rejects
        // null.
        stmt.bindString(1, entity.getEhrID());
 
        Integer Year = entity.getYear();
        if (Year != null) {
            stmt.bindLong(2, Year);
        }
 
        Integer Month = entity.getMonth();
        if (Month != null) {
            stmt.bindLong(3, Month);
        }
 
        Integer Day = entity.getDay();
        if (Day != null) {
            stmt.bindLong(4, Day);
        }
 
        Integer Hour = entity.getHour();
        if (Hour != null) {
            stmt.bindLong(5, Hour);
        }
 
        Integer Minute = entity.getMinute();
        if (Minute != null) {
            stmt.bindLong(6, Minute);
        }
 
        Integer Steps = entity.getSteps();
        if (Steps != null) {
            stmt.bindLong(7, Steps);
        }
 
        Float Distance = entity.getDistance();
        if (Distance != null) {
            // The float is widened to double for the REAL column. For example, 1.1f is stored as
            // 1.100000023841858, and getFloat in readEntity narrows it back to 1.1f.
            stmt.bindDouble(8, Distance);
        }
 
        Float Calorie = entity.getCalorie();
        if (Calorie != null) {
            stmt.bindDouble(9, Calorie);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // No key column exists, so rows read through this DAO carry no key.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public T_LocalSport readEntity(Cursor cursor, int offset) {
        T_LocalSport entity = new T_LocalSport( //
            cursor.getString(offset + 0), // EhrID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // Year
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // Month
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // Day
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // Hour
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // Minute
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // Steps
            cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7), // Distance
            cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8) // Calorie
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, T_LocalSport entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the
        // constructor-based overload above.
        entity.setEhrID(cursor.getString(offset + 0));
        entity.setYear(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setMonth(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDay(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setHour(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMinute(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSteps(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDistance(cursor.isNull(offset + 7) ? null : cursor.getFloat(offset + 7));
        entity.setCalorie(cursor.isNull(offset + 8) ? null : cursor.getFloat(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(T_LocalSport entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(T_LocalSport entity) {
        // Always null, because the entity has no field that identifies its row.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
