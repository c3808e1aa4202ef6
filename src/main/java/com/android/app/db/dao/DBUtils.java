/*
 * Wraps a SQLite database named after the app package that holds three tables: an HTTP cache,
 * downloaded media info and user login info. Their CREATE statements are passed, keyed by table
 * name, to the inner helper, which creates them and drops them again on a version change. open()
 * must be called before any other method, because db stays null until then. Where clauses are
 * passed as raw text without bound arguments, except in queryPlayListByContentId.
 */
package com.android.app.db.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class DBUtils {
	private static final String CACHE_DB_NAME = "bestvstore";
	public static final String USER_INFO_NAME = "user_info";
	private static final String HttpCacheSQLNAME = "CREATE TABLE IF NOT EXISTS tb_httpCache (_id integer primary key autoincrement, url text, parseResult text, cacheTime text,cacheType integer);";
	private static final String HttpCacheTableName = "tb_httpCache";
	public static final String CREATE_USER_INFO_SQL = "CREATE TABLE IF NOT EXISTS user_info(" +
            "_id integer primary key autoincrement, " +
            "phoneNum text, " +
            "password text, "+
            "isAutoLogin text)";
	private static final String CREATE_DOWNLOAD_MEDIA_INFO_SQL = "CREATE TABLE IF NOT EXISTS DownloadMediaInfo(_id integer primary key autoincrement, mediaName text, imagePath text, desc text,cacheTime text);";
	/**
	 * Raising this number makes the helper drop and recreate all three tables, which loses their
	 * data.
	 */
	private int CACHE_DB_VERSION = 4;
	
	public static final String TAB_CATCH_MEDIA_INFO = "DownloadMediaInfo";
	private SQLiteDatabase db;
	private Context context;
	private DatabaseHelper DBHelper;
	
	public DBUtils(Context mvapp) {
		this.context = mvapp;
		// The keys are table names, used for dropping; the values are CREATE statements, used for
		// creating.
		Map<String, String> sqls = new HashMap<String, String>();
		sqls.put(HttpCacheTableName, HttpCacheSQLNAME);
		sqls.put(TAB_CATCH_MEDIA_INFO, CREATE_DOWNLOAD_MEDIA_INFO_SQL);
		sqls.put(USER_INFO_NAME, CREATE_USER_INFO_SQL);
		DBHelper = new DatabaseHelper(context,
				context.getPackageName(), null, CACHE_DB_VERSION,sqls);
	}
	
	public DBUtils open() throws SQLException {
		// This creates the file or runs the upgrade on first use, and it throws if the database
		// cannot be opened.
		db = DBHelper.getWritableDatabase();
		return this;

	}

	public void close() {
		DBHelper.close();
	}

	/**
	 * 保存数据
	 */
	public long save(String tableName, ContentValues initialValues) {
		// Returns the new row id, or -1 if the insert failed.
		return db.insert(tableName, null, initialValues);
	}

	/**
	 * 根据where条件更新数据
	 */
	public boolean update(String tableName, String whereClause, ContentValues args) {
		// With no where arguments, the values must be written into whereClause itself; a null
		// clause updates every row. The result is true when at least one row changed.
		return db.update(tableName, args, whereClause, null) > 0;
	}

	/**
	 * 根据where条件查询
	 */
	public Cursor query(String tableName, String[] columns, String querySql) {
		// distinct=true removes duplicate rows among the selected columns. The cursor comes back
		// already on its first row, so a caller that loops with moveToNext() alone skips that row.
		Cursor mCursor = db.query(true, tableName, columns, querySql, 
				null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * 按排序查询全部
	 */
	public Cursor queryAll(String tableName, String[] columns, String orderby) {
		Cursor mCursor = db.query(true, tableName, columns, null,
				null, null, null, orderby, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * 根据where条件、分组和排序查询
	 */
	public Cursor queryByOrderBy(String tableName, String[] columns, String querySql,String groupBy,String orderBy) {
		Cursor mCursor = db.query(true, tableName, columns, querySql, 
				null, groupBy, null, orderBy, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * 根据contentId查询
	 */
	public Cursor queryPlayListByContentId(String tableName, String[] columns, String ontentId) {
		String where = "contentId=?";
		// This is the only query that binds its value as an argument instead of pasting it into
		// the SQL.
		Cursor mCursor = db.query(true, tableName, columns, where, new String[]{ontentId}, 
				null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * 根据where条件删除
	 */
	public boolean delete(String tableName, String whereClause) {
		// A null whereClause deletes every row; the result is false when nothing was deleted.
		return db.delete(tableName, whereClause, null) > 0;
	}
	
	/**
	 * 根据ordreby，where条件查询
	 */
	public Cursor queryAllByOrderByAndWhere(String tableName, String[] columns, String orderBy, String selection) {
		Cursor mCursor = db.query(true, tableName, columns, selection,
				null, null, null, orderBy, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/**
	 * 删除表中所有数据
	 */
	public int deleteAll(String tableName) {
		// Returns the number of rows deleted.
		return db.delete(tableName, null, null);
	}
	
	private class DatabaseHelper extends SQLiteOpenHelper {
		
		private Map<String, String> sqls;
		
        public DatabaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int version,Map<String, String> sqls) {
	       // The factory argument is ignored, and the default cursor factory is used.
	       super(context, dbName, null, version);
	       this.sqls = sqls;
	    }
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			if(sqls != null && sqls.size() > 0 ) {
				// The order of the statements follows HashMap iteration order; that order does not
				// matter, because no table refers to another.
				for (String table : sqls.values()) {
					db.execSQL(table);
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// On a version change every known table is dropped and then recreated empty by
			// onCreate, so cached HTTP results, media info and saved login rows are all cleared.
			if (newVersion != oldVersion) {
				if(sqls != null && sqls.size() > 0 ) {
					for (String table : sqls.keySet()) {
						db.execSQL("DROP TABLE IF EXISTS  "+ table); 
					}
				}
		        onCreate(db);
		    }
		}
		
	}

}
