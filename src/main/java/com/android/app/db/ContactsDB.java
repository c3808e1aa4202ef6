/*
 * Local cache of the corporate address book: contacts in corp_user, departments in corp_department
 * and membership links in corp_department_user, all in one SQLite file per corpId_memberId user.
 * getInstance opens that file into a static database that every method uses, so it must run before
 * any query. clearContactDb makes the next getInstance reopen the file for whoever is then logged
 * in. Read methods turn cursor rows into maps from column name to string value, and department
 * counts walk the tree recursively through parent links.
 */
package com.android.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.app.manager.UserInfoManager;
import com.android.custom.MainApp;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The SQLiteOpenHelper base is built with the name "guc_cach" and the app version code, but every
 * query below runs on the static database field, not on the helper's own connection.
 */
public class ContactsDB extends SQLiteOpenHelper {

	/**
	 * Connection to the per-user contacts file, opened once in getInstance and shared by every
	 * method of the class.
	 */
	private static SQLiteDatabase database;
	/**
	 * Singleton returned by getInstance; while it is non-null, later calls return it without
	 * reopening the file, even if the user has changed.
	 */
	private static ContactsDB mDataBase;
	// corpId _ memberId of the current user
	private static String contactVersionKey;

	/**
	 * The key is rebuilt from the current user info on every call, but it only reaches the file
	 * path when mDataBase is null. For example corpId "7" and memberId "42" give "7_42", which is
	 * appended directly to the files directory path and followed by /contacts.sqlite.
	 */
	public static ContactsDB getInstance(Context context) {
		
		contactVersionKey = new StringBuilder(String.valueOf(MapUtil
				.getString(UserInfoManager.getInstance().getUserInfo(), "corpId")))
				.append("_").append(MapUtil.getString(UserInfoManager.getInstance()
						.getUserInfo(), "memberId")).toString();
		
		// File opening and index creation happen only on the first call after startup or after
		// clearContactDb.
		if (mDataBase == null) {
			String filePath = new StringBuilder(String.valueOf(MainApp
					.getApp().getApplicationContext().getFilesDir()
					.getAbsolutePath())).append(contactVersionKey)
					.append("/contacts.sqlite").toString();
			database = MainApp.getApp().openOrCreateDatabase(filePath,
					Context.MODE_PRIVATE, null);
			mDataBase = new ContactsDB(context.getApplicationContext(),
					"guc_cach");
			// The unique index on contactId lets replace in updateContact overwrite the existing
			// row for a contact instead of adding a second one.
			String contact_indexs = "CREATE UNIQUE INDEX if not exists corp_user_index on corp_user(contactId)";
			String corp_department_indexs = "CREATE UNIQUE INDEX if not exists corp_department_index on corp_department(deptId)";
			// Failures, such as a table not existing yet, are swallowed so the singleton is still
			// returned.
			try {
				database.execSQL(contact_indexs);
				database.execSQL(corp_department_indexs);
			} catch (Exception e) {
			}
		}
		return mDataBase;
	}

