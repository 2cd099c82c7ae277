package com.peldalin.selfplatform.db;

import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;

public enum DBController
{
    INSTANCE;

    public enum DataRange
    {
        day, week, month, year
    }

    /**
     * Keeps the chosen family account among the logged-in user's locally stored family members.
     */
    public void saveFamilyAccount(T_Phr_BaseInfo account)
    {
        DBHelper.getSingleInstance().saveBaseInfo(GlobalSettings.INSTANCE.getCurrentUser().getUserId(), account);
    }
}
