package com.android.common.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <B>description : Http公共配置</B>
 * <li>clientHeaderMap holds the headers sent with every request. It is read on the pool threads
 * while a task may store a new ACCESSTOKEN, so it is a concurrent map (no null values).</li>
 */
public class HttpConfig
{
    public static Map<String, String> clientHeaderMap = new ConcurrentHashMap<String, String>();

    public static void addHeader(String key, String value)
    {
        clientHeaderMap.put(key, value);
    }

    /** The live map: changes to it apply to the next request. */
    public static Map<String, String> getHeaderMap()
    {
        return clientHeaderMap;
    }

    /** Replaces all headers with those of headerMap. */
    public static void resetHeaderMap(Map<String, String> headerMap)
    {
        clientHeaderMap.clear();
        clientHeaderMap.putAll(headerMap);
    }
}
