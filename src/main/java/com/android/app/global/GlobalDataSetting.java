/*
 * Holds app-wide state: a server time offset, a volatile login flag and a HashMap of objects by
 * key, where putData returns the value it replaced.
 */
package com.android.app.global;

import java.util.HashMap;
import java.util.Map;

/**
 * 全局变量
 */
public class GlobalDataSetting {
	// 与CS服务器的时间差
	public long CSTimeDiff = 0;
	public volatile boolean accountLogin =false;
	
	/**
	 * 全局存储
	 */
	private Map<String, Object>  mData = new HashMap<String, Object>();

	public Object getData(String key){
		return mData.get(key);
	}

	public Object putData(String key, Object o){
		return mData.put(key, o);
	}

}
