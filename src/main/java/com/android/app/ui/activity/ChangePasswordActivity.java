/*
 * Password change screen built on BaseSmsPasswordActivity. The phone field starts with the saved
 * "mobile" preference, the new password goes to the api_0010 key, and success shows a toast and
 * closes the screen.
 */
package com.android.app.ui.activity;

import android.os.Bundle;

import com.android.custom.MyManager;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 修改密码：验证当前手机号的短信验证码后设置新密码。
 */
public class ChangePasswordActivity extends BaseSmsPasswordActivity {

    @Override
    public int getRootViewId() {
        return R.layout.p_change_password;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.id.top_layout;
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // 默认填入登录时保存的手机号
        userPhone.setText(MyManager.getMyPreference().read("mobile", ""));
    }

    @Override
    protected String getSubmitApiKey() {
        // A key into UrlData, which submitPassword resolves to the address.
        return "api_0010";
    }

    @Override
    protected void onSubmitSuccess() {
        UIUtils.showToast(mContext, getString(R.string.reset_password_success));
        finish();
    }
}
