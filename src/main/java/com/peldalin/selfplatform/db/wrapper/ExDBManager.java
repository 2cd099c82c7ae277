/*
 * Enum singleton that opens the database and holds one DaoMaster, the DaoSession made from it, and
 * three DAOs taken from that session; the getters return null until initialize has run.
 */
package com.peldalin.selfplatform.db.wrapper;

import android.content.Context;

import com.peldalin.selfplatform.db.DaoMaster;
import com.peldalin.selfplatform.db.DaoSession;
import com.peldalin.selfplatform.db.T_LocalSportDao;
import com.peldalin.selfplatform.db.T_Phr_SignRecDao;
import com.peldalin.selfplatform.db.T_WristBandUserDao;

public enum ExDBManager
{
    INSTANCE;

    private T_Phr_SignRecDao mT_Phr_SignRecDao;
    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;
    private T_WristBandUserDao mT_WristBandUserDao;
    private T_LocalSportDao mT_LocalSportDao;

    private static final String DB_NAME = "gwi-phr-health";

    public DaoMaster getDaoMaster()
    {
        return mDaoMaster;
    }

    public DaoSession getDaoSession()
    {
        return mDaoSession;
    }

    public T_Phr_SignRecDao getT_Phr_SignRecDao()
    {
        return mT_Phr_SignRecDao;
    }

    public T_WristBandUserDao getT_WristBandUserDao(){
        return mT_WristBandUserDao;
    }

    public T_LocalSportDao getT_WristBandLocalSportDaoDao(){
        return  mT_LocalSportDao;
    }

    public void initialize(Context context)
    {
        initialize(context,null,null);
    }

    /**
     * An injected daoMaster takes precedence; otherwise the helper, built from
     * ExDBHelper.DBOpenHelper and DB_NAME when null, opens the writable database. Each call
     * replaces the session and all DAOs, then initializes ExDBHelper with the context.
     */
    public void initialize(Context context,DaoMaster daoMaster,DaoMaster.OpenHelper helper) {
        if (helper==null)helper = new ExDBHelper.DBOpenHelper(context, DB_NAME, null);
        if(daoMaster==null){
            mDaoMaster = new DaoMaster(helper.getWritableDatabase());
        }else{
            mDaoMaster=daoMaster;
        }

        mDaoSession = mDaoMaster.newSession();
        mT_Phr_SignRecDao = mDaoSession.getT_Phr_SignRecDao();
        mT_WristBandUserDao = mDaoSession.getT_WristBandUserDao();
        mT_LocalSportDao=mDaoSession.getT_LocalSportDao();

        ExDBHelper.getSingleInstance().init(context);
    }
}
