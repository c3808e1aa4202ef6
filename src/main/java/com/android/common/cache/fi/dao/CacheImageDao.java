/*
 * DAO for CacheImageBean. DaoManager.getDao builds it by calling this public DatabaseUtil
 * constructor by reflection, and it fails there if the bean was never registered.
 */
package com.android.common.cache.fi.dao;

import com.android.common.cache.fi.bean.CacheImageBean;
import com.android.common.db.BaseDao;
import com.android.common.db.DatabaseUtil;

public class CacheImageDao extends BaseDao<CacheImageBean>
{
    public CacheImageDao(DatabaseUtil databaseUtil) throws Exception
    {
        super(databaseUtil, CacheImageBean.class);
    }
}
