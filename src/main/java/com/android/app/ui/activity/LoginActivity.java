/*
 * Password login screen. requestLogin checks that both fields are non-empty and that a network is
 * available, then posts the credentials to the "api_0002" URL taken from UrlData. userLoginHandler
 * handles the reply. It registers a push alias, saves the access token, and then branches on the
 * number of companies returned. With none it shows a message. With one it stores that company and
 * downloads its contacts. With several it stores the list and either downloads contacts for the
 * previous company or opens SelectCorporationActivity. downCallBack finishes the login: on success
 * it records the day, version and "check" value and opens HomeActivity. The loading dialog is
 * shown and hidden through showLoginDialogHandler messages 17 and 18.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.android.app.global.UrlData;
import com.android.app.manager.ContactDownloadManager;
import com.android.app.manager.CorpManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.fragment.dialog.LoadingDialog;
import com.android.common.http.HttpConfig;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.util.StringUtil;
import com.android.framework.ui.FragmentHelper;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.android.util.net.NetworkUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends MyBaseActivity {
    private ImageView loginLogo;
    private Button loginBtn;
    private TextView forgetPassword;
    private EditText phoneNumInput, passwordInput;
    private TextView newUser;
    private RelativeLayout loginLayout;
    /**
     * Request code that onActivityResult matches for RegisterActivity.
     */
    private final int requestRegister = 100;

    private Context mContext;
    /**
     * Reassigned several times in userLoginHandler: first the previously saved user, then the map
     * that is saved or used for the download.
     */
    private Map<String, String> userInfo; //查询用户的UserId

    @Override
    public int getRootViewId() {
        return R.layout.p_login;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mContext = this;

        loginLogo = (ImageView) rootView.findViewById(R.id.login_logo);
        loginBtn = (Button) rootView.findViewById(R.id.login_btn);
        forgetPassword = (TextView) rootView.findViewById(R.id.forget_password);
        phoneNumInput = (EditText) rootView.findViewById(R.id.login_phone_num);
        passwordInput = (EditText) rootView.findViewById(R.id.login_password);
        newUser = (TextView) rootView.findViewById(R.id.register);
        loginLayout = (RelativeLayout) rootView.findViewById(R.id.loginActivity);

        loginLogo.setOnClickListener(onClickListener);
        loginBtn.setOnClickListener(onClickListener);
        newUser.setOnClickListener(onClickListener);
        forgetPassword.setOnClickListener(onClickListener);
        loginLayout.setOnClickListener(onClickListener);

        // Prefills the account that saveAccessToken stored after the last successful login.
        String phone = MyManager.getMyPreference().read("mobile", "");
        phoneNumInput.setText(phone);


    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Taps on the background or the logo only hide the keyboard.
                case R.id.loginActivity: //登录页面点击 隐藏键盘
                    hideKeyBoard();
                    break;
                case R.id.login_logo:
                    hideKeyBoard();
                    break;
                case R.id.login_btn:
                    requestLogin();
                    break;
                case R.id.register:
                    // Started for a result so the mobile and password extras returned by
                    // registration can fill both fields.
                    IntentUtil.startActivityForResult(LoginActivity.this, RegisterActivity.class, null, requestRegister);
                    break;
                case R.id.forget_password:
                    Intent mIntent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                    startActivity(mIntent);
                    break;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case requestRegister:
                // data is null when registration closes without returning extras; the fields are
                // then left unchanged.
                if (data != null) {
                    String userPhone = data.getStringExtra("mobile");
                    String password = data.getStringExtra("password");

                    phoneNumInput.setText(userPhone);
                    passwordInput.setText(password);
                }
                break;
        }

    }


    /**
     * 处理登录按钮点击事件
     */
    private void requestLogin() {
        // 获取账号
        String account = phoneNumInput.getText().toString();
        // 获取密码
        String password = passwordInput.getText().toString();
        // 账号是否为空
        if ("".equals(account)) {
            // Only an exact empty string is rejected, so whitespace passes. The account is checked
            // first, so when both fields are empty only the phone hint appears.
            String phoneIsEmpty = getResources().getString(R.string.input_phone_hint);
            UIUtils.showToast(this, phoneIsEmpty);
        } else if ("".equals(password)) {
            // 密码是否为空
            String pswIsEmpty = getResources().getString(R.string.input_pwd_hint);
            UIUtils.showToast(this, pswIsEmpty);
        } else {
            // The network is checked before any dialog or request, so offline attempts only show a
            // toast.
            if (NetworkUtil.isConnected(mContext)) {// 判断网络是否可用
                userLogin(account, password);
            } else { //网络不可用
                String notNet = getResources().getString(R.string.no_net);
                UIUtils.showToast(mContext, notNet);
            }
        }

    }

    /**
     * 执行登录
     *
     * @param account  用户电话号码
     * @param password 用户密码
     */
    private void userLogin(String account, String password) {
        String loginNow = getResources().getString(R.string.login_now);
        // The show message is only queued, so setLoadingMsg runs first, and showLoginDialog then
        // builds the dialog with the "login now" text already in mLoadingMsg.
        showLoginDialogHandler.sendEmptyMessage(17);
        setLoadingMsg(loginNow);
        // The URL is looked up under "api_0002" in the URL data that the config reply fills in.
        String loginUrl = (String) UrlData.getUrlData().get("api_0002");
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("loginId", account);
        paramsMap.put("password", password);
        HttpAsyncTask task = TaskFactory.createTask(userLoginHandler, loginUrl, paramsMap);
        HttpController.getInstance().execute(task);

    }

    /**
     * 认证成功请求头部添加ACCESSTOKEN
     */
    private void saveAccessToken() {
        // Saves the typed account as "mobile" so the next visit prefills it.
        MyManager.getMyPreference().write("mobile", phoneNumInput.getText().toString());
        Map<String, String> heads = HttpConfig.getHeaderMap();
        Set<String> mKeys = heads.keySet();
        // Only the ACCESSTOKEN entry of HttpConfig's header map is copied into preferences; other
        // headers are ignored.
        for (String key : mKeys) {
            if ("ACCESSTOKEN".equals(key)) {
                MyManager.getMyPreference().write("ACCESSTOKEN", MapUtil.getString(heads, key));
            }
        }
    }

    private HttpHandler userLoginHandler = new HttpHandler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // The reply map; "corps" is read before errcode, so it is present in both branches.
            Map<String, Object> map = (Map<String, Object>) msg.obj;
            String errcode = MapUtil.getString(map, "errcode");
            List<Map<String, String>> corpList = MapUtil.getList(map, "corps");

            if ("0".equals(errcode)) {
                JPushInterface.resumePush(mContext);
                String userId = MapUtil.getString(map, "userId");

                // The alias is the userId with hyphens turned into underscores, for example
                // "a-b-c" becomes "a_b_c"; the result callback is empty, so the outcome is
                // ignored.
                JPushInterface.setAlias(mContext, userId.replaceAll("-", "_"), new TagAliasCallback() {
                    @Override
                    public void gotResult(int arg0, String arg1, Set<String> arg2) {

                    }
                });

                saveAccessToken(); //认证成功请求头部添加ACCESSTOKEN

                userInfo = ObjectFactory.newHashMap();

                userInfo = UserInfoManager.getInstance().getUserInfo();
                // The userId saved by an earlier login; the multi-company branch compares it with
                // the new userId.
                String lastUserId = MapUtil.getString(userInfo, "userId");

                // Login succeeded, but with no company to enter the dialog is hidden and the user
                // stays on this screen.
                if (corpList.size() == 0) { //成功登录，但当前用户下无公司
                    String haveNoCorp = getResources().getString(R.string.have_no_corp);
                    UIUtils.showToast(mContext, haveNoCorp);
                    showLoginDialogHandler.sendEmptyMessage(18);
                } else if (corpList.size() == 1) {  //下载当前的公司通讯录并进入APP
                    // A fresh map replaces the saved user. "check" is written as "true" now, and
                    // downCallBack later rewrites it according to the download result.
                    userInfo = ObjectFactory.newHashMap();
                    userInfo.put("userId", userId);
                    userInfo.put("memberId", MapUtil.getString(corpList.get(0), "memberId"));
                    userInfo.put("corpId", MapUtil.getString(corpList.get(0), "corpId"));
                    userInfo.put("check", "true"); //说明通讯录未更新，登录到对应公司成功
                    userInfo.put("user_count", phoneNumInput.getText().toString());
                    // The login reply map is passed to putLoginInfo together with the new user map
                    // before it is saved.
                    UserInfoManager.putLoginInfo(userInfo, map);
                    UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
                    //成功登录，且当前用户下只有一个公司
                    JSONArray jsonArray = new JSONArray();
                    JSONObject staffjson = new JSONObject();
                    staffjson.put("corpId", MapUtil.getString(corpList.get(0), "corpId"));
                    staffjson.put("fullName", MapUtil.getString(corpList.get(0), "fullName"));
                    staffjson.put("icon", MapUtil.getString(corpList.get(0), "icon"));
                    staffjson.put("memberId", MapUtil.getString(corpList.get(0), "memberId"));
                    jsonArray.add(staffjson);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("corps", jsonArray);
                    CorpManager.getInstance().resetCorpInfo(mContext, jsonObject.toJSONString());
                    downContact(userInfo);
                } else if (corpList.size() > 1) { //成功登录，且当前用户下存在多个公司（默认进入上次选择的公司，需要更新通讯录）
                    // Reads the saved user again to learn the last chosen corpId.
                    userInfo = ObjectFactory.newHashMap();
                    userInfo = UserInfoManager.getInstance().getUserInfo();
                    String cId = MapUtil.getString(userInfo, "corpId");
                    boolean same = false;

                    JSONArray jsonArray = new JSONArray();
                    JSONObject staffjson;
                    // same becomes true if any returned company matches the saved corpId; every
                    // entry also records the typed account as user_count.
                    for (Map<String, String> corpInfo : corpList) {
                        staffjson = new JSONObject();
                        if (MapUtil.getString(corpInfo, "corpId").equals(cId)){
                            same = true;
                        }
                        staffjson.put("corpId", MapUtil.getString(corpInfo, "corpId"));
                        staffjson.put("fullName", MapUtil.getString(corpInfo, "fullName"));
                        staffjson.put("icon", MapUtil.getString(corpInfo, "icon"));
                        staffjson.put("memberId", MapUtil.getString(corpInfo, "memberId"));
                        staffjson.put("user_count", phoneNumInput.getText().toString());
                        jsonArray.add(staffjson);
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("corps", jsonArray);
                    CorpManager.getInstance().resetCorpInfo(mContext, jsonObject.toJSONString());
                    // The dialog is hidden before either path below, unlike the single-company
                    // path, where it stays up during the download.
                    showLoginDialogHandler.sendEmptyMessage(18);
                    //如果是相同的userId则 直接进入上次选择的公司，其他切换用户时则需选择公司
                    if (same && !"".equals(cId) && lastUserId.equals(userId)) {
                        // The stored user info takes the login answer's server info, written after
                        // downContact has read it (reSetUserInfo empties the map getUserInfo gave).
                        // Its check value is updated only when the download finishes.
                        UserInfoManager.putLoginInfo(userInfo, map);
                        downContact(userInfo);
                        UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
                    } else {
                        // Taken when the saved company is missing, no company was saved, or a
                        // different user logged in. The marker "LoginActivity", the userId and the
                        // login info go to the selection screen, and this activity is not
                        // finished.
                        Map<String, String> transferData = ObjectFactory.newHashMap();
                        transferData.put("enterdetail", "LoginActivity");
                        transferData.put("userId", userId);
                        UserInfoManager.putLoginInfo(transferData, map);
                        IntentUtil.startActivity(mContext, SelectCorporationActivity.class, transferData);
                    }

                }
            } else {
                // An errmsg from the server is shown if non-empty; otherwise a generic HTTP error
                // text is shown.
                showLoginDialogHandler.sendEmptyMessage(18);
                String errMsg = MapUtil.getString(map, "errmsg");
                if (!Utils.isEmpty(errMsg)) {
                    UIUtils.showToast(mContext, errMsg);
                } else {
                    errMsg = getString(R.string.http_exception);
                    UIUtils.showToast(mContext, errMsg);
                }
            }
        }

        ;
    };
    /**
     * Text for the next dialog to be created; mLoadingDialog is null whenever no dialog is
     * showing.
     */
    private String mLoadingMsg;
    private LoadingDialog mLoadingDialog = null;

    @Override
    public void setLoadingMsg(String msg) {
        // Keeps the text so showLoginDialog can use it, and updates a dialog that is already
        // visible.
        this.mLoadingMsg = msg;
        if (mLoadingDialog != null) {
            mLoadingDialog.setLoadingMsg(msg);
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler showLoginDialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 17 shows and 18 hides the dialog; other codes are ignored.
            switch (msg.what) {
                case 17:                           /** Loading显示 */
                    showLoginDialog();
                    break;
                case 18:                           /** Loading隐藏 */
                    dismissLoginDialog();
                    break;

            }
        }
    };

    private void showLoginDialog() {
        // The inherited fragment helper is created on first use.
        if (mFragmentHelper == null) {
            mFragmentHelper = new FragmentHelper(getSupportFragmentManager());
        }
        // A new dialog is built on each show and made non-cancellable, so the user cannot dismiss
        // it while a request is running.
        mLoadingDialog = new LoadingDialog(mLoadingMsg);
        mLoadingDialog.setCancelAble(false);
        mFragmentHelper.showDialog(null, mLoadingDialog);
    }

    private void dismissLoginDialog() {
        // The null check and reset make a repeated hide message do nothing.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {
        @Override
        public void downSuccess() {     //下载成功，直接进入主页面
            // loginDay lets InitActivity skip the download later the same day. versionName stops
            // it from forcing a new login. "check" set to "true" sends the next launch straight
            // home.
            showLoadingHandler.sendEmptyMessage(18);
            String currentDay = StringUtil.getCurrentDate();
            MyManager.getMyPreference().write("loginDay", currentDay);
            //versionName
            String  currentVersionName = Utils.getVersionName(mContext);
            MyManager.getMyPreference().write("versionName", currentVersionName);
            MyManager.getMyPreference().write("isLogin", true);

            // Read, update and write back, so every other saved field is kept.
            Map<String,String> userInfo = UserInfoManager.getInstance().getUserInfo();
            userInfo.put("check","true");
            UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);

            IntentUtil.startActivity(mContext, HomeActivity.class, null);
            finish();
        }

        @Override
        public void downException(String errorInfo) {     //下载通讯录失败
            // The toast is posted through exceptionHandler. Setting "check" to "false" makes the
            // next InitActivity launch route to login.
            showLoginDialogHandler.sendEmptyMessage(18);
            Message msg = exceptionHandler.obtainMessage();
            String failMassage = getResources().getString(R.string.down_contact_fail);
            msg.obj = failMassage;
            exceptionHandler.sendMessage(msg);

            Map<String,String> userInfo = UserInfoManager.getInstance().getUserInfo();
            userInfo.put("check","false");
            UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler exceptionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // msg.obj must be a String; downException is the only sender shown.
            String message = (String) msg.obj;
            UIUtils.showToast(mContext, message);

        }
    };

    /**
     * 下载更新通讯录
     *
     * @param userInfo 用户信息
     */
    private void downContact(Map<String, String> userInfo) {
        // A new manager is created for each download and reports back to downCallBack.
        ContactDownloadManager downManager = new ContactDownloadManager(userInfo, downCallBack);
        downManager.downloadContact();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;

        // Back opens the home screen instead of closing this activity, and returning true consumes
        // the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//按下的如果是BACK
            Intent i = new Intent(Intent.ACTION_MAIN);

            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.addCategory(Intent.CATEGORY_HOME);

            startActivity(i);


            result = true;
        } else {//其他按键的处理  
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    //-----------------渠道包获取---------------------

    public static String getChannelName(Context ctx) {
        // Returns null when ctx is null, when there is no package manager or metadata, or when the
        // package is not found.
        if (ctx == null) {
            return null;
        }
        String channelName = null;
        try {
            PackageManager packageManager = ctx.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    if (applicationInfo.metaData != null) {
                        channelName = applicationInfo.metaData.getString("");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return channelName;

    }

    //-----------------end---------------------
}
