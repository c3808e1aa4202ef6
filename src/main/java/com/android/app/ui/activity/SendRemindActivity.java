/*
 * Composes a reminder (title, content, alert time and receivers) and posts it to the server.
 * initView must run before initData, because initData writes the current time into the time field
 * that initView found. initData also resets the static receiver list. Each onResume posts a
 * message that rewrites the receivers field from that list, which setRemindList can replace from
 * outside. Sending checks title and content, turns member ids into a JSON array and the chosen
 * time into epoch milliseconds, then closes the screen on errcode "0" or shows the server's errmsg
 * otherwise.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.android.app.global.UrlData;
import com.android.app.ui.dialog.DateTimePickDialogUtil;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.util.TimeUtil;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.MyLog;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.baidu.mobstat.StatService;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SendRemindActivity extends MyBaseActivity{
	private Context mContext;
	private EditText remindTitle;
	private EditText remindContent;
	private EditText sendRemindTime;
	private EditText remindMembers;
	private String currentTime;
	//接收人名单
	private static List<Map<String,String>> sendRemindList;
	/**
	 * Message code that refreshmembersHandler handles to redraw the receivers field.
	 */
	private final int TYPE_REMIND_REF = 0;
	@Override
	public int getRootViewId() {
		return R.layout.p_send_remind;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = this;
		rootView.findViewById(R.id.title_back).setOnClickListener(onClickListener);
		rootView.findViewById(R.id.txt_send).setOnClickListener(onClickListener);
		sendRemindTime = (EditText) rootView.findViewById(R.id.remind_time_input);
		sendRemindTime.setOnClickListener(onClickListener);
		rootView.findViewById(R.id.add_receive).setOnClickListener(onClickListener);;
		rootView.findViewById(R.id.receive_input).setOnClickListener(onClickListener);;
		remindTitle = (EditText) rootView.findViewById(R.id.theme_input);
		remindContent = (EditText) rootView.findViewById(R.id.remind_input);
		remindMembers = (EditText) rootView.findViewById(R.id.receive_input);
		
		RelativeLayout titleLayout = (RelativeLayout) rootView.findViewById(R.id.main_ll_boxtop_contacts);
		setBackColor(titleLayout);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// A fresh list here stops receivers from an earlier reminder from carrying over into a new
		// one.
		sendRemindList = ObjectFactory.newArrayList();
		/*初始化时间*/
		Date current = new Date();
		currentTime = TimeUtil.getDateTime(current);
		sendRemindTime.setText(currentTime);
	}

	@Override
	public void onResume() {
		super.onResume();
		StatService.onResume(this);
		// Runs on every resume, so names placed in the list while another screen was on top appear
		// when this one returns.
		refreshmembersHandler.sendEmptyMessage(TYPE_REMIND_REF);
	}
	
	/**
	 * Copies the entries into a new list, so later changes to the caller's list do not reach this
	 * one, although the maps inside are shared; a null argument makes addAll throw.
	 */
	public static void setRemindList(List<Map<String,String>> remindList){
		sendRemindList = ObjectFactory.newArrayList();
		sendRemindList.addAll(remindList);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}	
	
	/*点击事件监听*/
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {				
			
				case R.id.title_back://返回
					finish();
					break;
				case R.id.txt_send://发送
					//获取标题、内容，判断是否为空
					String remindtitle = remindTitle.getText().toString();
					String remincontent = remindContent.getText().toString();
					// Only an exactly empty title is rejected, so whitespace still passes; break
					// skips sendRemind.
					if("".equals(remindtitle)){
						String message = getResources().getString(R.string.title_none);
						UIUtils.showToast(mContext, message);
						break;
					}
					if("".equals(remincontent)){
						String message = getResources().getString(R.string.content_none);
						UIUtils.showToast(mContext, message);
						break;
					}
					sendRemind();
					break;
				// Both receiver fields open the same picker, passing the current list under "data"
				// and the marker "fromRemind" under "from".
				case R.id.add_receive://添加接收人
					Map<String,Object> addReceiverData = ObjectFactory.newHashMap();
					addReceiverData.put("data", sendRemindList);
					addReceiverData.put("from", "fromRemind");
					IntentUtil.startActivity(mContext, CreateGroupChatActivity.class, addReceiverData);
					break;
				case R.id.receive_input://选择接收人
					Map<String,Object> selectReceiverData = ObjectFactory.newHashMap();
					selectReceiverData.put("data", sendRemindList);
					selectReceiverData.put("from", "fromRemind");
					IntentUtil.startActivity(mContext, CreateGroupChatActivity.class, selectReceiverData);
					break;
				case R.id.remind_time_input://设置时间
					// The picker always starts from the present moment, not from the time already
					// in the field.
					Date current = new Date();
					currentTime = TimeUtil.getDateTime(current);

					DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
							SendRemindActivity.this, currentTime);
					dateTimePicKDialog.dateTimePicKDialog(sendRemindTime);
					break;
			}
		}
	};
	
	/**
	 * 发送设置提醒
	 */
	private void sendRemind(){
		List<Object> receiveMembers = ObjectFactory.newArrayList();
		// Raw Map because the list is read generically; a missing memberId goes into the array as
		// whatever MapUtil.getString returns.
		for(Map map:sendRemindList){
			receiveMembers.add(MapUtil.getString(map, "memberId"));
		}
		JSONArray userJson = new JSONArray(receiveMembers);
		
		Map<String,String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("receivers", userJson.toJSONString());
		String selectTime = sendRemindTime.getText().toString();
		// Parses the field text back into a Calendar, then getTime().getTime() gives milliseconds
		// since the epoch, which is sent as a decimal string.
		long utcTime=TimeUtil.getCalendarByInintData(selectTime).getTime().getTime();
		paramsMap.put("dateAlert", String.valueOf(utcTime));
		String title = remindTitle.getText().toString();
		String content = remindContent.getText().toString();
		paramsMap.put("title", title);
		paramsMap.put("content", content);
		// The endpoint is looked up by key in the app's URL table.
		String sendRemindURL = (String) UrlData.getUrlData().get("api_0039");
		HttpAsyncTask task = TaskFactory.createTask(
				sendRemindHandler, sendRemindURL, paramsMap);
		// The request runs asynchronously and its reply is delivered to sendRemindHandler.
		HttpController.getInstance().execute(task);
		
	}
	
	private MyBaseHttpHandler sendRemindHandler = new MyBaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, String> sendRemindMap = (Map<String, String>) msg.obj;
			String errorCode = MapUtil.getString(sendRemindMap, "errcode");
			MyLog.d("WWW==sendRemindMap==" + sendRemindMap);
			// "0" is the only success code; success closes the screen, so the user returns to
			// where they came from.
			if ("0".equals(errorCode)) {
				finish();
			} else {
				String message = MapUtil.getString(sendRemindMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}

	};
	
	@SuppressLint("HandlerLeak")
	private Handler refreshmembersHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TYPE_REMIND_REF:
				// Each name is followed by a comma, so ["A","B"] gives "A,B," and an empty list
				// clears the field.
				String members = "";
				for(Map<String,String> mmeberItem : sendRemindList){
					members = members+MapUtil.getString(mmeberItem, "name")+",";
				}
				remindMembers.setText(members);
				break;
			}
				
		}
		
	};
	
}
