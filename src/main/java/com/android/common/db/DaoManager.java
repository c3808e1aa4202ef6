/*
 * Owns one DatabaseUtil and creates each DAO lazily on first request, then caches it by class.
 * getDao is synchronized, so concurrent first calls share a single instance. release closes the
 * database, but cached DAOs keep their reference to it.
 */
package com.android.common.db;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * <B>description : DAO管理类</B>
 * <li>Owns the database and one instance of each DAO, built through its (DatabaseUtil)
 * constructor.</li>
 */
public class DaoManager
{
    private DatabaseUtil mDatabaseUtil;
    private Map<Class<?>, BaseDao<?>> mDaos = new HashMap<Class<?>, BaseDao<?>>();

    public DaoManager(Context context)
    {
        mDatabaseUtil = new DatabaseUtil(context);
    }

    public DatabaseUtil getDatabaseUtil()
    {
        return mDatabaseUtil;
    }

    public synchronized <T extends BaseDao<?>> T getDao(Class<T> daoClass)
    {
        BaseDao<?> dao = mDaos.get(daoClass);
        if (dao == null)
        {
            try
            {
                // The DAO class needs a public constructor that takes exactly a DatabaseUtil, as
                // CacheImageDao has.
                dao = daoClass.getConstructor(DatabaseUtil.class).newInstance(mDatabaseUtil);
            }
            catch (Exception e)
            {
                // Any failure to create the DAO, including an unregistered bean, becomes
                // unchecked.
                throw new RuntimeException("cannot create " + daoClass.getName(), e);
            }
            mDaos.put(daoClass, dao);
        }
        // The map is keyed by the DAO class, so the stored instance matches daoClass.
        return daoClass.cast(dao);
    }

    public void release()
    {
        mDatabaseUtil.close();
    }
}
