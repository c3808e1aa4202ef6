/*
 * Creates empty HashMap and ArrayList instances whose type arguments are inferred at the call
 * site.
 */
package com.android.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 创建常用容器。
 */
public class ObjectFactory
{
    public static <K, V> HashMap<K, V> newHashMap()
    {
        return new HashMap<K, V>();
    }

    public static <T> ArrayList<T> newArrayList()
    {
        return new ArrayList<T>();
    }
}
