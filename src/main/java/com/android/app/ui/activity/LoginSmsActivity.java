/*
 * Drives a phone-number and SMS-code login screen. Tapping the send button requests a code, and a
 * successful reply starts a 1-second countdown on mTimeHandler that keeps the button disabled.
 * Tapping login posts a show-dialog message, sends phone and code, and userLoginHandler branches
 * on how many corps the reply lists. It then saves user and corp info, reuses the last corp or
 * opens SelectCorporationActivity, and downloads contacts. downCallBack finishes the flow by
 * marking the login in preferences and opening HomeActivity. userInfo and mLoadingDialog are
 * shared between the handlers and callbacks.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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
import com.android.custom.http.BaseHttpHandler;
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

public class LoginSmsActivity extends MyBaseActivity {

	private RelativeLayout loginLayout;

	private EditText passwordInput;
	private EditText phoneNumInput;

	private String account;

	private ImageView loginLogo;

	private Button sendVerifyCode;
	private Button loginBtn;

	private Context mContext;

	private Map<String, String> userInfo;

	/**
	 * Request code checked in onActivityResult; it shares the value 100 with TIMER_TO_GETCODE, but
	 * one is an activity request code and the other a Handler message code, so they never meet.
	 */
	private final int requestRegister = 100;

	private static final int TIMER_TO_GETCODE = 100;// 定时器时间到

	// 发送验证码后禁用验证码按钮的显示时间
	private int timeOutCode = 0;

	/**
	 * Kept so a LoadingDialog built later by showLoginDialog starts with the latest text.
	 */
	private String mLoadingMsg;

	@Override
	public int getRootViewId() {
		return R.layout.p_login_sms;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = this;
		loginLogo = (ImageView) rootView.findViewById(R.id.login_logo);
		loginBtn = (Button) rootView.findViewById(R.id.login_btn);
		phoneNumInput = (EditText) rootView.findViewById(R.id.login_phone_num);
		passwordInput = (EditText) rootView.findViewById(R.id.login_password);
		sendVerifyCode = (Button) rootView.findViewById(R.id.send_verify_code);
		loginLayout = (RelativeLayout) rootView.findViewById(R.id.loginSmsActivity);

		loginLogo.setOnClickListener(onClickListener);
		loginBtn.setOnClickListener(onClickListener);
		loginLayout.setOnClickListener(onClickListener);

		sendVerifyCode.setOnClickListener(onClickListener);

		// The "mobile" preference is written by saveAccessToken after a successful login, so the
		// last phone used is pre-filled.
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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only the request-code-100 result is handled; it fills both fields from the returned
		// extras, and a null Intent leaves the fields unchanged.
		switch (requestCode) {
		case requestRegister:
			if (data != null) {
				String userPhone = data.getStringExtra("mobile");
				String password = data.getStringExtra("password");
				phoneNumInput.setText(userPhone);
				passwordInput.setText(password);
			}
			break;
		}
	}

	// 点击事件处理
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Taps on the logo or the background layout only hide the keyboard.
			switch (v.getId()) {
			case R.id.send_verify_code:
				requestVerifyCode();
				break;
			case R.id.login_btn:
				requestLogin();
				break;
			case R.id.login_logo:
				hideKeyBoard();
				break;
			case R.id.loginSmsActivity:
				hideKeyBoard();
				break;
			}

		}
	};

	private void requestVerifyCode() {
		account = phoneNumInput.getText().toString();
		// Only an exactly empty field is rejected; text made of spaces is sent as it is.
		if ("".equals(account)) {
			String phoneIsEmpty = getResources().getString(R.string.input_phone_hint);
			UIUtils.showToast(this, phoneIsEmpty);
		} else if (NetworkUtil.isConnected(mContext)) {

			getVerifyCode(account);
		} else {
			String notNet = getResources().getString(R.string.no_net);
			UIUtils.showToast(mContext, notNet);
		}
	}

	private BaseHttpHandler getCodeHandler = new BaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Log.v("Tag", "getCodeHandler");
			// Reply fields are read as strings; errcode "0" means success, and any other value
			// shows errmsg as a toast.
			Map<String, String> getCodeResult = (Map<String, String>) msg.obj;
			String returnCode = MapUtil.getString(getCodeResult, "errcode");
			String message = MapUtil.getString(getCodeResult, "errmsg");
			if (!"0".equals(returnCode)) {
				UIUtils.showToast(mContext, message);
			} else {
				// The countdown starts only after the server accepts the request, so the button
				// stays enabled while the request is in flight.
				timeCountDown();
			}
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};

	private void getVerifyCode(String account) {
		// The endpoint is looked up by key in the shared UrlData table, and the request carries
		// only the mobile number.
		String getCodeUrl = (String) UrlData.getUrlData().get("api_0006");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("mobile", account);

		HttpAsyncTask task = TaskFactory.createTask(getCodeHandler, getCodeUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}

	private void requestLogin() {
		account = phoneNumInput.getText().toString();
		String password = passwordInput.getText().toString();

		if ("".equals(account)) {
			String phoneIsEmpty = getResources().getString(R.string.input_phone_hint);
			UIUtils.showToast(this, phoneIsEmpty);
		} else if ("".equals(password)) {
			// The second field holds the SMS code, so an empty one shows the verify-code hint.
			String pswIsEmpty = getResources().getString(R.string.verify_code_hint);
			UIUtils.showToast(this, pswIsEmpty);
		} else if (NetworkUtil.isConnected(mContext)) {
			userLogin(account, password);
		} else {

			String notNet = getResources().getString(R.string.no_net);
			UIUtils.showToast(mContext, notNet);

		}
	}

	/**
	 * Message codes for showLoginDialogHandler, which shows or dismisses the loading dialog.
	 */
	private static final int SHOW_LOGIN_LOADING = 17;
	private static final int DIS_LOGIN_LOADING = 18;

	private HttpHandler userLoginHandler = new HttpHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			Map<String, Object> loginResult = (Map<String, Object>) msg.obj;
			String returnCode = MapUtil.getString(loginResult, "errcode");
			List<Map<String, String>> corpsList = MapUtil.getList(loginResult, "corps");
			if ("0".equals(returnCode)) {
				JPushInterface.resumePush(LoginSmsActivity.this.mContext); // 恢复推送
				// The userId has every hyphen turned into an underscore before it is set as the
				// push alias, and the alias callback ignores its result.
				final String userId = MapUtil.getString(loginResult, "userId");
				// 绑定
				JPushInterface.setAlias(LoginSmsActivity.this.mContext, userId.replaceAll("-", "_"),
						new TagAliasCallback() {

					@Override
					public void gotResult(int arg0, String arg1, Set<String> arg2) {
					}
				});

				// 保存token
				saveAccessToken();

				userInfo = ObjectFactory.newHashMap();
				userInfo = UserInfoManager.getInstance().getUserInfo();

				// Read before the branches replace userInfo, so the multi-corp branch can compare
				// the stored user with the one just logged in.
				String lastUserId = MapUtil.getString(userInfo, "userId");

				// Zero corps ends the attempt with a toast, exactly one is picked automatically,
				// and more than one either reuses the stored corp or asks the user to choose.
				if (corpsList.size() == 0) {
					String haveNoCorp = LoginSmsActivity.this.getResources().getString(R.string.have_no_corp);
					UIUtils.showToast(LoginSmsActivity.this.mContext, haveNoCorp);
					showLoginDialogHandler.sendEmptyMessage(DIS_LOGIN_LOADING);
				} else if (corpsList.size() == 1) {
					// A fresh map is built rather than editing the stored one, with check set to
					// "true" and user_count taken from the phone field.
					userInfo = ObjectFactory.newHashMap();
					userInfo.put("userId", userId);
					userInfo.put("memberId", MapUtil.getString(corpsList.get(0), "memberId"));
					userInfo.put("corpId", MapUtil.getString(corpsList.get(0), "corpId"));
					userInfo.put("check", "true");
					userInfo.put("user_count", phoneNumInput.getText().toString());
					UserInfoManager.putLoginInfo(userInfo, loginResult);
					UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);

					// Stored as a JSON string of the form {"corps":[{corpId, fullName, icon,
					// memberId}]}, the same shape the multi-corp branch writes, except that branch
					// also adds user_count to each entry.
					JSONArray corpArray = new JSONArray();
					JSONObject contentJson = new JSONObject();
					contentJson.put("corpId", MapUtil.getString(corpsList.get(0), "corpId"));
					contentJson.put("fullName", MapUtil.getString(corpsList.get(0), "fullName"));
					contentJson.put("icon", MapUtil.getString(corpsList.get(0), "icon"));
					contentJson.put("memberId", MapUtil.getString(corpsList.get(0), "memberId"));

					corpArray.add(contentJson);

					JSONObject corpJSON = new JSONObject();
					corpJSON.put("corps", corpArray);
					CorpManager.getInstance().resetCorpInfo(mContext, corpJSON.toJSONString());

					// The loading dialog stays up here; downCallBack handles what happens next.
					downContact(userInfo);
				} else if (corpsList.size() > 1) {
					userInfo = ObjectFactory.newHashMap();
					userInfo = UserInfoManager.getInstance().getUserInfo();

					String lastCorpId = MapUtil.getString(userInfo, "corpId");
					boolean stillInCorp = false;
					JSONArray corpArray = new JSONArray();
					// Each corp is copied into the stored list, and the loop also notes whether
					// the previously saved corpId is among them.
					for (Map<String, String> corpMap : corpsList) {
						JSONObject contentJson = new JSONObject();
						if (MapUtil.getString(corpMap, "corpId").equals(lastCorpId)) {
							stillInCorp = true;
						}
						contentJson.put("corpId", MapUtil.getString(corpMap, "corpId"));
						contentJson.put("fullName", MapUtil.getString(corpMap, "fullName"));
						contentJson.put("icon", MapUtil.getString(corpMap, "icon"));
						contentJson.put("memberId", MapUtil.getString(corpMap, "memberId"));
						contentJson.put("user_count", phoneNumInput.getText().toString());
						corpArray.add(contentJson);
					}
					JSONObject corpJSON = new JSONObject();
					corpJSON.put("corps", corpArray);
					CorpManager.getInstance().resetCorpInfo(mContext, corpJSON.toJSONString());

					// Dismissed before branching because the multi-corp path may leave this
					// screen.
					showLoginDialogHandler.sendEmptyMessage(DIS_LOGIN_LOADING);
					// Example: stored userId "u1" and corpId "c2", with a reply for "u1" listing
					// c1 and c2, reuses c2; an empty stored corpId or a different userId opens the
					// corp picker instead.
					boolean isCorpStillEffective = stillInCorp && !"".equals(lastCorpId) && lastUserId.equals(userId);
					if (isCorpStillEffective) {
						// Written after downContact has read it: reSetUserInfo empties the map
						// getUserInfo gave.
						UserInfoManager.putLoginInfo(userInfo, loginResult);
						downContact(userInfo);
						UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
						return;
					}

					// The picker gets the userId plus the login fields added by putLoginInfo, and
					// "enterdetail" tells it the login screen started it.
					Map<String, String> transferData = ObjectFactory.newHashMap();
					transferData.put("enterdetail", "LoginActivity");
					transferData.put("userId", userId);
					UserInfoManager.putLoginInfo(transferData, loginResult);
					IntentUtil.startActivity(mContext, SelectCorporationActivity.class, transferData);
				}
			} else {
				// On failure the dialog is closed and errmsg is shown, falling back to the generic
				// http_exception text when the reply has none.
				showLoginDialogHandler.sendEmptyMessage(DIS_LOGIN_LOADING);
				String loginFalse = MapUtil.getString(loginResult, "errmsg");
				if (Utils.isEmpty(loginFalse)) {
					loginFalse = LoginSmsActivity.this.getString(R.string.http_exception);
				}
				UIUtils.showToast(mContext, loginFalse);
			}
		}
	};

	private void userLogin(String account, String password) {
		String loginNow = LoginSmsActivity.this.getResources().getString(R.string.login_now);
		// The show message is queued on the main looper, so it runs after this method returns, by
		// which time setLoadingMsg has already stored the "login now" text the new dialog reads.
		showLoginDialogHandler.sendEmptyMessage(SHOW_LOGIN_LOADING);
		setLoadingMsg(loginNow);

		String loginUrl = (String) UrlData.getUrlData().get("api_0003");

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("loginId", account);
		// The entered SMS code is sent under smsCode and the phone under loginId.
		paramsMap.put("smsCode", password);
		HttpAsyncTask task = TaskFactory.createTask(userLoginHandler, loginUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}

	private void saveAccessToken() {
		// Only the "ACCESSTOKEN" header, if present in the shared header map, is copied to
		// preferences; other headers are ignored.
		MyManager.getMyPreference().write("mobile", phoneNumInput.getText().toString());

		Map<String, String> heads = HttpConfig.getHeaderMap();
		Set<String> mKeys = heads.keySet();

		for (String key : mKeys) {
			if ("ACCESSTOKEN".equals(key)) {
				MyManager.getMyPreference().write("ACCESSTOKEN", MapUtil.getString(heads, key));
			}
		}
	}

	/**
	 * 网络联网，加载时的提示文字
	 * 
	 * @param loadingMsg
	 *            提示文字
	 */
	@Override
	public void setLoadingMsg(String loadingMsg) {
		// The text is stored even when no dialog is showing, so the next dialog picks it up.
		this.mLoadingMsg = loadingMsg;
		if (mLoadingDialog != null) {
			mLoadingDialog.setLoadingMsg(loadingMsg);
		}
	}

	/**
	 * 联网时，加载框
	 */
	private LoadingDialog mLoadingDialog = null;

	private void showLoginDialog() {
		// The helper is created on first use.
		if (mFragmentHelper == null) {
			mFragmentHelper = new FragmentHelper(getSupportFragmentManager());
		}
		mLoadingDialog = new LoadingDialog(mLoadingMsg);
		// Made non-cancelable so the user cannot dismiss it while the login request runs.
		mLoadingDialog.setCancelAble(false);
		mFragmentHelper.showDialog(null, mLoadingDialog);
	}

	private void dismissLoginDialog() {
		// Clearing the field makes a second dismiss message do nothing.
		if (mLoadingDialog != null) {
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * 下载通讯录数据
	 */
	private void downContact(Map<String, String> userInfo) {
		// A new manager is created for each download, and it reports back through downCallBack.
		ContactDownloadManager downManager = new ContactDownloadManager(userInfo, downCallBack);
		downManager.downloadContact();
	}

	/**
	 * 通讯录下载回调
	 */
	private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {
		@Override
		public void downSuccess() {
			showLoadingHandler.sendEmptyMessage(DIS_LOGIN_LOADING);

			// 更新登录日期
			String currentDay = StringUtil.getCurrentDate();
			// The login day and app version are stored next to the isLogin flag before this screen
			// is replaced by HomeActivity.
			MyManager.getMyPreference().write("loginDay", currentDay);

			// 更新版本号
			String currentVersionName = Utils.getVersionName(mContext);

			MyManager.getMyPreference().write("versionName", currentVersionName);

			// 标记已登录
			MyManager.getMyPreference().write("isLogin", true);

			// The stored user info is reloaded, marked check "true" and saved again, then this
			// activity finishes so Back does not return to it.
			Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
			userInfo.put("check", "true");
			UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);
			IntentUtil.startActivity(mContext, HomeActivity.class, null);
			finish();

		}

		@Override
		public void downException(String exceptionInfo) {
			// The dialog is closed and the failure text is shown through exceptionHandler. Stored
			// info is marked check "false", and the user stays on this screen.
			showLoginDialogHandler.sendEmptyMessage(DIS_LOGIN_LOADING);

			Message msg = exceptionHandler.obtainMessage();
			msg.obj = getResources().getString(R.string.down_contact_fail); // 下载通讯录异常，请重新登录

			exceptionHandler.sendMessage(msg);

			Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
			userInfo.put("check", "false");
			UserInfoManager.getInstance().reSetUserInfo(mContext, userInfo);

		}
	};

	// 异常处理
	private Handler exceptionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// msg.obj must be a String; downException is the only sender shown.
			String exceptionInfo = (String) msg.obj;
			UIUtils.showToast(mContext, exceptionInfo);
		}
	};

	private Handler showLoginDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Other message codes are ignored.
			switch (msg.what) {
			case SHOW_LOGIN_LOADING:
				showLoginDialog();
				break;
			case DIS_LOGIN_LOADING:
				dismissLoginDialog();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back sends the user to the home screen instead of closing this activity, so it stays in
		// the task.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 获取渠道号
	 */
	public static String getChannelName(Context ctx) {
		// Returns null for a null context, when the package lookup fails, or when the application
		// has no meta-data.
		if (ctx == null) {
			return null;
		}
		String channelName = null;
		try {
			PackageManager packageManager = ctx.getPackageManager();
			if (packageManager != null) {
				// 读取application标签中的meta-data
				ApplicationInfo applicationInfo = packageManager
						.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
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

	// 定时器
	private void timeCountDown() {
		// The count starts at 60 and any pending tick is removed first, so a second successful
		// request restarts the countdown instead of running two.
		timeOutCode = 60;
		removeTimeHandler();
		mTimeHandler.sendEmptyMessageDelayed(TIMER_TO_GETCODE, 0);
	}

	private void removeTimeHandler() {
		if (mTimeHandler.hasMessages(TIMER_TO_GETCODE)) {
			mTimeHandler.removeMessages(TIMER_TO_GETCODE);
		}
	}

	Handler mTimeHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case TIMER_TO_GETCODE:
				try {
					// Trace: the first tick turns 60 into 59 and shows it, and each later tick a
					// second apart lowers it, down to 1. The tick that finds 1 restores the "get
					// again" text and re-enables the button, about 59 seconds after the start.
					if (timeOutCode == 1) {
						String getCodetext = LoginSmsActivity.this.getResources().getString(R.string.show_step_re_get_code);
						sendVerifyCode.setText(getCodetext);
						sendVerifyCode.setEnabled(true);
						mTimeHandler.removeMessages(TIMER_TO_GETCODE);
					} else {
						timeOutCode--;
						String getCodetext = LoginSmsActivity.this.getResources().getString(R.string.show_step_code_time, timeOutCode);
						sendVerifyCode.setText(getCodetext);
						sendVerifyCode.setEnabled(false);
						mTimeHandler.sendEmptyMessageDelayed(TIMER_TO_GETCODE, 1000);
					}
				} catch (Exception e) {

				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage also run, which does nothing
			// here.
			return false;
		}
	});

}
