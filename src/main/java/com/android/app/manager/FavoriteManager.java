/*
 * Adds and removes favorite contacts with asynchronous HTTP requests and reports the result to a
 * caller-supplied Handler as one of four message codes. addContact and deleteConllect send the
 * contact id to their own endpoints. The matching HttpHandler reads errcode from the response map
 * and posts the success code when it is "0", or the failure code otherwise.
 */
package com.android.app.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.app.global.UrlData;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;

import java.util.Map;

//处理收藏夹联系人功能

public class FavoriteManager {

    /**
     * The errcode value that marks a successful add or cancel.
     */
    private final String HTTP_OK = "0";

    private Handler favoriteHandler;

    /**
     * These codes reach favoriteHandler as msg.what through sendEmptyMessage.
     */
    public static final int ADD_FAVORITE_SUCCESS = 0;
    public static final int ADD_FAVORITE_FAIL = 1;
    public static final int CANCEL_FAVORITE_SUCCESS = 2;
    public static final int CANCEL_FAVORITE_FAIL = 3;

    //构造方法初始化
    public FavoriteManager(Context mContext, Handler favoriteHandler) {
        this.favoriteHandler = favoriteHandler;
    }


    /**
     * 检查是否已经收藏
     *
     * @param objType
     * @param objValue
     * @return
     */
    public boolean checkFavorited(String objType, String objValue) {
        return false;
    }

    /**
     * 添加收藏联系人
     *
     * @param objType
     * @param objValue
     */
    public void addContact(String objType, String objValue) {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        // Only objValue is sent, as contactId; objType does not go into the request.
        paramsMap.put("contactId", objValue);

        String addCollectUrl = (String) UrlData.getUrlData().get("api_0017");
        HttpAsyncTask task = TaskFactory.createTask(addFavoriteHandler, addCollectUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    /**
     * 删除收藏联系人
     *
     * @param objType
     * @param objValue
     */
    public void deleteConllect(String objType, String objValue) {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("contactId", objValue);
        String cancelCollectUrl = (String) UrlData.getUrlData().get("api_0018");
        HttpAsyncTask task = TaskFactory.createTask(cancelCollectHandler, cancelCollectUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    //===============================网络访问数据回调逻辑==============================//

    private HttpHandler addFavoriteHandler = new HttpHandler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
            // String.valueOf turns a null errcode into the text "null", which does not match
            // HTTP_OK and so is reported as a failure.
            String returnCode = String.valueOf(MapUtil.getString(resultMap, "errcode"));
            if (HTTP_OK.equals(returnCode)) {
                favoriteHandler.sendEmptyMessage(ADD_FAVORITE_SUCCESS);
            } else {
                //请求成功，但后台返回错误码
                favoriteHandler.sendEmptyMessage(ADD_FAVORITE_FAIL);
            }
        }
    };

    private HttpHandler cancelCollectHandler = new HttpHandler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            @SuppressWarnings("unchecked")
            Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
            // Same check as the add handler, but it posts the cancel codes 2 and 3.
            String returnCode = String.valueOf(MapUtil.getString(resultMap, "errcode"));
            if (HTTP_OK.equals(returnCode)) {
                favoriteHandler.sendEmptyMessage(CANCEL_FAVORITE_SUCCESS);
            } else {
                //请求成功，但后台返回错误码
                favoriteHandler.sendEmptyMessage(CANCEL_FAVORITE_FAIL);

            }
        }
    };

    /**
     * Each constant carries the lowercase string returned by getValue.
     */
    public enum CollectEnum {
        USER("user"),
        GROUP("group"),
        CLOUD("cloud");

        private final String value;

        CollectEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }

    }
}
