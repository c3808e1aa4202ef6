package com.android.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.util.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * <B>description : 数据库帮助类</B>
 * <li>Holds the tables registered in DatabaseConfig. The version is the app's versionCode, and an
 * upgrade drops and recreates them (they hold caches only).</li>
 */
public class DatabaseUtil extends SQLiteOpenHelper
{
    private static final String DB_NAME = "common_cache.db";

    public DatabaseUtil(Context context)
    {
        super(context, DB_NAME, null, Integer.parseInt(Utils.getVersionCode(context)));
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        for (Class<?> beanClass : DatabaseConfig.getTables())
        {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(beanClass))
                    .append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumns(beanClass))
            {
                sql.append(", ").append(field.getName()).append(' ').append(getColumnType(field.getType()));
            }
            db.execSQL(sql.append(')').toString());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        for (Class<?> beanClass : DatabaseConfig.getTables())
        {
            db.execSQL("DROP TABLE IF EXISTS " + getTableName(beanClass));
        }
        onCreate(db);
    }

    static String getTableName(Class<?> beanClass)
    {
        return beanClass.getSimpleName();
    }

    /** The bean's own instance fields, made accessible. */
    static List<Field> getColumns(Class<?> beanClass)
    {
        List<Field> columns = new ArrayList<Field>();
        for (Field field : beanClass.getDeclaredFields())
        {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic())
            {
                field.setAccessible(true);
                columns.add(field);
            }
        }
        return columns;
    }

    private static String getColumnType(Class<?> type)
    {
        return type == int.class || type == long.class ? "INTEGER" : "TEXT";
    }
}
