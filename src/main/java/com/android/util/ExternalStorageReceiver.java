/*
 * A broadcast receiver that registers itself on construction for storage mount, removal, unmount
 * and bad-removal broadcasts and reports each to one listener as either mounted or removed.
 * release unregisters it through the same context.
 */
package com.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 监听存储卡的挂载与移除。构造时注册，release()时注销。
 */
public class ExternalStorageReceiver extends BroadcastReceiver
{
    private Context mContext;
    private ExternalStorageListener mListener;

    public ExternalStorageReceiver(Context context, ExternalStorageListener listener)
    {
        mContext = context;
        mListener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: data URI; without this scheme the filter would not match
        // them.
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Only MOUNTED counts as mounted; the other three actions all report a removal.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
        {
            mListener.onMediaMounted();
        }
        else
        {
            mListener.onMediaRemoved();
        }
    }

    public void release()
    {
        mContext.unregisterReceiver(this);
    }

    public interface ExternalStorageListener
    {
        void onMediaRemoved();

        void onMediaMounted();
    }
}
