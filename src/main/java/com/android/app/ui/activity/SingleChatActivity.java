/*
 * Shows a one-to-one conversation by loading the room's messages from the local database page by
 * page and merging in messages fetched from the server. The user can send text, image and voice
 * messages; each one is saved locally with a not-sent state and appended to the list. chatList is
 * the adapter's data source, and imageState and audioState always grow by one 0 for each row added
 * to it, so the three lengths stay equal; imageUrls only collects image URLs. Startup runs
 * initData and InitRoomTask, then onResume, refreshChatMsg, InitConversationTask and
 * TYPE_CHAT_REF, which builds the adapter and asks the server for recent messages. Pull-down loads
 * older messages, and a broadcast for this room triggers an incremental sync.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.ChatManager;
import com.android.app.manager.ChatManager.ChatTypeEnum;
import com.android.app.manager.ChatManager.MessageEnum;
import com.android.app.manager.ChatManager.MessageState;
import com.android.app.manager.MessageManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.manager.audio.AudioRecorder;
import com.android.app.manager.image.ImageUtils;
import com.android.app.ui.adapter.ChatAdapter;
import com.android.app.ui.adapter.ChatStyleAdapter;
import com.android.app.ui.fragment.dialog.ChangeAvastarDialog;
import com.android.app.ui.fragment.dialog.ChangeAvastarDialog.OnButtonClickListener;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.util.StringUtil;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshBase;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.framework.util.IntentUtil;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.android.util.net.NetworkUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields such as picPath, image, width, height, imgSize, the voice fields, RECODE_STATE,
 * currentSendTime and displayMetrics are not declared here and come from BaseChatActivity; several
 * methods below share them as cross-call state.
 */
public class SingleChatActivity extends BaseChatActivity {

	/** 分页查询最近REFRESHCOUNT条聊天记录 */
	private final int REFRESHCOUNT = 20;
	/** 初始化聊天记录 */
	private final int TYPE_CHAT_REF = 0;
	/** 分页加载更多 */
	private final int TYPE_REF_MORE = 1;
	
	/**
	 * Set to this activity in initView; the anonymous listeners and handlers use it as their
	 * Context.
	 */
	private Context mContext;
	private MyDataBase mDataBase;
	/**
	 * Non-null only while a wait dialog is showing; dismissLoadingDialog resets it to null.
	 */
	private ProgressDialog mWaitDialog;
	
	private ChatAdapter chatAdapter;
	/**　标题 */
	private TextView singleChatTitle;
	/** 聊天列表 */
	private PullToRefreshListView mPullRefreshScrollView;
	/** 聊天内容（单聊、群聊） */
	private ListView conversationListView;
	
	/** 头部布局 */
	private RelativeLayout SingleChatTop;
	/** 底部布局 */
	private RelativeLayout buttomContainer;
	/** 添加用户 */
	private ImageView addUser;
	/** 表情输入框 图片、文本 */
	private RelativeLayout messageInputStyleLayout;
	/** 输入编辑 */
	private RelativeLayout textEditSend;
	/** 更多样式 */
	private ImageView chatMoreStyle;
	/** 消息类型切换 语音、文字 */
	private ImageView chatTextVoice;
	/** 文字消息发送 */
	private Button sendMsg;
	
	/** 聊天样式 */
	private GridView chatStyleGrid;
	/** 消息输入框 */
	private EditText msgInput;
	
	/** 显示图片（头部局） */
	private LinearLayout showImageLayout;
	/** 返回按钮 */
	private Button imageBackBtn;
	/** 发送按钮 */
	private Button imageSendBtn;
	/** 显示图片 */
	private ImageView imageSendShow;
	/** 选择图片 */
	private static final int FLAG_CHOOSE_IMG = 8;
	/** 拍照 */
	private static final int FLAG_CHOOSE_PHONE = 9;
	/** 拍照图片 */
	private static String localTempImageFileName = "";
	
	/** 话题标题 */
	private TextView voiceChatTitle;
	/** 语音发送 */
	private Button voiceRecordBtn;
	/** 下键盘 */
	private Button talkDownBtn;
	/** 上键盘 */
	private Button talkUpBtn;
	
	/**
	 * Read from the intent extras in initData; it keys every database query, every server request
	 * and the broadcast filter.
	 */
	private String roomId;
	/** 会话中成员 */
	private Map<String, String> roomDetailMap;
	
	/** 发送人信息 */
	private Map<String, String> senderMap;
	
	//图片
	private List<Integer> imageState;
	/**
	 * Receives the "url" of each image message that passes through addImageUrls; it goes to the
	 * adapter under "imageList" in propertyMap.
	 */
	private List<String> imageUrls;
	//语音
	private List<Integer> audioState;
	//聊天类型 属性
	private Map<String, Object> propertyMap;
	
	/**
	 * Raw screen Y at or above which (rawY <= cancelHeight) a voice recording is treated as
	 * cancelled; it is computed in initData.
	 */
	private int cancelHeight = 0;
	/**
	 * Holds the rows from the latest database page or server batch before they are merged into
	 * chatList; it is reassigned from background threads.
	 */
	private List<Map<String, Object>> tempChatList;
	/**
	 * The single list instance given to every ChatAdapter created here; it is changed in place and
	 * then notifyDataSetChanged is called.
	 */
	private List<Map<String, Object>> chatList;
	/** 当前页码 */
	private int currentPageIndex = 1;
	/**
	 * True when the list was last idle with its final row visible; auto-scroll and the reload in
	 * onResume only happen while it holds.
	 */
	private boolean listScrollState = true;
	
	/**
	 * Response to the room info request: on a non-"0" errcode it shows errmsg and still reloads
	 * messages; on success it stores the room detail, re-reads it from the database and then
	 * reloads.
	 */
	private MyBaseHttpHandler roomInfoHandler = new MyBaseHttpHandler() {
		
		@Override
		protected void onMessageHandle(Message msg) {
			@SuppressWarnings("unchecked")
			Map<String, String> roomInfoMap = (Map<String, String>) msg.obj;
			String returnCode = MapUtil.getString(roomInfoMap, "errcode");
			if (!"0".equals(returnCode)) {
				String message = MapUtil.getString(roomInfoMap, "errmsg");
				UIUtils.showToast(mContext, message);
				refreshChatMsg();
				return;
			} else {
				saveRoomDetail(roomInfoMap);
				initGroupDataFromDB();
				refreshChatMsg();
			}
		};
		
		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};
	
