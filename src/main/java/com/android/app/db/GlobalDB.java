/*
 * Keeps per-user group-chat message markers and joint-reminder details and lists in a SQLite
 * database whose name is the logged-in user's id plus "_CORP". getInstance builds one shared
 * instance; its constructor opens the connection mydb and runs onCreate, so the tables and unique
 * indexes exist before any read or write. Saves go through replace, so a row whose messageId or
 * alertId already exists is overwritten rather than duplicated. Reads build SQL text with quotes
 * escaped in the values and return rows as maps of column name to string value.
 */
package com.android.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.app.manager.UserInfoManager;
import com.android.custom.util.TimeUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用途 sqlite数据库sql语句操作类
 * 
 */
public class GlobalDB extends SQLiteOpenHelper {

	/**
	 * The single connection that every read, write and drop in this class goes through; closeDb
	 * closes it.
	 */
	private SQLiteDatabase mydb;
	public SQLiteDatabase contactsDb;
	/**
	 * Shared instance; it stays in place until clearMyDataBase sets it back to null.
	 */
	private static GlobalDB myDataBase = null;

	/** 群组消息表 */
	private final String CorpsMessagesql = "create table if not exists CorpsMessage(id integer primary key autoincrement,"
			+ "roomId text,"
			+ "corpId text,"
			+ "messageType text,"
			+ "type text,"
			+ "messageId text,"
			+ "roomType text," + "note text)";
	/** 全局联合提醒详细信息表 */
	private final String RemindDetailSql = "create table if not exists RemindDetail ("
			+ "key integer primary key, "
			+ "alertId text,"
			+ "unreceivedMembers text," // 当前未接收人数
			+ "title text,"
			+ "corpId text,"
			+ "content text,"
			+ "dateAlert text,"
			+ "senderId text,"
			+ "senderName text,"
			+ "senderIcon text,"
			+ "unconfirmedMembers text," // 当前未确认人数
			+ "confirmedMembers text)"; // 当前已确认人数
	/** 全局联合提醒列表 */
	private final String RemindListSql = "create table if not exists RemindList ("
			+ "key integer primary key, "
			+ "alertId text,"
			+ "title text,"
			+ "memberId text," // 当前用户ID
			+ "content text,"
			+ "dateCreated text,"
			+ "dateRead text,"
			+ "confirmed text," // 当前用户是否确认了联合提醒
			+ "countReceived text," // 应该接收人数
			+ "countUnreceived text,"
			+ "countConfirmed text," // 应该确认人数
			+ "countUnconfirmed text,"
			+ "dateAlert text,"
			+ "senderId text," // 发送人ID
			+ "senderName text,"
			+ "senderIcon text)";

	// 修改数据库时，请修改此处，在要删除的表名的字符串数组里添加表名
	private static String[] tableNameArray = { "CorpsMessage", "RemindDetail",
			"RemindList" };

	/**
	 * Replaced in getInstance before the constructor runs, so each user gets a separate file, e.g.
	 * userId "42" gives "42_CORP".
	 */
	private static String DBNAME = "CorpUMSApp";

