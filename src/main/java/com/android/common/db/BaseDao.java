/*
 * Maps one bean class to its table by reflection. The column fields come from
 * DatabaseUtil.getColumns once, in the constructor. Each operation walks those fields, either to
 * build ContentValues or to fill a new bean from a cursor. Writes try update first and fall back
 * to insert, reads return at most one row, and delete passes straight through.
 */
package com.android.common.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.List;

/**
 * <B>description : 数据访问基类</B>
 * <li>Reads and writes beans of one registered class; the column values are the bean's fields
 * (int, long or String).</li>
 */
public class BaseDao<T>
{
    private DatabaseUtil mDatabaseUtil;
    private Class<T> mBeanClass;
    private String mTableName;
    private List<Field> mColumns;

    /**
     * @throws Exception when the bean class was not registered through DatabaseConfig.initTable,
     *             so it has no table
     */
    public BaseDao(DatabaseUtil databaseUtil, Class<T> beanClass) throws Exception
    {
        // Registration is checked on a copy of the configured list.
        if (!DatabaseConfig.getTables().contains(beanClass))
        {
            throw new Exception("table not registered: " + beanClass.getName());
        }
        mDatabaseUtil = databaseUtil;
        mBeanClass = beanClass;
        mTableName = DatabaseUtil.getTableName(beanClass);
        mColumns = DatabaseUtil.getColumns(beanClass);
    }

    /**
     * Updates the rows matching the where clause, or inserts the bean when none matches.
     */
    public boolean saveOrUpdate(T bean, String whereClause, String... whereArgs)
    {
        try
        {
            ContentValues values = new ContentValues();
            for (Field field : mColumns)
            {
                // An inaccessible field throws IllegalAccessException here, which makes the whole
                // save return false.
                Object value = field.get(bean);
                if (value == null)
                {
                    // A null field is stored as SQL NULL.
                    values.putNull(field.getName());
                }
                else if (value instanceof Number)
                {
                    // Any Number is stored as a long; an int 3 becomes 3L.
                    values.put(field.getName(), ((Number) value).longValue());
                }
                else
                {
                    // All other values are stored as their toString text.
                    values.put(field.getName(), value.toString());
                }
            }
            // Every row that matches the clause gets the same values; a count above 0 means no
            // insert is needed.
            if (mDatabaseUtil.getWritableDatabase().update(mTableName, values, whereClause, whereArgs) > 0)
            {
                return true;
            }
            // insert returns -1 on failure, which makes this false.
            return mDatabaseUtil.getWritableDatabase().insert(mTableName, null, values) != -1;
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /** The first row matching the where clause, or null. */
    public T query(String whereClause, String... whereArgs)
    {
        // The limit of "1" returns one row; with no ordering, which row comes back among several
        // matches is not fixed.
        Cursor cursor = mDatabaseUtil.getReadableDatabase().query(mTableName, null, whereClause, whereArgs, null,
                null, null, "1");
        try
        {
            // An empty result gives null, just like a failed read.
            if (!cursor.moveToFirst())
            {
                return null;
            }
            // newInstance needs the bean to have an accessible no-argument constructor.
            T bean = mBeanClass.newInstance();
            for (Field field : mColumns)
            {
                int index = cursor.getColumnIndex(field.getName());
                if (cursor.isNull(index))
                {
                    // NULL columns leave the field at its default value, 0 or null.
                    continue;
                }
                Class<?> type = field.getType();
                if (type == int.class)
                {
                    field.set(bean, cursor.getInt(index));
                }
                else if (type == long.class)
                {
                    field.set(bean, cursor.getLong(index));
                }
                else
                {
                    field.set(bean, cursor.getString(index));
                }
            }
            return bean;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure while filling the bean is logged and returns null.
            return null;
        }
        finally
        {
            // The cursor is closed on every path, including early returns and failures.
            cursor.close();
        }
    }

    /** @return the number of rows deleted */
    public int delete(String whereClause, String... whereArgs)
    {
        return mDatabaseUtil.getWritableDatabase().delete(mTableName, whereClause, whereArgs);
    }
}
