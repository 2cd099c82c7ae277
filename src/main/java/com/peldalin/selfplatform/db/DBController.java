package com.peldalin.selfplatform.db;

import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;

public enum DBController
{
    INSTANCE;

    public enum DataRange
    {
        day, week, month, year
    }

    public void saveFamilyAccount(T_Phr_BaseInfo account)
    {
    }
}
