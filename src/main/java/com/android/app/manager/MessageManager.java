/*
 * Queues pushed JSON strings and drains them on a handler about one second after the first
 * arrives, sending each one on by its "type" field. MESSAGE items become either live broadcasts to
 * the screen showing that room or status-bar notifications. ALERT and ALERT_CANCEL items go to the
 * alert service and either refresh the reminder page or post a notification. Screens report what
 * they show through setMsgFragmentRunning, setRmdFragmentRunning and setRunningRoomId, and the
 * routing reads those flags. One lazily made instance holds the queue, the database handles and
 * the flags, and every notification uses id 100, so each new one replaces the last.
 */
package com.android.app.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.alibaba.fastjson.JSON;
import com.android.app.db.GlobalDB;
import com.android.app.db.MyDataBase;
import com.android.app.ui.activity.HomeActivity;
import com.android.custom.MainApp;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.MyLog;
import com.jalravel.umsapp.aphone.appid1.R;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 消息接受处理类
 */
public class MessageManager {

	private Context mContext;

	private MyDataBase mDataBase;

	private GlobalDB globalDB;

	/**
	 * Written only by the screens through the setters below, and read when choosing between a live
	 * refresh and a notification.
	 */
	private boolean msgFragmentRunning = false;
	private boolean rmdFragmentRunning = false;

	/**
	 * The empty string means no chat room is open, and it is compared with each incoming message's
	 * roomId.
	 */
	private String runningRoomId = "";
	
	private ArrayList<String> msgList;
	/**
	 * The handler message code that triggers a drain of msgList.
	 */
	private final int TYPE_MSG = 1;

	/**
	 * 单聊
	 */
	public static final String SINGLECHATACTION = "com.android.app.ui.activity.SingleChatActivity";

	/**
	 * 群聊
	 */
	public static final String GROUPCHATACTION = "com.android.app.ui.activity.GroupChatActivity";
	 /**
     * 服务列表
     */
    public static final String SERVICELISTACTION = "com.android.app.ui.activity.ServiceListActivity";
    /**
     * 通知
     */
    public static final String NOTICEACTION = "com.android.app.ui.fragment.NoticeFragment";

	/**
	 * 主页
	 */
	public static final String HOMEACTION = "com.fragment.homeMessageService";

	/**
	 * 提醒
	 */
	public static final String REMINDTACTION = "com.android.ui.fragment.RemindFragment";

	public static final String ALERTFRAGMENTACTION = "com.android.app.ui.fragment.RemindFragment";
	public static final String ALERTSERVICEACTION = "com.service.AlertService";
	public static final String REMINDCANCLE = ALERTSERVICEACTION + ".cancle";
	/**
	 * 整个APP的入口
	 */
	public static final String HOMEACTIVITY = "com.android.app.ui.activity.HomeActivity";

	public static final String WEIXINMESSAGEACTION = "com.android.app.ui.activity.NewsMessageActivity";

	public static enum MsgCategory {
		/**
		 * 单聊
		 */
		CHAT("1"),
		/**
		 * 群聊
		 */
		GROUPCHAT("2"),
		/**
		 * 服务号
		 */
		SERVICE("3"),
		/**
		 * 微信
		 */
		WEIXIN("4");
		private final String value;

		private MsgCategory(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

	};

	/**
	 * Created on the first getInstance call, which keeps the context passed then; contexts given
	 * in later calls are not used.
	 */
	private static MessageManager instance;

	private PowerManager manager;

	private MessageManager(Context context) {
		mContext = context;
		mDataBase = MyDataBase.getInstance(mContext);
		globalDB = GlobalDB.getInstance(mContext);
		manager = (PowerManager) MainApp.getApp().getSystemService(Context.POWER_SERVICE);
		try {
			// Looked up once; if this fails the field stays null, and isScreenOn then catches the
			// failed invoke and reports false.
			mReflectScreenState = PowerManager.class.getMethod("isScreenOn");
		} catch (NoSuchMethodException e) {
		}
		msgList = new ArrayList<String>();
	}

	public static MessageManager getInstance(Context context) {
		if (instance == null) {
			instance = new MessageManager(context);
		}
		return instance;
	}

	public void addMessage(String msgContent) {
		
		msgList.add(msgContent);
		
		// Adding only enqueues; the actual handling runs later on the handler.
		resumeResolveMsg();
	}

	private void resumeResolveMsg() {

		// The hasMessages check merges bursts, so three adds within one second schedule a single
		// drain that handles all three.
		if (msgList.size() > 0 && !sendMessageHandler.hasMessages(TYPE_MSG)) {

			sendMessageHandler.sendEmptyMessageDelayed(TYPE_MSG, 1000);

		}
	}

