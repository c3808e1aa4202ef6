/*
 * Supplies the app-specific settings that the AppConfig base class asks for through its init
 * hooks: which bean classes get database tables, the crash-report flag, the default HTTP request
 * headers and the log level. initHttpConfig reads the access token from the shared preference
 * service. The header map it builds therefore carries whatever token was stored at the moment it
 * runs.
 */
package com.android.custom;

import android.os.Build;

import com.android.app.db.bean.UserBean;
import com.android.app.global.Protocol;
import com.android.common.cache.fi.bean.CacheBean;
import com.android.common.cache.fi.bean.CacheImageBean;
import com.android.common.db.DatabaseConfig;
import com.android.common.http.HttpConfig;
import com.android.framework.global.AppConfig;
import com.android.util.EnvironmentInfo;
import com.android.util.MyLog;
import com.android.util.ObjectFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class MainConfig extends AppConfig
{
    @Override
    protected void initTables()
    {
        DatabaseConfig.initTable(CacheImageBean.class);
        DatabaseConfig.initTable(CacheBean.class);
        DatabaseConfig.initTable(UserBean.class);
    }

    @Override
    protected boolean initCrashReportFlag()
    {
        return false;
    }

    @Override
    protected void initHttpConfig()
    {
        // An empty string is used when no token has been stored yet, so the ACCESSTOKEN header is
        // put in the map even before login.
        String accessToken = MyManager.getMyPreference().read("ACCESSTOKEN", "");
        // header map
        Map<String, String> headerMap = ObjectFactory.newHashMap();
        headerMap.put("DEVICE_ID", EnvironmentInfo.getAndroidId(MainApp.getApp()));
        headerMap.put("DEVICE_TYPE", "PHONE");
        headerMap.put("OS", "ANDROID");
        // Build.VERSION.SDK gives the API level as a string, such as "19".
        headerMap.put("OS_VERSION", android.os.Build.VERSION.SDK);
        headerMap.put("APP_ID", Protocol.appId);
        headerMap.put("ACCESSTOKEN", accessToken);
        headerMap.put("APP_VERSION", Protocol.appVersion);
        
        String deviceName = Protocol.deviceName;
        try
        {
            // The device name is URL-encoded so that spaces and non-ASCII characters can travel as
            // a header value. If encoding throws, the unencoded name is sent instead.
            deviceName = URLEncoder.encode(deviceName, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        headerMap.put("DEVICE_NAME", deviceName);
        HttpConfig.resetHeaderMap(headerMap);
    }

    @Override
    protected MyLog.MyLogManager.Level initLogLevel()
    {
        return MyLog.MyLogManager.Level.ERROR;
    }
}
