/*
 * Runs a two-step phone flow. Step one requests an SMS code through key api_0006 and, on success,
 * starts a 60-second resend countdown. It then checks the entered code through api_0007, and only
 * a passing check swaps the check layout for the password layout. Step two sends the phone number
 * and code recorded at check time, together with a 6 to 16 character password, to the key the
 * subclass returns, then calls onSubmitSuccess. Each reply reaches its own MyBaseHttpHandler,
 * which treats errcode "0" as success.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.android.app.global.UrlData;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;

/**
 * 短信验证码 + 设置密码两步界面的基类（注册、忘记密码、修改密码）：
 * 第一步获取并校验手机短信验证码，第二步把手机号、验证码和密码提交到子类给出的接口。
 * 子类给出布局、标题栏、提交接口和提交成功后的处理。
 */
public abstract class BaseSmsPasswordActivity extends MyBaseActivity {
    protected Context mContext;
    protected EditText userPhone, inputPassword;
    private EditText smsCode;
    private Button getSmsCode, nextStep;
    private View checkLayout, setPasswordLayout;

    // 已验证的手机号和验证码
    protected String mobile;
    /**
     * Set together with mobile just before the check request and read only by submitPassword, so
     * later edits to the input fields do not change what step two sends.
     */
    private String checkedCode;

    /**
     * Message id that mTimeHandler uses for the first tick and for every delayed tick.
     */
    private static final int TIMER_TO_GETCODE = 100;// 定时器时间到
    /**
     * Seconds left on the resend countdown; stays 0 until a code request succeeds.
     */
    private int timeOutCode = 0;

    /**
     * 标题栏布局的id（设置背景色）
     */
    protected abstract int getTitleLayoutId();

    /**
     * 第二步提交密码的接口（api-config中的key）
     */
    protected abstract String getSubmitApiKey();

    /**
     * 提交成功
     */
    protected abstract void onSubmitSuccess();

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mContext = this;
        userPhone = (EditText) rootView.findViewById(R.id.userphone);
        smsCode = (EditText) rootView.findViewById(R.id.sms_code);
        inputPassword = (EditText) rootView.findViewById(R.id.input_password);
        getSmsCode = (Button) rootView.findViewById(R.id.get_sms_code);
        nextStep = (Button) rootView.findViewById(R.id.next_step);
        checkLayout = rootView.findViewById(R.id.check_layout);
        setPasswordLayout = rootView.findViewById(R.id.set_password_layout);