	/**
	 * Unparsable JSON is dropped silently, and a type other than the three handled values is
	 * ignored.
	 */
	private void dealWithMessage(String messageContent) {

		Map<String, Object> messageMap;

		try {
			messageMap = JSON.parseObject(messageContent, Map.class);
		} catch (Exception e) {
			return;
		}
		MyLog.d("WWW==消息推送" + messageMap);
		String type = MapUtil.getString(messageMap, "type");
		if ("MESSAGE".equals(type)) {

			dealWithMsgMessage(messageContent);

		} else if ("ALERT".equals(type)) {

			dealWithAltMessage(messageContent);

		} else if ("ALERT_CANCEL".equals(type)) {

			dealWithAltCancleMessage(messageContent);
		}
	}

	private void dealWithMsgMessage(String messageContent) {

		Map<String, Object> messageMap;

		try {
			messageMap = JSON.parseObject(messageContent, Map.class);
		} catch (Exception e) {
			return;
		}

		// When the reflective call fails, the screen is taken as off and the message goes down the
		// notification path.
		boolean isScreenOn = isScreenOn(manager);

		String roomId = MapUtil.getString(messageMap, "roomId");

		// When the app is in the background or the screen is off, no broadcast is sent; a
		// notification is posted unless the room is on the no-disturb list.
		if (!isAppOnForeground() || !isScreenOn) {

			List<String> noDistrubList = mDataBase.getNoDisturbList();
			if (!noDistrubList.contains(roomId)) {
				addNotification(messageMap);
			}
			return;
		}

		// If the app is in front and the message page or this very room is open, the UI is
		// refreshed in place and no notification is posted.
		if (msgFragmentRunning || runningRoomId.equals(roomId)) {
			// 消息页面运行中
			String roomType = MapUtil.getString(messageMap, "roomType");
			// Home is tested first, so when HomeActivity is on top only the home refresh is sent,
			// whatever the room type.
			if (isActivityRunning(HOMEACTIVITY)) {
				// 在主页
				sendHomeBordercast();
			} else if ("single".equals(roomType) && isActivityRunning(SINGLECHATACTION)) {
				// 单聊
				sendBroadcast(messageContent, "SingleChatActivity");

			} else if ("group".equals(roomType) && isActivityRunning(GROUPCHATACTION)) {
				// 群聊
				sendBroadcast(messageContent, "GroupChatActivity");

			} else if ("server".equals(roomType)) {
				// 服务号
			} else if ("business".equals(roomType) && isActivityRunning(WEIXINMESSAGEACTION)) {
				sendBroadcast(messageContent, "NewsMessageActivity");
			}

		} else {

			// If the app is in front but this room is not shown, a message from a company other
			// than the logged-in one is saved globally and home is refreshed; a notification
			// follows either way unless the room is muted.
			String msgcorp = MapUtil.getString(messageMap, "corpId");
			String corpId = UserInfoManager.getInstance().getUserInfo()
					.get("corpId");
			if (!corpId.equals(msgcorp)) {
				// 不是当前登陆企业信息
				globalDB.saveCorpsMessage(messageMap);
				sendHomeBordercast();
			}
			List<String> noDistrubList = mDataBase.getNoDisturbList();
			if (!noDistrubList.contains(roomId)) {
				addNotification(messageMap);
			}

		}

	}

	private void dealWithAltMessage(String messageContent) {

		Map<String, Object> messageMap;

		try {
			messageMap = JSON.parseObject(messageContent, Map.class);
		} catch (Exception e) {
			return;
		}
		MyLog.d("WWW==处理alert消息=" + messageMap);
		// Every alert reaches the alert service first, whatever the reminder page state.
		sendBroadcast(messageContent, "AlertService");
		// An open reminder page is only refreshed; otherwise a notification shows the "note" text
		// and carries REMINDTACTION so HomeActivity can route to reminders.
		if (rmdFragmentRunning) {
			// 刷新fragment
			Intent intent = new Intent();
			intent.setAction(ALERTFRAGMENTACTION);
			mContext.sendBroadcast(intent);
		} else {
			// 通知栏提示
			String alertContent = MapUtil.getString(messageMap, "note");
			String strAction = REMINDTACTION;
			NotificationManager noticeManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification noticefication = new Notification();
			noticefication.flags |= Notification.FLAG_AUTO_CANCEL;
			int icon = R.drawable.app_icon;
			String tickerText = mContext.getResources().getString(R.string.notice_new_remind);
			noticefication.icon = icon;
			noticefication.when = System.currentTimeMillis();
			noticefication.tickerText = tickerText;
			Intent intent = new Intent(mContext, HomeActivity.class);
			intent.setAction(strAction);
			IntentUtil.setData(intent, messageMap);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			noticefication.defaults = Notification.DEFAULT_SOUND;

			String appName = mContext.getResources().getString(wd.android.framework.R.string.app_name);
			noticefication.setLatestEventInfo(mContext, appName, alertContent, pendingIntent);
			noticeManager.notify(100, noticefication);
		}

	}

