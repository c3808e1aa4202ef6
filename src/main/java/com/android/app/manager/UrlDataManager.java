/*
 * Keeps the app's endpoint configuration as JSON in the private file urldata.txt, and fetches it
 * from a config service when the file gives nothing. getUrlInfo rereads the file on every call. If
 * the result is empty, it starts an asynchronous request and returns the empty map at once.
 * urlConfighandler later writes the reply's api map, plus three display settings, back to the
 * file. Writing through reSetUrlInfo clears the cached map and drops the singleton, so the next
 * getInstance reads the new file.
 */
package com.android.app.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MainApp;
import com.android.custom.http.BaseHttpHandler;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class UrlDataManager {
    private static UrlDataManager instance;
    
    /**
     * HTTP请求成功后的状态码
     */
    protected final String HTTP_OK = "0";
    
    private Map<String, Object> urlData = ObjectFactory.newHashMap();
    
    /**
     * 构造器<br/>
     */
    private UrlDataManager() {
        urlData = initUrlInfo();
    }
    
    public static UrlDataManager getInstance() {
        // Created lazily on first use, and the constructor reads urldata.txt straight away.
        if (instance == null) {
            instance = new UrlDataManager();
        }
        return instance;
    }
    
    /**
     * 重设URL配置信息<br/>
     * 
     * @param activity
     * @param content
     * @return 写入是否成功
     */
    public boolean reSetUrlInfo(Context activity, String content) {
        FileOutputStream fos = null;
        try {
            // 存入Json数据文件
            fos = activity.openFileOutput("urldata.txt", Context.MODE_PRIVATE);
            // MODE_PRIVATE replaces any earlier file, and the text is encoded with the platform
            // default charset.
            fos.write(content.getBytes());
            
            // After this, the next getInstance builds a fresh instance from the new file. A caller
            // holding the old instance sees its cleared map until getUrlInfo rereads the file.
            instance = null;// 销毁原有的urlinfo
            urlData.clear();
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
    
    /**
     * Copies every entry into a JSONObject so that the whole map is stored as a single JSON text.
     */
    public boolean reSetUrlInfo(Context activity, Map<String, Object> urlMap) {
        JSONObject contentJson = new JSONObject();
        Set<String> keys = urlMap.keySet();
        for (String mKey : keys) {
            contentJson.put(mKey, urlMap.get(mKey));
        }
        // 写入本地
        return reSetUrlInfo(activity, contentJson.toJSONString());
    }

    @SuppressLint("SdCardPath")
	private Map<String, Object> initUrlInfo() {
        FileInputStream fis = null;
        try {
            String urlInfoFilePath = MainApp.getApp().getFileStreamPath("urldata.txt").getPath();
            // A missing file returns an empty map, and so does any read or parse exception caught
            // below.
            if (!IoUtil.isFileExist(urlInfoFilePath)) {
                return ObjectFactory.newHashMap();
            }
            
            fis = new FileInputStream(urlInfoFilePath);
            
            // available() is taken as the file length, and a single read fills the buffer.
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
    
    public Map<String, Object> getUrlInfo() {
        urlData = initUrlInfo();
        // An empty result triggers a request, but the empty map is still returned. The
        // configuration shows up only on a later call, after the reply has been saved.
        if (urlData == null || "".equals(urlData) || urlData.size() == 0) {
            requestUrlConfig();
        }
        return urlData;
    }
    
    /**
     * 配置请求回调
     */
    private BaseHttpHandler urlConfighandler = new BaseHttpHandler() {
        
        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, Object> msgMap = (Map<String, Object>) msg.obj;
            String returnCode = MapUtil.getString(msgMap, "errcode");
            
            if (HTTP_OK.equals(returnCode)) {
                // The api sub-map replaces urlData in memory. loginType, headerColor and footer
                // from the top level of the reply are added before saving.
                urlData = MapUtil.getMap(msgMap, "api");
                Map<String, Object> urlConfig = MapUtil.getMap(msgMap, "api");
                urlConfig.put("loginType", msgMap.get("loginType"));
                urlConfig.put("headerColor", msgMap.get("headerColor"));
                urlConfig.put("footer", msgMap.get("footer"));
                // Saving through getInstance resets the singleton, so later getInstance calls
                // reload from the file.
                UrlDataManager.getInstance().reSetUrlInfo(MainApp.getApp(), urlConfig);
            }
        }
        
        @Override
        protected void onExceptionHandle(Message msg) {
            super.onExceptionHandle(msg);
        }
    };
    
    /**
     * 向服务器请求URL配置
     */
    private void requestUrlConfig() {
        String appUrlConfigURL = "https://config.example/echat-system/api-config";
        HttpAsyncTask task = TaskFactory.createTask(urlConfighandler, appUrlConfigURL);
        HttpController.getInstance().execute(task);
    }
}
