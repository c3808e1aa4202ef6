/*
 * Declares one operation, closeDataBase, for types that keep an open database.
 */
package com.android.app.db.dao;

public interface IDataBase {

	/** Closes the database; the next getInstance opens it again. */
	void closeDataBase();
}
