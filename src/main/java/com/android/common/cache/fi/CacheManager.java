/*
 * Keeps one cached HTTP answer per url as JSON text with its save time, through a BaseDao for
 * CacheBean built on DaoManager's database. A save for a url that already exists overwrites that
 * row. checkCache reads the row back. deleteOutTimeCache drops rows saved more than a day ago,
 * comparing the stored text time cast to an integer.
 */
package com.android.common.cache.fi;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.android.common.cache.fi.bean.CacheBean;
import com.android.common.db.BaseDao;
import com.android.common.db.DaoManager;
import com.android.framework.manager.BaseManager;

import java.nio.charset.StandardCharsets;

/**
 * <B>description : Http缓存管理</B>
 * <li>Keeps one answer per url in the CacheBean table of the DaoManager's database, which must be
 * registered before this manager.</li>
 */
public class CacheManager
{
    /** Answers older than this are dropped by deleteOutTimeCache. */
    private static final long CACHE_TIME = 24 * 60 * 60 * 1000;

    private BaseDao<CacheBean> mCacheDao;

    public CacheManager(Context context)
    {
        try
        {
            // BaseDao throws if CacheBean was never registered; that failure aborts construction
            // as an unchecked exception.
            mCacheDao = new BaseDao<CacheBean>(BaseManager.getService(DaoManager.class).getDatabaseUtil(),
                    CacheBean.class);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The cached answer for the url, or null. */
    public CacheBean checkCache(String url)
    {
        return mCacheDao.query("url=?", url);
    }

    public boolean saveCache(String url, int cacheType, byte[] json)
    {
        // The raw bytes are decoded as UTF-8 before storing.
        return save(url, cacheType, new String(json, StandardCharsets.UTF_8));
    }

    /** data is the parsed answer; it is stored as JSON text. */
    public boolean updateCache(String url, int cacheType, Object data)
    {
        return save(url, cacheType, JSON.toJSONString(data));
    }

    public void deleteOutTimeCache()
    {
        // If now is 1,000,000,000,000, the cutoff is 999,913,600,000. The CAST is needed because
        // cacheTime is text, and comparing text would misorder numbers of different lengths.
        mCacheDao.delete("CAST(cacheTime AS INTEGER) < ?",
                String.valueOf(System.currentTimeMillis() - CACHE_TIME));
    }

    private boolean save(String url, int cacheType, String json)
    {
        CacheBean bean = new CacheBean();
        bean.setUrl(url);
        bean.setParseResult(json);
        bean.setCacheTime(String.valueOf(System.currentTimeMillis()));
        bean.setCacheType(cacheType);
        // The where clause is keyed on url, so a second save for the same url updates that row
        // instead of adding one.
        return mCacheDao.saveOrUpdate(bean, "url=?", url);
    }
}
