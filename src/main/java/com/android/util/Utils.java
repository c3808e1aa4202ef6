/*
 * Small helpers: an empty-string check, the app's own version name and code read from
 * PackageManager, and the cache file name for an image url.
 */
package com.android.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class Utils
{
    public static boolean isEmpty(String str)
    {
        // null and "" count as empty; text made only of spaces does not.
        return str == null || str.length() == 0;
    }

    public static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MyLog.e(e);
            return "";
        }
    }

    /**
     * versionCode as text; the databases use it as their version.
     */
    public static String getVersionCode(Context context)
    {
        try
        {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            MyLog.e(e);
            // If the lookup fails, version "1" is used.
            return "1";
        }
    }

    /**
     * File name of a cached image: the md5 of its url.
     */
    public static String getImgName(String url)
    {
        // Always 32 hex characters, and the same url always gives the same name.
        return new Md5Util().md5CodeCommon(url);
    }
}
