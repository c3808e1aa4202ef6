/*
 * Base class for HTTP response handlers. It intercepts session-expired replies before subclasses
 * see them and routes every other reply by msg.what. A reply map with errcode 4011 shows the
 * server's errmsg, clears the push alias, stops push and opens a login screen. Otherwise, what ==
 * 1 goes to onMessageHandle and any other value goes to onExceptionHandle, which does nothing
 * unless a subclass overrides it.
 */
package com.android.custom.http;

import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.android.app.global.UrlData;
import com.android.app.ui.activity.LoginActivity;
import com.android.app.ui.activity.LoginSmsActivity;
import com.android.common.http.HttpHandler;
import com.android.custom.MainApp;
import com.android.util.MapUtil;

import java.util.Map;
import java.util.Set;

public abstract class BaseHttpHandler extends HttpHandler
{
    protected abstract void onMessageHandle(Message msg);

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        if (msg.obj != null)
        {
            // Unchecked cast: any non-null msg.obj is assumed to be a map of response fields.
            Map<String, Object> mapData = (Map<String, Object>)msg.obj;
            // session invalid: log out and return to the login page
            if (MapUtil.getInt(mapData, "errcode") == 4011)
            {
                final String errorMsg = MapUtil.getString(mapData, "errmsg");
                Toast.makeText(MainApp.getApp(), errorMsg, Toast.LENGTH_SHORT).show();
                // Setting an empty alias detaches the device from the logged-out user's push
                // alias. The callback ignores the result.
                JPushInterface.setAlias(MainApp.getApp(), "", new TagAliasCallback()
                {
                    @Override
                    public void gotResult(int arg0, String arg1, Set<String> arg2)
                    {
                        
                    }
                });
                JPushInterface.stopPush(MainApp.getApp());
                // A loginType of "AUTH_CODE" opens LoginSmsActivity. Any other value, including
                // null, opens LoginActivity.
                String loginType = (String) UrlData.getUrlData().get("loginType");
                if("AUTH_CODE".equals(loginType)){
                    Intent intent = new Intent(MainApp.getApp(), LoginSmsActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context rather than from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainApp.getApp().startActivity(intent);
                }else{
                    Intent intent = new Intent(MainApp.getApp(), LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MainApp.getApp().startActivity(intent);
                }
                // For an expired session, neither onMessageHandle nor onExceptionHandle runs.
                return;
            }
        }
        switch (msg.what)
        {
            case 1:
                onMessageHandle(msg);
                break;
            default:
                onExceptionHandle(msg);
                break;
        }
    }

    protected void onExceptionHandle(Message msg)
    {

    }
}
