/*
 * Wraps one private SharedPreferences file with string and boolean reads and writes; each write is
 * committed before the call returns.
 */
package com.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用设置，保存在SharedPreferences中。通过MyManager.getMyPreference()获取。
 */
public class MyPreference
{
    private static final String PREFERENCE_NAME = "my_preference";

    private SharedPreferences mPreferences;

    public MyPreference(Context context)
    {
        mPreferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String read(String key, String defValue)
    {
        return mPreferences.getString(key, defValue);
    }

    public boolean read(String key, boolean defValue)
    {
        return mPreferences.getBoolean(key, defValue);
    }

    /**
     * A null value removes the key, so read gives its default again.
     */
    public void write(String key, String value)
    {
        // commit writes to storage on the calling thread; its success result is ignored.
        mPreferences.edit().putString(key, value).commit();
    }

    public void write(String key, boolean value)
    {
        mPreferences.edit().putBoolean(key, value).commit();
    }
}
