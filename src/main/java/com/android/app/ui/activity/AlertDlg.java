/*
 * Shows an alarm message as a dialog that stays on screen while a sound service plays, and reports
 * the user's confirmation to the server. onCreate starts the PlayAlertMusic service and parses the
 * "alertMsg" intent extra as JSON to get the dialog's title and content. Pressing the single
 * confirm button posts the alert's alertId through confirmRemind, stops the sound service and
 * finishes the activity. The key listener and the outside-touch setting keep the dialog open until
 * that button is pressed.
 */
package com.android.app.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.android.app.global.UrlData;
import com.android.app.service.PlayAlertMusic;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;

import java.util.Map;

public class AlertDlg extends Activity{
	
	private static AlertDlg alarmAlert;
	
	private final String HTTP_OK = "0";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 播放音乐
		Intent musicIntent = new Intent(AlertDlg.this,PlayAlertMusic.class);
		startService(musicIntent);
        
        String alertItem = getIntent().getStringExtra("alertMsg");
        // alertMap is final because the button's anonymous listener reads it later; the extra must
        // be a JSON object string, from which title, content and alertId are read.
        final Map<String,Object> alertMap = JSON.parseObject(alertItem);

        // 提示框
        AlertDialog.Builder builder = new AlertDialog.Builder(AlertDlg.this);
		builder.setTitle(MapUtil.getString(alertMap, "title"));
        builder.setMessage(MapUtil.getString(alertMap, "content"));
        builder.setNegativeButton("确认提醒", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 确认提醒
                confirmRemind(alertMap);
                // 停止播放音乐
        		Intent musicIntent = new Intent(AlertDlg.this,PlayAlertMusic.class);
        		// A new Intent naming the same service class is enough to stop the service started
        		// in onCreate.
        		stopService(musicIntent);

                finish();
            }

        });
        AlertDialog dialog = builder.create();
        
        dialog.setOnKeyListener(keylistener);
        dialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
        dialog.show();
    }
    
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // Consumes only the first Back event (repeat count 0), so Back cannot dismiss the
            // dialog; repeated Back events and all other keys return false and get default
            // handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                return true;
            } else {
                return false; // 默认返回 false
            }
        }
    };

    /**
     * 确认提醒
     */
    private void confirmRemind(Map<String,Object> remindItem){
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        String alertId = MapUtil.getString(remindItem, "alertId");
        paramsMap.put("alertId", alertId);

        // The endpoint comes from the UrlData map under the key api_0042; the cast assumes that
        // entry is a String.
        String messageUrl = (String) UrlData.getUrlData().get("api_0042");

        HttpAsyncTask task = TaskFactory.createTask(confirmRemindHandler, messageUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    private HttpHandler confirmRemindHandler = new HttpHandler() {

        @Override
        public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			Map<String, String> resultMap = (Map<String, String>) msg.obj;
			// The reply arrives as a map in msg.obj, and its errcode is compared with HTTP_OK, the
			// string "0".
			final String resultCode = MapUtil.getString(resultMap, "errcode");
			if(HTTP_OK.equals(resultCode)){
			}
		}

	};
	
	private static AlertDlg getInstance() {
    	return alarmAlert;
    }

	  @Override
	  protected void onStop() {
	    super.onStop();
	  }
}
