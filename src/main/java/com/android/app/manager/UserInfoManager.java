/*
 * Stores the logged-in user's data as a flat JSON object in the private file login.txt.
 * getUserInfo rereads the file on every call, so a write through reSetUserInfo shows up at once. A
 * write also clears the in-memory map and drops the singleton, so getInstance then builds a fresh
 * one. putLoginInfo copies the server and account fields of a login reply into the map it is
 * given, ready for reSetUserInfo.
 */
package com.android.app.manager;

import android.annotation.SuppressLint;
import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.app.global.Tag;
import com.android.custom.MainApp;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * 登陆信息管理类<br>
 * 
 */
public class UserInfoManager {
    private static UserInfoManager instance;
    
    private Map<String, String> userData = ObjectFactory.newHashMap();
    
    /**
     * 构造器<br/>
     */
    private UserInfoManager() {
        userData = initUserInfo();
    }
    
    public static UserInfoManager getInstance() {
        if (instance == null) {
            instance = new UserInfoManager();
        }
        return instance;
    }
    
    public boolean reSetUserInfo(Context activity, String content) {
        FileOutputStream fos = null;
        try {
            // 存入Json数据文件
            fos = activity.openFileOutput("login.txt", Context.MODE_PRIVATE);
            fos.write(content.getBytes());
            
            // The next getInstance builds a new instance from the file just written.
            instance = null;// 销毁原有的userinfo
            userData.clear();
        } catch (Exception e) {
            // 写入异常
            e.printStackTrace();
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
    
    public boolean reSetUserInfo(Context activity, Map<String, String> userMap) {
        JSONObject contentJson = new JSONObject();
        Set<String> keys = userMap.keySet();
        for (String mKey : keys) {
            // Each value is read with MapUtil.getString before it is put into the JSON, so the
            // file holds the string form of each entry.
            contentJson.put(mKey, MapUtil.getString(userMap, mKey));
        }
        // 写入本地
        return reSetUserInfo(activity, contentJson.toJSONString());
    }
    
    @SuppressLint("SdCardPath")
    private Map<String, String> initUserInfo() {
        FileInputStream fis = null;
        try {
            String loginInfoFilePath = MainApp.getApp().getFileStreamPath("login.txt").getPath();
            if (!IoUtil.isFileExist(loginInfoFilePath)) {
                // A missing file gives an empty map, and so does any read or parse exception
                // caught below.
                return ObjectFactory.newHashMap();
            }
            fis = new FileInputStream(loginInfoFilePath);
            
            int length = fis.available();
            byte[] buffer = new byte[length];
            fis.read(buffer);
            
            fis.close();
            return JSON.parseObject(buffer, Map.class);
        } catch (Exception e) {
            return ObjectFactory.newHashMap();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public Map<String, String> getUserInfo() {
        // Reread from the file each time rather than returned from the cached map.
        userData = initUserInfo();
        return userData;
    }
    
    /**
     * 登录应答中的XMPP服务器、账号及文件网关地址存入用户信息<br/>
     * 
     * @param userInfo 待写入login.txt的用户信息
     * @param loginResult 登录应答
     */
    public static void putLoginInfo(Map<String, String> userInfo, Map<String, ?> loginResult) {
        // Copies host, port, domain, account, password and file gateway url under the same Tag
        // keys. Each key is written even when loginResult lacks it, using whatever
        // MapUtil.getString returns.
        for (String key : new String[] {Tag.HOST, Tag.PORT, Tag.DOMAIN, Tag.ACCOUNT, Tag.PASSWORD, Tag.FILEGW_URL}) {
            userInfo.put(key, MapUtil.getString(loginResult, key));
        }
    }
    
}
