/*
 * Holds the base addresses and the full endpoint addresses built from them, and getUrlData hands
 * back the shared server settings held by UrlDataManager.
 */
package com.android.app.global;

import com.android.app.manager.UrlDataManager;

import java.util.Map;

public class UrlData {

    /** host资料 */
    public static final String SERVER_ROOT99 = "http://203.0.113.11:6868/";
    /**
     * Each root ends in a slash, so the paths appended below start without one and the joined
     * address has exactly one slash between them.
     */
    public static final String SERVER_ROOT98 = "http://203.0.113.10:6868/";

    /** 正式接口地址 */
    public static final String SERVER_ROOT = "http://server.example/";
    /**
     * Holds the same text as SERVER_ROOT.
     */
    public static final String SERVER_ROOT1 = "http://server.example/";

    /***获取服务url*/
    public static final String appUrlConfigURL = SERVER_ROOT+"echat-system/api-config";
    /**获取线上Url*/
    public static final String appConfigURL = SERVER_ROOT99+"echat-mock/m/android/config";


    /**工作台*/
    public static final String workBenchUrl = SERVER_ROOT99+"echat-mock/m/m/echat-workbench-list";


    /**服务器相关属性*/
    public static Map<String, Object> getUrlData() {
        // Fetches the map fresh from the UrlDataManager instance on every call; nothing is stored
        // in this class.
        return UrlDataManager.getInstance().getUrlInfo();
    }

}
