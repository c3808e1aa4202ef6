package com.android.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.app.db.bean.UserBean;
import com.android.app.db.dao.UserDao;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.framework.manager.BaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The tables MainConfig registers exist after initApp(), and saving a user twice by name updates
 * its one row instead of adding another.
 */
@RunWith(RobolectricTestRunner.class)
public class DaoManagerTest {

    @Test
    public void registeredTablesExistAndUserDaoSavesOneRowPerName() {
        MainApp.getApp().initApp();
        UserDao userDao = MyManager.getDao(UserDao.class);
        UserBean user = new UserBean();
        user.setName("o'neil");

        assertTrue(userDao.save(user));
        assertTrue(userDao.save(user));

        SQLiteDatabase db = BaseManager.getService(DaoManager.class).getDatabaseUtil().getReadableDatabase();
        assertEquals(1, count(db, "SELECT COUNT(*) FROM UserBean"));
        assertEquals(3, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table'"
                + " AND name IN ('UserBean','CacheBean','CacheImageBean')"));
        assertEquals("o'neil", userDao.queryByName("o'neil").getName());
        assertNull(userDao.queryByName("oneil"));
    }

    private static long count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
