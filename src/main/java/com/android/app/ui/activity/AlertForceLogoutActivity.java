/*
 * Screen shown when the session is ended from elsewhere: it stops the alert and XMPP services,
 * ignores key presses, and waits for the logout button. The button rewrites the stored user info
 * with "check" set to "false", finishes every activity in ActivityStack, and opens the login
 * screen chosen by the loginType entry in UrlData.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.android.app.global.UrlData;
import com.android.app.manager.UserInfoManager;
import com.android.app.service.AlertService;
import com.android.app.service.XmppConnectService;
import com.android.framework.util.IntentUtil;
import com.android.util.ActivityStack;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;
import java.util.Set;

public class AlertForceLogoutActivity extends MyBaseActivity{

	private Context mContext;

	private Button btnLogout;

	@Override
	public int getRootViewId() {
		return R.layout.p_force_logout;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {

		mContext = this;

		btnLogout = (Button) rootView.findViewById(R.id.btn_logout);
		btnLogout.setOnClickListener(onClickListener);

		Intent alertIntent = new Intent(mContext, AlertService.class);
		// The alert and XMPP services are stopped as soon as this screen builds its view.
		stopService(alertIntent);
		stopService(new Intent(mContext, XmppConnectService.class));

	}

	@Override
	public void initData(Bundle savedInstanceState) {

	}

	/**
	 * Skipping super.onKeyDown means Activity's default Back handling never starts, so the screen
	 * stays until the logout button is used.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * 点击事件回调
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			JSONObject login = new JSONObject();
			Map<String, String> userMap = UserInfoManager.getInstance().getUserInfo();
			Set<String> mKeys = userMap.keySet();
			// Every stored key is copied unchanged except "check", which is forced to the string
			// "false"; the copy is written back through reSetUserInfo before the activity stack is
			// cleared.
			for(String userKey : mKeys){
				if("check".equals(userKey)){
					login.put(userKey, "false");
				}else{
					login.put(userKey,MapUtil.getString(userMap, userKey) );
				}
			}
			UserInfoManager.getInstance().reSetUserInfo(mContext, login.toJSONString());
			// The stack is cleared before the login screen is started, so the new login activity
			// is not among those finished.
			ActivityStack.getInstance().finishAll();// 结束所有的Activity
			String loginType = (String) UrlData.getUrlData().get(
					"loginType");
			// "AUTH_CODE" selects the SMS code login screen; any other value, including a missing
			// one, opens LoginActivity.
			if ("AUTH_CODE".equals(loginType)) {
				IntentUtil.startActivity(mContext, LoginSmsActivity.class,
						null);
				AlertForceLogoutActivity.this.finish();
			} else {
				IntentUtil.startActivity(mContext, LoginActivity.class, null);
				AlertForceLogoutActivity.this.finish();
			}
		}
	};

}
