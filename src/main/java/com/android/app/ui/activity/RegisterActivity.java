/*
 * Registration screen that supplies BaseSmsPasswordActivity with its layout, title bar id and
 * submit API key, and after a successful submit returns the mobile number and typed password with
 * RESULT_OK, then finishes.
 */
package com.android.app.ui.activity;

import android.content.Intent;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 新用户注册：先验证手机短信验证码，再设置密码。注册成功后把手机号和密码
 * 作为Intent的extra "mobile"、"password"返回给登录界面。
 */
public class RegisterActivity extends BaseSmsPasswordActivity {

    @Override
    public int getRootViewId() {
        return R.layout.p_register;
    }

    @Override
    protected int getTitleLayoutId() {
        return R.id.top_layout;
    }

    @Override
    protected String getSubmitApiKey() {
        return "api_0001";
    }

    @Override
    protected void onSubmitSuccess() {
        // 登录界面读取这两个extra填入输入框
        Intent data = new Intent();
        // mobile and inputPassword come from the parent class; the password is the text typed at
        // the moment of success.
        data.putExtra("mobile", mobile);
        data.putExtra("password", inputPassword.getText().toString());
        setResult(RESULT_OK, data);
        finish();
    }
}
