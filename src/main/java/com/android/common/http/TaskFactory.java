/*
 * Static factory methods that build HttpAsyncTask and GetImageAsyncTask instances, with the
 * overload chosen by argument types. No returned task is started here.
 */
package com.android.common.http;

import com.android.common.cache.fi.CacheManager;
import com.android.common.cache.fi.dao.CacheImageDao;
import com.android.common.http.task.GetImageAsyncTask;
import com.android.common.http.task.HttpAsyncTask;

import java.util.Map;

/**
 * <B>description 任务生产类</B>
 * <li></li>
 * 
 */
public class TaskFactory {

    public static HttpAsyncTask createTask(HttpHandler handler, String httpUri) {
        return new HttpAsyncTask(handler, httpUri, 0);
    }

    public static HttpAsyncTask createTask(HttpHandler handler, String httpUri, Map<String, String> postParas) {
        // Same as the five-argument map form with cacheType 0 and no CacheManager.
        return new HttpAsyncTask(handler, httpUri, postParas, 0, null);
    }

    public static HttpAsyncTask createTask(HttpHandler handler, String httpUri, String jsonString) {
        // Sends the JSON string to the HttpAsyncTask overload that takes a String body, with the
        // same 0 and null extras as the map form.
        return new HttpAsyncTask(handler, httpUri, jsonString, 0, null);
    }
    /**
     * <B>description : 下载、解析、保存数据的AsyncTask创建</B>
     * <li></li>
     * 
     * @param handler
     * @param httpUri
     *            网络地址
     * @param postParas
     * @param cacheType
     * @param cacheManager
     *            缓存管理类，如果不做缓存传空
     * @return HttpAsyncTask
     */
    public static HttpAsyncTask createTask(HttpHandler handler, String httpUri, Map<String, String> postParas,
            int cacheType, CacheManager cacheManager) {
        return new HttpAsyncTask(handler, httpUri, postParas, cacheType, cacheManager);
    }

    /** 图片下载的工厂方法 */
    public static GetImageAsyncTask createTask(HttpHandler handler, String imgUrl, String downLoadPath,
                                              CacheImageDao cacheImageDao) {
        return new GetImageAsyncTask(handler, imgUrl, downLoadPath, cacheImageDao);
    }
}
