/*
 * Password reset screen built on BaseSmsPasswordActivity. The new password goes to the api_0011
 * key, and success shows a toast and closes the screen.
 */
package com.android.app.ui.activity;

import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 忘记密码：验证手机短信验证码后设置新密码，成功后回到登录界面。
 */
public class ForgetPasswordActivity extends BaseSmsPasswordActivity {

    @Override
    public int getRootViewId() {
        return R.layout.p_forget;
    }

    @Override
    protected int getTitleLayoutId() {
        // The title bar layout that the base class passes to setBackColor.
        return R.id.select_pic_title_layout;
    }

    @Override
    protected String getSubmitApiKey() {
        return "api_0011";
    }

    @Override
    protected void onSubmitSuccess() {
        UIUtils.showToast(mContext, getString(R.string.reset_password_success));
        finish();
    }
}
