/*
 * Registers and tears down the app's shared services. onCreate adds the caches, the DAO manager,
 * directory data, the image manager and an external-storage receiver. That receiver's listener
 * re-initializes the work directory whenever media is removed or mounted. onDestroy releases these
 * services, stops AppManagerService, prunes expired cache entries and clears the HTTP headers.
 * mContext is set in onCreate and read by onDestroy and the listener, so both depend on onCreate
 * having run first.
 */
package com.android.custom;

import android.content.Context;
import android.content.Intent;

import com.android.app.service.AppManagerService;
import com.android.common.cache.fi.CacheManager;
import com.android.common.db.DaoManager;
import com.android.common.http.HttpConfig;
import com.android.common.image.ImageManager;
import com.android.common.image.fi.BitmapCacheManager;
import com.android.custom.global.DirData;
import com.android.framework.manager.CommonBaseManager;
import com.android.util.ExternalStorageReceiver;

public class MyServiceManager extends CommonBaseManager
{
    private Context mContext;

    MyServiceManager()
    {

    }

    @Override
    protected void onCreate(Context mContext)
    {
        // These three services are added before super.onCreate, so they are already registered
        // when the base class's startup runs.
        addService(new BitmapCacheManager(mContext));
        addService(new DaoManager(mContext));
        addService(new CacheManager(mContext));
        super.onCreate(mContext);
        this.mContext = mContext;
        DirData dirData = new DirData(mContext);
        addService(dirData);
        ImageManager asyncImageManager = new ImageManager();
        asyncImageManager.init(mContext, null, android.R.color.transparent);
        addService(asyncImageManager);

        // externalStorageListener is a field initializer, so it is already assigned when onCreate
        // passes it here.
        addService(new ExternalStorageReceiver(mContext, externalStorageListener));
    }

    @Override
    protected void onDestroy()
    {
        getService(ImageManager.class).deInit();
        getService(ExternalStorageReceiver.class).release();
        super.onDestroy();

        mContext.stopService(new Intent(mContext, AppManagerService.class));
        // Expired cache entries are pruned after super.onDestroy, so this relies on CacheManager
        // still being reachable through getService at that point.
        getService(CacheManager.class).deleteOutTimeCache();
        getService(DaoManager.class).release();
        // Clearing the shared header map drops the access token and device headers;
        // MainConfig.initHttpConfig is what fills them again.
        HttpConfig.getHeaderMap().clear();
    }
    
    private ExternalStorageReceiver.ExternalStorageListener externalStorageListener = new ExternalStorageReceiver.ExternalStorageListener()
    {

        @Override
        public void onMediaRemoved()
        {
            getService(DirData.class).initWorkDir(mContext);
        }

        @Override
        public void onMediaMounted()
        {
            getService(DirData.class).initWorkDir(mContext);
        }
    };

}
