/*
 * Shows the corporations the user belongs to and, on a tap, downloads that corporation's contacts
 * before opening the home screen. The list first comes from the cached corp info. It is fetched
 * again from the server on start unless opened from LoginActivity, and again on each pull-down. A
 * tap stores corpId and memberId in fields, starts a ContactDownloadManager, and its callback
 * reads those fields. On success the callback clears both contact databases, writes the login
 * preferences and user info, finishes any open HomeActivity and starts a new one. On failure it
 * clears the databases, shows a toast and marks the user info with check "false".
 */
package com.android.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.ContactDownloadManager;
import com.android.app.manager.CorpManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.adapter.CorporationAdapter;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.custom.util.StringUtil;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshBase;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.framework.util.IntentUtil;
import com.android.util.ActivityStack;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

public class SelectCorporationActivity extends MyBaseActivity {

  private Context mContext;
  private String userAccount;

  private PullToRefreshListView mPullRefreshScrollView;
  private ListView corporationList;
  /**
   * Corporation entries as string maps; replaced when the server answers errcode "0", and indexed
   * by list position minus one on click.
   */
  private List<Map<String, String>> corpsList;
  /**
   * Equals "LoginActivity" when opened from login: the initial server request is then skipped, and
   * on success userId and loginData are stored.
   */
  private String enterDetail;
  private String userId;
  /**
   * The whole intent data map, handed to UserInfoManager.putLoginInfo after a successful download
   * from the login path.
   */
  private Map<String, String> loginData;

  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.back_layout:
          finish();
          break;
      }
    }
  };

  /**
   * Handles the corp list reply: only errcode "0" replaces corpsList, caches it as a {"corps":
   * [...]} JSON string through CorpManager and binds a new adapter; the refresh indicator is
   * stopped whatever the code, so a failed pull does not keep spinning.
   */
  private BaseHttpHandler corpListHandle = new BaseHttpHandler() {
    @SuppressWarnings("unchecked")
    @Override
    protected void onMessageHandle(Message msg) {
      Map<String, String> corpMap = (Map<String, String>) msg.obj;
      String returnCode = MapUtil.getString(corpMap, "errcode");
      if ("0".equals(returnCode)) {
        corpsList = MapUtil.getList(corpMap, "corps");

        // 缓存企业信息
        JSONObject corpJSON = new JSONObject();
        corpJSON.put("corps", corpsList);
        CorpManager.getInstance().resetCorpInfo(mContext, corpJSON.toJSONString());

        CorporationAdapter mCorporationAdapter = new CorporationAdapter(mContext, corpsList);
        corporationList.setAdapter(mCorporationAdapter);
      }
      mPullRefreshScrollView.onRefreshComplete();
    }
  };

  @Override
  public int getRootViewId() {
    // Handlers, adapters and dialogs in this class read mContext, so it is set as soon as the
    // layout id is requested.
    mContext = this;
    return R.layout.p_select_corporation;
  }

  @Override
  public void initView(View rootView, Bundle savedInstanceState) {

    mPullRefreshScrollView = (PullToRefreshListView) rootView.findViewById(R.id.corporation_list);
    rootView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);
    corporationList = mPullRefreshScrollView.getRefreshableView();
    corporationList.setOnItemClickListener(onItemClickListener);
    getResources().getDrawable(R.drawable.spinner_nomall);
    mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
      @Override
      public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        requestCorpList();
      }

      @Override
      public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        mPullRefreshScrollView.onRefreshComplete();
      }

    });

    setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));
  }

  @SuppressWarnings("unchecked")
  @Override
  public void initData(Bundle savedInstanceState) {
    userInfo = UserInfoManager.getInstance().getUserInfo();
    // The cached list must hold at least one corporation, because the account is read from entry 0
    // and get(0) throws on an empty list.
    corpsList = MapUtil.getList(CorpManager.getInstance().getCorpInfo(), "corps");

    // 获取用户账号
    userAccount = MapUtil.getString(corpsList.get(0), "user_count");
    userInfo.put("user_count", userAccount);
    CorporationAdapter mCorporationAdapter = new CorporationAdapter(mContext, corpsList);
    corporationList.setAdapter(mCorporationAdapter);

    Map<String, String> mRawData = ObjectFactory.newHashMap();
    mRawData = (Map<String, String>) IntentUtil.getData(getIntent());
    enterDetail = MapUtil.getString(mRawData, "enterdetail");
    userId = MapUtil.getString(mRawData, "userId");
    loginData = mRawData;

    // From the login path the cached list is shown as it is; from anywhere else a fresh list is
    // requested right away.
    if (!"LoginActivity".equals(enterDetail)) {
      requestCorpList();
    }
  }

  /**
   * 请求企业列表
   */
  private void requestCorpList() {
    // The endpoint is looked up under the key "api_0008" and its reply is delivered to
    // corpListHandle.
    String getMemberInfoURL = (String) UrlData.getUrlData().get("api_0008");
    HttpAsyncTask task = TaskFactory.createTask(corpListHandle, getMemberInfoURL);
    HttpController.getInstance().execute(task);
  }

  private Map<String, String> userInfo;

  private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> listView, View view, int position, long arg3) {

      // The progress dialog goes up through showLoadingHandler and is taken down by
      // DISMISS_PROGRESS in both download outcomes.
      showLoadingHandler.sendEmptyMessage(SHOW_PROGRESS);
      // 列表带下拉刷新头部，位置需减一
      Map<String, String> corpMap = corpsList.get(position - 1);
      // Kept in fields, not locals, because downCallBack writes them into the user info when the
      // download succeeds.
      corpId = MapUtil.getString(corpMap, "corpId");
      memberId = MapUtil.getString(corpMap, "memberId");
      Map<String, String> mDownloadMap = ObjectFactory.newHashMap();
      mDownloadMap.put("corpId", corpId);
      mDownloadMap.put("memberId", memberId);
      downContact(mDownloadMap);
    }
  };

  private String corpId;
  private String memberId;

  private void downContact(Map<String, String> mDownloadMap) {

    // A new manager is built per tap; its result arrives only through downCallBack.
    ContactDownloadManager downManager = new ContactDownloadManager(mDownloadMap, downCallBack);
    downManager.downloadContact();
  }

  private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {

    @Override
    public void downSuccess() {
      /* 先清空数据库部门联系人信息 在清空信息 */
      MyDataBase.getInstance(mContext).clearMyDataBase();
      ContactsDB.getInstance(mContext).clearContactDb();

      // 缓存设置为true
      String currentDay = StringUtil.getCurrentDate();
      MyManager.getMyPreference().write("loginDay", currentDay);
      MyManager.getMyPreference().write("isLogin", true);
      Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();

      /*
       * 如果是提取通讯录成功 ，将check写为true check为false的情况为下载通讯录失败
       */
      userInfo.put("check", "true");
      userInfo.put("memberId", memberId);
      userInfo.put("corpId", corpId);
      // The userId and the login answer's server info from the intent are stored only when
      // coming from LoginActivity. Otherwise the existing values stay.
      if ("LoginActivity".equals(enterDetail)) {
        userInfo.put("userId", userId);
        UserInfoManager.putLoginInfo(userInfo, loginData);
      }
      UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
      // The running app's version name is saved to preferences after the user info.
      String versionName = Utils.getVersionName(mContext);

      MyManager.getMyPreference().write("versionName", versionName);
      showLoadingHandler.sendEmptyMessage(DISMISS_PROGRESS);
      // The activity list is cloned so that removing HomeActivity entries during the loop does not
      // change the list being iterated.
      @SuppressWarnings("unchecked")
      List<Activity> activityList = (List<Activity>) ActivityStack.getInstance().getAllActivity()
              .clone();
      for (Activity activity : activityList) {
        if (activity instanceof HomeActivity) {
          ActivityStack.getInstance().removeActivity(activity);
          activity.finish();
        }
      }

      // A fresh HomeActivity is started with no data, and this screen then finishes itself.
      IntentUtil.startActivity(mContext, HomeActivity.class, null);
      finish();
    }

    @Override
    public void downException(String errorMsg) {
      // 清空数据库
      MyDataBase.getInstance(mContext).clearMyDataBase();
      ContactsDB.getInstance(mContext).clearContactDb();

      // The message carries the localized failure string; exceptionHandler shows it as a toast.
      Message msg = exceptionHandler.obtainMessage();
      msg.obj = getResources().getString(R.string.down_contact_fail);
      exceptionHandler.sendMessage(msg);
      // 如果失败

      Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
      userInfo.put("check", "false");
      UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
      showLoadingHandler.sendEmptyMessage(DISMISS_PROGRESS);
    }
  };

  private Handler exceptionHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      String errorMsg = (String) msg.obj;
      UIUtils.showToast(mContext, errorMsg);
    }
  };

  /**
   * 显示进度对话框
   */
  private static final int SHOW_PROGRESS = 3;
  /**
   * 关闭进度对话框
   */
  private static final int DISMISS_PROGRESS = 4;

  /**
   * Routes SHOW_PROGRESS and DISMISS_PROGRESS to the dialog methods and ignores other codes, so
   * the dialog is driven through this handler whatever thread sends the message.
   */
  private Handler showLoadingHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SHOW_PROGRESS:
          showLoginDialog();
          break;
        case DISMISS_PROGRESS:
          dismissLoginDialog();
          break;
        default:
          break;
      }
    }
  };

  private void showLoginDialog() {
    String loadingMsg = getResources().getString(R.string.http_request_loading);
    // A new dialog is created on every show and replaces the previous reference.
    mLoadingDialog = new ProgressDialog(loadingMsg);
    showDialog(null, mLoadingDialog);
  }

  private void dismissLoginDialog() {
    // Exceptions from dismiss are caught and ignored; the reference is cleared, so a second
    // dismiss does nothing.
    try {
      if (null != mLoadingDialog) {
        mLoadingDialog.dismiss();
        mLoadingDialog = null;
      }
    } catch (Exception e) {

    }
  }

  private ProgressDialog mLoadingDialog = null;
  private String mLoadingMsg;

  @Override
  public void setLoadingMsg(String loadingMsg) {
    mLoadingMsg = loadingMsg;
    if (mLoadingDialog != null) {
      mLoadingDialog.setLoadingMsg(loadingMsg);
    }
  }
}