	private void dealWithAltCancleMessage(String messageContent) {

		Map<String, Object> messageMap;

		try {
			messageMap = JSON.parseObject(messageContent, Map.class);
		} catch (Exception e) {
			return;
		}
		MyLog.d("WWW==处理alertcancle消息=" + messageMap);
		// Unlike a new alert, a cancel always posts a notification, even after refreshing an open
		// reminder page.
		sendBroadcast(messageContent, "AlertCancle");
		if (rmdFragmentRunning) {
			// 刷新fragment
			Intent intent = new Intent();
			intent.setAction(ALERTFRAGMENTACTION);
			mContext.sendBroadcast(intent);
		}
		// 通知栏提示
		String alertContent = MapUtil.getString(messageMap, "note");
		String strAction = REMINDTACTION;
		NotificationManager noticeManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noticefication = new Notification();
		noticefication.flags |= Notification.FLAG_AUTO_CANCEL;
		int icon = R.drawable.app_icon;
		String tickerText = mContext.getResources().getString(R.string.notice_new_remind);
		noticefication.icon = icon;
		noticefication.when = System.currentTimeMillis();
		noticefication.tickerText = tickerText;
		Intent intent = new Intent(mContext, HomeActivity.class);
		intent.setAction(strAction);
		IntentUtil.setData(intent, messageMap);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		noticefication.defaults = Notification.DEFAULT_SOUND;

		String appName = mContext.getResources().getString(wd.android.framework.R.string.app_name);
		noticefication.setLatestEventInfo(mContext, appName, alertContent, pendingIntent);
		noticeManager.notify(100, noticefication);
	}

	@SuppressLint("HandlerLeak")
	private Handler sendMessageHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			
			super.handleMessage(msg);

