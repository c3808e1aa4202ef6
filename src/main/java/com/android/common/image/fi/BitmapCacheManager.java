package com.android.common.image.fi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * <B>description : 图片内存缓存</B>
 * <li>Decoded images by url, up to an eighth of the heap.</li>
 */
public class BitmapCacheManager
{
    private LruCache<String, Bitmap> mCache;

    public BitmapCacheManager(Context context)
    {
        int maxBytes = Math.max(1, (int) (Runtime.getRuntime().maxMemory() / 8));
        mCache = new LruCache<String, Bitmap>(maxBytes)
        {
            @Override
            protected int sizeOf(String key, Bitmap value)
            {
                return value.getByteCount();
            }
        };
    }

    public Bitmap get(String url)
    {
        return mCache.get(url);
    }

    public void put(String url, Bitmap bitmap)
    {
        mCache.put(url, bitmap);
    }

    public void clear()
    {
        mCache.evictAll();
    }
}
