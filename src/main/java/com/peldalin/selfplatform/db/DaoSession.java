/*
 * Holds one DAO for each of the three entities, all bound to the database and configs taken from
 * DaoMaster. Each config is cloned before its identity scope is set, so sessions do not share
 * cached entities. Each DAO is then registered under its entity class, which lets the generic
 * session methods find the right DAO.
 */
package com.peldalin.selfplatform.db;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 *
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig t_Phr_SignRecDaoConfig;
    private final DaoConfig t_WristBandUserDaoConfig;
    private final DaoConfig t_LocalSportDaoConfig;

    private final T_Phr_SignRecDao t_Phr_SignRecDao;
    private final T_WristBandUserDao t_WristBandUserDao;
    private final T_LocalSportDao t_LocalSportDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Without the clone, every session would share one identity scope and see objects cached
        // by other sessions.
        t_Phr_SignRecDaoConfig = daoConfigMap.get(T_Phr_SignRecDao.class).clone();
        t_Phr_SignRecDaoConfig.initIdentityScope(type);

        t_WristBandUserDaoConfig = daoConfigMap.get(T_WristBandUserDao.class).clone();
        t_WristBandUserDaoConfig.initIdentityScope(type);

        t_LocalSportDaoConfig = daoConfigMap.get(T_LocalSportDao.class).clone();
        t_LocalSportDaoConfig.initIdentityScope(type);

        t_Phr_SignRecDao = new T_Phr_SignRecDao(t_Phr_SignRecDaoConfig, this);
        t_WristBandUserDao = new T_WristBandUserDao(t_WristBandUserDaoConfig, this);
        t_LocalSportDao = new T_LocalSportDao(t_LocalSportDaoConfig, this);

        // Mapping the entity class to its DAO is what lets AbstractDaoSession methods such as
        // insert(entity) work.
        registerDao(T_Phr_SignRec.class, t_Phr_SignRecDao);
        registerDao(T_WristBandUser.class, t_WristBandUserDao);
        registerDao(T_LocalSport.class, t_LocalSportDao);
    }

    public T_Phr_SignRecDao getT_Phr_SignRecDao() {
        return t_Phr_SignRecDao;
    }

    public T_WristBandUserDao getT_WristBandUserDao() {
        return t_WristBandUserDao;
    }

    public T_LocalSportDao getT_LocalSportDao() {
        return t_LocalSportDao;
    }

}
