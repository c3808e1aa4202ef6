/*
 * Static accessors for app-wide services held by BaseManager. The image manager and the preference
 * store are created and registered through MyServiceManager on first use if they are missing. A
 * missing DirData is handled by restarting the application instead, because it is normally
 * registered in MyServiceManager.onCreate. The DAO and account lookups assume their services
 * already exist.
 */
package com.android.custom;

import com.android.common.db.BaseDao;
import com.android.common.db.DaoManager;
import com.android.common.image.ImageManager;
import com.android.custom.global.DirData;
import com.android.framework.global.AccountData;
import com.android.framework.global.CommonTag;
import com.android.framework.global.GlobalData;
import com.android.framework.manager.BaseManager;
import com.android.util.MyPreference;

public class MyManager
{
    @SuppressWarnings("deprecation")
    public static ImageManager getAsyncImageManager()
    {
        if (BaseManager.getService(ImageManager.class) == null)
        {
            ImageManager asyncImageManager = new ImageManager();
            // Uses the same init arguments as MyServiceManager.onCreate, so a lazily created image
            // manager matches the one made at startup.
            asyncImageManager.init(MainApp.getApp(), null, android.R.color.transparent);
            MyServiceManager.addService(asyncImageManager);
        }   
        return BaseManager.getService(ImageManager.class);
    }
    
    public static DirData getDirData()
    {
        if (BaseManager.getService(DirData.class) == null)
        {
           // Nothing is created here: a missing DirData triggers a full application restart, after
           // which the lookup is repeated.
           MainApp.getApp().restartApplication(); 
        }
        return BaseManager.getService(DirData.class);
    }
    
    public static MyPreference getMyPreference()
    {
        if (BaseManager.getService(MyPreference.class) == null)
        {
            MyPreference myPreference = new MyPreference(MainApp.getApp());
            MyServiceManager.addService(myPreference);
        }
        return BaseManager.getService(MyPreference.class);
    }
    
    public static <T extends BaseDao<?>> T getDao(Class<T> daoClazz)
    {
        // Depends on DaoManager having been added, which MyServiceManager.onCreate does.
        return BaseManager.getService(DaoManager.class).getDao(daoClazz);
    }
    
    public static AccountData getAccountData()
    {
        // GlobalData's constructor stores an AccountData under ACCOUNT_DATA, so the cast holds
        // unless that entry is later replaced with another type.
        return (AccountData)BaseManager.getService(GlobalData.class).getData(CommonTag.ACCOUNT_DATA);
    }
}
