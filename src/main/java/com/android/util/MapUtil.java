/*
 * Typed reads from loosely typed maps such as parsed JSON, each safe against a null map and a null
 * value. Every getter reads the raw value once and converts it with its own fallback, so callers
 * need no null checks. getList and getMap return the stored container itself, so changes to it
 * show up in the map.
 */
package com.android.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从Map中取值。取不到时给出默认值，调用方可直接使用结果：getString得""，getInt得-1，
 * getList/getMap得一个新的可修改容器。
 */
public class MapUtil
{
    /**
     * Never null: a null map or a missing key gives "". Lists and maps come back as JSON text,
     * other values as String.valueOf (so errcode 0 becomes "0").
     */
    public static String getString(Map<String, ?> map, String key)
    {
        Object value = map == null ? null : map.get(key);
        if (value == null)
        {
            return "";
        }
        // Nested containers are turned into JSON with fastjson, e.g. a list of 1 and 2 becomes
        // "[1,2]".
        if (value instanceof Map || value instanceof Collection)
        {
            return JSON.toJSONString(value);
        }
        return String.valueOf(value);
    }

    /**
     * Integer, Number or numeric String; -1 when the key is missing or the value is not numeric.
     */
    public static int getInt(Map<String, ?> map, String key)
    {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number)
        {
            // Other number types are truncated, e.g. 4.9 gives 4.
            return ((Number) value).intValue();
        }
        try
        {
            // A missing value becomes the text "null" here, which fails to parse and gives -1. "
            // 42 " is trimmed to 42, and "4.5" fails and gives -1.
            return Integer.parseInt(String.valueOf(value).trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /**
     * Long, Number or numeric String (epoch ms); 0 otherwise.
     */
    public static long getLong(Map<String, ?> map, String key)
    {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Number)
        {
            return ((Number) value).longValue();
        }
        try
        {
            // Same path as getInt: "null" or "12a" give 0.
            return Long.parseLong(String.valueOf(value).trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Boolean true or the text "true"; false otherwise.
     */
    public static boolean getBoolean(Map<String, ?> map, String key)
    {
        Object value = map == null ? null : map.get(key);
        // parseBoolean ignores case, so "TRUE" gives true; a missing value becomes "null" and
        // gives false.
        return Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * The stored list itself (callers change it), or a new empty ArrayList.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, ?> map, String key)
    {
        Object value = map == null ? null : map.get(key);
        if (value instanceof List)
        {
            return (List<T>) value;
        }
        // The new list is not put into the map, so adding to it leaves the map unchanged.
        return new ArrayList<T>();
    }

    /**
     * The stored map itself, or a new empty HashMap.
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getMap(Map<String, ?> map, String key)
    {
        Object value = map == null ? null : map.get(key);
        if (value instanceof Map)
        {
            return (Map<K, V>) value;
        }
        // The new map is not stored either; writes to it stay outside the source map.
        return new HashMap<K, V>();
    }
}
