package com.peldalin.selfplatform.db;

import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;

import java.util.ArrayList;
import java.util.List;

public class DBHelper
{
    public static final int[] SIGNCODES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19};

    private static DBHelper instance;

    public static synchronized DBHelper getSingleInstance()
    {
        if (instance == null)
            instance = new DBHelper();
        return instance;
    }

    public List<T_Phr_BaseInfo> getBaseInfoList(long userId)
    {
        return new ArrayList<T_Phr_BaseInfo>();
    }
}
