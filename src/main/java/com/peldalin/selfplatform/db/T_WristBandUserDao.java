/*
 * Converts T_WristBandUser objects to and from the T__WRIST_BAND_USER SQLite table as a greenDAO
 * AbstractDao keyed by the EhrID string. bindValues fills a prepared statement for writes, and the
 * readEntity overloads and readKey read columns by position from a cursor offset. The caller
 * supplies the text key, so the insert hook just returns the entity's own EhrID. Properties,
 * createTable, bindValues and the readers share one column layout.
 */
package com.peldalin.selfplatform.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "T__WRIST_BAND_USER".
 */
public class T_WristBandUserDao extends AbstractDao<T_WristBandUser, String> {

    public static final String TABLENAME = "T__WRIST_BAND_USER";

    /**
     * Properties of entity T_WristBandUser.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The true argument marks EhrID as the primary key, matching this DAO's String key type.
         */
        public final static Property EhrID = new Property(0, String.class, "EhrID", true, "EHR_ID");
        public final static Property Sex = new Property(1, Integer.class, "Sex", false, "SEX");
        public final static Property Height = new Property(2, Integer.class, "Height", false, "HEIGHT");
        public final static Property Weight = new Property(3, Integer.class, "Weight", false, "WEIGHT");
        public final static Property Age = new Property(4, Integer.class, "Age", false, "AGE");
        public final static Property Goal = new Property(5, Integer.class, "Goal", false, "GOAL");
    };


    public T_WristBandUserDao(DaoConfig config) {
        super(config);
    }
    
    public T_WristBandUserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'T__WRIST_BAND_USER' (" + //
                "'EHR_ID' TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 0: EhrID
                "'SEX' INTEGER," + // 1: Sex
                "'HEIGHT' INTEGER," + // 2: Height
                "'WEIGHT' INTEGER," + // 3: Weight
                "'AGE' INTEGER," + // 4: Age
                "'GOAL' INTEGER);"); // 5: Goal
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'T__WRIST_BAND_USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, T_WristBandUser entity) {
        // Nullable fields below are skipped when null, so clearing first leaves them NULL rather
        // than holding the previous entity's values.
        stmt.clearBindings();
        // Bound unchecked, and bindString rejects a null EhrID, so the key must be set before
        // writing.
        stmt.bindString(1, entity.getEhrID());
 
        Integer Sex = entity.getSex();
        if (Sex != null) {
            stmt.bindLong(2, Sex);
        }
 
        Integer Height = entity.getHeight();
        if (Height != null) {
            stmt.bindLong(3, Height);
        }
 
        Integer Weight = entity.getWeight();
        if (Weight != null) {
            stmt.bindLong(4, Weight);
        }
 
        Integer Age = entity.getAge();
        if (Age != null) {
            stmt.bindLong(5, Age);
        }
 
        Integer Goal = entity.getGoal();
        if (Goal != null) {
            stmt.bindLong(6, Goal);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key comes from the first column of the entity's block. It is not null-checked
        // because that column is NOT NULL.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public T_WristBandUser readEntity(Cursor cursor, int offset) {
        T_WristBandUser entity = new T_WristBandUser( //
            cursor.getString(offset + 0), // EhrID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // Sex
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // Height
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // Weight
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // Age
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5) // Goal
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, T_WristBandUser entity, int offset) {
        // Refills an existing entity using the same mapping as the constructor-based overload.
        entity.setEhrID(cursor.getString(offset + 0));
        entity.setSex(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setHeight(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setWeight(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setAge(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setGoal(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(T_WristBandUser entity, long rowId) {
        // rowId is ignored. The key is the EhrID already on the entity, which the insert does not
        // change.
        return entity.getEhrID();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(T_WristBandUser entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getEhrID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