	@Override
	public int getRootViewId() {
		return R.layout.p_single_chat;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = this;
		mDataBase = MyDataBase.getInstance(mContext);
		singleChatTitle = (TextView) rootView.findViewById(R.id.single_chat_title);
		addUser = (ImageView) rootView.findViewById(R.id.add_user);
		SingleChatTop = (RelativeLayout) rootView.findViewById(R.id.top_layout);
		buttomContainer = (RelativeLayout) rootView.findViewById(R.id.buttom_container);
		messageInputStyleLayout = (RelativeLayout) rootView.findViewById(R.id.message_input_style_layout);
		textEditSend = (RelativeLayout) rootView.findViewById(R.id.text_edit_send);
		chatMoreStyle = (ImageView) rootView.findViewById(R.id.chat_more_style);
		chatTextVoice = (ImageView) rootView.findViewById(R.id.chat_text_voice);
		sendMsg = (Button) rootView.findViewById(R.id.btn_send_msg);
		chatStyleGrid = (GridView) rootView.findViewById(R.id.chat_style_grid);
		msgInput = (EditText) rootView.findViewById(R.id.msg_input);
		
		mPullRefreshScrollView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list_notice);
		showImageLayout = (LinearLayout) rootView.findViewById(R.id.showimage_layout);
		imageBackBtn = (Button) rootView.findViewById(R.id.show_image_back);
		imageSendBtn = (Button) rootView.findViewById(R.id.show_image_send);
		imageSendShow = (ImageView) rootView.findViewById(R.id.image_show);
		
