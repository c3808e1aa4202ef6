/*
 * Entry screen for launch from an SMS link that, when its data step runs, starts InitActivity with
 * no extras; its view setup does nothing.
 */
package com.android.app.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.android.framework.util.IntentUtil;
import com.jalravel.umsapp.aphone.appid1.R;

public class SmsStartActivity extends MyBaseActivity{
	@Override
	public void initView(View rootView, Bundle savedInstanceState) {

	}

	@Override
	public void initData(Bundle savedInstanceState) {
		//短信入口启动核心移动办公
		 IntentUtil.startActivity(this, InitActivity.class, null);
	}

	@Override
	public int getRootViewId() {
		return R.layout.p_sms_start;
	}
}
