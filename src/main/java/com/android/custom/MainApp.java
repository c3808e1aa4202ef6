package com.android.custom;

import android.app.Application;
import android.content.Intent;

import com.android.util.ActivityStack;

/**
 * The application. onCreate only makes the instance reachable (Protocol's static fields read it
 * when first loaded); the entry screens call initApp() to set up the configuration and services.
 */
public class MainApp extends Application
{
    private static MainApp sApp;

    /** Null until initApp, and again after exitApp. */
    private MyServiceManager mServiceManager;

    public static MainApp getApp()
    {
        return sApp;
    }

    @Override
    public void onCreate()
    {
        sApp = this;
        super.onCreate();
    }

    /**
     * Runs MainConfig's hooks, then creates the services. Both entry screens call it, so a second
     * call in the same process does nothing.
     */
    public void initApp()
    {
        if (mServiceManager != null)
        {
            return;
        }
        new MainConfig().init();
        mServiceManager = new MyServiceManager();
        mServiceManager.onCreate(this);
    }

    /**
     * Closes every screen and releases the services. The process itself is left running.
     */
    public void exitApp()
    {
        ActivityStack.getInstance().finishAll();
        if (mServiceManager != null)
        {
            mServiceManager.onDestroy();
            mServiceManager = null;
        }
    }

    /**
     * For a process restored without initApp (its services are missing): sets them up, closes the
     * restored screens and starts again from the launcher screen.
     */
    public void restartApplication()
    {
        initApp();
        ActivityStack.getInstance().finishAll();
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