	private ContactsDB(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	private ContactsDB(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * The version comes from the app's version code; Integer.parseInt throws NumberFormatException
	 * if that code is not a plain integer.
	 */
	private ContactsDB(Context context, String name) {
		this(context, name, null, Integer.parseInt(Utils.getVersionCode(context)));
	}

	/**
	 * Creates no tables; the queries below rely on the tables already existing in the file opened
	 * by getInstance.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	public SQLiteDatabase getDataBase() {
		return database;
	}

	/**
	 * Nothing is migrated when the version code rises.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Only drops the singleton reference; the next getInstance call opens the file for the user
	 * logged in at that time and replaces database.
	 */
	public void clearContactDb() {
		mDataBase = null;
	}

	/**
	 * The current user's corpId, bound as the spcode filter in getGroupUsers.
	 */
	private String getUserSpCode() {
		return MapUtil.getString(UserInfoManager.getInstance().getUserInfo(),
				"corpId");
	}

	/**
	 * Returns gender, avatar and name of the first contact with this memberId, keyed by column
	 * name, or an empty map when no row matches.
	 */
	public HashMap<String, String> getAvatarInfo(String memberId) {
		HashMap<String, String> userAvastar = new HashMap<String, String>();

		String sql = "select gender,avatar,name from corp_user where memberId = ?";
		Cursor cursorAvatar = database.rawQuery(sql, new String[] { String.valueOf(memberId) });

		if (cursorAvatar != null && cursorAvatar.moveToFirst()) {
			String[] column = cursorAvatar.getColumnNames();
			for (String columnName : column) {
				userAvastar.put(columnName, cursorAvatar.getString(cursorAvatar
						.getColumnIndex(columnName)));
			}
			cursorAvatar.close();
			return userAvastar;
		} else {

			return userAvastar;
		}

	}

	/**
	 * Every contact as a column-to-value map, sorted by pinyin; an empty table gives an empty
	 * list.
	 */
	public List<Map<String, String>> getAllContact() {
		List<Map<String, String>> contactsList = ObjectFactory.newArrayList();
		String sql = "SELECT * from corp_user order by pinyin asc";
		Cursor contactCursor = database.rawQuery(sql, null);

		if (contactCursor != null && contactCursor.moveToFirst()) {

			do {
				HashMap<String, String> contactMap = ObjectFactory.newHashMap();
				String[] column = contactCursor.getColumnNames();

				for (String mKey : column) {
					contactMap.put(mKey, contactCursor.getString(contactCursor
							.getColumnIndex(mKey)));
				}
				contactsList.add(contactMap);

			} while (contactCursor.moveToNext());

			return contactsList;
		} else {
			return contactsList;
		}

	}

	/**
	 * Same as getAllContact, but leaves out contacts whose memberId is null or empty.
	 */
	public List<Map<String, String>> getnotNULLContact() {
		List<Map<String, String>> contactsList = ObjectFactory.newArrayList();
		String sql = "SELECT * from corp_user where memberId is not null and memberId !='' order by pinyin asc";

		Cursor contactCursor = database.rawQuery(sql, null);

		if (contactCursor != null && contactCursor.moveToFirst()) {

			do {
				HashMap<String, String> contactMap = ObjectFactory.newHashMap();
				String[] column = contactCursor.getColumnNames();

				for (String mKey : column) {
					contactMap.put(mKey, contactCursor.getString(contactCursor
							.getColumnIndex(mKey)));
				}

				contactsList.add(contactMap);

			} while (contactCursor.moveToNext());

			return contactsList;

		} else {
			return contactsList;
		}

	}

	/**
	 * Row count of corp_user as a decimal string; the empty condition map makes getDataCount count
	 * the whole table.
	 */
	public String getContactsCount() {
		String table = "corp_user";
		Map<String, String> conditions = new HashMap<String, String>();
		return getDataCount(table, conditions) + "";
	}

	/**
	 * Builds a count query whose WHERE clause ANDs one equality per map key; keys go into the SQL
	 * text and values are bound as arguments. For example {deptId: "5"} on corp_department_user
	 * gives "SELECT count(*) FROM corp_department_user where deptId = ? " with args ["5"]; an
	 * empty map counts every row.
	 */
	private long getDataCount(String table, Map<String, String> conditions) {
		long count = 0;
		String countSql = "SELECT count(*)" + " FROM " + table;
		Set<String> keys = conditions.keySet();
		List<String> args = ObjectFactory.newArrayList();
		int mCount = 0;
		for (String mKey : keys) {
			if (mCount == 0) {
				countSql += " where " + mKey + " = ? ";
			} else {
				countSql += " and " + mKey + " = ? ";
			}
			args.add(String.valueOf(conditions.get(mKey)));
			mCount++;
		}
		// Argument order matches the placeholders because each key's clause and value are appended
		// in the same loop pass.
		Cursor cursor = database.rawQuery(countSql, args.toArray(new String[0]));
		if (cursor.moveToFirst()) {
			count = cursor.getLong(0);
		}
		cursor.close();
		return count;
	}

	/**
	 * Top-level departments, meaning those whose parent is null or empty, ordered by pinyin.
	 */
	public List<Map<String, String>> getAllGroups() {

		List<Map<String, String>> groupList = ObjectFactory.newArrayList();
		String sql = "select * from corp_department where parent is null or parent = '' order by pinyin asc";
		Cursor groupCursor = database.rawQuery(sql, null);

		if (groupCursor != null && groupCursor.moveToFirst()) {

			do {
				HashMap<String, String> contactMap = ObjectFactory.newHashMap();
				String[] column = groupCursor.getColumnNames();

				for (String mKey : column) {
					contactMap.put(mKey, groupCursor.getString(groupCursor
							.getColumnIndex(mKey)));
				}

				groupList.add(contactMap);

			} while (groupCursor.moveToNext());

		}
		groupCursor.close();
		return groupList;
	}

	/**
	 * Counts the departments below groupId: its direct children by parent_id, plus, recursively,
	 * the children of each child. For example, if A has children B and C and B has child D, A
	 * gives 2 + (1 + 0) + 0 = 3. The recursion ends only when a department has no children.
	 */
	public int getGroupUsers(String groupId) {

		int numbers = 0;
		String table = "corp_department";
		Map<String, String> conditions = new HashMap<String, String>();
		// 父部门下的子部门
		conditions.put("parent_id", groupId);
		numbers += getDataCount(table, conditions);

		String sql = "select group_id from corp_department where parent_id = ?"
				+ " and spcode = ?";
		// The recursion follows only child rows in the current user's spcode, while the direct
		// count above has no spcode filter.
		Cursor userCursor = database.rawQuery(sql, new String[] {
				String.valueOf(groupId), String.valueOf(getUserSpCode()) });
		if (userCursor != null && userCursor.moveToFirst()) {
			do {
				String id = userCursor.getString(0);
				numbers += getGroupUsers(id);
			} while (userCursor.moveToNext());

		}
		userCursor.close();
		return numbers;
	}

	/**
	 * Contacts marked as favourites (stared = 'Y'), ordered by pinyin.
	 */
	public List<Map<String, String>> getCollectList() {

		List<Map<String, String>> favoriteList = ObjectFactory.newArrayList();
		String sql = "select * from corp_user where stared = 'Y' ORDER BY pinyin asc";
		Cursor favoriteCursor = database.rawQuery(sql, null);
		if (favoriteCursor != null && favoriteCursor.moveToFirst()) {

			do {
				Map<String, String> favoriteMap = ObjectFactory.newHashMap();
				String[] column = favoriteCursor.getColumnNames();
				for (String mKey : column) {
					favoriteMap.put(mKey, favoriteCursor.getString(favoriteCursor
							.getColumnIndex(mKey)));
				}
				favoriteList.add(favoriteMap);
			} while (favoriteCursor.moveToNext());

		}

		favoriteCursor.close();
		return favoriteList;
	}

	/**
	 * Marks the contact as a favourite. It returns false only if execSQL throws, so an unknown
	 * contactId still returns true.
	 */
	public boolean setStart(String contactId) {
		try {
			String sql = "update corp_user set stared = 'Y' where contactId = ?";
			database.execSQL(sql, new Object[] { String.valueOf(contactId) });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Clears the favourite mark by setting stared to 'N'; it follows the same return rule as
	 * setStart.
	 */
	public boolean unsetStart(String contactId) {
		try {
			String sql = "update corp_user set stared = 'N' where contactId = ?";
			database.execSQL(sql, new Object[] { String.valueOf(contactId) });
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * True when at least one row has this contactId and stared = 'Y'. A query failure is logged
	 * and yields false, and the cursor is closed in every case.
	 */
	public boolean isCollect(String contactId) {
		Cursor cursor = null;
		try {
			boolean isCollect = false;
			String sql = "select * from corp_user where contactId = ? and stared = 'Y'";
			cursor = database.rawQuery(sql, new String[] { String.valueOf(contactId) });
			if (cursor != null && cursor.getCount() > 0) {
				isCollect = true;
			}
			return isCollect;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * First corp_user row for contactId, as a map. An empty id returns an empty map without
	 * querying; a null id is bound as the text "null".
	 */
	public Map<String, String> selectContactById(String contactId) {
		Map<String, String> contactMap = ObjectFactory.newHashMap();

		if (!"".equals(contactId)) {
			String sql = "select * from corp_user where contactId = ?";
			Cursor ContactsCursor = database.rawQuery(sql, new String[] { String.valueOf(contactId) });

			if (ContactsCursor != null && ContactsCursor.moveToFirst()) {
				String[] column = ContactsCursor.getColumnNames();
				for (String mKey : column) {
					contactMap.put(mKey, ContactsCursor.getString(ContactsCursor
							.getColumnIndex(mKey)));
				}

			}
			ContactsCursor.close();
		}

		return contactMap;
	}

	/**
	 * Same lookup as selectContactById, keyed on memberId.
	 */
	public Map<String, String> selectContactBymemberId(String memberId) {
		Map<String, String> contactMap = ObjectFactory.newHashMap();

		if (!"".equals(memberId)) {
			String sql = "select * from corp_user where memberId = ?";
			Cursor ContactsCursor = database.rawQuery(sql, new String[] { String.valueOf(memberId) });

			if (ContactsCursor != null && ContactsCursor.moveToFirst()) {
				String[] column = ContactsCursor.getColumnNames();
				for (String mKey : column) {
					contactMap.put(mKey, ContactsCursor.getString(ContactsCursor
							.getColumnIndex(mKey)));
				}

			}
			ContactsCursor.close();
		}

		return contactMap;
	}

	/**
	 * Resolves a member to a department in three lookups: memberId to the contact's contactId,
	 * that contactId to the first corp_department_user link, and its deptId to the corp_department
	 * row. Returns that department row, which is empty when the last lookup matches nothing; an
	 * empty memberId returns an empty map at once.
	 */
	public Map<String, String> selectDeptBymemberId(String memberId) {
		Map<String, String> contactMap = ObjectFactory.newHashMap();

		if (!"".equals(memberId)) {
			String sql = "select * from corp_user where memberId = ?";
			Cursor ContactsCursor = database.rawQuery(sql, new String[] { String.valueOf(memberId) });

			if (ContactsCursor != null && ContactsCursor.moveToFirst()) {
				String[] column = ContactsCursor.getColumnNames();
				for (String mKey : column) {
					contactMap.put(mKey, ContactsCursor.getString(ContactsCursor
							.getColumnIndex(mKey)));
				}

			}
			ContactsCursor.close();

			//在看看关联到部门里面
			String contactId = MapUtil.getString(contactMap, "contactId");

			Map<String, String> contactDeptMap = ObjectFactory.newHashMap();

			sql = "select * from corp_department_user where contactId = ?";
			ContactsCursor = database.rawQuery(sql, new String[] { String.valueOf(contactId) });
			if (ContactsCursor != null && ContactsCursor.moveToFirst()) {
				String[] column = ContactsCursor.getColumnNames();
				for (String mKey : column) {
					contactDeptMap.put(mKey, ContactsCursor.getString(ContactsCursor
							.getColumnIndex(mKey)));
				}

			}
			ContactsCursor.close();

			String deptId = MapUtil.getString(contactDeptMap, "deptId");

			Map<String, String> deptMap = ObjectFactory.newHashMap();

			sql = "select * from corp_department where deptId = ?";
			ContactsCursor = database.rawQuery(sql, new String[] { String.valueOf(deptId) });

			if (ContactsCursor != null && ContactsCursor.moveToFirst()) {
				String[] column = ContactsCursor.getColumnNames();
				for (String mKey : column) {
					deptMap.put(mKey, ContactsCursor.getString(ContactsCursor
							.getColumnIndex(mKey)));
				}

			}
			ContactsCursor.close();


			return deptMap;

		}

		return contactMap;
	}

	/**
	 * First contact whose mobile equals the given value exactly; an empty value returns an empty
	 * map.
	 */
	public Map<String, String> selectContactByMobile(String mobile) {
		Map<String, String> contactMap = ObjectFactory.newHashMap();

		if (!"".equals(mobile)) {
			String sql = "select * from corp_user where mobile = ?";
			Cursor ContactsCursor = database.rawQuery(sql, new String[] { String.valueOf(mobile) });

			if (ContactsCursor != null && ContactsCursor.moveToFirst()) {
				String[] column = ContactsCursor.getColumnNames();
				for (String mKey : column) {
					contactMap.put(mKey, ContactsCursor.getString(ContactsCursor
							.getColumnIndex(mKey)));
				}

			}
			ContactsCursor.close();
		}

		return contactMap;
	}

	/**
	 * Reads only the first department whose parent is parentId. Besides its columns, the map holds
	 * "allcontact", the getGroupUsers count for that row's group_id.
	 */
	public Map<String, String> selectGroupById(String parentId) {

		Map<String, String> groupMap = ObjectFactory.newHashMap();
		String sql = "select * from corp_department where parent = ?";
		Cursor groupCursor = database.rawQuery(sql, new String[] { String.valueOf(parentId) });
		if (groupCursor.getCount() > 0 && groupCursor.moveToFirst()) {
			String[] column = groupCursor.getColumnNames();
			for (String mKey : column) {
				String departCount = getGroupUsers(groupCursor
						.getString(groupCursor.getColumnIndex("group_id")))
						+ "";
				groupMap.put("allcontact", departCount);
				groupMap.put(mKey, groupCursor.getString(groupCursor
						.getColumnIndex(mKey)));
			}
		}

		groupCursor.close();
		return groupMap;
	}

	/**
	 * Sets the avatar of every contact with this memberId; a null argument is bound as the text
	 * "null".
	 */
	public void updateUserAvatar(String avatar, String memberId) {
		String sql = "update corp_user set avatar = ? where memberId = ?";

		database.execSQL(sql, new Object[] { String.valueOf(avatar), String.valueOf(memberId) });
	}

	/**
	 * Direct child departments of parendId, ordered by pinyin. When the loop reaches the deptId
	 * column, it also adds children_count, the number of departments whose parent is that id, and
	 * user_count, the recursive member count from getDepartUserCount.
	 */
	public List<Map<String, String>> selectChildGroup(String parendId) {
		List<Map<String, String>> childGroupList = ObjectFactory.newArrayList();
		String sql = "select * from corp_department where parent = ? order by pinyin asc";

		Cursor chrldGroupCursor = database.rawQuery(sql, new String[] { String.valueOf(parendId) });

		if (chrldGroupCursor != null && chrldGroupCursor.moveToFirst()) {

			do {
				Map<String, String> childGroupMap = ObjectFactory.newHashMap();
				String[] column = chrldGroupCursor.getColumnNames();

				for (String mKey : column) {
					if ("deptId".equals(mKey)) {
						String mDeptId = chrldGroupCursor.getString(chrldGroupCursor
								.getColumnIndex(mKey));
						Map<String, String> conditionGroupMap = ObjectFactory.newHashMap();
						Map<String, String> conditionUserMap = ObjectFactory.newHashMap();

						conditionGroupMap.put("parent", mDeptId);
						conditionUserMap.put("deptId", mDeptId);

						childGroupMap.put("children_count", String
								.valueOf(getDataCount("corp_department",
										conditionGroupMap)));
						childGroupMap.put("user_count", String
								.valueOf(getDepartUserCount(mDeptId)));
					}

					childGroupMap.put(mKey, chrldGroupCursor.getString(chrldGroupCursor
							.getColumnIndex(mKey)));
				}

				childGroupList.add(childGroupMap);
			} while (chrldGroupCursor.moveToNext());
		}
		chrldGroupCursor.close();
		return childGroupList;
	}

	/**
	 * Returns the open cursor, so the caller must close it. contactId is aliased as _id because
	 * Android's CursorAdapter requires a column of that name. The keyword is wrapped in % for a
	 * substring match, so any % or _ in it acts as a wildcard.
	 */
	public Cursor selectContactByCursor(String keyword) {
		String sql = "select contactId as _id,name,mobile,avatar,gender from corp_user where search like ? order by pinyin asc";
		return database.rawQuery(sql, new String[] { "%" + keyword + "%" });
	}

	/**
	 * Searches the search column like selectContactByCursor, but returns maps and skips contacts
	 * without a memberId.
	 */
	public List<Map<String, String>> selectContactByString(String keyword) {
		List<Map<String, String>> contactsList = ObjectFactory.newArrayList();
		String sql = "select * from corp_user where memberId is not null and memberId !='' and search like ? order by pinyin asc ";

		Cursor contactCursor = database.rawQuery(sql, new String[] { "%" + keyword + "%" });

		if (contactCursor != null && contactCursor.moveToFirst()) {
			do {
				HashMap<String, String> contactMap = ObjectFactory.newHashMap();
				String[] column = contactCursor.getColumnNames();

				for (String mKey : column) {
					contactMap.put(mKey, contactCursor.getString(contactCursor
							.getColumnIndex(mKey)));
				}
				contactsList.add(contactMap);

			} while (contactCursor.moveToNext());
			return contactsList;
		} else {
			return contactsList;
		}
	}

	/**
	 * Keeps the search hits whose memberId appears in contactDetailList, in pinyin order. A hit is
	 * added once per matching list entry, so duplicate memberIds in the list give duplicate
	 * results.
	 */
	public List<Map<String, String>> selectAtContactByString(
			List<Map<String, String>> contactDetailList, String keyword) {
		List<Map<String, String>> contactsList = ObjectFactory.newArrayList();
		String sql = "select * from corp_user where memberId is not null and memberId !='' and search like ? order by pinyin asc ";

		Cursor contactCursor = database.rawQuery(sql, new String[] { "%" + keyword + "%" });

		if (contactCursor != null && contactCursor.moveToFirst()) {
			do {
				// The WHERE clause excludes a null memberId, so equals can be called on it
				// directly.
				String memberId = contactCursor
						.getString(contactCursor.getColumnIndex("memberId"));
				for (Map<String, String> map : contactDetailList) {
					if (memberId.equals(MapUtil.getString(map, "memberId"))) {
						HashMap<String, String> contactMap = ObjectFactory.newHashMap();
						String[] column = contactCursor.getColumnNames();

						for (String mKey : column) {
							contactMap.put(mKey, contactCursor.getString(contactCursor
									.getColumnIndex(mKey)));
						}
						contactsList.add(contactMap);

					}
				}
			} while (contactCursor.moveToNext());
			return contactsList;
		} else {
			return contactsList;
		}
	}

	/**
	 * Members of a department, each looked up with selectContactById and tagged with the topped
	 * flag from its link row.
	 */
	public List<Map<String, String>> selectGroupContactById(String departId) {
		List<Map<String, String>> contactList = ObjectFactory.newArrayList();
		String sql = "select * from corp_department_user where deptId = ?";

		Cursor contactCursor = database.rawQuery(sql, new String[] { String.valueOf(departId) });
		if (contactCursor != null && contactCursor.moveToFirst()) {
			do {
				String contactId = contactCursor.getString(contactCursor
						.getColumnIndex("contactId"));
				String toped = contactCursor.getString(contactCursor
						.getColumnIndex("topped"));

				Map<String, String> contactDetail = selectContactById(contactId);
				contactDetail.put("topped", toped);
				// Topped members are inserted at the front, so they come first in reverse link
				// order: links A(Y), B(N), C(Y) give [C, A, B].
				if ("Y".equals(toped)) {
					contactList.add(0, contactDetail);
				} else {
					contactList.add(contactDetail);
				}

			} while (contactCursor.moveToNext());
		}

		contactCursor.close();
		return contactList;

	}

	/**
	 * Members of a department that have a non-empty memberId, in link order, with no topped
	 * handling.
	 */
	public List<Map<String, String>> selectGroupContactNotNullById(
			String departId) {
		List<Map<String, String>> contactList = ObjectFactory.newArrayList();
		String sql = "select * from corp_department_user where deptId = ?";

		Cursor contactCursor = database.rawQuery(sql, new String[] { String.valueOf(departId) });

		if (contactCursor != null && contactCursor.moveToFirst()) {
			do {
				String contactId = contactCursor.getString(contactCursor
						.getColumnIndex("contactId"));
				Map<String, String> contactDetail = selectContactById(contactId);
				String memberId = MapUtil.getString(contactDetail, "memberId");
				if (memberId == null || "".equals(memberId)) {

				} else {
					contactList.add(contactDetail);
				}

			} while (contactCursor.moveToNext());
		}

		contactCursor.close();
		return contactList;

	}

	/**
	 * Returns the first of the departments linked to contactId, as a map. Errors are logged, and
	 * the map filled so far is returned.
	 */
	public Map<String, String> getContactInGroup(String contactId) {
		Map<String, String> groupDetail = ObjectFactory.newHashMap();
		Cursor groupCursor = null;
		String sql = "select * from corp_department where deptId in "
				+ "(select deptId from corp_department_user where contactId= ?)";
		try {
			groupCursor = database.rawQuery(sql, new String[] { String.valueOf(contactId) });
			if (groupCursor != null && groupCursor.moveToFirst()) {
				String[] column = groupCursor.getColumnNames();

				for (String mKey : column) {
					groupDetail.put(mKey, groupCursor.getString(groupCursor
							.getColumnIndex(mKey)));
				}
			}

			return groupDetail;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (groupCursor != null) {
				groupCursor.close();
			}
		}

		return groupDetail;
	}

	/**
	 * Writes all fourteen listed columns from the map with replace. Because of the unique index on
	 * contactId, an existing row for the same contact is deleted and reinserted, so the new row's
	 * values come only from this map.
	 */
	public void updateContact(Map<String, String> contactMap) {
		ContentValues contactValue = new ContentValues();
		String[] dataColumn = { "contactId", "memberId", "name", "pinyin",
				"gender", "mobile", "email", "avatar", "post", "ext", "search",
				"dateCreated", "dateUpdated", "stared" };
		for (String mapKey : dataColumn) {
			contactValue.put(mapKey, MapUtil.getString(contactMap, mapKey));
		}
		database.replace("corp_user", null, contactValue);
	}

	/**
	 * Deletes the contact row only; its corp_department_user links are not touched here.
	 */
	public void delContact(String contactId) {
		String sql = "delete from corp_user where " + "contactId = ?";
		database.execSQL(sql, new Object[] { String.valueOf(contactId) });
	}

	/**
	 * Writes the listed department columns with replace, so a row that clashes on a unique
	 * constraint is replaced rather than rejected.
	 */
	public void updateContactGroup(Map<String, Object> groupMap) {
		ContentValues contactGroupValue = new ContentValues();
		String[] dataColumn = { "group_id", "spcode", "group_name",
				"group_desc", "parent_id", "priv_type", "create_time",
				"update_time", "sort", "pinyin" };

		for (String mapKey : dataColumn) {
			contactGroupValue.put(mapKey, MapUtil.getString(groupMap, mapKey));
		}
		database.replace("corp_department", null, contactGroupValue);
	}

	/**
	 * Members linked directly to deptId plus, recursively, those of every department whose parent
	 * is deptId. A contact linked to two counted departments is counted twice. If a query throws,
	 * the error is logged and the count so far is returned.
	 */
	private int getDepartUserCount(String deptId) {
		int count = 0;

		Map<String, String> conditionUserMap = ObjectFactory.newHashMap();
		conditionUserMap.put("deptId", deptId);
		count += getDataCount("corp_department_user", conditionUserMap);

		Cursor childGroupCursor = null;
		String sql = "select deptId from corp_department where parent = ? order by pinyin asc";

		try {
			childGroupCursor = database.rawQuery(sql, new String[] { String.valueOf(deptId) });
			if (childGroupCursor != null && childGroupCursor.moveToFirst()) {
				do {
					String subDeptId = childGroupCursor.getString(childGroupCursor
							.getColumnIndex("deptId"));
					count += getDepartUserCount(subDeptId);
				} while (childGroupCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			childGroupCursor.close();
		}

		return count;
	}

	/**
	 * Deletes the department row only; its child departments and member links stay.
	 */
	public void delContactGroup(String groupId) {
		String sql = "delete from corp_department where " + "deptId = ?";
		database.execSQL(sql, new Object[] { String.valueOf(groupId) });
	}

	/**
	 * Runs caller-supplied SQL as it is, with no bound arguments. execSQL runs a single statement,
	 * and this is the only method in the class that can create or alter tables.
	 */
	public void execContactSql(String sqls) {
		database.execSQL(sqls);
	}

}
