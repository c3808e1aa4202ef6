/*
 * Collects constants for result codes, broadcast actions, preference and database names, and
 * device and app details. appId and appVersion are read from the PackageManager while the class
 * initializes, so MainApp.getApp() must already return the application when Protocol is first
 * touched. Static fields initialize in textual order, which lets im_head use appId.
 */
package com.android.app.global;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.custom.MainApp;

/**
 * 协议常量
 */
public class Protocol {

	public static final String NOT_LOGIN = "-1";
	public static final int DIALOG_TYPE_LOGOUT = 300;
	public static final String SUCCESS_CODE = "0000";
	public static final String FALSE_CODE = "1111";
	public static final String SHARED_PREFERENCE_NAME = "client_preferences";
	public static final int COLLECT_DONE = 2;

	public static final String ACCESSTOKEN = "";



	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
	/**
	 * Intent action strings; a broadcast receiver must register for exactly these values to be
	 * matched.
	 */
	public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.SHOW_NOTIFICATION";
	// 通知被点击的广播
	public static final String ACTION_NOTIFICATION_CLICKED = "org.androidpn.client.NOTIFICATION_CLICKED";
	// 通知被清除
	public static final String ACTION_NOTIFICATION_CLEARED = "org.androidpn.client.NOTIFICATION_CLEARED";
	public static final String API_KEY = "API_KEY";
	public static final String VERSION = "VERSION";
	public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";

	public static final String XMPP_HOST = "xmpp_host";
	public static final String XMPP_PORT = "xmpp_port";
	public static final String XMPP_USERNAME = "xmpp_username";
	public static final String XMPP_PASSWORD = "xmpp_password";

	public static final String CALLBACK_ACTIVITY_PACKAGE_NAME = "CALLBACK_ACTIVITY_PACKAGE_NAME";
	public static final String CALLBACK_ACTIVITY_CLASS_NAME = "CALLBACK_ACTIVITY_CLASS_NAME";


	//数据库的名称指定
	public static final String DB_NAME = "guc_cach";

	/**
	 * The device maker reported by Build.MANUFACTURER, fixed when the class loads.
	 */
	public static final String deviceName = Build.MANUFACTURER;

	public static final String target_platform = "android";

	/**
	 * (1000L * 60 * 60 * 24 * 180) = 180天
	 */
	public static final long OLDER_CHAT_TIME = 1000L * 60 * 60 * 24 * 180;


	/**
	 * Computed once at class load; later manifest reads do not change it.
	 */
	public static final String appId = getAppId();
	/**
	 * 获取appID
	 */
	public static   String getAppId() {
		String channelName = "";
		PackageManager packageManager = MainApp.getApp().getPackageManager();
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					MainApp.getApp().getPackageName(), PackageManager.GET_META_DATA);
			// An absent appId entry makes getInt return 0, so appId becomes "0"; a failed package
			// lookup leaves the empty string.
			channelName = String.valueOf(applicationInfo.metaData.getInt("appId"));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelName;
	}

	// app 信息
	public static final String appVersion = getAppVersion();

	/**
	 * 获取appVersion
	 */
	public static   String getAppVersion() {
		String versionName = "";
		PackageManager packageManager = MainApp.getApp().getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					MainApp.getApp().getPackageName(), 0);
			// versionName from the manifest, or the empty string when the package lookup fails.
			versionName = packInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}


	//聊天标识头
	public static final String im_head = "im_"+appId+"_chat";




}