		// The inner ListView carries the scroll, touch and transcript-mode behaviour below; the
		// pull-to-refresh wrapper only supplies the refresh gestures.
		conversationListView = mPullRefreshScrollView.getRefreshableView();
		conversationListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only idle states update the flag, so fling positions in between are ignored;
				// getCount()-1 is the index of the last row.
				if (scrollState == SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						listScrollState = true;
					} else {
						listScrollState = false;
					}
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Runs on every layout pass, including when the soft keyboard opens or closes. It lets the
		// list follow new rows only while a bottom panel (keyboard, style grid or record button)
		// is taking space and the user was already at the bottom.
		msgInput.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				boolean isShow = isKeyboardShown(msgInput.getRootView());
				boolean isChatStyleVisible = false;
				if (chatStyleGrid.getVisibility() == View.VISIBLE) {
					isChatStyleVisible = true;
				} else {
					isChatStyleVisible = false;
				}
				boolean isVoiceRecordBtnVisible = false;
				// voiceRecordBtn is assigned further down in initView; this callback only runs at
				// a later layout pass, so the field is set by then.
				if (voiceRecordBtn.getVisibility() == View.VISIBLE) {
					isVoiceRecordBtnVisible = true;
				} else {
					isVoiceRecordBtnVisible = false;
				}
				if ((isShow || isChatStyleVisible || isVoiceRecordBtnVisible) && listScrollState) {
					conversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					conversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				}
			}
		});
		Drawable draw = getResources().getDrawable(R.drawable.spinner_nomall);
		mPullRefreshScrollView.setLoadingDrawable(draw);
		// Pull-down fetches older history from the server when online and otherwise reads the next
		// page from the database. Pull-up has nothing to load, so it just ends the refresh
		// animation.
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener2() {
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				if (NetworkUtil.isConnected(mContext)) {
					queryHistoryMessage();
				} else {
					getMoreView();
				}
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		});
		// Touching the list closes the keyboard and the style grid and resets the more icon.
		// Returning false leaves the touch to the list, so scrolling still works.
		conversationListView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyBoard();
				chatStyleGrid.setVisibility(View.GONE);
				Drawable chatMoreStyledraw = getResources().getDrawable(R.drawable.chat_buttom_add);
				chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
				return false;
			}
		});
		// Returns false so the EditText still gets focus and raises the keyboard after the grid is
		// hidden.
		msgInput.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chatStyleGrid.setVisibility(View.GONE);
				return false;
			}
		});
		voiceChatTitle = (TextView) rootView.findViewById(R.id.voice_chat_title);
		voiceRecordBtn = (Button) rootView.findViewById(R.id.voice_record_btn);
		talkDownBtn = (Button) rootView.findViewById(R.id.talk_bottom_down_btn);
		talkUpBtn = (Button) rootView.findViewById(R.id.talk_bottom_up_btn);
		chatMoreStyle.setOnClickListener(onclickListener);
		sendMsg.setOnClickListener(onclickListener);
		rootView.findViewById(R.id.back_layout).setOnClickListener(onclickListener);
		chatTextVoice.setOnClickListener(onclickListener);
		addUser.setOnClickListener(onclickListener);
		chatStyleGrid.setOnItemClickListener(onItemClickListener);
		voiceRecordBtn.setOnTouchListener(voiceRecordOnTouchListener);
		msgInput.addTextChangedListener(inputTextWatcher);
		imageBackBtn.setOnClickListener(onclickListener);
		imageSendBtn.setOnClickListener(onclickListener);
		talkDownBtn.setOnClickListener(onclickListener);
		talkUpBtn.setOnClickListener(onclickListener);
		setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// Example: a screen 1080 px wide with density 3 gives 1.5 × (1080 − 3 × 80) = 1.5 × 840 =
		// 1260.
		cancelHeight = (int) (1.5 * (displayMetrics.widthPixels - displayMetrics.density * 80));
		currentPageIndex = 1;
		imageUrls = ObjectFactory.newArrayList();
		tempChatList = ObjectFactory.newArrayList();
		chatList = ObjectFactory.newArrayList();
		imageState = ObjectFactory.newArrayList();
		audioState = ObjectFactory.newArrayList();
		
		// "0" marks the paging cursor as unset; refreshChatMsg resets it the same way, and
		// getMoreView treats "" and "0" as unset.
		currentSendTime = "0";
		// The extras map supplies roomId and name; it later goes back out as the extras for
		// EditGroupActivity.
		roomDetailMap = (Map<String, String>) IntentUtil.getData(getIntent());
		//会话Id
		roomId = MapUtil.getString(roomDetailMap, "roomId");
		//会话名称(标题)
		String roomName = MapUtil.getString(roomDetailMap, "name");
		singleChatTitle.setText(roomName);
		//获取发送人信息
		senderMap = UserInfoManager.getInstance().getUserInfo();
		String memberId = MapUtil.getString(senderMap, "memberId");
		Map<String, String> avastarMap = ContactsDB.getInstance(this).getAvatarInfo(memberId);
		// Adds the avatar fields from ContactsDB to the sender map, so outgoing messages can read
		// senderIcon from "avatar".
		senderMap.putAll(avastarMap);
		//聊天属性设置
		initChatProperty();
		chatStyleGrid.setAdapter(new ChatStyleAdapter(this, ChatTypeEnum.SINGLE.getValue()));
		//注册广播
		registerBordcast();
		// Only marks messages read and may fetch room info; the message list itself is first
		// loaded by onResume, which follows creation.
		new InitRoomTask().execute();
	}
	
	@Override
	protected void dismissLoadingDialog() {
		// Any failure while dismissing is swallowed, and the null check makes repeated calls
		// no-ops.
		try {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Tells MessageManager which room is in the foreground; onPause clears it with an empty
		// string.
		MessageManager.getInstance(mContext).setRunningRoomId(roomId);
		// When the user had scrolled up, the list is not rebuilt, so their position is kept.
		if (listScrollState) {
			refreshChatMsg();
		}
	}
	
	@Override
	protected void onPause() {
		MessageManager.getInstance(mContext).setRunningRoomId("");
		// A voice message still playing when the activity pauses is stopped.
		if (chatAdapter != null && chatAdapter.isVoicePlaying()) {
			chatAdapter.stopVoicePlay();
		}
		super.onPause();
	}
	
	/**
	 * Posts roomId to the URL stored under "api_0033"; roomInfoHandler handles the reply and ends
	 * with refreshChatMsg.
	 */
	private void queryChatRoomInfo() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", roomId);
		String roomInfoUrl = (String) UrlData.getUrlData().get("api_0033");
		HttpAsyncTask task = TaskFactory.createTask(roomInfoHandler, roomInfoUrl, paramsMap);
		dismissLoadingDialog();
		HttpController.getInstance().execute(task);
	}

	private class InitRoomTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread. It marks the whole room read, and it requests room info
			// only when the database has no detail for the room and the device is online.
			Map<String, String> roomDetailFromDB = mDataBase.getRoomDetail(roomId);
			//将会话消息设置为已读状态
			mDataBase.updateAllChatRead(roomId);
			if (roomDetailFromDB.isEmpty() && NetworkUtil.isConnected(mContext)) {
				queryChatRoomInfo();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	private class InitConversationTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// 180 days in milliseconds; 1000L makes the product long, 15,552,000,000 ms. Rows
			// older than this are deleted before the page is read.
			long olderSendTime = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 180;
			mDataBase.delOlderChatData(roomId, String.valueOf(olderSendTime));
			// The limit grows with the page count: after two pull-downs currentPageIndex is 3, so
			// a reload reads 60 rows and restores everything the user had paged in.
			tempChatList = mDataBase.queryChats(roomId, currentSendTime, REFRESHCOUNT * currentPageIndex);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Each new row goes to index 0, so chatList ends up in the reverse of the query order;
			// rows whose messageId is already present are skipped. Each insert adds a 0 to both
			// state lists at the same front position.
			for (Map<String, Object> chatMap : tempChatList) {
				if (!isInChatData(chatMap)) {
					chatList.add(0, chatMap);
					addImageUrls(chatMap);
					imageState.add(0, 0);
					audioState.add(0, 0);
				}
			}
			// Element 0 is now the first row shown, and its sentTime becomes the cursor for later
			// database paging.
			int chatSize = chatList.size();
			if (chatSize > 0) {
				Map<String, Object> currentMap = chatList.get(0);
				currentSendTime = MapUtil.getString(currentMap, "sentTime");
			}
			// onPostExecute already runs on the main thread; the message only routes the work
			// through refreshSingleChat.
			refreshSingleChat.sendEmptyMessage(TYPE_CHAT_REF);
		}
	}
	
	private void showWaitDialog() {
		String loadingText = getResources().getString(R.string.http_request_loading);
		mWaitDialog = new ProgressDialog(loadingText);
		showDialog(null, mWaitDialog);
	}

	/**
	 * All parallel lists are cleared together so their lengths stay equal. currentPageIndex is
	 * kept, so InitConversationTask reloads as many rows as were paged in before.
	 */
	private void refreshChatMsg() {
		imageUrls.clear();
		tempChatList.clear();
		chatList.clear();
		imageState.clear();
		audioState.clear();
		currentSendTime = "0";
		new InitConversationTask().execute();
	}
	
	/**
	 * The intent's map is replaced only when the database holds a detail for this room; roomType
	 * is set to SINGLE in either case.
	 */
	private void initGroupDataFromDB() {
		Map<String, String> roomDetailFromDB = mDataBase.getRoomDetail(roomId);
		if (!roomDetailFromDB.isEmpty() && roomDetailFromDB.size() != 0) {
			roomDetailMap = mDataBase.getRoomDetail(roomId);
		}
		roomDetailMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
	}
	
	/**
	 * 聊天属性设置
	 */
	private void initChatProperty() {
		// Passed to every ChatAdapter; TYPE_CHAT_REF adds the image and state lists to it before
		// the adapter is built.
		propertyMap = ObjectFactory.newHashMap();
		propertyMap.put("type", ChatTypeEnum.SINGLE.getValue());
		propertyMap.put("roomId", roomId);
	}
	
	private OnClickListener onclickListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.back_layout:
				hideKeyBoard();
				finish();
				break;
			case R.id.show_image_back:
				hideImage();
				// 不发送时恢复压缩前的原图（发送的图片在上传后恢复）
				IoUtil.renameFile(picPath + ".tmp", picPath);
				break;
			case R.id.show_image_send:
				hideImage();
				sendImageMessage();
				break;
			case R.id.chat_more_style:
				// The more button forces text mode: it restores the voice icon, hides the talk
				// controls, shows the EditText again and then toggles the style grid with its
				// icon.
				Drawable chatTextVoicedraw = getResources().getDrawable(R.drawable.chat_buttom_voice);
				chatTextVoice.setBackgroundDrawable(chatTextVoicedraw);
				int msgInputVisible = msgInput.getVisibility();
				talkUpBtn.setVisibility(View.GONE);
				talkDownBtn.setVisibility(View.GONE);
				voiceChatTitle.setVisibility(View.GONE);
				if (msgInputVisible == View.GONE) {
					msgInput.setVisibility(View.VISIBLE);
					voiceRecordBtn.setVisibility(View.GONE);
				}
				int visibily = chatStyleGrid.getVisibility();
				if (visibily == View.GONE) {
					chatStyleGrid.setVisibility(View.VISIBLE);
					messageInputStyleLayout.setVisibility(View.VISIBLE);
					Drawable chatMoreStyledraw = getResources().getDrawable(R.drawable.chat_buttom_send);
					chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
				}else {
					chatStyleGrid.setVisibility(View.GONE);
					messageInputStyleLayout.setVisibility(View.GONE);
					Drawable chatMoreStyledraw = getResources().getDrawable(R.drawable.chat_buttom_add);
					chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
				}
				hideKeyBoard();
				break;
			case R.id.btn_send_msg:
				sendTextMessage();
				break;
			case R.id.chat_text_voice:
				setTextVoiceVisible();
				break;
			case R.id.talk_bottom_down_btn:
				voiceChatTitle.setVisibility(View.GONE);
				voiceRecordBtn.setVisibility(View.GONE);
				talkDownBtn.setVisibility(View.GONE);
				talkUpBtn.setVisibility(View.VISIBLE);
				break;
			case R.id.talk_bottom_up_btn:
				voiceChatTitle.setVisibility(View.VISIBLE);
				voiceRecordBtn.setVisibility(View.VISIBLE);
				talkDownBtn.setVisibility(View.VISIBLE);
				talkUpBtn.setVisibility(View.GONE);
				break;
			case R.id.add_user:
				// Sets roomType on the same map that is sent as EditGroupActivity's extras.
				roomDetailMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
				IntentUtil.startActivity(mContext, EditGroupActivity.class, roomDetailMap);
				break;
			default:
				break;
			}
		}
	};
	
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
			switch (parent.getId()) {
			case R.id.chat_style_grid:
				chatStyleClick(position);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Stamps each map as sent with this room's id and type and saves it, off the main thread. The
	 * maps are the same objects that getRecentHandler then adds to chatList.
	 */
	private class SaveMessageListTask extends	AsyncTask<Void, Void, Void> {
		private List<Map<String, Object>> msgList;
		
		public SaveMessageListTask(List<Map<String, Object>> msgList) {
			this.msgList = msgList;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			for (Map<String, Object> mMap : msgList) {
				mMap.put("state", MessageState.SEND_SUCCESS.getValue());
				mMap.put("roomId", roomId);
				mMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
				mDataBase.saveSingleChat(mMap);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Offline pull-down. The cursor is the sentTime of chatList's first row; up to REFRESHCOUNT
	 * rows are read from that cursor and prepended without a duplicate check. A count of 0 only
	 * ends the refresh animation.
	 */
	private void getMoreView() {
		new AsyncTask<Void, Void, Integer>() {

			@Override
			protected Integer doInBackground(Void... params) {
				if (tempChatList.size() > 0) {
					tempChatList.clear();
					tempChatList = new ArrayList<Map<String,Object>>();
				}
				if (chatList.size() > 0) {
					currentSendTime = MapUtil.getString(chatList.get(0), "sentTime");
				}
				if (("".equals(currentSendTime) || "0".equals(currentSendTime)) && chatList.size() > 0) {
					currentSendTime = MapUtil.getString(chatList.get(0), "sentTime");
				}
				tempChatList = mDataBase.queryChats(roomId, currentSendTime, REFRESHCOUNT);
				
				return tempChatList.size();
			}

			@Override
			protected void onPostExecute(Integer result) {
				if (result > 0) {
					// Counting this page lets refreshChatMsg reload it too, through the
					// REFRESHCOUNT × currentPageIndex limit.
					currentPageIndex = currentPageIndex + 1;
					for (Map<String, Object> chatMap : tempChatList) {
						chatList.add(0, chatMap);
						addImageUrls(chatMap);
						imageState.add(0, 0);
						audioState.add(0, 0);
					}
					int chatSize = chatList.size();
					if (chatSize > 0) {
						Map<String, Object> currentMap = chatList.get(0);
						currentSendTime = MapUtil.getString(currentMap, "sentTime");
					}
					refreshSingleChat.sendEmptyMessage(TYPE_REF_MORE);
				} else {
					mPullRefreshScrollView.onRefreshComplete();
				}
			}
		}.execute();
	}
	
	/**
	 * Online pull-down. The messageId of the first shown row is the anchor sent to "api_0021", and
	 * it is an empty string when nothing is loaded. messageHandler handles the reply.
	 */
	private void queryHistoryMessage() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		String messageId = "";
		if (!chatList.isEmpty()) {
			messageId = MapUtil.getString(chatList.get(0), "messageId");
		}
		paramsMap.put("roomId", roomId);
		paramsMap.put("messageId", messageId);
		HttpAsyncTask task = TaskFactory.createTask(messageHandler
				, (String) UrlData.getUrlData().get("api_0021"), paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	/**
	 * Both cases run on the main thread. TYPE_CHAT_REF follows a full reload and TYPE_REF_MORE
	 * follows rows prepended by paging.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshSingleChat = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TYPE_CHAT_REF:
				propertyMap.put("imageList", imageUrls);
				propertyMap.put("imageState", imageState);
				propertyMap.put("audioState", audioState);
				// A new adapter is built on every full reload, always over the same chatList,
				// imageUrls and state list instances.
				chatAdapter = new ChatAdapter(mContext, chatList, propertyMap);
				conversationListView.setSelector(android.R.color.transparent);
				conversationListView.setAdapter(chatAdapter);
				if (listScrollState) {
					conversationListView.setSelection(chatList.size());
				}
				// The room detail is re-read so that a title stored by the room info request
				// replaces the one from the intent.
				initGroupDataFromDB();
				String roomName = MapUtil.getString(roomDetailMap, "name");
				if (roomName != null && !"".equals(roomName)) {
					singleChatTitle.setText(roomName);
				}
				// After the database rows are shown, the server is asked for recent messages;
				// getRecentHandler appends any that are missing.
				getRecentMsg();
				break;
			case TYPE_REF_MORE:
				try {
					chatAdapter.notifyDataSetChanged();
					conversationListView.setSelection(chatList.size());
				} catch (Exception e) {
				}
				mPullRefreshScrollView.onRefreshComplete();//下拉更新已完成时，执行此方法  
				// Keeps the view at the rows seen before the load. Example: when all 20 fetched
				// rows were prepended, index 20 is the row that was first before. The call runs
				// after onRefreshComplete and overrides the earlier setSelection.
				conversationListView.setSelection(tempChatList.size());
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * Each server row is stamped, saved and put at index 0 of tempChatList, which reverses it.
	 * refreshHistory prepends them again, which restores server order. Example: server [a, b, c]
	 * becomes tempChatList [c, b, a], and chatList then starts with a, b, c.
	 */
	private HttpHandler messageHandler = new HttpHandler() {
		
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String errorCode = MapUtil.getString(messageMap, "errcode");
			if ("0".equals(errorCode)) {
				List<Map<String, Object>> syncListData = MapUtil.getList(messageMap, "messages");
				tempChatList.clear();
				for (Map<String, Object> mMap : syncListData) {
					mMap.put("state", MessageState.SEND_SUCCESS.getValue());
					mMap.put("roomId", roomId);
					mMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
					mDataBase.saveSingleChat(mMap);
					tempChatList.add(0, mMap);
				}
				refreshHistory();
			} else {
				// A failed reply only ends the pull-down animation; chatList is left unchanged.
				mPullRefreshScrollView.onRefreshComplete();
			}
			
		};
	};
	
	/**
	 * Prepends the fetched rows that are not yet shown, moves the paging cursor to the new first
	 * row and reuses the TYPE_REF_MORE path to refresh and reposition.
	 */
	private void refreshHistory() {
		for (Map<String, Object> chatMap : tempChatList) {
			if (!isInChatData(chatMap)) {
				chatList.add(0, chatMap);
				addImageUrls(chatMap);
				imageState.add(0, 0);
				audioState.add(0, 0);
			}
		}
		int chatSize = chatList.size();
		if (chatSize > 0) {
			currentSendTime = MapUtil.getString(chatList.get(0), "sentTime");
		}
		refreshSingleChat.sendEmptyMessage(TYPE_REF_MORE);
	}
	
	/**
	 * Whitespace-only input is rejected with a toast, but an accepted message keeps its untrimmed
	 * text. The message is saved with NOT_SEND state and appended to the end of the list; this
	 * method does no network call.
	 */
	private void sendTextMessage() {
		String mSendText = msgInput.getText().toString();
		String mSendTextTrim = mSendText.trim();
		if ("".equals(mSendTextTrim)) {
			String sendMsgEmpty = getResources().getString(R.string.send_msg_empty);
			UIUtils.showToast(mContext, sendMsgEmpty);
		} else {
			msgInput.setText("");
			String memberId = MapUtil.getString(senderMap, "memberId");
			Map<String, Object> chatMap = ObjectFactory.newHashMap();
			chatMap.put("roomId", roomId);
			chatMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
			chatMap.put("senderId", memberId);
			chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
			chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
			chatMap.put("content", mSendText);
			chatMap.put("messageType", MessageEnum.TEXT.getValue());
			chatMap.put("state", MessageState.NOT_SEND.getValue());
			chatMap.put("sentTime", System.currentTimeMillis());
			// The generated id is what isInChatData compares, so server copies of this message
			// that carry the same id are not added twice.
			chatMap.put("messageId", getGuid());
			mDataBase.saveSingleChat(chatMap);
			chatList.add(chatMap);
			// Both state lists grow by one so they stay the same length as chatList.
			imageState.add(0);
			audioState.add(0);
			chatAdapter.notifyDataSetChanged();
			conversationListView.setSelection(chatList.size());
		}
	}
	
	private void sendImageMessage() {
		
		// image, width, height, picPath and imgSize are the shared fields filled by
		// dealResultImage or the text watcher before the preview's send button is enabled.
		String imageContent = getImageContent(image, width, height, picPath, imgSize);
		String memberId = MapUtil.getString(senderMap, "memberId");
		Map<String, Object> chatMap = ObjectFactory.newHashMap();
		chatMap.put("roomId", roomId);
		chatMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
		chatMap.put("senderId", memberId);
		chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
		chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
		chatMap.put("content", imageContent);
		chatMap.put("messageType", MessageEnum.IMAGE.getValue());
		chatMap.put("state", MessageState.NOT_SEND.getValue());
		chatMap.put("sentTime", System.currentTimeMillis());
		chatMap.put("messageId", getGuid());
		mDataBase.saveSingleChat(chatMap);
		chatList.add(chatMap);
		imageState.add(0);
		audioState.add(0);
		chatAdapter.notifyDataSetChanged();
		conversationListView.setSelection(chatList.size());
	}
	
	private void sendAudioMessage() {
		
		// The voice fields come from whichever stop path ran last: the touch listener's ACTION_UP
		// or recordHandle's message 0.
		String voiceContent = getVoiceContent(voiceUrl, voiceName, voiceTime, voiceSize, voicePath);
		String memberId = MapUtil.getString(senderMap, "memberId");
		Map<String, Object> chatMap = ObjectFactory.newHashMap();
		chatMap.put("roomId", roomId);
		chatMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
		chatMap.put("senderId", memberId);
		chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
		chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
		chatMap.put("content", voiceContent);
		chatMap.put("messageType", MessageEnum.VOICE.getValue());
		chatMap.put("state", MessageState.NOT_SEND.getValue());
		chatMap.put("sentTime", System.currentTimeMillis());
		chatMap.put("messageId", getGuid());
		mDataBase.saveSingleChat(chatMap);
		chatList.add(chatMap);
		imageState.add(0);
		audioState.add(0);
		chatAdapter.notifyDataSetChanged();
		conversationListView.setSelection(chatList.size());
	}
	
	/**
	 * Press starts a recording to a file named after the start time. Moving swaps the dialog
	 * between cancel and sound views by comparing raw Y with cancelHeight. Lifting the finger
	 * stops the recording and sends it unless it is too short, cancelled or empty. Returning true
	 * keeps MOVE and UP events coming to this button.
	 */
	private OnTouchListener voiceRecordOnTouchListener = new OnTouchListener() {
			
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int rawY = 0;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 1: recording, 2: recorded, 0: idle
				if (RECODE_STATE != RECORD_ING) {
					startTime = String
							.valueOf(System.currentTimeMillis());
					voicePath = Environment.getExternalStorageDirectory()
							.getAbsolutePath() + "/Government/voice/" + startTime + ".amr";
					File path = new File(voicePath);
					try {
						path.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					audioRecorder = new AudioRecorder(startTime);
					RECODE_STATE = RECORD_ING;
					showVoiceDialog();
					try {
						audioRecorder.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// recordHandle's message 0 runs the same stop-and-send path as lifting the
					// finger; because both check RECODE_STATE == RECORD_ING, only the first one to
					// arrive acts.
					startRecordThread(recordHandle);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				rawY = (int) event.getRawY();
				if (rawY <= cancelHeight) {
					voiceDialog.showCancel();
				} else {
					voiceDialog.showSound();
				}
				break;
			case MotionEvent.ACTION_UP:
				if (RECODE_STATE == RECORD_ING) {
					RECODE_STATE = RECODE_ED;
					voiceDialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					// A recording shorter than MIX_TIME is dropped and the state goes back to
					// RECORD_NO.
					if (recodeTime < MIX_TIME) {
						recordToShotToast();
						RECODE_STATE = RECORD_NO;
						break;
					}
					rawY = (int) event.getRawY();
					// Lifting the finger inside the cancel zone discards the recording;
					// RECODE_STATE stays RECODE_ED.
					if (rawY <= cancelHeight) {
						break;
					}
					String fromid = "";
					fromid = MapUtil.getString(senderMap, "memberId");
					// Only the whole part is kept: a recodeTime of 3.7 gives "3".
					voiceTime = String.valueOf((int) recodeTime);
					try {
						voiceSize = IoUtil.getFileSizes(new File(
								voicePath));
						voiceName = fromid + "_" + startTime;
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					// An empty file is reported with the voice_permit_deny message and nothing is
					// sent.
					if (voiceSize == 0) {
						String voicePermitDeny = getResources().getString(R.string.voice_permit_deny);
						UIUtils.showToast(mContext, voicePermitDeny);
						break;
					}
					sendAudioMessage();
				}
				break;
			default:
				break;
			}
			return true;
		}
	};
		
	
	/**
	 * Message 0 stops and sends as ACTION_UP does, but it has no cancel-zone or zero-size check
	 * and reads the size with File.length().
	 */
	@SuppressLint("HandlerLeak")
	private Handler recordHandle = new Handler() {
		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				//发送语音
				if (RECODE_STATE == RECORD_ING) {
					RECODE_STATE = RECODE_ED;
					voiceDialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (recodeTime < MIX_TIME) {
						recordToShotToast();
						RECODE_STATE = RECORD_NO;
						break;
					}
					voiceTime = String.valueOf((int) recodeTime);
					voiceSize = new File(voicePath).length();
					voiceName = MapUtil.getString(senderMap, "memberId") + "_" + startTime;
					sendAudioMessage();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Toggles between typing and recording. Going to voice hides the EditText, grid and keyboard
	 * and shows the record controls; going back to text hides all the voice controls and the input
	 * style layout.
	 */
	private void setTextVoiceVisible() {
		Drawable chatMoreStyledraw = getResources().getDrawable(R.drawable.chat_buttom_add);
		chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
		int msgInputVisible = msgInput.getVisibility();
		if (msgInputVisible == View.VISIBLE) {
			msgInput.setVisibility(View.GONE);
			voiceChatTitle.setVisibility(View.VISIBLE);
			messageInputStyleLayout.setVisibility(View.VISIBLE);
			voiceRecordBtn.setVisibility(View.VISIBLE);
			talkDownBtn.setVisibility(View.VISIBLE);
			talkUpBtn.setVisibility(View.GONE);
			Drawable chatTextVoicedraw = getResources().getDrawable(R.drawable.chat_buttom_send);
			chatTextVoice.setBackgroundDrawable(chatTextVoicedraw);
			chatStyleGrid.setVisibility(View.GONE);
			hideKeyBoard();
		} else {
			msgInput.setVisibility(View.VISIBLE);
			voiceChatTitle.setVisibility(View.GONE);
			voiceRecordBtn.setVisibility(View.GONE);
			talkDownBtn.setVisibility(View.GONE);
			messageInputStyleLayout.setVisibility(View.GONE);
			talkUpBtn.setVisibility(View.GONE);
			Drawable chatTextVoicedraw = getResources().getDrawable(R.drawable.chat_buttom_voice);
			chatTextVoice.setBackgroundDrawable(chatTextVoicedraw);
		}
	}
	
	/**
	 * Only item 0 of the style grid does anything: it opens the image source chooser.
	 */
	private void chatStyleClick(int itemIndex) {
		switch (itemIndex) {
		case 0:
			showSelectImageDialog();
			break;

		default:
			break;
		}
	}

	/**
	 * onTextChanged swaps the voice icon for the send button as text appears, and preHasValue
	 * stops that from repeating on every keystroke. afterTextChanged takes the first brace block
	 * in the text. When the block has height, width and picLocalPath keys, the watcher loads those
	 * into the shared image fields and puts back the text from before the change.
	 */
	private TextWatcher inputTextWatcher = new TextWatcher() {
			
		String beforeText = "";
		boolean isimage = false;
		private boolean preHasValue = false;
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!"".equals(msgInput.getText().toString())) {
				if (!preHasValue) {
					chatTextVoice.setVisibility(View.GONE);
					sendMsg.setVisibility(View.VISIBLE);
					preHasValue = true;
				}
			} else {
				chatTextVoice.setVisibility(View.VISIBLE);
				sendMsg.setVisibility(View.GONE);
				preHasValue = false;
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			beforeText = s.toString();
		}
		
		@Override
		public void afterTextChanged(Editable et) {
			
			// The reluctant .*? makes each match end at the first closing brace: "{a}x{b}" yields
			// "{a}" and "{b}", and only the first is inspected.
			String reg = "\\{.*?\\}";
			Pattern pattern = Pattern.compile(reg);
			Matcher matcher = pattern.matcher(et);
			List<String> list = new LinkedList<String>();
			while (matcher.find()) {
					list.add(matcher.group());
			}
			if (list.size() != 0) {
				
				String content = list.get(0).toString();
				if (content.indexOf("height") != -1 &&
						content.indexOf("width") != -1 &&
						content.indexOf("picLocalPath") != -1) {
					Map<String, Object> contentMap = JSON.parseObject(content, Map.class);
					width = MapUtil.getString(contentMap, "width");
					height = MapUtil.getString(contentMap, "height");
					picPath = StringUtil.getContent(contentMap, "picLocalPath");
					isimage = true;
				} else if (content.contains("duration")) {
				} else {
					isimage = false;
				}
				if (isimage) {
					msgInput.setText(beforeText);
					isimage = false;
				}
			}
		}
	};
	
	/**
	 * The dialog calls back through mOnButtonClickListener with either the camera or the gallery
	 * choice.
	 */
	public void showSelectImageDialog() {
		ChangeAvastarDialog mChangeAvastarDialog = new ChangeAvastarDialog();
		mChangeAvastarDialog.onCallBackListener(mOnButtonClickListener);
		showDialog(null, mChangeAvastarDialog);
	}
	
	private OnButtonClickListener mOnButtonClickListener = new OnButtonClickListener() {
		
		@Override
		public void onTakePhoto() {
			// The camera is only launched when external storage is mounted; otherwise the tap does
			// nothing.
			if (Environment.getExternalStorageState().equals(
			Environment.MEDIA_MOUNTED)) {
				try {
					// Launch camera to take photo
					localTempImageFileName = "";
					// The name is the current time in milliseconds plus ".png". It is kept in the
					// static field so that onActivityResult can rebuild the same path under
					// FILE_PIC_SCREENSHOT.
					localTempImageFileName = String.valueOf((new Date())
					.getTime()) + ".png";
					File filePath = FILE_PIC_SCREENSHOT;
					if (!filePath.exists()) {
						filePath.mkdirs();
					}
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(filePath, localTempImageFileName);
					Uri u = Uri.fromFile(f);
					intent.putExtra("orientation", 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					// The result arrives in onActivityResult under FLAG_CHOOSE_PHONE. A missing
					// camera app raises ActivityNotFoundException, which is ignored.
					startActivityForResult(intent, FLAG_CHOOSE_PHONE);
				} catch (ActivityNotFoundException e) {

				}
			}
		}
		
		@Override
		public void onPickPhoto() {
			Intent intent = new Intent();

			/* 开启Pictures画面Type设定为image */
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");

			/* 取得相片后返回本画面 */
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
		}
	};
	
	@Override
	public void onActivityResult(int requestCode,
	int resultCode,  Intent data) {
		// A gallery URI with an authority is resolved through the MediaStore DATA column, while
		// one without is used as a file path directly. Both paths then go to dealResultImage, as
		// does the camera result; cancelled results do nothing here.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				Uri uri = data.getData();
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver().query(
							uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					// 没有行或没有路径列时同样是没找到选择图片
					if (cursor != null && (!cursor.moveToFirst()
							|| cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0)) {
						cursor.close();
						cursor = null;
					}
					// 返回 没找到选择图片
					if (cursor == null) {
						String notFoundPic = getResources().getString(R.string.not_found_pic);
						UIUtils.showToast(mContext, notFoundPic);
						return;
					}
					// 光标移动至开头 获取图片路径
					cursor.moveToFirst();
					// The cursor was checked above to have a first row and a DATA column, so this
					// read has a row and a valid column index.
					picPath = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();
				} else {
					picPath = uri.getPath();
				}
				dealResultImage();
			}
		}else if(requestCode == FLAG_CHOOSE_PHONE && resultCode == Activity.RESULT_OK){
			File file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			picPath = file.getAbsolutePath();

			/* 取出路径后进行处理 */
			dealResultImage();
		}
		// Every result is also passed to the superclass, including the ones handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Records the file size first, keeps the original as picPath + ".tmp", then decodes the image
	 * and writes the bitmap back to picPath. The .tmp copy is renamed back on preview back, in
	 * onDestroy while the preview is open, or when decoding or saving throws.
	 */
	private void dealResultImage() {
		try {
			imgSize = IoUtil.getFileSizes(new File(picPath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		IoUtil.copyFile(picPath, picPath + ".tmp");
		Bitmap bitmap = ImageUtils.decodeFile(picPath);

		// 不为空时，显示在屏幕上
		try {
			ImageUtils.saveMyBitmap(picPath, bitmap);
			if (bitmap != null) {
				// The width and height come from the decoded bitmap, not the file on disk; the
				// preview gets a copy scaled to the display.
				height = String.valueOf(bitmap.getHeight());
				width = String.valueOf(bitmap.getWidth());
				Bitmap scalBitmap = ImageUtils.scalBitmap(displayMetrics, bitmap);
				imageSendShow.setImageBitmap(scalBitmap);
			}
			// The preview opens only when decoding succeeded; otherwise the user stays in the chat
			// view.
			if (picPath != null && bitmap != null) {
				showImage();

			}
		} catch (Exception e) {
			// 未能解码或保存时恢复原图
			IoUtil.renameFile(picPath + ".tmp", picPath);
		}
	}
	
	/**
	 * Replaces the whole chat screen with the image preview and enables its two buttons.
	 */
	private void showImage() {
		imageBackBtn.setEnabled(true);
		imageSendBtn.setEnabled(true);
		Animation animationin = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		showImageLayout.setVisibility(View.VISIBLE);
		showImageLayout.setAnimation(animationin);
		SingleChatTop.setVisibility(View.GONE);
		buttomContainer.setVisibility(View.GONE);
		mPullRefreshScrollView.setVisibility(View.GONE);
	}
	
	private void hideImage() {
		// The buttons are disabled until the next showImage, so further taps on the hidden preview
		// do nothing.
		imageBackBtn.setEnabled(false);
		imageSendBtn.setEnabled(false);
		SingleChatTop.setVisibility(View.VISIBLE);
		buttomContainer.setVisibility(View.VISIBLE);
		mPullRefreshScrollView.setVisibility(View.VISIBLE);
		Animation animationout = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		
		showImageLayout.setVisibility(View.GONE);
		showImageLayout.setAnimation(animationout);
	}
	
	/**
	 * Expects the adapter to exist already, as it does after the first TYPE_CHAT_REF.
	 */
	public void refreshAdapter() {
		chatAdapter.notifyDataSetChanged();
		conversationListView.setSelection(chatList.size());
	}
	
	/**
	 * Listens for this class's name as the action. The "Msg" extra is a JSON message; only one for
	 * the open room triggers an incremental sync from its messageId.
	 */
	BroadcastReceiver messageReceive = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.android.app.ui.activity.SingleChatActivity".equals(action)) {
				String messageItem = intent.getStringExtra("Msg");
				Map<String, Object> receiveMap = JSON.parseObject(messageItem, Map.class);
				String messageRoomId = MapUtil.getString(receiveMap, "roomId");
				String messageId = MapUtil.getString(receiveMap, "messageId");
				if (roomId.equals(messageRoomId)) {
					syncUnreadMessage(roomId, messageId);
				}
			}
		}
	};
	
	/**
	 * 注册广播
	 */
	private void registerBordcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.app.ui.activity.SingleChatActivity");
		registerReceiver(messageReceive, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBordcast in initData.
		unregisterReceiver(messageReceive);
		// 预览未关闭就离开（返回键）时恢复原图
		if (showImageLayout.getVisibility() == View.VISIBLE) {
			IoUtil.renameFile(picPath + ".tmp", picPath);
		}
	}
	/** 同步未读消息 */
	private HttpHandler syncUnreadHandler = new HttpHandler() {
		
		// On errcode "0", messages not yet shown are stamped, saved and appended at the end. The
		// adapter is created here if the broadcast arrived before the first load built one;
		// otherwise the list only follows the new rows while the user is at the bottom.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap, "errcode");
			if ("0".equals(resultCode)) {
				
				List<Map<String, Object>> syncListData = MapUtil.getList(messageMap, "messages");
				for (Map<String, Object> mMap : syncListData) {
					if (!isInChatData(mMap)) {
						mMap.put("state", MessageState.SEND_SUCCESS.getValue());
						mMap.put("roomId", roomId);
						mMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
						mDataBase.saveSingleChat(mMap);
						chatList.add(mMap);
						addImageUrls(mMap);
						imageState.add(0);
						audioState.add(0);
					}
				}
				if (chatAdapter == null) {
					chatAdapter = new ChatAdapter(mContext, chatList, propertyMap);
					conversationListView.setSelector(android.R.color.transparent);
					conversationListView.setAdapter(chatAdapter);
				} else {
					chatAdapter.notifyDataSetChanged();
					if (listScrollState) {
						conversationListView.setSelection(chatList.size());
					}
				}
			}
		}
	};
	/**
	 * Requests "api_0037" with the room and the messageId named in the broadcast;
	 * syncUnreadHandler merges the reply.
	 */
	private void syncUnreadMessage(String roomId, String messageId) {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", roomId);
		paramsMap.put("messageId", messageId);
		String messageUrl = (String) UrlData.getUrlData().get("api_0037");
		HttpAsyncTask task = TaskFactory.createTask(syncUnreadHandler, messageUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}
	/** 是否在聊天UI数据源中 */
	private boolean isInChatData(Map<String, Object> receiveMap) {
		boolean found = false;
		for (Map<String, Object> map : chatList) {
			String msgGuid = MapUtil.getString(map, "messageId");
			String receiveGuid = MapUtil.getString(receiveMap, "messageId");
			if ("".equals(msgGuid)) {
				continue;
			}
			if (msgGuid.equals(receiveGuid)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	/**
	 * Same "api_0037" request without a messageId; its handler adds every returned row with no
	 * duplicate or errcode check.
	 */
	private void getUnreadMsg() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", roomId);
		HttpAsyncTask task = TaskFactory.createTask(getUnreadHandler, (String) UrlData.getUrlData().get("api_0037"),
				paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	/**
	 * Expects chatAdapter to be non-null when the reply arrives.
	 */
	private HttpHandler getUnreadHandler = new HttpHandler() {

		public void handleMessage(Message msg) {
			@SuppressWarnings("unchecked")
			Map<String, Object> jsonMap = (Map<String, Object>) msg.obj;
			List<Map<String, Object>> msgListData = MapUtil.getList(jsonMap, "messages");
			for (Map<String, Object> mMap : msgListData) {
				mMap.put("state", MessageState.SEND_SUCCESS.getValue());
				mMap.put("roomId", roomId);
				mMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
				mDataBase.saveSingleChat(mMap);
				chatList.add(mMap);
				addImageUrls(mMap);
				imageState.add(0);
				audioState.add(0);
			}
			chatAdapter.notifyDataSetChanged();
			conversationListView.setSelection(chatList.size());
		};
	};
	
	/**
	 * Called after every full reload; getRecentHandler saves the reply and appends rows that are
	 * not shown yet.
	 */
	private void getRecentMsg() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", roomId);
		HttpAsyncTask task = TaskFactory.createTask(getRecentHandler, (String) UrlData.getUrlData().get("api_0020"),
				paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	/**
	 * All returned rows are handed to SaveMessageListTask, including ones already shown, while
	 * only new ones go into chatList. New rows are appended at the end but their state zeros go to
	 * the front; since every entry is 0, the lengths still match chatList.
	 */
	@SuppressWarnings("unchecked")
	private HttpHandler getRecentHandler = new HttpHandler() {

		public void handleMessage(Message msg) {
			Map<String, Object> jsonMap = (Map<String, Object>) msg.obj;
			List<Map<String, Object>> msgListData = MapUtil.getList(jsonMap, "messages");
			if (msgListData.isEmpty() || msgListData.size() == 0) {
			} else {
				new SaveMessageListTask(msgListData).execute();
				for (Map<String, Object> mMap : msgListData) {
					if (!isInChatData(mMap)) {
						mMap.put("state", MessageState.SEND_SUCCESS.getValue());
						mMap.put("roomId", roomId);
						mMap.put("roomType", ChatTypeEnum.SINGLE.getValue());
						chatList.add(mMap);
						addImageUrls(mMap);
						imageState.add(0, 0);
						audioState.add(0, 0);
					}
				}
				if (chatAdapter == null) {
					chatAdapter = new ChatAdapter(mContext, chatList, propertyMap);
					conversationListView.setSelector(android.R.color.transparent);
					conversationListView.setAdapter(chatAdapter);
					chatAdapter.notifyDataSetChanged();
					conversationListView.setSelection(chatList.size());
				} else {
					chatAdapter.notifyDataSetChanged();
					if (listScrollState) {
						conversationListView.setSelection(chatList.size());
					}
				}
			}
		};
	};
	
	//添加图片内容
	private void addImageUrls(Map<String, Object> mMessageMap) {
		String strImage = ChatManager.MessageEnum.IMAGE.getValue();
		if (strImage.equals(MapUtil.getString(mMessageMap, "messageType"))) {
			//图片路径、时长
			String strContent = MapUtil.getString(mMessageMap, "content");
			Map<String, Object> map = JSON.parseObject(strContent, Map.class);
			String image = MapUtil.getString(map, "url");
			imageUrls.add(image);
		}
	}
}