			switch (msg.what) {
				case TYPE_MSG:
				if (msgList.size() != 0) {
					
					// The queue is copied and emptied before processing, so the loop walks a fixed
					// snapshot and the list is left empty for the next round.
					ArrayList<String> tempList = (ArrayList<String>) msgList.clone();
					msgList.removeAll(tempList);
					for (String messageContent : tempList) {
						dealWithMessage(messageContent);
					}
				}
				break;
				default:
				break;
			}
		}
	};

	public void sendHomeBordercast() {
		Intent intent = new Intent();
		intent.setAction(HOMEACTION);
		mContext.sendBroadcast(intent);
	}

	public void sendGroupContactBordercast() {
		Intent intent = new Intent();
		intent.setAction("com.fragment.groupContact");
		mContext.sendBroadcast(intent);
	}

	public void sendServiceDetail() {
		Intent intent = new Intent();
		intent.setAction("com.fragment.serviceDetail");
		mContext.sendBroadcast(intent);
	}

	/**
	 * 发送左侧菜单选择回调
	 */
	public void sendLeftMenu(String position) {
		Intent intent = new Intent();
		intent.putExtra("actionPosition", position);
		intent.setAction("com.fragment.leftMenuFragment");
		mContext.sendBroadcast(intent);
	}

	/**
	 * 
	 * @Description: 添加通知栏
	 * @param contentMap
	 * @return void
	 */
	public void addNotification(Map<String, Object> contentMap) {

		String roomType = MapUtil.getString(contentMap, "roomType");
		String roomId = MapUtil.getString(contentMap, "roomId");
		String messageContent = MapUtil.getString(contentMap, "note");
		// Single chat is the default, so an unknown roomType still opens the single-chat route.
		String strAction = SINGLECHATACTION;

		if ("single".equals(roomType)) {
			strAction = SINGLECHATACTION;
		} else if ("group".equals(roomType)) {
			strAction = GROUPCHATACTION;
		} else if ("server".equals(roomType)) {
			strAction = SERVICELISTACTION;
		} else if ("business".equals(roomType)) {
			strAction = WEIXINMESSAGEACTION;
		}

		NotificationManager noticeManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification noticefication = new Notification();
		noticefication.flags |= Notification.FLAG_AUTO_CANCEL;
		int icon = R.drawable.app_icon;
		String tickerText = mContext.getResources().getString(R.string.notice_new_message);
		noticefication.icon = icon;
		noticefication.when = System.currentTimeMillis();
		noticefication.tickerText = tickerText;
		Intent intent = new Intent(mContext, HomeActivity.class);
		intent.setAction(strAction);
		IntentUtil.setData(intent, contentMap);
		// With FLAG_UPDATE_CURRENT, an existing matching PendingIntent gets this message's extras
		// instead of keeping older ones.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		noticefication.defaults = Notification.DEFAULT_SOUND;

		String appName = mContext.getResources().getString(wd.android.framework.R.string.app_name);
		noticefication.setLatestEventInfo(mContext, appName, messageContent, pendingIntent);
		// The fixed id 100 means a new notification replaces any earlier one from this class.
		noticeManager.notify(100, noticefication);

		String type = MapUtil.getString(contentMap, "type");
		// Only MESSAGE items raise the room's unread count, and home is told to refresh when it is
		// on top.
		if ("MESSAGE".equals(type)) {
			mDataBase.addOneRoomUnread(roomId);
			if (isActivityRunning(HOMEACTIVITY)) {
				sendHomeBordercast();
			}
		}

	}

	/**
	 * 判断是否正在前端
	 */
	private boolean isActivityRunning(String activityName) {
		boolean flag = false;
		ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans up to 24 running tasks and returns true at the first whose top activity's full
		// class name equals the given name.
		List<ActivityManager.RunningTaskInfo> appTask = activityManager.getRunningTasks(24);
		for (ActivityManager.RunningTaskInfo taskInfo : appTask) {
			if (taskInfo.topActivity.getClassName().equals(activityName)) {
				flag = true;
				return flag;
			}
		}
		return flag;
	}

	public void setMsgFragmentRunning(boolean runFlag) {
		msgFragmentRunning = runFlag;
	}

	public void setRmdFragmentRunning(boolean runFlag) {
		rmdFragmentRunning = runFlag;
	}

	public void setRunningRoomId(String roomId) {
		runningRoomId = roomId;
	}

	private boolean isAppOnForeground() {
        
        
        boolean isOnForeground = false;
        
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);  
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();  
        // A null process list counts as not in front.
        if (appProcesses == null) {
            return isOnForeground;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {  
            // Only a process whose name equals the package name counts, and it must have
            // foreground importance.
            if (appProcess.processName.equals(mContext.getPackageName())) {  
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {  
                    isOnForeground = true;  
                    break;  
                }  
            }  
        }  
        return isOnForeground;
    }

	// 利用反射调用
	private static Method mReflectScreenState;

	// 利用反射调用PowerManager的isScreenOn方法，失败时视为屏幕未亮
	private static boolean isScreenOn(PowerManager pm) {
		boolean screenState = false;
		try {
			// The unboxed Boolean is the answer; any exception, including a null method, leaves
			// false.
			screenState = (Boolean) mReflectScreenState.invoke(pm);
		} catch (Exception e) {
		}
		return screenState;
	}

	/**
	 * 
	 * @Description: 广播发送
	 * @param msgContent
	 * @param action
	 * @return void
	 */
	private void sendBroadcast(String msgContent, String action) {
		// The label chooses the action, and an unknown label leaves the intent with no action;
		// every broadcast carries the raw JSON under "Msg" and is limited to this package.
		Intent intent = new Intent();
		if ("SingleChatActivity".equals(action)) {
			intent.setAction(SINGLECHATACTION);
		} else if ("GroupChatActivity".equals(action)) {
			intent.setAction(GROUPCHATACTION);
			// Only the group-chat broadcast carries the "refresh" flag extra.
			intent.putExtra("flag", "refresh");
		} else if ("NewsMessageActivity".equals(action)) {
			intent.setAction(WEIXINMESSAGEACTION);
		} else if ("HomeActivity".equals(action)) {
			intent.setAction(HOMEACTION);
		} else if ("AlertService".equals(action)) {
			intent.setAction(ALERTSERVICEACTION);
		} else if ("AlertCancle".equals(action)) {
			intent.setAction(REMINDCANCLE);
		}
		intent.putExtra("Msg", msgContent);
		intent.setPackage(mContext.getPackageName());
		mContext.sendBroadcast(intent);
	}

	/**
	 * 解析消息时间
	 * 
	 * @param user_time
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime(String user_time) {
		String re_time = null;
		// The input must match this exact pattern; a parse failure prints the stack trace and
		// returns null.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");
		Date d;
		try {
			d = sdf.parse(user_time);
			long l = d.getTime();
			// The first ten digits of a 13-digit millisecond value are the whole seconds, so the
			// result is a seconds count written as text.
			re_time = String.valueOf(l).substring(0, 10);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}
}
