/*
 * Reads the device's ANDROID_ID from secure settings and turns a missing value into empty text.
 */
package com.android.util;

import android.content.Context;
import android.provider.Settings;

public class EnvironmentInfo
{
    /**
     * Settings.Secure.ANDROID_ID, or "" when there is none (it goes into the header map).
     */
    public static String getAndroidId(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }
}
