package com.android.framework.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <B>description : 服务注册表</B>
 * <li>Static, so it exists before any manager is created; each service is keyed by its exact
 * class.</li>
 */
public class BaseManager
{
    private static final Map<Class<?>, Object> sServices = new ConcurrentHashMap<Class<?>, Object>();

    /** Returns null when no service of that class is registered. */
    public static <T> T getService(Class<T> clazz)
    {
        return clazz.cast(sServices.get(clazz));
    }

    /** Replaces a service of the same class. */
    public static void addService(Object service)
    {
        sServices.put(service.getClass(), service);
    }
}
