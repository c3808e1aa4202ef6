/*
 * Holds a static, synchronized registry of bean classes that have tables, which BaseDao checks on
 * construction. Registering a class twice keeps one entry, and readers get a copy.
 */
package com.android.common.db;

import java.util.ArrayList;
import java.util.List;

/**
 * <B>description : 数据库表配置</B>
 * <li>The bean classes whose tables DatabaseUtil creates: one table per class, named after the
 * class, one column per field. Register them before the database is first opened.</li>
 */
public class DatabaseConfig
{
    private static final List<Class<?>> sTables = new ArrayList<Class<?>>();

    public static synchronized void initTable(Class<?> beanClass)
    {
        // A duplicate is ignored, so the first registration's position is kept.
        if (!sTables.contains(beanClass))
        {
            sTables.add(beanClass);
        }
    }

    public static synchronized List<Class<?>> getTables()
    {
        // Callers get a copy, so they cannot change the registry without initTable.
        return new ArrayList<Class<?>>(sTables);
    }
}
