package com.android.framework.manager;

import android.content.Context;

import com.android.framework.global.GlobalData;

/**
 * Life cycle of the application's services. Subclasses register their services around
 * super.onCreate; onDestroy leaves the registry as it is, so services can still be fetched after
 * super.onDestroy.
 */
public class CommonBaseManager extends BaseManager
{
    protected void onCreate(Context context)
    {
        addService(new GlobalData());
    }

    protected void onDestroy()
    {
    }
}
