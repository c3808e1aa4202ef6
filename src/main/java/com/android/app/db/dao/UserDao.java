/*
 * Saves and finds UserBean records by name through BaseDao, building a name='…' condition with
 * single quotes doubled so that apostrophes in names match literally.
 */
package com.android.app.db.dao;

import com.android.app.db.bean.UserBean;
import com.android.common.db.BaseDao;
import com.android.common.db.DatabaseUtil;

public class UserDao extends BaseDao<UserBean> {

	public UserDao(DatabaseUtil dbUtil) throws Exception {
		super(dbUtil, UserBean.class);

	}

	/** 转义单引号，用于拼接到sql语句的字符串值中 */
	private static String escapeSql(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	public boolean saveOrUpdateUserDao(UserBean userBean, String name) {
		String querySql = "name='" + escapeSql(name) + "'";
		return saveOrUpdate(userBean, querySql);
	}

	public boolean save(UserBean userBean) {
		// The bean's own name is the key; a null name becomes the literal text "null" in the
		// condition.
		return saveOrUpdateUserDao(userBean, userBean.getName());
	}

	public UserBean queryByName(String name) {
		String querySql = "name='" + escapeSql(name) + "'";
		return query(querySql);
	}

}
