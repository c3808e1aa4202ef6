/*
 * Starts activities with one optional payload, stored as a Serializable extra under
 * CommonTag.GLOBAL_BUNDLE. setData writes it and getData reads it back in the started activity.
 * Both start methods go through setData, so a null payload leaves the extra out.
 */
package com.android.framework.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.framework.global.CommonTag;

import java.io.Serializable;

/**
 * 启动Activity并传递数据。数据（Map或String）以Serializable放在Intent的CommonTag.GLOBAL_BUNDLE中，
 * 目标页面用getData取回。
 */
public class IntentUtil
{
    /**
     * data may be null. A context that is not an Activity starts the page in a new task.
     */
    public static void startActivity(Context context, Class<?> cls, Object data)
    {
        Intent intent = new Intent(context, cls);
        setData(intent, data);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, Object data, int requestCode)
    {
        Intent intent = new Intent(activity, cls);
        setData(intent, data);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The data given to setData, or null when there is none.
     */
    public static Object getData(Intent intent)
    {
        return intent.getSerializableExtra(CommonTag.GLOBAL_BUNDLE);
    }

    public static void setData(Intent intent, Object data)
    {
        if (data != null)
        {
            // data must be Serializable; anything else fails this cast with ClassCastException.
            intent.putExtra(CommonTag.GLOBAL_BUNDLE, (Serializable) data);
        }
    }
}
