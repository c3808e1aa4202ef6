package com.android.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.widget.ImageView;

import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.GetImageAsyncTask;
import com.android.common.image.fi.BitmapCacheManager;
import com.android.framework.manager.BaseManager;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * <B>description : 网络图片加载</B>
 * <li>loadImage shows the image from the memory cache, else the default image while
 * GetImageAsyncTask takes the file from the download dir (fresh for a day) or from the network.
 * Call it on the main thread.</li>
 */
public class ImageManager
{
    private String mImageDir;
    private int mDefaultResId;
    private BitmapCacheManager mBitmapCache;
    /** The url each view waits for: a recycled view shows only the last url asked for it. */
    private Map<ImageView, String> mWaitingViews = new WeakHashMap<ImageView, String>();

    /**
     * @param imageDir the download dir, ending with "/"; null for the app's cache dir
     * @param defaultResId shown while an image loads
     */
    public void init(Context context, String imageDir, int defaultResId)
    {
        mImageDir = imageDir != null ? imageDir : context.getCacheDir().getAbsolutePath() + "/image/";
        mDefaultResId = defaultResId;
        mBitmapCache = BaseManager.getService(BitmapCacheManager.class);
        if (mBitmapCache == null)
        {
            mBitmapCache = new BitmapCacheManager(context);
        }
    }

    /** A null or empty url is ignored. */
    public void loadImage(final String url, final ImageView imageView)
    {
        if (url == null || "".equals(url))
        {
            return;
        }
        Bitmap bitmap = mBitmapCache.get(url);
        if (bitmap != null)
        {
            mWaitingViews.remove(imageView);
            imageView.setImageBitmap(bitmap);
            return;
        }
        mWaitingViews.put(imageView, url);
        imageView.setImageResource(mDefaultResId);
        HttpHandler handler = new HttpHandler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what != GetImageAsyncTask.IMAGE_GET_SUCCESS)
                {
                    return;
                }
                Bitmap loaded = BitmapFactory.decodeFile(((File) msg.obj).getAbsolutePath());
                if (loaded == null)
                {
                    return;
                }
                mBitmapCache.put(url, loaded);
                if (url.equals(mWaitingViews.get(imageView)))
                {
                    mWaitingViews.remove(imageView);
                    imageView.setImageBitmap(loaded);
                }
            }
        };
        TaskFactory.createTask(handler, url, mImageDir, null).execute();
    }

    public void deInit()
    {
        mWaitingViews.clear();
        mBitmapCache.clear();
    }
}