	private GlobalDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
		// Opening the database lets the framework create or upgrade the file; the explicit
		// onCreate after it also adds any missing table to an existing file, and the "if not
		// exists" statements leave existing tables untouched.
		mydb = getReadableDatabase();
		onCreate(mydb);
	}

	private GlobalDB(Context context, String name, int version) {
		this(context, name, null, version);
	}

	private GlobalDB(Context context, String name) {
		this(context,
				name,
				null,
				Integer.parseInt(Utils
						.getVersionCode(context)));
	}

	/** 创建索引表 */
	private void createIndex(SQLiteDatabase db) {
		// These unique indexes are what make the replace calls below overwrite: there is one row
		// per messageId and one row per alertId in each table.
		String CorpsMessagesqlIndex = "CREATE UNIQUE INDEX if not exists CorpsMessageIndex on CorpsMessage(messageId)";
		String RemindDetailIndex = "CREATE UNIQUE INDEX if not exists RemindDetailIndex on RemindDetail(alertId)";
		String RemindListIndex = "CREATE UNIQUE INDEX if not exists RemindListIndex on RemindList(alertId)";

		String[] indexArray = new String[] { CorpsMessagesqlIndex,
				RemindDetailIndex, RemindListIndex };

		for (String sql : indexArray) {
			db.execSQL(sql);
		}
	}

	/**
	 * Only the first call reads the user id and opens the file; later calls return the same
	 * instance, even if the user has changed, until clearMyDataBase is called.
	 */
	public static synchronized GlobalDB getInstance(Context context) {
		if (myDataBase == null) {
			DBNAME = UserInfoManager.getInstance().getUserInfo().get("userId")
					+ "_CORP";
			// The application context is passed so the long-lived instance holds no reference to a
			// shorter-lived context.
			myDataBase = new GlobalDB(context.getApplicationContext(), DBNAME);
		}
		return myDataBase;
	}

	/* 清除数据库实例 */
	public void clearMyDataBase() {
		// This only drops the shared reference; the connection stays open unless closeDb is called
		// first.
		myDataBase = null;
	}

	/* 删除所有表后重新创建 */
	public void reCreateDB() {
		// Only the tables named in tableNameArray are dropped, and dropping a table also drops its
		// index; onCreate then rebuilds them empty.
		for (String tableName : tableNameArray) {
			mydb.execSQL("DROP TABLE IF EXISTS " + tableName);
		}
		onCreate(mydb);
	}

	/**
	 * This runs from the framework for a new file, from the constructor and from reCreateDB;
	 * repeated runs keep existing rows because every statement uses "if not exists".
	 */
	public void onCreate(SQLiteDatabase db) {
		String[] tableArray = new String[] { CorpsMessagesql, RemindDetailSql,
				RemindListSql };
		for (String sql : tableArray) {
			db.execSQL(sql);
		}
		// 创建索引
		createIndex(db);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 这里为预留的功能实现
	}

	public void openDb() {
		// 这里为预留的功能实现
	}

	public void closeDb() {
		if (mydb != null) {
			mydb.close();
		}
	}

	/** 转义单引号，用于拼接到sql语句的字符串值中 */
	private static String escapeSql(String value) {
		// Quotes are doubled, e.g. O'Neil becomes O''Neil; String.valueOf turns a null argument
		// into the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/** 保存群组消息 */
	public long saveCorpsMessage(Map<String, Object> contentMap) {
		ContentValues CorpsMessageMap = new ContentValues();
		String[] dataColumn = { "roomId", "type", "messageType", "messageId",
				"roomType", "note", "corpId" };
		for (String mapKey : dataColumn) {
			CorpsMessageMap.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		// replace deletes any row with the same messageId and inserts a new one, returning the new
		// row id or -1 on error.
		return mydb.replace("CorpsMessage", null, CorpsMessageMap);
	}

	/** 删除群组会话消息 */
	public void deleteCorpsMessage(String roomId) {
		String sql = "delete from CorpsMessage where roomId = '" + escapeSql(roomId) + "'";
		mydb.execSQL(sql);
	}

	/** 获取单个企业是否有会话消息 */
	public boolean getCorpUnread(String corpId) {
		Map<String, String> conditionMap = ObjectFactory.newHashMap();
		conditionMap.put("corpId", corpId);
		// True when at least one marker row has this corpId.
		return getDataCount("CorpsMessage", conditionMap) > 0 ? true : false;
	}

	/** 获取除指定企业外所有企业会话消息情况 */
	public boolean getAllCorpsUnread(String corpId) {
		long count = 0;
		// Rows whose corpId is NULL are not counted, because <> against NULL is never true in SQL.
		String countSql = "SELECT count(*) FROM CorpsMessage where corpId<>'"
				+ escapeSql(corpId) + "'";
		Cursor c = mydb.rawQuery(countSql, null);
		if (c.moveToFirst())
			count = c.getLong(0);
		c.close();
		return count > 0 ? true : false;
	}

	/** 根据sql语句查询 得到一条数据的值 */
	public Map<String, String> queryOneDataBySql(String querySql) {
		// Only the first matching row is read; if no row matches, or any exception occurs, an
		// empty map is returned.
		Map<String, String> queryData = ObjectFactory.newHashMap();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, null);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				for (String columnName : columns) {
					// 获取每一列列名对应的值，并添加到 map集合中
					queryData.put(
							columnName,
							dataCursor.getString(dataCursor
									.getColumnIndex(columnName)));
				}
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return queryData;
	}

	/**
	 * 根据查询sql语句查询 所有查询到数据库内容，并以Map键值对形式封装到List集合中每一个Map对象中。
	 * 每一个Map集合中的键为表中的字段名（即列名），值为表中该列字段名对应的值。
	 */
	private List<Map<String, String>> queryDataBySql(String querySql) {
		// Each row becomes its own map, kept in cursor order; an exception part-way through is
		// swallowed and the rows read so far are returned.
		List<Map<String, String>> queryDataList = ObjectFactory.newArrayList();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, null);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				do {
					Map<String, String> contactMap = new HashMap<String, String>();
					for (String columnName : columns) {
						// 获取每一列列名对应的值，并添加到 map集合中
						contactMap.put(
								columnName,
								dataCursor.getString(dataCursor
										.getColumnIndex(columnName)));
					}
					queryDataList.add(contactMap);
				} while (dataCursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return queryDataList;
	}

	/**
	 * 根据查询条件统计总记录数
	 * 
	 * @param table
	 *            表名
	 * @param conditionMap
	 *            查询条件（条件键与值的对照）
	 * @return 总记录数
	 */
	private long getDataCount(String table, Map<String, String> conditionMap) {
		// The map entries are ANDed into a WHERE clause, e.g. {corpId: "c1"} gives "SELECT
		// count(*) FROM CorpsMessage where corpId = 'c1' ". An empty map counts the whole table.
		// Only the values are escaped, not the keys.
		long count = 0;
		String countSql = "SELECT count(*) FROM " + table;
		Set<String> keys = conditionMap.keySet();
		int mCount = 0;
		for (String mKey : keys) {
			if (mCount == 0) {
				countSql += (" where " + mKey + " = '"
						+ escapeSql(conditionMap.get(mKey)) + "' ");
			} else {
				countSql += (" and " + mKey + " = '"
						+ escapeSql(conditionMap.get(mKey)) + "' ");
			}
			mCount++;
		}
		Cursor c = mydb.rawQuery(countSql, null);
		if (c.moveToFirst())
			count = c.getLong(0);
		c.close();
		return count;
	}

	// ****************************************************RemindDetail************************************************

	/** 获取联合提醒详情 */
	public Map<String, String> getRemindDetail(String alertId) {
		// Returns the single row for this alertId, or an empty map.
		String sql = "select * from RemindDetail where alertId = '" + escapeSql(alertId)
				+ "'";
		return queryOneDataBySql(sql);
	}

	/** 保存联合提醒详情 */
	public long saveRemindDetail(Map<String, String> contentMap) {
		ContentValues chatValue = new ContentValues();
		String[] dataColumn = { "alertId", "title", "content", "corpId",
				"unreceivedMembers", "dateAlert", "senderId", "senderName",
				"senderIcon", "unconfirmedMembers", "confirmedMembers" };
		for (String mapKey : dataColumn) {
			chatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		// Because alertId is unique, saving an alert that is already stored replaces the whole
		// row, including its key.
		return mydb.replace("RemindDetail", null, chatValue);
	}

	// ****************************************************RemindDetail**********************************************

	// ****************************************************RemindList************************************************

	/** 查询某人的联合提醒列表 */
	public List<Map<String, String>> getRemindList(String memberId) {
		// dateAlert is a text column, so the ordering compares strings; numeric timestamps sort
		// newest-first only while they have the same number of digits.
		String sql = "select * from RemindList where memberId = '" + escapeSql(memberId)
				+ "' order by dateAlert desc";
		return queryDataBySql(sql);
	}

	/** 查询发送联合提醒列表 */
	public List<Map<String, String>> getSentRemindList(String memberId) {
		// Sent reminders are the member's rows in which the member is also the sender.
		String sql = "select * from RemindList where memberId = '" + escapeSql(memberId)
				+ "' and senderId = '" + escapeSql(memberId) + "' order by dateAlert desc";
		return queryDataBySql(sql);
	}

	/** 查询接收联合提醒列表 */
	public List<Map<String, String>> getReceiveRemindList(String memberId) {
		List<Map<String, String>> RemindTemp = ObjectFactory.newArrayList();
		RemindTemp = getAllRemindList();
		// Received reminders are the member's rows with a different sender; rows with a NULL
		// senderId match neither this query nor the sent one.
		String sql = "select * from RemindList where memberId = '" + escapeSql(memberId)
				+ "' and senderId <> '" + escapeSql(memberId) + "' order by dateAlert desc";
		return queryDataBySql(sql);
	}

	/** 保存联合提醒列表 */
	public long saveRemindList(Map<String, String> contentMap) {
		ContentValues chatValue = new ContentValues();
		String[] dataColumn = { "alertId", "memberId", "title", "content",
				"dateCreated", "dateRead", "confirmed", "countReceived",
				"countUnreceived", "countConfirmed", "countUnconfirmed",
				"dateAlert", "senderId", "senderName", "senderIcon" };
		for (String mapKey : dataColumn) {
			chatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		// The unique index is on alertId alone, so there is one row per alertId in the whole table
		// whatever its memberId, and saving an existing alertId replaces that row.
		return mydb.replace("RemindList", null, chatValue);
	}

	/** 收到取消提醒后，删除对应的联合提醒 */
	public void deleteCancleRemind(String alertId) {
		// Removes the reminder's row regardless of which member it belongs to.
		String sql = "delete from RemindList where alertId = '" + escapeSql(alertId) + "'";
		mydb.execSQL(sql);
	}

	/** 删除当前用户列表的所有联合提醒 */
	public void deleteAllRemind(String memberId) {
		String sql = "delete from RemindList where memberId = '" + escapeSql(memberId)
				+ "'";
		mydb.execSQL(sql);
	}

	/** 获取全局所有的联合提醒信息 */
	public List<Map<String, String>> getAllRemindList() {
		// Returns every member's reminders, in no stated order.
		String sql = "select * from RemindList";
		return queryDataBySql(sql);
	}

	/** 获取所有联合提醒信息中可以用的(未过期的)联合提醒信息 */
	public List<Map<String, String>> getAllUseableRemindList() {
		// A reminder is kept when its dateAlert is at or after the current UTC time from TimeUtil,
		// e.g. dateAlert 1000 with now 900 is kept and with now 1001 is dropped. The current time
		// is read again for each row.
		List<Map<String, String>> RemindListAll = getAllRemindList();
		List<Map<String, String>> RemindListUse = ObjectFactory.newArrayList();
		for (Map<String, String> detailMap : RemindListAll) {
			long dateAlert = MapUtil.getLong(detailMap, "dateAlert"); // 提醒时间
			long currentTime = TimeUtil.getCurrentUtcTime();
			if (dateAlert >= currentTime) {
				RemindListUse.add(detailMap);
			}
		}
		return RemindListUse;
	}

	// ****************************************************RemindList************************************************

}
