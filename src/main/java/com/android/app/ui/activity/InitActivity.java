/*
 * Launch screen that picks the next screen and refreshes remote settings on the way. getRootViewId
 * runs app setup and clears the login flags. initView sends the stored coordinates to a config
 * endpoint, and the reply is handed to UrlDataManager. initData picks one delayed message from the
 * first-run flag, the stored version name and the saved user's "check" value. handlerDelay turns
 * that message into the demonstration, login or home path. On the home path, when the device is
 * online, contacts are downloaded at most once per calendar day before HomeActivity opens.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.android.app.global.UrlData;
import com.android.app.manager.ContactDownloadManager;
import com.android.app.manager.UrlDataManager;
import com.android.app.manager.UserInfoManager;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.custom.util.StringUtil;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.Utils;
import com.android.util.net.NetworkUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.HashMap;
import java.util.Map;

public class InitActivity extends MyBaseActivity {
    private Context mContext;
    /**
     * REF_CONTACT_* are msg.what codes for refreshHandler, and the SART* codes are for
     * handlerDelay; SARTLOGIN and REF_CONTACT_SUCCESS are both 1 without clashing because they go
     * to different handlers.
     */
    private final int REF_CONTACT_SUCCESS = 1;  //通讯录更新成功
    private final int REF_CONTACT_FAIL = 2;  //通讯录更新失败
    private final int SARTSTRATE = 0;
    private final int SARTLOGIN = 1;
    private final int SARTHOME = 2;
    /**
     * Preference key that records that the first launch, with its demonstration screens, has
     * already happened.
     */
    private final String isAccess = "isAccess";

    /**
     * Date strings compared in initFirstUseInDay; currentDay is the value for today.
     */
    private String storeDay;
    private String currentDay;


    @Override
    public int getRootViewId() {
        // Kept for the handlers and callbacks below, which run outside the activity's own methods.
        mContext = this;

        /** 设置业务参数 **/
        MainApp.getApp().initApp();
        // Both flags are cleared on every launch; LoginActivity sets isLogin to true again only
        // after a contact download succeeds.
        MyManager.getMyPreference().write("isLogin", false);
        MyManager.getMyPreference().write("hasGetDesk", false);
        return R.layout.p_init;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        getLocationLocal();

        // The request is asynchronous, so its reply may arrive before or after the delayed
        // navigation message scheduled in initData.
        requestUrlConfig();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // With the default false, a fresh install takes the first branch.
        boolean accessTag = MyManager.getMyPreference().read(isAccess, false);

        if (!accessTag){ //第一次安装 显示演示图
            MyManager.getMyPreference().write(isAccess, true);
            // The flag is written before the delay, so the demonstration shows only once even if
            // the user leaves during the wait.
            handlerDelay.sendEmptyMessageDelayed(SARTSTRATE, 2000);
        }else {
            String spVersionName = MyManager.getMyPreference().read("versionName", "");
            String currentVersionName = Utils.getVersionName(mContext);
            // LoginActivity writes versionName only after a successful contact download; a stored
            // "" therefore never matches a real version name, so the user is sent to login.
            if(!spVersionName.equals(currentVersionName)){  //版本更新，需要重新登录
                handlerDelay.sendEmptyMessageDelayed(SARTLOGIN, 2000);
            }else{
                Map<String, String> userMap = UserInfoManager.getInstance().getUserInfo();
                // An empty map means no user has been saved yet.
                if (userMap.isEmpty()) {
                    handlerDelay.sendEmptyMessageDelayed(SARTLOGIN, 2000);
                } else {
                    String check = MapUtil.getString(userMap, "check");
                    // Only the exact string "true" leads home, after a shorter 1000 ms delay;
                    // "false" or a missing value leads to login.
                    if ("true".equals(check)) {
                        handlerDelay.sendEmptyMessageDelayed(SARTHOME, 1000);
                    } else {
                        handlerDelay.sendEmptyMessageDelayed(SARTLOGIN, 2000);
                    }
                }
            }
        }
    }

    /**
     * 请求地址配置
     */
    private void requestUrlConfig() {
        // Coordinates fall back to empty strings when none are stored.
        String longitude = MyManager.getMyPreference().read("longitude", "");
        String latitude = MyManager.getMyPreference().read("latitude", "");

        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("locationX", longitude);
        paramsMap.put("locationY", latitude);
        String appUrlConfigURL = "https://api.example/echat-system/api-config";
        HttpAsyncTask task = TaskFactory.createTask(urlConfighandler, appUrlConfigURL, paramsMap);
        HttpController.getInstance().execute(task);

    }

    private void startStrateActivity() {
        IntentUtil.startActivity(mContext, DemonstrateActivity.class, null);
        finish();
    }

    private void startLoginActivity() {
        // "AUTH_CODE" opens the SMS login; any other value, including null when no config has been
        // stored, opens the password login.
        String loginType = (String) UrlData.getUrlData().get("loginType");
        if("AUTH_CODE".equals(loginType)){ //新登录
            IntentUtil.startActivity(mContext, LoginSmsActivity.class, null);
            finish();
        }else{  //原登录
            IntentUtil.startActivity(mContext, LoginActivity.class, null);
            finish();
        }
    }

    /**
     * No message ever matches the default branch, and onDestroy clears this handler's queue so a
     * pending message cannot navigate after the user has left.
     */
    @SuppressLint("HandlerLeak")
    private Handler handlerDelay = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SARTHOME:
                    initFirstUseInDay();
                    break;
                case SARTLOGIN:
                    startLoginActivity();
                    break;
                case SARTSTRATE:
                    startStrateActivity();
                    break;
            }
        }
    };

    /**
     * Only handles successful replies; onExceptionHandle simply defers to the base handler.
     */
    private BaseHttpHandler urlConfighandler = new BaseHttpHandler() {

        @Override
        protected void onExceptionHandle(Message msg) {
            super.onExceptionHandle(msg);
        }

        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, Object> result = (Map<String, Object>) msg.obj;
            String errCode = MapUtil.getString(result, "errcode");

            // Only errcode "0" stores anything; any other reply leaves the previously stored URL
            // data in place.
            if ("0".equals(errCode)) {
                // Three top-level reply fields are copied into the nested "api" map, so a single
                // map reaches UrlDataManager.
                Map<String, Object> map = MapUtil.getMap(result, "api");
                map.put("loginType", result.get("loginType"));
                map.put("headerColor", result.get("headerColor"));
                map.put("footer", result.get("footer"));

                UrlDataManager.getInstance().reSetUrlInfo(mContext, map);
            }
        }
    };

    /**
     * Offline users go straight home. Online users are compared by date: a stored "loginDay" equal
     * to today goes home, while an empty or older value triggers a download first.
     */
    private void initFirstUseInDay() {
        if (!NetworkUtil.isConnected(mContext)) {
            startHomeActivity();
        } else {
            storeDay = MyManager.getMyPreference().read("loginDay", "");
            currentDay = StringUtil.getCurrentDate();
            if (storeDay.equals(currentDay)) {
                startHomeActivity();
            } else{
                downContact();
            }
        }
    }

    private void downContact() {
        String is_update_contact = getResources().getString(R.string.is_update_contact);
        setLoadingMsg(is_update_contact);
        // 17 is the show code for the base class's loading handler; the failure callback sends 18
        // to hide it.
        showLoadingHandler.sendEmptyMessage(17);
        Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
        ContactDownloadManager downManager = new ContactDownloadManager(userInfo, downCallBack);
        downManager.downloadContact();
    }

    /**
     * Both callbacks post to refreshHandler instead of navigating directly, so the screen change
     * happens on that handler's thread.
     */
    private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {
        @Override
        public void downSuccess() {
            String currentDay = StringUtil.getCurrentDate();
            // Saving today here is what lets later launches on the same day skip the download.
            MyManager.getMyPreference().write("loginDay", currentDay);
            refreshHandler.sendEmptyMessage(REF_CONTACT_SUCCESS);
        }

        @Override
        public void downException(String errorInfo) {  //下载 失败
            // loginDay is not written on failure, so the next online launch tries the download
            // again.
            refreshHandler.sendEmptyMessage(REF_CONTACT_FAIL);
            showLoadingHandler.sendEmptyMessage(18);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler refreshHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent;
            switch (msg.what) {
                case REF_CONTACT_SUCCESS: //下载成功  去主页
                    String updateContactSuccess = getResources().getString(R.string.update_contact_success);
                    setLoadingMsg(updateContactSuccess);
                    startHomeActivity();
                    break;
                case REF_CONTACT_FAIL: //刷新通讯录 失败
                    // Reuses the intent that launched this activity, retargeted to HomeActivity,
                    // so its action and extras carry over; the success path copies only the
                    // action.
                    intent = getIntent();
                    intent.setClass(mContext, HomeActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
        }

    };

    private void startHomeActivity() {
        Intent intent = new Intent(mContext, HomeActivity.class);
        // Forwards the launching intent's action so HomeActivity can react to it.
        String action = getIntent().getAction();
        intent.setAction(action);
        startActivity(intent);
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Push pause and resume are paired with this activity's lifecycle.
        JPushInterface.onPause(mContext);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JPushInterface.onResume(mContext);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 用户在启动页返回离开时，不再打开下一个界面
        handlerDelay.removeCallbacksAndMessages(null);
    }

}
