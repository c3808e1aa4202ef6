/*
 * Schedules reminder alarms that open AlertDlg at each reminder's time, and cancels them on
 * request. A receiver registered in onCreate handles two actions. The main action either re-arms
 * every usable reminder stored in GlobalDB, or fetches one reminder from the server, saves it and
 * then re-arms all of them. The cancel action deletes a reminder and cancels its alarm.
 * remindUseableList is rebuilt on every scheduling pass and records each armed reminder with its
 * request code, so a cancel can rebuild the matching PendingIntent.
 */
package com.android.app.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.android.app.db.GlobalDB;
import com.android.app.global.UrlData;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.activity.AlertDlg;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MainApp;
import com.android.custom.http.BaseHttpHandler;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;

import java.util.List;
import java.util.Map;

public class AlertService extends Service {

    /**
     * The errcode value the server returns on success; any other value shows the server's errmsg
     * as a toast.
     */
    private final String HTTP_OK = "0";
    private GlobalDB globalDB;

    /**
     * Reminders armed in the current pass, each tagged with a "countId" request code; getCancleId
     * searches only this list, so a cancel finds only reminders armed since the last reset.
     */
    private List<Map<String, String>> remindUseableList = ObjectFactory.newArrayList();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        globalDB = GlobalDB.getInstance(MainApp.getApp());
        registerBordcast();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Pairs with registerBordcast in onCreate; the receiver has to be unregistered before the
        // service goes away.
        unregisterReceiver(messageReceive);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then registers the receiver again.
        return START_STICKY;
    }

    BroadcastReceiver messageReceive = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.service.AlertService".equals(action)) {
                // The list is replaced before rescheduling, so it holds only reminders from the
                // pass this broadcast starts; on the server path it stays empty until the response
                // arrives.
                remindUseableList = ObjectFactory.newArrayList();
                String message = intent.getStringExtra("Msg");
                // "Msg" is either the literal "remindfragment", meaning reschedule from the
                // database, or a JSON object carrying "alertId".
                if ("remindfragment".equals(message)) {
                    initAllRemind();
                } else {
                    Map<String, String> messageMap = JSON.parseObject(message, Map.class);
                    String alertId = MapUtil.getString(messageMap, "alertId");
                    queryRemindDetail(alertId);
                }
            } else if ("com.service.AlertService.cancle".equals(action)) {
                String message = intent.getStringExtra("Msg");
                Map<String, String> messageMap = JSON.parseObject(message, Map.class);
                String alertId = MapUtil.getString(messageMap, "alertId");
                cacleOneAlert(alertId);
            }
        }
    };

    private void registerBordcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.service.AlertService");
        intentFilter.addAction("com.service.AlertService.cancle");
        registerReceiver(messageReceive, intentFilter);
    }

    private void queryRemindDetail(String alertId) {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("alertId", alertId);
        String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
        paramsMap.put("memberId", memberId);
        String remindListUrl = (String)UrlData.getUrlData().get("api_0040");
        // The request runs asynchronously and remindListHandler receives the result, so scheduling
        // happens only after the response arrives.
        HttpAsyncTask task = TaskFactory.createTask(remindListHandler, remindListUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private BaseHttpHandler remindListHandler = new BaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            // msg.obj holds the parsed response; on success each entry of "alerts" is tagged with
            // the current memberId and saved, then all usable reminders are re-armed, not only the
            // new ones.
            Map<String, Object> messageMap = (Map<String, Object>)msg.obj;
            String returnCode = MapUtil.getString(messageMap, "errcode");
            if (HTTP_OK.equals(returnCode)) {
                List<Map<String, String>> tempRemindList = MapUtil.getList(messageMap, "alerts");
                String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
                for (Map<String, String> remindMap : tempRemindList) {
                    remindMap.put("memberId", memberId);
                    globalDB.saveRemindList(remindMap);
                }
                initAllRemind();
            } else {
                String message = MapUtil.getString(messageMap, "errmsg");
                UIUtils.showToast(MainApp.getApp(), message);
            }
        }
        @Override
        protected void onExceptionHandle(Message msg) {
            super.onExceptionHandle(msg);
        }
    };

    private void initAllRemind() {
        List<Map<String, String>> tempRemindUseableList = globalDB.getAllUseableRemindList();
        for (Map<String,String> itemMap : tempRemindUseableList) {
            // "dateAlert" is used as an absolute wall-clock time in milliseconds, which RTC_WAKEUP
            // expects, and the device is woken at that time.
            long getTimeInMillis = MapUtil.getLong(itemMap, "dateAlert");
            // 请求码取自提醒ID：列表变短后每条提醒仍替换自己原来的闹钟，不会留下重复的闹钟
            int requestCode = MapUtil.getString(itemMap, "alertId").hashCode();
            Intent intent = new Intent (MainApp.getApp(), AlertDlg.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("alertMsg", JSON.toJSONString(itemMap));
            // FLAG_UPDATE_CURRENT refreshes the "alertMsg" extra of an existing PendingIntent with
            // the same request code, and AlarmManager.set replaces an alarm already set for an
            // equal PendingIntent, so running this loop again moves alarms instead of adding
            // copies.
            PendingIntent sender = PendingIntent.getActivity(MainApp.getApp(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, getTimeInMillis, sender);
            // Stored so cacleOneAlert can find the request code; for example, alertId "12" gets
            // "12".hashCode() = 49*31+50 = 1569.
            itemMap.put("countId", String.valueOf(requestCode));
            remindUseableList.add(itemMap);
        }
    }

    private void cacleOneAlert(String alertCancleId) {
        globalDB.deleteCancleRemind(alertCancleId);
        int countId = getCancleId(alertCancleId);
        Intent intent = new Intent (MainApp.getApp(), AlertDlg.class);
        // This intent has no extras or flags, but PendingIntent matching ignores both and compares
        // the target class and request code, so it matches the one set in initAllRemind.
        PendingIntent sender = PendingIntent.getActivity(MainApp.getApp(), countId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

    private int getCancleId(String alertCancleId) {
        // Returns -1 when the id is not in remindUseableList; if an id appears more than once, the
        // last match wins.
        int countId = -1;
        for (Map<String, String> itemMap : remindUseableList) {
            String alertId = MapUtil.getString(itemMap, "alertId");
            if (alertCancleId.equals(alertId)) {
                countId = MapUtil.getInt(itemMap, "countId");
            }
        }
        return countId;
    }
}
