/*
 * Lazily creates one shared IDataBase backed by an opened DBUtils; closeDataBase closes it and
 * clears the instance, so the next getInstance opens a fresh one.
 */
package com.android.app.db.dao;

import android.content.Context;

public class DatabaseImpl implements IDataBase {
	private static IDataBase database;
	private DBUtils db = null;

	public DatabaseImpl(Context app) {
		db = new DBUtils(app);
		db.open();
	}

	public static IDataBase getInstance(Context app) {
		if (database == null) {
			database = new DatabaseImpl(app);
		}
		return database;
	}

	@Override
	public void closeDataBase() {
		if (db != null) {
			synchronized (db) {
				db.close();
			}
		}
		database = null;
	}

}
