/*
 * Runs each database helper against real SQLite inside Robolectric and reads the results back.
 * Results come either through the helper's own query or as raw SQL counts through count.
 */
package com.android.common.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.android.app.db.MyDataBase;
import com.android.app.db.bean.UserBean;
import com.android.app.db.dao.UserDao;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.framework.manager.BaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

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
        // initApp() must run first: it creates the tables and lets MyManager hand out UserDao.
        MainApp.getApp().initApp();
        UserDao userDao = MyManager.getDao(UserDao.class);
        UserBean user = new UserBean();
        // The apostrophe checks that saving and querying by name quote their values. An unquoted
        // value would break the SQL.
        user.setName("o'neil");

        assertTrue(userDao.save(user));
        // The second save of the same name must succeed as an update, which the row count below
        // checks.
        assertTrue(userDao.save(user));

        SQLiteDatabase db = BaseManager.getService(DaoManager.class).getDatabaseUtil().getReadableDatabase();
        assertEquals(1, count(db, "SELECT COUNT(*) FROM UserBean"));
        // The count is 3 only when all three listed tables exist. A missing table lowers it.
        assertEquals(3, count(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table'"
                + " AND name IN ('UserBean','CacheBean','CacheImageBean')"));
        assertEquals("o'neil", userDao.queryByName("o'neil").getName());
        // queryByName matches the exact name, so the same name without the apostrophe finds
        // nothing.
        assertNull(userDao.queryByName("oneil"));
    }

    /** Each chat-database statement names a table and columns that its onCreate makes. */
    @Test
    public void chatDatabaseStatementsFindTheirTablesAndColumns() {
        // getInstance opens the chat database for the given member and corporation ids. Each call
        // below fails if its table or columns are missing.
        MyDataBase db = MyDataBase.getInstance(RuntimeEnvironment.getApplication(), "m1", "c1");
        Map<String, Object> message = new HashMap<>();
        message.put("roomId", "r1");
        message.put("messageId", "s1");
        message.put("content", "hello");
        // saveServerMessage returns the inserted row's id, which is above 0 when the row was
        // written.
        assertTrue(db.saveServerMessage(message) > 0);
        assertEquals("hello", db.queryOneDataBySql("select * from serverMessage").get("content"));
        db.deleteServiceMessage("r1");
        // After deleting by roomId, queryOneDataBySql gives an empty map rather than null.
        assertTrue(db.queryOneDataBySql("select * from serverMessage").isEmpty());

        db.saveNewsMessage(message);
        db.updateNewsMessageRead("s1");
        assertEquals("0", db.queryOneDataBySql("select * from NewsMessage").get("isread"));
        // The id returned by the save is passed back as text to mark that row read. One updated
        // row shows the id and the column line up.
        assertEquals(1, db.updateSingleCharAudiosRead(String.valueOf(db.saveSingleChat(message))));
        assertEquals(1, db.updateGroupCharAudiosRead(String.valueOf(db.saveGroupChat(message))));

        Map<String, String> app = new HashMap<>();
        app.put("businessId", "b1");
        app.put("message", "true");
        // A saved workbench entry whose message field is "true" makes getWorkBenchUnread report
        // true.
        db.saveWorkbench(app);
        assertTrue(db.getWorkBenchUnread());
    }

    private static long count(SQLiteDatabase db, String sql) {
        Cursor cursor = db.rawQuery(sql, null);
        try {
            // A COUNT query always returns exactly one row, so moving to the first row and reading
            // column 0 gives the count. The cursor is closed even if that read throws.
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }
}
