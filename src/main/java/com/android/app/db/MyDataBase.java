/*
 * Per-user SQLite store for chat rooms, single and group messages, news and server messages, room
 * members and workbench entries, reached through one shared helper instance. getInstance builds
 * the helper for a database file named from the member and corp ids. The constructor opens the
 * database and runs table and index creation, so the data methods all work on the already-open
 * mydb connection. Writers copy fixed column lists from caller maps into ContentValues and call
 * replace, which relies on the unique indexes to overwrite rows with the same key column. Most
 * readers turn cursor rows into maps of column name to string, swallow errors and return empty
 * results.
 */
package com.android.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.app.manager.UserInfoManager;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyDataBase extends SQLiteOpenHelper {
	/**
	 * Connection opened once in the constructor and shared by every data method; closeDb closes
	 * it.
	 */
	private SQLiteDatabase mydb;
	public SQLiteDatabase contactsDb;
	/**
	 * Process-wide single instance. It stays bound to the first user and corp that created it
	 * until clearMyDataBase resets it.
	 */
	private static MyDataBase myDataBase = null;
	/**
	 * getInstance replaces this with memberId_corpId, e.g. memberId "u1" and corpId "c9" give the
	 * file name "u1_c9", so each user and corp pair gets its own database file.
	 */
	private static String DBNAME = "core_ums";
	/**
	 * Tables dropped by reCreateDB and by the fallback branch of onUpgrade. SQLite matches table
	 * names without regard to case, so "ServerMessage" here drops the table created as
	 * serverMessage.
	 */
	private static String[] tableNameArray = { "ChatRoom", "roomDetail",
			"roomContact", "ChatTable", "UserRoom", "GroupChatTable",
			"workbench", "ServerMessage", "NewsMessage", "workbenchitem" };

	/**
	 * Reads memberId and corpId from the logged-in user info only when no instance exists; later
	 * calls ignore the current user and return the cached helper. The application context is
	 * passed so the helper does not hold on to an activity.
	 */
	public static synchronized MyDataBase getInstance(Context context) {
		if (null == myDataBase) {
			String userId = (String) UserInfoManager.getInstance().getUserInfo()
					.get("memberId");
			String corpId = (String) UserInfoManager.getInstance().getUserInfo()
					.get("corpId");
			DBNAME = userId + "_" + corpId;
			myDataBase = new MyDataBase(context.getApplicationContext(), DBNAME);
		}
		return myDataBase;
	}

	/**
	 * Same as the other getInstance but with ids supplied by the caller. Once an instance exists
	 * the arguments are ignored, so switching users needs clearMyDataBase first.
	 */
	public static synchronized MyDataBase getInstance(Context context,
			String userId, String corpId) {
		if (null == myDataBase) {
			DBNAME = userId + "_" + corpId;
			myDataBase = new MyDataBase(context.getApplicationContext(), DBNAME);
		}
		return myDataBase;
	}

	private MyDataBase(Context context, String name,
			SQLiteDatabase.CursorFactory cursorFactory, int version) {
		super(context, name, cursorFactory, version);
		// getReadableDatabase opens or creates the file, which makes SQLiteOpenHelper call
		// onCreate for a new file or onUpgrade when the stored version differs. onCreate is then
		// run again explicitly so that tables dropped by onUpgrade's fallback branch exist again.
		// The if not exists clauses make the repeat harmless.
		mydb = this.getReadableDatabase();
		onCreate(mydb);
	}

	private MyDataBase(Context context, String name, int version) {
		this(context, name, null, version);
	}

	private MyDataBase(Context context, String name) {
		// The schema version is the app's version code parsed as an int, so a change in version
		// code reaches onUpgrade. A non-numeric version code throws NumberFormatException here.
		this(context, name, null, Integer.parseInt(Utils
				.getVersionCode(context)));
	}

	/**
	 * Only drops the cached reference so the next getInstance builds a new helper, possibly for
	 * another user. It does not close mydb; that is closeDb's job.
	 */
	public void clearMyDataBase() {
		myDataBase = null;
	}

	/**
	 * Drops every table in tableNameArray, which removes their indexes too, then recreates empty
	 * tables and indexes through onCreate.
	 */
	public void reCreateDB() {
		for (String tableName : tableNameArray) {
			String sql = "DROP TABLE IF EXISTS " + tableName;
			mydb.execSQL(sql);
		}
		onCreate(mydb);
	}

	/**
	 * Column names here must match the keys the save methods copy from caller maps. Where key is
	 * the integer primary key, a row rewritten by replace is deleted and inserted again, so it
	 * gets a new key.
	 */
	private final String chatRoomSql = "create table if not exists ChatRoom (key integer primary key, roomId text,name text,icon text,message text,unread text,sentTime text,roomType text,status text,numMembers text)";
	private final String chatsql = "create table if not exists ChatTable (key integer primary key, roomId text, messageId text, roomType text, senderId text, senderName text,messageType text,senderIcon text,state text,content text,sentTime text,subtwo text)";
	private final String userRoomsql = "create table if not exists UserRoom (key integer primary key, memberId text,roomId text)";
	private final String roomDetailTable = "create table if not exists roomDetail (id integer primary key autoincrement,roomId varchar(100),icon text,name text,roomType text,sentTime text,creator text,is_top text,no_disturb text)";
	private final String roomContactTable = "create table if not exists roomContact (id integer primary key autoincrement,roomId text,memberId varchar(100),name text,icon text)";
	private final String groupchatsql = "create table if not exists GroupChatTable (key integer primary key, roomId text, messageId text, roomType text, senderId text, senderName text,messageType text,senderIcon text,state text,content text,sentTime text,subtwo text)";
	private final String serverMessageSql = "create table if not exists serverMessage (key integer primary key autoincrement, roomId text, messageId text, roomType text, senderId text, senderName text,messageType text,from_avatar text,state text,content text)";
	private final String workbenchSql = "create table if not exists workbench(id integer primary key autoincrement,businessId text,name text,icon text,message text,url text)";
	private final String workbenchitemSql = "create table if not exists workbenchitem(id integer primary key autoincrement,businessId text,itemsort text,name text,icon text,url text,groupName text,groupsort text,status text)";
	private final String NewsMessagesql = "create table if not exists NewsMessage(id integer primary key autoincrement,roomId text,messageId text,messageType text,senderId text,senderName text,senderIcon text,sentTime text,content text,roomType text,state text,isread text)";

	@Override
	public void onCreate(SQLiteDatabase db) {

		// No foreign keys tie these tables together, so their order does not matter. createIndex
		// must run after them because each index names one of these tables.
		String[] tableArray = new String[] { chatRoomSql, roomDetailTable,
				chatsql, userRoomsql, groupchatsql, roomContactTable,
				serverMessageSql, workbenchSql, NewsMessagesql,
				workbenchitemSql };
		for (String s : tableArray) {
			db.execSQL(s);
		}
		createIndex(db);
	}

	/**
	 * Every index is UNIQUE, which turns the replace calls into upserts: a save whose roomId,
	 * messageId, businessId, memberId, or roomId plus memberId pair already exists deletes the old
	 * row and inserts the new one.
	 */
	private void createIndex(final SQLiteDatabase db) {
		String chatRoomIndex = "CREATE UNIQUE INDEX if not exists chatRoomIndex on ChatRoom(roomId)";
		String roomDetailIndex = "CREATE UNIQUE INDEX if not exists roomDetailIndex on roomDetail(roomId)";
		String ChattableIndex = "CREATE UNIQUE INDEX if not exists ChatTableIndex on ChatTable(messageId)";
		// Unique on memberId alone, so UserRoom keeps at most one room per member and saveUserRoom
		// overwrites a member's previous room.
		String UserRoomIndex = "CREATE UNIQUE INDEX if not exists UserRoomIndex on UserRoom(memberId)";
		String groupChattableIndex = "CREATE UNIQUE INDEX if not exists groupchatsqlIndex on GroupChatTable(messageId)";
		// Composite key: a member may appear in many rooms, but only once per room.
		String roomContactTableIndex = "CREATE UNIQUE INDEX if not exists roomContactIndex on roomContact(roomId,memberId)";
		String serverMessageIndex = "CREATE UNIQUE INDEX if not exists serverMessageIndex on serverMessage(messageId)";
		String workbenchIndex = "CREATE UNIQUE INDEX if not exists workbenchIndex on workbench(businessId)";
		String NewsMessagesqlIndex = "CREATE UNIQUE INDEX if not exists NewsMessageIndex on NewsMessage(messageId)";
		String workbenchitemIndex = "CREATE UNIQUE INDEX if not exists workbenchitemIndex on workbenchitem(businessId)";
		String[] indexArray = new String[] { chatRoomIndex, roomDetailIndex,
				roomContactTableIndex, ChattableIndex, UserRoomIndex,
				groupChattableIndex, serverMessageIndex, NewsMessagesqlIndex,
				workbenchIndex, workbenchitemIndex };
		for (String s : indexArray) {
			db.execSQL(s);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only the listed version pairs migrate in place by adding columns, e.g. 22 to 24 adds
		// numMembers to ChatRoom and roomType and state to NewsMessage. Any other pair, such as 23
		// to 25, drops all tables in tableNameArray, and the constructor's explicit onCreate call
		// then recreates them empty.
		if (oldVersion == 21 && newVersion == 24) {
			db.execSQL("ALTER TABLE 'ChatRoom' ADD 'status' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'ChatRoom' ADD 'numMembers' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'NewsMessage' ADD 'roomType' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'NewsMessage' ADD 'state' VARCHAR(10)");
		} else if (oldVersion == 22 && newVersion == 24) {
			db.execSQL("ALTER TABLE 'ChatRoom' ADD 'numMembers' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'NewsMessage' ADD 'roomType' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'NewsMessage' ADD 'state' VARCHAR(10)");
		} else if (oldVersion == 23 && newVersion == 24) {
			db.execSQL("ALTER TABLE 'NewsMessage' ADD 'roomType' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'NewsMessage' ADD 'state' VARCHAR(10)");
		} else if (oldVersion == 21 && newVersion == 23) {
			db.execSQL("ALTER TABLE 'ChatRoom' ADD 'status' VARCHAR(10)");
			db.execSQL("ALTER TABLE 'ChatRoom' ADD 'numMembers' VARCHAR(10)");
		} else if (oldVersion == 22 && newVersion == 23) {
			db.execSQL("ALTER TABLE 'ChatRoom' ADD 'numMembers' VARCHAR(10)");
		} else {
			for (String tableName : tableNameArray) {
				String sql = "DROP TABLE IF EXISTS " + tableName;
				db.execSQL(sql);
			}
		}

	}

	public void openDb() {

	}

	public void closeDb() {
		// Afterwards the cached instance still exists with a closed connection. Data calls on it
		// throw until clearMyDataBase and getInstance build a new one.
		if (mydb != null) {
			mydb.close();
		}
	}

	/**
	 * 将新闻改为处理
	 */
	public void updateNewsMessageRead(String rssid) {
		// rssid is matched against messageId, and isread is written as the text '0'.
		String sql = "update NewsMessage set isread = '0' where messageId = ?";
		mydb.execSQL(sql, new Object[] { rssid });
	}

	public long saveChatRoom(Map<String, String> contentMap) {
		// Copies nine fixed keys from the map into ChatRoom and ignores any other keys. Because
		// roomId is uniquely indexed, saving an existing room replaces its whole row, including
		// unread. Returns the new row id, or -1 if the insert fails.
		ContentValues chatValue = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "name", "icon",
				"roomType", "message", "unread", "sentTime", "status",
				"numMembers" };
		for (String mapKey : dataColumn) {
			chatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("ChatRoom", null, chatValue);
	}

	public int getChatRoomUnread() {
		// Sums unread over all rooms, e.g. rows "2", "" and "3" give 5, because empty strings are
		// skipped. Any exception, such as a non-numeric value, ends the loop and the sum so far is
		// returned.
		int unreadCount = 0;
		String querySql = "select unread from ChatRoom";
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, null);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				do {
					String count = dataCursor.getString(0);
					if (!"".equals(count)) {
						unreadCount += Integer.parseInt(count);
					}
				} while (dataCursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return unreadCount;
	}

	public int getOneRoomUnread(String roomId) {
		// Returns 0 when the room has no row, when its unread is empty, or when the value cannot
		// be parsed.
		int unreadCount = 0;
		String querySql = "select unread from ChatRoom where roomId = ?";
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, new String[] { roomId });
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String count = dataCursor.getString(0);
				if (!"".equals(count)) {
					unreadCount = Integer.parseInt(count);
				}
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return unreadCount;
	}

	public void addOneRoomUnread(String roomId) {
		// Reads and then writes in two statements: unread "4" becomes "5". If the room has no
		// ChatRoom row, the update matches nothing and no row is created. The new count is written
		// into the SQL text, while roomId is bound.
		int unreadCount = getOneRoomUnread(roomId);
		unreadCount++;
		mydb.execSQL("update ChatRoom set unread = '" + unreadCount
				+ "' where roomId = ?", new Object[] { roomId });
	}

	public long saveRoomDetail(Map<String, String> contentMap) {
		// Upserts by roomId and replaces the whole row, so is_top and no_disturb must be in the
		// map to be kept.
		ContentValues roomDetailValue = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "icon", "name",
				"roomType", "sentTime", "creator", "is_top", "no_disturb" };
		for (String mapKey : dataColumn) {
			roomDetailValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("roomDetail", null, roomDetailValue);
	}

	public long saveUserRoom(String userId, String roomId) {
		// memberId is uniquely indexed, so this overwrites any earlier room stored for the same
		// member.
		ContentValues userRoomValue = new ContentValues();
		userRoomValue.put("memberId", userId);
		userRoomValue.put("roomId", roomId);
		return mydb.replace("UserRoom", null, userRoomValue);
	}

	public String getRoomId(String memberId) {
		// Returns an empty string when no row matches or the query fails.
		String querySql = "select roomId from UserRoom where memberId = ?";
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, new String[] { memberId });
			if (dataCursor != null && dataCursor.moveToFirst()) {
				return dataCursor.getString(0);
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return "";
	}

	public void updateRoomTop(String isTop, String roomId) {
		mydb.execSQL("update roomDetail set is_top = ? where roomId = ?",
				new Object[] { isTop, roomId });
	}

	public void updateRoomNoDisturb(String noDisturb, String roomId) {
		mydb.execSQL("update roomDetail set no_disturb = ? where roomId = ?",
				new Object[] { noDisturb, roomId });
	}

	public List<String> getRoomTopList() {
		// is_top is a text column compared with the number 1. SQLite applies the column's text
		// affinity to the literal, so rows stored as "1" by updateRoomTop match.
		String querySql = "select roomId from roomDetail where is_top = 1";
		List<String> queryDataList = ObjectFactory.newArrayList();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, null);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				do {
					queryDataList.add(dataCursor.getString(0));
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

	public List<String> getNoDisturbList() {
		// Same affinity rule as getRoomTopList, applied to no_disturb.
		String querySql = "select roomId from roomDetail where no_disturb = 1";
		List<String> queryDataList = ObjectFactory.newArrayList();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, null);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				do {
					queryDataList.add(dataCursor.getString(0));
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

	public Map<String, String> getRoomDetail(String roomId) {
		String querySql = "select * from roomDetail where roomId = ?";
		// Empty map when the room has no detail row.
		return queryOneDataBySql(querySql, new String[] { roomId });
	}

	/**
	 * 查询所有聊天室
	 */
	public List<Map<String, String>> getChatRoomList() {
		String sql = "select * from ChatRoom";
		return queryDataBySql(sql);
	}

	public void delChatRoom() {
		// Removes every room row, unlike the overload below, which deletes one room.
		mydb.execSQL("delete from ChatRoom");
	}

	public void delChatRoom(String roomId) {
		String sql = "delete from ChatRoom where roomId = ?";
		mydb.execSQL(sql, new Object[] { roomId });
	}

	/**
	 * 查询所有工作台列表
	 */
	public List<Map<String, String>> getWorkbenchList() {
		String sql = "select * from workbench";
		return queryDataBySql(sql);
	}

	public long saveSingleChat(Map<String, Object> contentMap) {
		// Upserts by messageId, so a message saved twice leaves one row. subtwo is not in the
		// list, so a re-saved message loses the audio-read flag set by updateSingleCharAudiosRead.
		ContentValues chatValue = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "messageId", "roomType",
				"senderId", "senderName", "senderIcon", "content", "state",
				"messageType", "sentTime" };
		for (String mapKey : dataColumn) {
			chatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("ChatTable", null, chatValue);
	}

	public void deleteSingleChat(String messageId) {
		String sql = "delete from ChatTable where messageId = ?";
		mydb.execSQL(sql, new Object[] { messageId });
	}

	public void deleteGroupChat(String messageId) {
		String sql = "delete from GroupChatTable where messageId = ?";
		mydb.execSQL(sql, new Object[] { messageId });
	}

	public void deleteServiceMessage(String conversation) {
		// Matches roomId, not messageId, so it clears all server messages of one conversation.
		String sql = "delete from serverMessage where roomId = ?";
		mydb.execSQL(sql, new Object[] { conversation });
	}

	public long saveGroupChat(Map<String, Object> contentMap) {
		ContentValues groupChatValue = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "messageId", "roomType",
				"senderId", "senderName", "senderIcon", "content", "state",
				"messageType", "sentTime" };
		for (String mapKey : dataColumn) {
			groupChatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("GroupChatTable", null, groupChatValue);
	}

	public long saveServerMessage(Map<String, Object> contentMap) {
		// The table created as serverMessage is reached despite the different case. Upserts by
		// messageId.
		ContentValues serverMessageMap = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "roomType",
				"messageType", "messageId", "senderId", "senderName",
				"from_avatar", "content" };
		for (String mapKey : dataColumn) {
			serverMessageMap.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("ServerMessage", null, serverMessageMap);
	}

	public long saveNewsMessage(Map<String, Object> contentMap) {
		// Upserts by messageId. isread is not in the list, so a re-saved news item comes back with
		// isread unset.
		ContentValues newsMessageMap = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "messageId",
				"messageType", "senderId", "senderName", "senderIcon",
				"sentTime", "content", "roomType", "state" };
		for (String mapKey : dataColumn) {
			newsMessageMap.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("NewsMessage", null, newsMessageMap);
	}

	public void deleteNewsMessage(String messageId) {
		String sql = "delete from NewsMessage where messageId = ?";
		mydb.execSQL(sql, new Object[] { messageId });
	}

	public void deleteChatInGroup(String roomId) {
		String sql = "delete from GroupChatTable where roomId = ?";
		mydb.execSQL(sql, new Object[] { roomId });
	}

	public List<Map<String, Object>> queryChats(String roomId, String sendTime,
			int top) {
		// Pages backwards through a room's messages, newest first. A sendTime of "" or "0" returns
		// the latest top rows; any other value returns rows strictly older than it, so passing the
		// oldest sentTime of one page fetches the next. sentTime is text and compared as text, so
		// values need a uniform format and width to order correctly. Every column, key included,
		// comes back as a string.
		String chatSql = null;
		String[] selectionArgs = null;
		if (!"".equals(sendTime) && !"0".equals(sendTime)) {
			chatSql = "select * from ChatTable where roomId=? and sentTime<?"
					+ " order by sentTime desc limit " + top;
			selectionArgs = new String[] { roomId, sendTime };
		} else {
			chatSql = "select * from ChatTable where roomId = ?"
					+ " order by sentTime desc limit " + top;
			selectionArgs = new String[] { roomId };
		}
		List<Map<String, Object>> queryDataList = ObjectFactory.newArrayList();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(chatSql, selectionArgs);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				do {
					Map<String, Object> contactMap = ObjectFactory
							.newHashMap();
					for (String columnName : columns) {
						contactMap.put(columnName, dataCursor
								.getString(dataCursor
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

	public List<Map<String, Object>> queryNewsMessage(String roomId,
			String sendTime, int top) {
		// Same paging rule as queryChats, applied to NewsMessage.
		String chatSql = null;
		String[] selectionArgs = null;
		if (!"".equals(sendTime) && !"0".equals(sendTime)) {
			chatSql = "select * from NewsMessage where roomId=? and sentTime<?"
					+ " order by sentTime desc limit " + top;
			selectionArgs = new String[] { roomId, sendTime };
		} else {
			chatSql = "select * from NewsMessage where roomId = ?"
					+ " order by sentTime desc limit " + top;
			selectionArgs = new String[] { roomId };
		}
		List<Map<String, Object>> queryDataList = ObjectFactory.newArrayList();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(chatSql, selectionArgs);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				do {
					Map<String, Object> contactMap = ObjectFactory
							.newHashMap();
					for (String columnName : columns) {
						contactMap.put(columnName, dataCursor
								.getString(dataCursor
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

	public void delOlderChatData(String roomId, String sendTime) {
		// Deletes a room's messages whose sentTime is below sendTime, compared as text like the
		// paging queries.
		mydb.execSQL("delete from ChatTable where roomId = ? and sentTime <?",
				new Object[] { roomId, sendTime });
	}

	public void updateAllChatRead(String roomId) {
		// Resetting to '0' makes getOneRoomUnread return 0 and removes the room's share from
		// getChatRoomUnread's sum.
		String sql = "update ChatRoom set unread = '0' where roomId = ?";
		mydb.execSQL(sql, new Object[] { roomId });
	}

	public List<Map<String, Object>> queryGroupChats(String roomId,
			String sendTime, int top) {
		Cursor dataCursor = null;
		List<Map<String, Object>> groupChatList = ObjectFactory.newArrayList();
		String querySql = null;
		String[] selectionArgs = null;
		// Unlike queryChats, this uses sentTime <= sendTime, so a row whose sentTime equals
		// sendTime is included. The limit value is written inside quotes in the SQL.
		if (!"".equals(sendTime) && !"0".equals(sendTime)) {
			querySql = "select * from GroupChatTable  where roomId=? and sentTime<=?"
					+ " order by sentTime desc limit '" + top + "'";
			selectionArgs = new String[] { roomId, sendTime };
		} else {
			querySql = "select * from GroupChatTable  where roomId=?"
					+ " order by sentTime desc limit '" + top + "'";
			selectionArgs = new String[] { roomId };
		}
		try {
			dataCursor = mydb.rawQuery(querySql, selectionArgs);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				do {
					Map<String, Object> contactMap = ObjectFactory
							.newHashMap();
					for (String columnName : columns) {
						contactMap.put(columnName, dataCursor
								.getString(dataCursor
										.getColumnIndex(columnName)));
					}
					groupChatList.add(contactMap);
				} while (dataCursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return groupChatList;
	}

	public void delOlderGroupChatData(String roomId, String sendTime) {
		mydb.execSQL(
				"delete from GroupChatTable where roomId = ? and sentTime <?",
				new Object[] { roomId, sendTime });
	}

	public long updateSingleCharAudiosRead(String key) {
		ContentValues cv = new ContentValues(); // 实例化ContentValues
		cv.put("subtwo", 1); // 添加要更改的字段及内容
		// key is the ChatTable primary key, so at most one row changes. The return is the number
		// of rows updated: 0 for an unknown key.
		return mydb.update("ChatTable", cv, "key = ?", new String[] { key });
	}

	public long updateGroupCharAudiosRead(String key) {
		ContentValues cv = new ContentValues(); // 实例化ContentValues
		cv.put("subtwo", 1); // 添加要更改的字段及内容
		// Same as updateSingleCharAudiosRead, applied to GroupChatTable.
		return mydb.update("GroupChatTable", cv, "key = ?",
				new String[] { key });
	}

	public void saveGroup(Map<String, String> groupMap) {
		// Unlike the other savers, this copies every key in the map, so each key must be a column
		// of groupTable. Otherwise replace fails and returns -1, which is ignored here.
		ContentValues groupValue = new ContentValues();
		Set<String> mKeys = groupMap.keySet();
		for (String mapKey : mKeys) {
			groupValue.put(mapKey, MapUtil.getString(groupMap, mapKey));
		}
		mydb.replace("groupTable", null, groupValue);
	}

	/**
	 * 获取所有群列表
	 */
	public List<Map<String, String>> getGroupList() {
		String sql = "select * from groupTable";
		return queryDataBySql(sql);
	}

	public void saveGroups(List<Map<String, String>> groupList) {
		// Saves one row per map, each in its own statement, with no enclosing transaction.
		for (Map<String, String> groupMap : groupList) {
			saveGroup(groupMap);
		}
	}

	public void deleteGroup(String roomId) {
		// groupTable identifies rooms by room_id rather than roomId.
		mydb.execSQL("delete from groupTable where  room_id = ?",
				new Object[] { roomId });
	}

	public boolean updateRoomName(String groupName, String roomId) {
		ContentValues values = new ContentValues();
		values.put("name", groupName);
		String[] whereArgs = { roomId };
		// The method returns true whether or not any row matched roomId.
		mydb.update("roomDetail", values, "roomId=?", whereArgs);
		return true;
	}

	public void delRoomDetail(String roomId) {
		mydb.execSQL("delete from roomDetail where roomId = ?",
				new Object[] { roomId });
	}

	public Map<String, String> selectGroupById(String roomId) {
		// Empty map when no group row has that room_id.
		String groupSql = "select * from groupTable where room_id = ?";
		return queryOneDataBySql(groupSql, new String[] { roomId });
	}

	public void saveRoomContact(Map<String, String> contactMap) {
		// Upserts on the (roomId, memberId) index.
		ContentValues roomContactValue = new ContentValues();
		String[] dataColumn = new String[] { "roomId", "memberId", "name",
				"icon" };
		for (String mapKey : dataColumn) {
			roomContactValue.put(mapKey, MapUtil.getString(contactMap, mapKey));
		}
		mydb.replace("roomContact", null, roomContactValue);
	}

	public Map<String, String> getRoomContact(String roomId, String memberId) {
		String sql = "select * from roomContact where roomId = ? and memberId = ?";
		return queryOneDataBySql(sql, new String[] { roomId, memberId });
	}

	public void deleteRoomContact(String roomId, String userId) {
		String sql = "delete from roomContact where roomId = ? and memberId = ?";
		mydb.execSQL(sql, new Object[] { roomId, userId });
	}

	public List<Map<String, String>> getRoomContacts(String roomId) {
		String sql = "select * from roomContact where roomId = ?";
		return queryDataBySql(sql, roomId);
	}

	public Map<String, Object> getRoomContactDetail(String roomId) {
		// Builds a map from memberId to row for one room, e.g. members a and b give {a: {...}, b:
		// {...}}. Each row map still contains memberId too. Within one room the unique index keeps
		// memberIds distinct, so no entry is overwritten.
		Map<String, Object> contactsMap = ObjectFactory.newHashMap();
		String sql = "select * from roomContact where roomId = ?";
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(sql, new String[] { roomId });
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				do {
					Map<String, String> contactMap = new HashMap<String, String>();
					String userId = "";
					for (String columnName : columns) {
						if ("memberId".equals(columnName)) {
							userId = dataCursor.getString(dataCursor
									.getColumnIndex(columnName));
						}
						contactMap.put(
								columnName,
								dataCursor.getString(dataCursor
										.getColumnIndex(columnName)));
					}
					contactsMap.put(userId, contactMap);
				} while (dataCursor.moveToNext());
			}
		} catch (Exception e) {
		} finally {
			if (dataCursor != null) {
				dataCursor.close();
			}
		}
		return contactsMap;
	}

	public void delRoomContactUser(String memberId) {
		// Removes the member from every room, unlike deleteRoomContact(roomId, userId).
		String sql = "delete from roomContact where memberId = ?";
		mydb.execSQL(sql, new Object[] { memberId });
	}

	public void deleteRoomContact(String roomId) {
		String sql = "delete from roomContact where roomId = ?";
		mydb.execSQL(sql, new Object[] { roomId });
	}

	public void deleteAllWorkbench() {
		String sql = "delete from workbench";
		mydb.execSQL(sql);
	}

	public void saveWorkbenchs(List<Map<String, String>> workbenchList) {
		// Each map is saved separately, so a later map with the same businessId replaces an
		// earlier one.
		for (Map<String, String> workbenchMap : workbenchList) {
			saveWorkbench(workbenchMap);
		}
	}

	public long saveWorkbench(Map<String, String> contentMap) {
		// Upserts by businessId.
		ContentValues chatValue = new ContentValues();
		String[] dataColumn = new String[] { "businessId", "name", "message",
				"icon", "url" };
		for (String mapKey : dataColumn) {
			chatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("workbench", null, chatValue);
	}

	public long saveWorkbenchItem(Map<String, String> contentMap) {

		// Upserts by businessId and replaces the whole row, including status.
		ContentValues chatValue = new ContentValues();
		String[] dataColumn = new String[] { "businessId", "itemsort", "name",
				"icon", "url", "groupName", "status", "groupsort" };
		for (String mapKey : dataColumn) {
			chatValue.put(mapKey, MapUtil.getString(contentMap, mapKey));
		}
		return mydb.replace("workbenchitem", null, chatValue);
	}

	public void updateWorkbenchItemToY(String businessId) {
		// Rows with status Y are read by getWorkItem and rows with N by getWorkItemMore; any other
		// value appears in neither list.
		String sql = "update workbenchitem set status = 'Y' where businessId = ?";
		mydb.execSQL(sql, new Object[] { businessId });
	}

	public void updateWorkbenchItemToN(String businessId) {
		String sql = "update workbenchitem set status = 'N' where businessId = ?";
		mydb.execSQL(sql, new Object[] { businessId });
	}

	public Map<String, String> queryWorkItem(String businessId) {
		String sql = "select * from workbenchitem  where businessId = ?";
		return queryOneDataBySql(sql, new String[] { businessId });
	}

	// 取状态为已经添加的数据
	public List<Map<String, Object>> getWorkItem() {
		// Groups rows by groupName and removes that key from each item map, e.g. rows A(g1),
		// B(g2), C(g1) become g1 [A, C] and g2 [B]. A group's groupsort is taken from its first
		// row in query order. Items are sorted by itemsort and groups by groupsort, both compared
		// as strings, so "10" sorts before "9". Every row needs a non-null itemsort, since
		// compareTo is called on it.
		String sql = "select * from workbenchitem where status = 'Y' ";
		List<Map<String, String>> workItem = queryDataBySql(sql);
		Map<String, List<Map<String, String>>> groupedItems = new HashMap<String, List<Map<String, String>>>();
		for (Map<String, String> item : workItem) {
			String groupName = item.remove("groupName");
			List<Map<String, String>> items = groupedItems.get(groupName);
			if (items == null) {
				items = new LinkedList<Map<String, String>>();
				groupedItems.put(groupName, items);
			}
			items.add(item);
		}
		List<Map<String, Object>> workItems = new LinkedList<Map<String, Object>>();
		for (Map.Entry<String, List<Map<String, String>>> groupedItem : groupedItems
				.entrySet()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("groupName", groupedItem.getKey());
			List<Map<String, String>> wi = groupedItem.getValue();
			// wi.get(0) always exists because a group list is created only when its first item is
			// added.
			String groupsort = MapUtil.getString(wi.get(0), "groupsort");
			item.put("groupsort", groupsort);
			Collections.sort(wi, new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> lhs,
						Map<String, String> rhs) {
					return lhs.get("itemsort").compareTo(rhs.get("itemsort"));
				}
			});
			item.put("businesses", wi);
			workItems.add(item);
		}
		Collections.sort(workItems, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return ((String) lhs.get("groupsort")).compareTo((String) rhs
						.get("groupsort"));
			}
		});
		return workItems;
	}

	// 取状态为更多的数据
	public List<Map<String, Object>> getWorkItemMore() {
		// Same grouping and sorting as getWorkItem, over rows with status N.
		String sql = "select * from workbenchitem where status = 'N' ";
		List<Map<String, String>> workItem = queryDataBySql(sql);
		Map<String, List<Map<String, String>>> groupedItems = new HashMap<String, List<Map<String, String>>>();
		for (Map<String, String> item : workItem) {
			String groupName = item.remove("groupName");
			List<Map<String, String>> items = groupedItems.get(groupName);
			if (items == null) {
				items = new LinkedList<Map<String, String>>();
				groupedItems.put(groupName, items);
			}
			items.add(item);
		}
		List<Map<String, Object>> workItems = new LinkedList<Map<String, Object>>();
		for (Map.Entry<String, List<Map<String, String>>> groupedItem : groupedItems
				.entrySet()) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("groupName", groupedItem.getKey());
			List<Map<String, String>> wi = groupedItem.getValue();
			String groupsort = MapUtil.getString(wi.get(0), "groupsort");
			item.put("groupsort", groupsort);
			Collections.sort(wi, new Comparator<Map<String, String>>() {
				@Override
				public int compare(Map<String, String> lhs,
						Map<String, String> rhs) {
					return lhs.get("itemsort").compareTo(rhs.get("itemsort"));
				}
			});
			item.put("businesses", wi);
			workItems.add(item);
		}
		Collections.sort(workItems, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return ((String) lhs.get("groupsort")).compareTo((String) rhs
						.get("groupsort"));
			}
		});
		return workItems;
	}

	public void delWorkBenchItem() {
		mydb.execSQL("delete from workbenchitem");
	}

	/**
	 * 查询不需要排序分组的数据
	 */
	public List<Map<String, String>> getAllWorkItem() {
		// Rows keep their groupName key and come back in query order.
		String sql = "select * from workbenchitem";
		return queryDataBySql(sql);
	}

	public boolean getWorkBenchUnread() {
		// True when at least one workbench row has message stored as the text 'true'.
		Map<String, String> conditionMap = ObjectFactory.newHashMap();
		conditionMap.put("message", "true");
		long count = getDataCount("workbench", conditionMap);
		return count > 0;
	}

	public void saveGroupContacts(List<Map<String, String>> groupList) {
		// Same as saveGroups: each map goes to groupTable through saveGroup.
		for (Map<String, String> groupMap : groupList) {
			saveGroup(groupMap);
		}
	}

	public Map<String, String> queryOneDataBySql(String querySql) {
		// Entry point for SQL without placeholders.
		return queryOneDataBySql(querySql, null);
	}

	// selectionArgs bind the '?' placeholders in querySql
	private Map<String, String> queryOneDataBySql(String querySql,
			String[] selectionArgs) {
		// Only the first row is read. An empty map means either no row or a failed query, since
		// exceptions are swallowed.
		Map<String, String> queryData = ObjectFactory.newHashMap();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, selectionArgs);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				for (String columnName : columns) {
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

	private List<Map<String, String>> queryDataBySql(String querySql,
			String... selectionArgs) {
		// When called with no varargs, selectionArgs is an empty array, which rawQuery accepts for
		// SQL without placeholders. Returns one map per row, with every column read through
		// getString.
		List<Map<String, String>> queryDataList = ObjectFactory.newArrayList();
		Cursor dataCursor = null;
		try {
			dataCursor = mydb.rawQuery(querySql, selectionArgs);
			if (dataCursor != null && dataCursor.moveToFirst()) {
				String[] columns = dataCursor.getColumnNames();
				do {
					Map<String, String> contactMap = new HashMap<String, String>();
					for (String columnName : columns) {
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

	private long getDataCount(String table, Map<String, String> conditions) {
		long count = 0;
		// Builds one WHERE clause joined by and, e.g. workbench with {message: true} gives SELECT
		// count(*) FROM workbench where message = 'true'. Values are written into the SQL text
		// inside single quotes. Unlike the other readers it catches nothing, so a query error
		// reaches the caller.
		String countSql = "SELECT count(*) FROM " + table;
		Set<String> keys = conditions.keySet();
		int mCount = 0;
		for (String mKey : keys) {
			if (mCount == 0) {
				countSql = countSql + " where " + mKey + " = '"
						+ conditions.get(mKey) + "' ";
			} else {
				countSql = countSql + " and " + mKey + " = '"
						+ conditions.get(mKey) + "' ";
			}
			mCount++;
		}
		Cursor c = mydb.rawQuery(countSql, null);
		// count(*) always yields one row, and an empty table or no match gives 0.
		if (c.moveToFirst()) {
			count = c.getLong(0);
		}
		c.close();
		return count;
	}
}