        rootView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);
        getSmsCode.setOnClickListener(onClickListener);
        nextStep.setOnClickListener(onClickListener);
        // Passes the title layout chosen by the subclass to setBackColor.
        setBackColor((RelativeLayout) rootView.findViewById(getTitleLayoutId()));
    }

    @Override
    public void initData(Bundle savedInstanceState) {

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.get_sms_code:
                    requestVerifyCode();
                    break;
                case R.id.next_step:
                    hideKeyBoard();
                    // 第一步验证短信验证码，第二步提交密码
                    if (checkLayout.getVisibility() == View.VISIBLE) {
                        // The check layout's visibility marks the current step; only
                        // checkCodeHandler hides it, and only after a passing check.
                        checkSmsCode();
                    } else {
                        submitPassword();
                    }
                    break;
            }
        }
    };

    /**
     * 获取短信验证码
     */
    private void requestVerifyCode() {
        String account = userPhone.getText().toString();
        // An empty phone field stops here with a hint; no other format check is made before
        // sending.
        if ("".equals(account)) {
            UIUtils.showToast(mContext, getString(R.string.input_phone_hint));
            return;
        }
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("mobile", account);
        String getCodeUrl = (String) UrlData.getUrlData().get("api_0006");
        // TaskFactory binds the reply to getCodeHandler, and HttpController runs the task.
        HttpAsyncTask task = TaskFactory.createTask(getCodeHandler, getCodeUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private MyBaseHttpHandler getCodeHandler = new MyBaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, String> resultMap = (Map<String, String>) msg.obj;
            // Only errcode "0" starts the countdown; any other code shows errmsg and leaves the
            // button as it was.
            if ("0".equals(MapUtil.getString(resultMap, "errcode"))) {
                timeCountDown();
            } else {
                UIUtils.showToast(mContext, MapUtil.getString(resultMap, "errmsg"));
            }
        }
    };

    /**
     * 校验短信验证码
     */
    private void checkSmsCode() {
        String account = userPhone.getText().toString();
        String code = smsCode.getText().toString();
        if ("".equals(account)) {
            UIUtils.showToast(mContext, getString(R.string.input_phone_hint));
            return;
        }
        if ("".equals(code)) {
            UIUtils.showToast(mContext, getString(R.string.input_sms_code));
            return;
        }
        // Recorded before the reply arrives. A failed check keeps the screen on step one, and the
        // next attempt overwrites both values.
        mobile = account;
        checkedCode = code;
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("mobile", account);
        paramsMap.put("smsCode", code);
        String checkCodeUrl = (String) UrlData.getUrlData().get("api_0007");
        HttpAsyncTask task = TaskFactory.createTask(checkCodeHandler, checkCodeUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private MyBaseHttpHandler checkCodeHandler = new MyBaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, String> resultMap = (Map<String, String>) msg.obj;
            if ("0".equals(MapUtil.getString(resultMap, "errcode"))) {
                // 进入设置密码
                checkLayout.setVisibility(View.GONE);
                setPasswordLayout.setVisibility(View.VISIBLE);
                // The same button now reads complete, and because checkLayout is gone, its next
                // click goes to submitPassword.
                nextStep.setText(R.string.complete);
            } else {
                UIUtils.showToast(mContext, MapUtil.getString(resultMap, "errmsg"));
            }
        }
    };

    /**
     * 提交密码
     */
    private void submitPassword() {
        String password = inputPassword.getText().toString();
        // The length must be 6 to 16 characters inclusive: "12345" (5 characters) is refused and
        // "123456" (6 characters) passes.
        if (password.length() < 6 || password.length() > 16) {
            UIUtils.showToast(mContext, getString(R.string.rule_password));
            return;
        }
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("mobile", mobile);
        paramsMap.put("smsCode", checkedCode);
        paramsMap.put("password", password);
        // The subclass returns a key into UrlData, not a URL.
        String submitUrl = (String) UrlData.getUrlData().get(getSubmitApiKey());
        HttpAsyncTask task = TaskFactory.createTask(submitHandler, submitUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private MyBaseHttpHandler submitHandler = new MyBaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, String> resultMap = (Map<String, String>) msg.obj;
            if ("0".equals(MapUtil.getString(resultMap, "errcode"))) {
                onSubmitSuccess();
            } else {
                UIUtils.showToast(mContext, MapUtil.getString(resultMap, "errmsg"));
            }
        }
    };

    // 定时器，60秒后可重新获取验证码
    private void timeCountDown() {
        timeOutCode = 60;
        // Dropping any pending tick first keeps a second successful reply from running two
        // countdowns at once.
        mTimeHandler.removeMessages(TIMER_TO_GETCODE);
        mTimeHandler.sendEmptyMessage(TIMER_TO_GETCODE);
    }

    private Handler mTimeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case TIMER_TO_GETCODE:
                    // Trace: the immediate tick turns 60 into 59, and each tick a second later
                    // subtracts one more, so the button shows 59 down to 1. The tick that finds 1
                    // re-enables the button about 59 seconds after the request.
                    if (timeOutCode == 1) {
                        getSmsCode.setText(R.string.show_step_re_get_code);
                        getSmsCode.setEnabled(true);
                    } else {
                        timeOutCode--;
                        getSmsCode.setText(getString(R.string.show_step_code_time, timeOutCode));
                        getSmsCode.setEnabled(false);
                        // Each tick schedules the next one only while counting, so the chain stops
                        // by itself at 1.
                        mTimeHandler.sendEmptyMessageDelayed(TIMER_TO_GETCODE, 1000);
                    }
                    break;
            }
            return false;
        }
    });

    @Override
    protected void onDestroy() {
        // Pending ticks are removed so that no delayed message updates the button after the screen
        // is gone.
        mTimeHandler.removeMessages(TIMER_TO_GETCODE);
        super.onDestroy();
    }
}
