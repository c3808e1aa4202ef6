/*
 * Holds one name string, read and replaced through a getter and a setter.
 */
package com.android.app.db.bean;

/**
 * A row of the UserBean table; UserDao finds it by name.
 */
public class UserBean {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
