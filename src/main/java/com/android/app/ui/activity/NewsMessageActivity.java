/*
 * Runs one group chat room screen: it shows the room's messages, sends text, image and voice
 * messages, and keeps a local database and the server in step. Start-up flows from initData to
 * InitRoomTask, which marks the room read and, when online, asks the server for the room detail;
 * roomInfoHandler then calls refreshChatMsg, whose InitConversationTask loads rows from the
 * database and hands off to refreshGroupChat to build the adapter and fetch recent messages.
 * chatList, imageState and audioState are parallel lists that always grow together, one entry per
 * message, and propertyMap passes them, with imageUrls, to the adapter. Pulling down loads older
 * messages from the server when online and from the database otherwise, while broadcasts for this
 * room trigger a sync of unread messages. Sent messages are stored locally with a not-sent state
 * and appended to the list at once.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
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
import android.text.Selection;
import android.text.Spannable;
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
import com.android.app.manager.ChatManager.ChatTypeEnum;
import com.android.app.manager.ChatManager.MessageEnum;
import com.android.app.manager.ChatManager.MessageState;
import com.android.app.manager.MessageManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.manager.audio.AudioRecorder;
import com.android.app.manager.image.ImageUtils;
import com.android.app.ui.adapter.ChatStyleAdapter;
import com.android.app.ui.adapter.NewsMessageAdapter;
import com.android.app.ui.fragment.dialog.ChangeAvastarDialog;
import com.android.app.ui.fragment.dialog.ChangeAvastarDialog.OnButtonClickListener;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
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
 * 政府消息聊天
 */
public class NewsMessageActivity extends BaseChatActivity {

	private Context mContext;

	/**
	 * Hidden with the title bar and message list while the picked image is previewed, and shown
	 * again by hideImage.
	 */
	private RelativeLayout buttomContainer;
	// 底部tab部分
	private ImageView chatTextVoice;
	private ImageView chatMoreStyle;
	private Button sendMsg;
	/**
	 * Panel under the input row that holds either the voice controls or the chat style grid; both
	 * setTextVoiceVisible and the more-style button show or hide it.
	 */
	private RelativeLayout messageInputStyleLayout;
	private TextView voiceChatTitle;
	/**
	 * Press-and-hold record button; its touch listener drives the whole recording and sending of a
	 * voice message.
	 */
	private Button voiceRecordBtn;
	/**
	 * talkDownBtn and talkUpBtn switch between the full voice panel and a collapsed one; only one
	 * of them is visible at a time.
	 */
	private Button talkDownBtn;
	private Button talkUpBtn;
	/**
	 * Grid of extra actions built by ChatStyleAdapter; position 0 opens the photo source dialog
	 * and position 1 inserts an @ mention.
	 */
	private GridView chatStyleGrid;
	// 文本编辑区
	private RelativeLayout textEditSendLayout;
	private EditText msgInput;

	/**
	 * Top bar, hidden while an image preview covers the screen.
	 */
	private RelativeLayout groupChatTop;
	private RelativeLayout textEditSend;
	private TextView groupChatTitle;
	/**
	 * Pull-to-refresh wrapper; its inner ListView is kept in conversationListView and pulling down
	 * loads older messages.
	 */
	private PullToRefreshListView mPullRefreshScrollView;
	private ListView conversationListView;
	// 图片预览界面
	private LinearLayout showImageLayout;
	private Button imageBackBtn;
	/**
	 * Enabled only while the preview is visible, so a tap cannot send or discard an image that is
	 * no longer shown.
	 */
	private Button imageSendBtn;
	private ImageView imageSendShow; // 所要发送的图片
	// 群详情数据
	private Map<String, String> roomDetail;
	// 群消息列表
	private NewsMessageAdapter chatAdapter;
	/**
	 * Messages in display order, oldest at index 0; older pages are inserted at the front and new
	 * ones appended at the end, and the sentTime or messageId of index 0 is the cursor for the
	 * next older page.
	 */
	private List<Map<String, Object>> chatList;
	/**
	 * Staging list for a batch read from the database or server before it is merged into chatList;
	 * TYPE_REF_MORE also uses its size to place the list after a pull-down.
	 */
	private List<Map<String, Object>> tempChatList;
	/**
	 * Must keep exactly one entry per chatList item at the same end: every append adds 0 at the
	 * end and every prepend adds 0 at index 0, for both this list and imageState.
	 */
	private List<Integer> audioState;
	private List<Integer> imageState;
	/**
	 * Map shared with the adapter: it carries the chat type and room id, and TYPE_CHAT_REF adds
	 * imageList, imageState and audioState before the adapter is built.
	 */
	private Map<String, Object> propertyMap;
	/**
	 * URLs read from the content JSON of image messages, added by addImageUrls whenever an image
	 * message enters chatList.
	 */
	private List<String> imageUrls;

	private MyDataBase mDataBase;
	/**
	 * Page size for older messages; the first database load reads currentPageIndex times this many
	 * rows, e.g. after two offline pull-downs the index is 3 and a reload reads up to 60 rows.
	 */
	private final int REFRESHCOUNT = 20;
	/**
	 * Message codes for refreshGroupChat: TYPE_CHAT_REF rebuilds the adapter after a full reload,
	 * TYPE_REF_MORE refreshes it after older messages are prepended.
	 */
	private final int TYPE_CHAT_REF = 0;
	private final int TYPE_REF_MORE = 1;

	/**
	 * Request codes for the gallery picker and the camera, both handled in onActivityResult.
	 */
	private static final int FLAG_CHOOSE_IMG = 8;
	private static final int FLAG_CHOOSE_PHONE = 9;
	/**
	 * Request code for EditGroupActivity; a result equal to delGroupSuccess closes this chat.
	 */
	private final int requestAddGroup = 100; // 添加群成员
	/**
	 * Request code for AtMemberActivity, started when "@" is typed at the end of the input.
	 */
	private final int requestAtGroup = 102; // @群成员
	private final int delGroupSuccess = 1; // 删除群成员
	private final int changeGroupSuccess = 2; // 更改群名称

	/**
	 * Result code AtMemberActivity returns when a member was chosen; only then is the "name" extra
	 * read.
	 */
	private final int contactSelect = 1;

	/**
	 * Raw screen Y threshold for voice recording: lifting the finger at or above it cancels, below
	 * it sends; set in initData.
	 */
	private int cancelHeight = 0;

	// 点击更多消息的时候，查找的当前页索引
	private int currentPageIndex = 1;
	// 滚动条是否在底部
	private boolean listScrollState = true;

	/**
	 * The signed-in user's info with avatar fields merged in; it supplies memberId, name and
	 * avatar for every outgoing message.
	 */
	private Map<String, String> senderMap;
	/**
	 * Room id read from the intent data in initData; it selects database rows, is sent with every
	 * request and filters broadcasts.
	 */
	private String roomId;

	@Override
	public int getRootViewId() {
		return R.layout.p_news;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		// mDataBase is fetched once here and used by the handlers and tasks below.
		mContext = this;
		mDataBase = MyDataBase.getInstance(mContext);
		groupChatTitle = (TextView) rootView.findViewById(R.id.weixin_msg_title);
		groupChatTop = (RelativeLayout) rootView.findViewById(R.id.top_layout);
		buttomContainer = (RelativeLayout) rootView.findViewById(R.id.buttom_container);
		messageInputStyleLayout = (RelativeLayout) rootView.findViewById(R.id.message_input_style_layout);
		textEditSend = (RelativeLayout) rootView.findViewById(R.id.text_edit_send);
		chatMoreStyle = (ImageView) rootView.findViewById(R.id.chat_more_style);
		chatTextVoice = (ImageView) rootView.findViewById(R.id.chat_text_voice);
		sendMsg = (Button) rootView.findViewById(R.id.btn_send_msg);
		chatStyleGrid = (GridView) rootView.findViewById(R.id.chat_style_grid);
		textEditSendLayout = (RelativeLayout) rootView.findViewById(R.id.text_edit_send);
		msgInput = (EditText) rootView.findViewById(R.id.msg_input);
		mPullRefreshScrollView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list_notice);
		showImageLayout = (LinearLayout) rootView.findViewById(R.id.group_showimage_layout);
		imageBackBtn = (Button) rootView.findViewById(R.id.show_image_back);
		imageSendBtn = (Button) rootView.findViewById(R.id.show_image_send);
		imageSendShow = (ImageView) rootView.findViewById(R.id.image_show);
		// All list work (adapter, selection, transcript mode, scroll tracking) goes through the
		// inner ListView, not the refresh wrapper.
		conversationListView = mPullRefreshScrollView.getRefreshableView();
		conversationListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only the idle state records whether the last row is visible; listScrollState
				// then decides whether new messages scroll the list to the end.
				switch (scrollState) {
				// 当不滚动时
				case OnScrollListener.SCROLL_STATE_IDLE:
					// 判断滚动到底部
					if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
						// At the bottom when the last visible position equals count minus one,
						// e.g. 30 rows with position 29 visible.
						listScrollState = true;
					} else {
						listScrollState = false;
					}
					break;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Runs on every layout pass, including when the keyboard resizes the window;
		// voiceRecordBtn is looked up further down in this method, which works because the
		// callback only reads it during a later layout.
		msgInput.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// isKeyboardShown comes from the base class and is judged on the root view.
				boolean isShow = isKeyboardShown(msgInput.getRootView());
				boolean isChatStyleVisible = chatStyleGrid.getVisibility() == View.VISIBLE ? true : false;
				boolean isVoiceRecordBtnVisible = voiceRecordBtn.getVisibility() == View.VISIBLE ? true : false;
				// Keeps the newest message visible while the keyboard, grid or record button takes
				// space, but only if the user was already at the bottom; otherwise the list stays
				// where it was scrolled.
				if ((isShow || isChatStyleVisible || isVoiceRecordBtnVisible) && listScrollState) {
					conversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				} else {
					conversationListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
				}
			}
		});

		Drawable draw = this.getResources().getDrawable(R.drawable.spinner_nomall);
		mPullRefreshScrollView.setLoadingDrawable(draw);
		// Pull-down fetches older history from the server when there is a network, and from the
		// local database when there is not.
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener2() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {
				// Whichever path runs, it ends by sending TYPE_REF_MORE, which stops the refresh
				// indicator; a server error stops it directly in messageHandler.
				boolean isConnected = NetworkUtil.isConnected(mContext);
				if (isConnected) {
					queryHistoryMessage();
				} else {
					getMoreView();
				}
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {
				// Pulling up has nothing to load, so the indicator is ended at once.
				mPullRefreshScrollView.onRefreshComplete();
				return;
			}
		});
		// Returns false so the EditText still handles the touch and can take focus and open the
		// keyboard; it only closes the grid first.
		msgInput.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				chatStyleGrid.setVisibility(View.GONE);
				return false;
			}
		});
		// Touching the message list closes the keyboard and grid and restores the plus icon;
		// returning false leaves scrolling and item clicks working.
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
		voiceChatTitle = (TextView) rootView.findViewById(R.id.voice_chat_title);
		voiceRecordBtn = (Button) rootView.findViewById(R.id.voice_record_btn);
		talkDownBtn = (Button) rootView.findViewById(R.id.talk_bottom_down_btn);
		talkUpBtn = (Button) rootView.findViewById(R.id.talk_bottom_up_btn);
		// A single click listener serves all these buttons and dispatches by view id.
		chatMoreStyle.setOnClickListener(onclickListener);
		sendMsg.setOnClickListener(onclickListener);
		rootView.findViewById(R.id.back_layout).setOnClickListener(onclickListener);
		chatTextVoice.setOnClickListener(onclickListener);
		rootView.findViewById(R.id.show_image_back).setOnClickListener(onclickListener);
		rootView.findViewById(R.id.show_image_send).setOnClickListener(onclickListener);
		chatStyleGrid.setOnItemClickListener(onItemClickListener);
		voiceRecordBtn.setOnTouchListener(voiceRecordOnTouchListener);
		msgInput.addTextChangedListener(inputTextWatcher);
		talkDownBtn.setOnClickListener(onclickListener);
		talkUpBtn.setOnClickListener(onclickListener);

		// 设置导航栏背景色
		RelativeLayout backRoot = (RelativeLayout) rootView.findViewById(R.id.top_layout);
		// setBackColor comes from the base class and colours the navigation bar.
		setBackColor(backRoot);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// Example: a 720 px wide screen at density 2 gives (720 - 80 * 2) * 1.5 = 840, so
		// releasing at raw Y 840 or above cancels a recording.
		cancelHeight = (int) ((displayMetrics.widthPixels - 80 * displayMetrics.density) * 1.5);
		// A reload reads currentPageIndex pages, so it starts again at one page for a new screen.
		currentPageIndex = 1;
		imageUrls = ObjectFactory.newArrayList();
		tempChatList = ObjectFactory.newArrayList();
		chatList = ObjectFactory.newArrayList();
		propertyMap = ObjectFactory.newHashMap();
		imageState = ObjectFactory.newArrayList();
		audioState = ObjectFactory.newArrayList();
		senderMap = UserInfoManager.getInstance().getUserInfo();
		// 获取从上个页面传递过来的数据
		initGroupData();
		String roomName = MapUtil.getString(roomDetail, "name");
		roomId = MapUtil.getString(roomDetail, "roomId");
		groupChatTitle.setText(roomName);
		String fromId = MapUtil.getString(senderMap, "memberId");
		// The avatar fields for the user's memberId are merged into senderMap so outgoing messages
		// carry the sender's avatar.
		Map<String, String> avastarMap = ContactsDB.getInstance(this).getAvatarInfo(fromId);
		senderMap.putAll(avastarMap);
		// Must run after roomId is set, since propertyMap stores it.
		initChatProperty();
		chatStyleGrid.setAdapter(new ChatStyleAdapter(this, ChatTypeEnum.GROUP.getValue()));
		// The receiver registered here is unregistered in onDestroy.
		registerBordcast();
		// Marks the room read and, when online, starts the room detail request whose handler loads
		// the messages.
		new InitRoomTask().execute();
	}

	// 公共的聊天属性
	private void initChatProperty() {
		// A new map replaces the old one; the image and audio lists are added later in
		// TYPE_CHAT_REF, just before the adapter is built.
		propertyMap = ObjectFactory.newHashMap();
		propertyMap.put("type", ChatTypeEnum.GROUP.getValue());
		propertyMap.put("roomId", roomId);
	}

	// 查询群详情
	private void queryRoomDetail() {
		// The answer goes to roomInfoHandler, which reloads the conversation whether the request
		// succeeded or not.
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", MapUtil.getString(roomDetail, "roomId"));
		String roomInfoUrl = (String) UrlData.getUrlData().get("api_0033");
		HttpAsyncTask task = TaskFactory.createTask(roomInfoHandler, roomInfoUrl, paramsMap);
		dismissLoadingDialog();
		HttpController.getInstance().execute(task);
	}

	// 显示等待对话框
	private ProgressDialog mWaitDialog;

	/**
	 * mWaitDialog keeps the dialog so dismissLoadingDialog can close it later.
	 */
	private void showWaitDialog() {
		String loadingText = getResources().getString(R.string.http_request_loading);
		mWaitDialog = new ProgressDialog(loadingText);
		this.showDialog(null, mWaitDialog);
	};

	// 解散对话框
	@Override
	protected void dismissLoadingDialog() {
		// Exceptions from dismiss are ignored and the field is cleared, so a second call does
		// nothing.
		try {
			if (mWaitDialog != null) {
				mWaitDialog.dismiss();
				mWaitDialog = null;
			}
		} catch (Exception ex) {
		}
	};

	// 添加人员
	private void addGroupContacts() {
		// The room detail map is passed on as the intent data.
		IntentUtil.startActivityForResult(this, EditGroupActivity.class, roomDetail, requestAddGroup);
	}

	private void atGroupContacts() {
		IntentUtil.startActivityForResult(this, AtMemberActivity.class, roomDetail, requestAtGroup);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// picPath is cleared first so a cancelled or failed pick never reuses the previous image
		// path.
		picPath = "";
		switch (requestCode) {
		case FLAG_CHOOSE_IMG: // 发送图片消息
			if (resultCode == RESULT_OK) {
				if (data != null) {
					Uri uri = data.getData();
					// A content URI with an authority is turned into a file path through the media
					// store's DATA column; a URI without one is taken as a plain file path.
					if (!TextUtils.isEmpty(uri.getAuthority())) {
						Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
								null, null, null);
						// 没有行或没有路径列时同样是没找到图片
						if (null != cursor && (!cursor.moveToFirst()
								|| cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0)) {
							cursor.close();
							cursor = null;
						}
						if (null == cursor) {
							String notFoundPic = getResources().getString(R.string.not_found_pic);
							UIUtils.showToast(mContext, notFoundPic);
							return;
						}
						// The cursor is already on its first row; reading the DATA column gives
						// the file path.
						cursor.moveToFirst();
						picPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
					} else {
						picPath = uri.getPath();
					}
					// If the size cannot be read, imgSize keeps whatever it held and processing
					// still goes on.
					try {
						imgSize = IoUtil.getFileSizes(new File(picPath));
					} catch (Exception e) {
						e.printStackTrace();
					}
					dealResultImage();
				}
			}
			break;
		case FLAG_CHOOSE_PHONE: // 拍照
			if (resultCode == RESULT_OK) {
				// The camera wrote its picture to the file named in onTakePhoto, so the same
				// static name rebuilds the path.
				File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
				picPath = f.getAbsolutePath();
				dealResultImage();
			}
			break;
		case requestAddGroup: // 添加群成员
			// Any other result code from EditGroupActivity leaves the chat open.
			if (resultCode == delGroupSuccess) {
				finish();
			}
			break;
		case requestAtGroup: // 群@群成员
			// The chosen name gets a trailing space and is appended after the "@" already typed.
			if (resultCode == contactSelect) {
				String userName = data.getStringExtra("name") + " ";
				setAtMember(userName);
			}
			break;
		default:
			break;
		}
		// The base class handles the request as well, after this class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves a .tmp copy of the picked file before saveMyBitmap writes it back; the copy is renamed
	 * back if the user leaves the preview with back, the screen closes during a preview, or the
	 * decode or save throws.
	 */
	private void dealResultImage() {
		IoUtil.copyFile(picPath, picPath + ".tmp");
		Bitmap bitmap = ImageUtils.decodeFile(picPath);
		try {
			ImageUtils.saveMyBitmap(picPath, bitmap);
			if (bitmap != null) {
				// Height and width come from the decoded bitmap before scaling; sendImageMessage
				// puts them in the image content.
				height = String.valueOf(bitmap.getHeight());
				width = String.valueOf(bitmap.getWidth());
				Bitmap scalBitmap = ImageUtils.scalBitmap(displayMetrics, bitmap);
				imageSendShow.setImageBitmap(scalBitmap);
			}
			// The preview opens only when the file decoded; otherwise the screen stays as it was.
			if (picPath != null && bitmap != null) {
				showImage();
			}
		} catch (Exception e) {
			// 未能解码或保存时恢复原图
			IoUtil.renameFile(picPath + ".tmp", picPath);
		}
	}

	/**
	 * Appends the name to the current input and moves the cursor to the end so typing continues
	 * after the mention.
	 */
	public void setAtMember(String userName) {
		String inputText = msgInput.getText().toString();
		msgInput.setText(inputText + userName);
		msgInput.setFocusable(true);
		CharSequence text = msgInput.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	// 语音文字切换
	private void setTextVoiceVisible() {
		// The input's visibility decides the direction: a visible input switches to voice mode and
		// hides the keyboard, a hidden one switches back to text mode.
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
	 * Overlay used by showImageDialog to confirm sending an image.
	 */
	private RelativeLayout dialogSendImage;

	// 发送文本消息
	private void sendTextMessage() {
		// Whitespace-only input is refused with a toast, but the text is sent untrimmed.
		String mSendText = msgInput.getText().toString();
		String mSendTextTrim = mSendText.trim();

		if ("".equals(mSendTextTrim)) {
			String sendMsgEmpty = getResources().getString(R.string.send_msg_empty);
			UIUtils.showToast(mContext, sendMsgEmpty);
		} else {
			// Clearing the input runs inputTextWatcher, which hides the send button and shows the
			// voice icon again.
			msgInput.setText("");
			String memberId = MapUtil.getString(senderMap, "memberId");
			Map<String, Object> chatMap = ObjectFactory.newHashMap();
			chatMap.put("roomId", roomId);
			chatMap.put("roomType", ChatTypeEnum.GROUP.getValue());
			chatMap.put("senderId", memberId);
			chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
			chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
			chatMap.put("content", mSendText);
			chatMap.put("messageType", MessageEnum.TEXT.getValue());
			// The message is saved with the not-sent state before it is shown; isInChatData
			// matches on the messageId from getGuid, so a later map with the same id is skipped.
			chatMap.put("state", MessageState.NOT_SEND.getValue());
			chatMap.put("sentTime", System.currentTimeMillis());
			chatMap.put("messageId", this.getGuid());
			MyDataBase.getInstance(this).saveNewsMessage(chatMap);
			chatList.add(chatMap);
			// One 0 per new message keeps imageState and audioState the same length as chatList.
			imageState.add(0);
			audioState.add(0);
			chatAdapter.notifyDataSetChanged();
			// Selecting position chatList.size() scrolls to the end, where the new message was
			// appended.
			conversationListView.setSelection(chatList.size());
		}
	}

	// 发送图片消息
	private void sendImageMessage() {
		// Uses the image, width, height, picPath and imgSize fields set by dealResultImage or by
		// inputTextWatcher.
		String imageContent = getImageContent(image, width, height, picPath, imgSize);
		String memberId = MapUtil.getString(senderMap, "memberId");
		Map<String, Object> chatMap = ObjectFactory.newHashMap();
		chatMap.put("roomId", roomId);
		chatMap.put("roomType", ChatTypeEnum.GROUP.getValue());
		chatMap.put("senderId", memberId);
		chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
		chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
		chatMap.put("content", imageContent);
		chatMap.put("messageType", MessageEnum.IMAGE.getValue());
		chatMap.put("state", MessageState.NOT_SEND.getValue());
		chatMap.put("sentTime", System.currentTimeMillis());
		chatMap.put("messageId", this.getGuid());
		MyDataBase.getInstance(this).saveNewsMessage(chatMap);
		chatList.add(chatMap);
		imageState.add(0);
		audioState.add(0);
		chatAdapter.notifyDataSetChanged();
		conversationListView.setSelection(chatList.size());
	}

	// 发送语音消息
	private void sendAudioMessage() {
		// Uses the voice fields filled by the record button's touch listener or by recordHandle
		// before they call this method.
		String voiceContent = getVoiceContent(voiceUrl, voiceName, voiceTime, voiceSize, voicePath);
		String memberId = MapUtil.getString(senderMap, "memberId");
		Map<String, Object> chatMap = ObjectFactory.newHashMap();
		chatMap.put("roomId", roomId);
		chatMap.put("roomType", ChatTypeEnum.GROUP.getValue());
		chatMap.put("senderId", memberId);
		chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
		chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
		chatMap.put("content", voiceContent);
		chatMap.put("messageType", MessageEnum.VOICE.getValue());
		chatMap.put("state", MessageState.NOT_SEND.getValue());
		chatMap.put("sentTime", System.currentTimeMillis());
		chatMap.put("messageId", this.getGuid());
		MyDataBase.getInstance(this).saveNewsMessage(chatMap);

		chatList.add(chatMap);
		imageState.add(0);
		audioState.add(0);
		chatAdapter.notifyDataSetChanged();
		conversationListView.setSelection(chatList.size());
	}

	// 点击发送图片或者@
	private void chatStyleClick(int itemIndex) {
		// Position 1 appends "@"; since the new text equals the old text plus "@",
		// afterTextChanged opens the member picker.
		if (itemIndex == 0) {
			showChangeAvastarDialog();
		} else if (itemIndex == 1) {
			msgInput.append("@");
			textEditSendLayout.setVisibility(View.VISIBLE);
			chatTextVoice.setBackgroundResource(R.drawable.ico_foot_talk);
			voiceRecordBtn.setVisibility(View.GONE);
		}
	}

	/**
	 * The dialog answers through mOnButtonClickListener with either the camera or the gallery.
	 */
	public void showChangeAvastarDialog() {
		ChangeAvastarDialog mChangeAvastarDialog = new ChangeAvastarDialog();
		mChangeAvastarDialog.onCallBackListener(this.mOnButtonClickListener);
		this.showDialog(null, mChangeAvastarDialog);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MessageManager is told which room is open here and told "" in onPause.
		MessageManager.getInstance(mContext).setRunningRoomId(roomId);
		// A reader who has scrolled up keeps the position; the list reloads only when it was at
		// the bottom.
		if (listScrollState) {
			refreshChatMsg();
		}
	}

	@Override
	protected void onPause() {
		MessageManager.getInstance(mContext).setRunningRoomId("");
		// Voice playback stops when the screen goes to the background.
		if (chatAdapter != null && chatAdapter.isVoicePlaying()) {
			chatAdapter.stopVoicePlay();
		}
		super.onPause();
	}

	private void refreshChatMsg() {
		// All parallel lists are cleared together and the time cursor reset to "0" before
		// InitConversationTask reloads them from the database.
		imageUrls.clear();
		tempChatList.clear();
		chatList.clear();
		imageState.clear();
		audioState.clear();
		currentSendTime = "0";
		new InitConversationTask().execute();
	}

	private class InitRoomTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread: marks all of the room's messages read, then asks for the
			// room detail only when a network is present.
			mDataBase.updateAllChatRead(roomId);
			if (NetworkUtil.isConnected(mContext)) {
				queryRoomDetail();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	// 读取会话信息
	private class InitConversationTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Reads up to currentPageIndex * REFRESHCOUNT rows from the database, e.g. 20 on the
			// first load.
			tempChatList = MyDataBase.getInstance(mContext).queryNewsMessage(roomId, currentSendTime,
					currentPageIndex * REFRESHCOUNT);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Inserting each row at index 0 reverses the batch: rows A, B, C end up as C, B, A in
			// front of the existing entries; rows whose messageId is already shown are skipped.
			for (Map<String, Object> chatMap : tempChatList) {
				if (isInChatData(chatMap)) {
					continue;
				}
				chatList.add(0, chatMap);
				addImageUrls(chatMap);
				imageState.add(0, 0);
				audioState.add(0, 0);
			}
			// The first message's sentTime becomes the cursor for the next older page.
			int chatSize = chatList.size();
			if (chatSize > 0) {
				Map<String, Object> currentMap = chatList.get(0);
				currentSendTime = MapUtil.getString(currentMap, "sentTime");
			}
			// The adapter is built in the handler, on the UI thread, after the lists are filled.
			refreshGroupChat.sendEmptyMessage(TYPE_CHAT_REF);
		}
	}

	// 读取群信息
	private void initGroupData() {
		// The intent data is cast unchecked to a string map.
		roomDetail = (Map<String, String>) IntentUtil.getData(getIntent());
	}

	private void initGroupDataFromDB() {
		// Replaces the intent's room detail with the stored row and tags it with the group type;
		// run after roomInfoHandler may have saved a fresh copy.
		roomDetail = mDataBase.getRoomDetail(roomId);
		roomDetail.put("roomType", ChatTypeEnum.GROUP.getValue());
	}

	// 定义广播接收器
	private void registerBordcast() {
		// The filter's action is this class's name, and onReceive checks the same action.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NewsMessageActivity.class.getName());
		registerReceiver(messageReceive, intentFilter);
	}

	/**
	 * The "Msg" extra is JSON; only messages for this room start a sync, which passes the received
	 * messageId to the server.
	 */
	BroadcastReceiver messageReceive = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (NewsMessageActivity.class.getName().equals(action)) {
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

	// 同步未读消息
	private void syncUnreadMessage(String roomId, String messageId) {
		// The answer goes to syncUnreadHandler, which appends the returned messages.
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", roomId);
		paramsMap.put("messageId", messageId);
		String messageUrl = (String) UrlData.getUrlData().get("api_0037");
		HttpAsyncTask task = TaskFactory.createTask(syncUnreadHandler, messageUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	/**
	 * On errcode "0", each returned message not already shown is marked sent, tied to this room,
	 * saved and appended, with the parallel lists growing by one each.
	 */
	private HttpHandler syncUnreadHandler = new HttpHandler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap, "errcode");
			if ("0".equals(resultCode)) {
				List<Map<String, Object>> syncListData = MapUtil.getList(messageMap, "messages");
				for (Map<String, Object> mMap : syncListData) {
					if (!isInChatData(mMap)) {
						mMap.put("state", MessageState.SEND_SUCCESS.getValue());
						mMap.put("roomId", roomId);
						mMap.put("roomType", ChatTypeEnum.GROUP.getValue());
						mDataBase.saveNewsMessage(mMap);
						chatList.add(mMap);
						addImageUrls(mMap);
						imageState.add(0);
						audioState.add(0);
					}
				}
				// The adapter may not exist yet if the first load has not finished, so it is
				// created here over the same chatList and propertyMap.
				if (chatAdapter == null) {
					chatAdapter = new NewsMessageAdapter(mContext, chatList, propertyMap);
					conversationListView.setSelector(android.R.color.transparent);
					conversationListView.setAdapter(chatAdapter);
				} else {
					chatAdapter.notifyDataSetChanged();
					// The list jumps to the new messages only when the user was at the bottom.
					if (listScrollState) {
						conversationListView.setSelection(chatList.size());
					}
				}
			}
		}
	};
	
	/**
	 * Linear scan over chatList by messageId; an empty id never matches, so two messages whose
	 * messageId is "" are both kept.
	 */
	private boolean isInChatData(Map<String, Object> receiveMap) {
		boolean isInChatData = false;
		for (Map<String, Object> map : chatList) {
			String msgGuid = MapUtil.getString(map, "messageId");
			String receiveGuid = MapUtil.getString(receiveMap, "messageId");
			if (!"".equals(msgGuid) && msgGuid.equals(receiveGuid)) {
				isInChatData = true;
				break;
			}
		}
		return isInChatData;
	}

	/**
	 * The preview replaces the chat screen, and its buttons are enabled only while it shows.
	 */
	private void showImage() {
		imageBackBtn.setEnabled(true);
		imageSendBtn.setEnabled(true);
		Animation animationin = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		showImageLayout.setVisibility(View.VISIBLE);
		showImageLayout.setAnimation(animationin);
		groupChatTop.setVisibility(View.GONE);
		buttomContainer.setVisibility(View.GONE);
		mPullRefreshScrollView.setVisibility(View.GONE);
	}

	/**
	 * Reverses showImage: buttons disabled, chat views restored, preview slid out.
	 */
	private void hideImage() {
		imageBackBtn.setEnabled(false);
		imageSendBtn.setEnabled(false);
		groupChatTop.setVisibility(View.VISIBLE);
		buttomContainer.setVisibility(View.VISIBLE);
		mPullRefreshScrollView.setVisibility(View.VISIBLE);
		Animation animationout = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
		showImageLayout.setVisibility(View.GONE);
		showImageLayout.setAnimation(animationout);
	}

	/**
	 * Static, so it keeps its value across instances; onTakePhoto sets it and the camera result
	 * reads it.
	 */
	private static String localTempImageFileName = ""; // 本地保存图片的名称

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerBordcast in initData.
		this.unregisterReceiver(this.messageReceive);
		// 预览未关闭就离开（返回键）时恢复原图
		if (showImageLayout.getVisibility() == View.VISIBLE) {
			IoUtil.renameFile(picPath + ".tmp", picPath);
		}
	}

	/*
	 * 发送图片确认框
	 */
	private void showImageDialog(String url, int height, int width) {
		// Shows a confirm overlay: an empty url previews the local picPath file (or a default
		// image if it cannot be decoded), a non-empty url is loaded by the async image manager.
		dialogSendImage = (RelativeLayout) this.findViewById(R.id.group_chat_sendimage);
		ImageView sendimage_msg = (ImageView) this.findViewById(R.id.sendimage_msg);
		Button nosub_button = (Button) this.findViewById(R.id.nosub_button);
		Button sub_button = (Button) this.findViewById(R.id.sub_button);
		ImageUtils.setImage(displayMetrics, height, width, sendimage_msg, sendimage_msg);
		dialogSendImage.setVisibility(View.VISIBLE);

		if (url.equals("")) {
			Bitmap bmp = ImageUtils.decodeFile(new File(picPath));
			if (bmp == null) {
				sendimage_msg.setImageDrawable(getResources().getDrawable(R.drawable.img_default));
			} else {
				sendimage_msg.setImageBitmap(bmp);
			}
		} else {
			if (null == MyManager.getAsyncImageManager()) {
				return;
			}
			MyManager.getAsyncImageManager().loadImage(url, sendimage_msg);
		}

		nosub_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSendImage.setVisibility(View.GONE);
			}
		});
		sub_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSendImage.setVisibility(View.GONE);
				// Confirming hides the overlay and sends the current image fields.
				sendImageMessage();
			}
		});
	}

	/**
	 * Both codes run on the UI thread, after the database or server work has filled the lists.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshGroupChat = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// propertyMap gets the three lists before the adapter reads it; then the room title is
			// reloaded from the database and recent server messages are fetched.
			case TYPE_CHAT_REF:
				propertyMap.put("imageList", imageUrls);
				propertyMap.put("imageState", imageState);
				propertyMap.put("audioState", audioState);
				chatAdapter = new NewsMessageAdapter(NewsMessageActivity.this, chatList, propertyMap);
				conversationListView.setSelector(android.R.color.transparent);
				conversationListView.setAdapter(chatAdapter);
				if (listScrollState) {
					conversationListView.setSelection(chatList.size());
				}

				initGroupDataFromDB();
				String roomName = MapUtil.getString(roomDetail, "name");
				if (roomName != null && !"".equals(roomName)) {
					groupChatTitle.setText(roomName);
				}
				getRecentMsg();
				break;
			// After a pull-down, chatAdapter may still be null; any exception is ignored so the
			// indicator still completes.
			case TYPE_REF_MORE:
				try {
					chatAdapter.notifyDataSetChanged();
					conversationListView.setSelection(chatList.size());
				} catch (Exception e) {
				}
				mPullRefreshScrollView.onRefreshComplete();
				// Selecting the batch size keeps the view on the message that was first before the
				// load, e.g. after 20 older rows are prepended it sits at position 20.
				conversationListView.setSelection(tempChatList.size());
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Offline paging: the sentTime of chatList[0] is the cursor and one page of REFRESHCOUNT rows
	 * older than it is read; an empty chatList reads nothing and returns 0.
	 */
	private void getMoreView() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int chatNum = 0;
				if (tempChatList.size() > 0) {
					tempChatList.clear();
					tempChatList = new ArrayList<Map<String, Object>>();
				}
				if (chatList.size() > 0) {
					currentSendTime = MapUtil.getString(chatList.get(0), "sentTime");
					tempChatList = MyDataBase.getInstance(mContext).queryNewsMessage(roomId, currentSendTime,
							REFRESHCOUNT);
					chatNum = tempChatList.size();
				}
				return chatNum;
			}

			@Override
			protected void onPostExecute(Integer chatNum) {
				if (chatNum > 0) {
					// The page index grows only when rows came back, so a later full reload reads
					// every page loaded so far.
					currentPageIndex++;
					for (Map<String, Object> chatMap : tempChatList) {
						if (isInChatData(chatMap)) {
							continue;
						}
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
				}
				// Sent even when nothing was found, so the refresh indicator always ends.
				refreshGroupChat.sendEmptyMessage(TYPE_REF_MORE);
			}
		}.execute();

	}

	/**
	 * Dispatches by view id; each case only changes the visible controls, except send, back and
	 * the two preview buttons.
	 */
	private View.OnClickListener onclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_layout:
				hideKeyBoard();
				finish();
				break;
			// Discarding the preview renames the .tmp copy back over the file saveMyBitmap
			// rewrote.
			case R.id.show_image_back:
				hideImage();
				// 不发送时恢复压缩前的原图（发送的图片在上传后恢复）
				IoUtil.renameFile(picPath + ".tmp", picPath);
				chatStyleGrid.setVisibility(View.GONE);
				break;
			case R.id.show_image_send:
				hideImage();
				sendImageMessage();
				chatStyleGrid.setVisibility(View.GONE);
				break;
			// Forces text mode (voice controls hidden, input shown) and toggles the grid, swapping
			// the plus icon to match; the keyboard is hidden either way.
			case R.id.chat_more_style:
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
				} else {
					chatStyleGrid.setVisibility(View.GONE);
					messageInputStyleLayout.setVisibility(View.GONE);
					Drawable chatMoreStyledraw = getResources().getDrawable(R.drawable.chat_buttom_add);
					chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
				}
				hideKeyBoard();
				break;
			case R.id.btn_send_msg:
				chatStyleGrid.setVisibility(View.GONE);
				sendTextMessage();
				break;
			case R.id.chat_text_voice:
				setTextVoiceVisible();
				break;
			// Collapses the voice panel down to talkUpBtn; the next case restores it.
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
			default:
				break;
			}
		}
	};
	private OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid is hidden before the action runs, so both choices start with a closed
			// panel.
			switch (parent.getId()) {
			case R.id.chat_style_grid:
				chatStyleGrid.setVisibility(View.GONE);
				chatStyleClick(position);
				break;
			default:
				break;
			}
		}
	};

	private HttpHandler messageHandler = new HttpHandler() {

		// Server history page: on errcode "0" each message is marked sent, saved and inserted at
		// index 0 of tempChatList; refreshHistory inserts at index 0 again, so server order [A, B,
		// C] becomes [C, B, A] in tempChatList and returns to A, B, C at the front of chatList.
		public void handleMessage(android.os.Message msg) {
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String errorCode = MapUtil.getString(messageMap, "errcode");
			if ("0".equals(errorCode)) {
				List<Map<String, Object>> syncListData = MapUtil.getList(messageMap, "messages");
				tempChatList.clear();
				for (Map<String, Object> mMap : syncListData) {
					mMap.put("state", MessageState.SEND_SUCCESS.getValue());
					mMap.put("roomId", roomId);
					mMap.put("roomType", ChatTypeEnum.GROUP.getValue());
					mDataBase.saveNewsMessage(mMap);
					tempChatList.add(0, mMap);
				}
				refreshHistory();
			} else {
				// Any other errcode only ends the refresh indicator.
				mPullRefreshScrollView.onRefreshComplete();
			}
		}
	};

	private HttpHandler getRecentHandler = new HttpHandler() {
		public void handleMessage(android.os.Message msg) {
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			// Newest messages from the server: SaveMessageListTask writes them to the database in
			// the background while those not already shown are appended to chatList.
			List<Map<String, Object>> msgListData = MapUtil.getList(messageMap, "messages");
			if (msgListData.isEmpty()) {
				return;
			}
			if (msgListData.size() == 0) {
				return;
			}
			new SaveMessageListTask(msgListData).execute();
			for (Map<String, Object> mMap : msgListData) {
				if (isInChatData(mMap)) {
					continue;
				}
				mMap.put("state", MessageState.SEND_SUCCESS.getValue());
				mMap.put("roomId", roomId);
				mMap.put("roomType", ChatTypeEnum.GROUP.getValue());
				chatList.add(mMap);
				addImageUrls(mMap);
				imageState.add(0);
				audioState.add(0);
			}
			// When this handler builds the adapter it always scrolls to the end; otherwise it
			// scrolls only if the user was at the bottom.
			if (chatAdapter == null) {
				chatAdapter = new NewsMessageAdapter(mContext, chatList, propertyMap);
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

	/**
	 * Writes each message to the database off the UI thread, setting the same state, room and type
	 * fields as the handler.
	 */
	private class SaveMessageListTask extends AsyncTask<Void, Void, Void> {
		private List<Map<String, Object>> msgList;

		public SaveMessageListTask(List<Map<String, Object>> msgList) {
			this.msgList = msgList;
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (Map<String, Object> mMap : msgList) {
				mMap.put("state", MessageState.SEND_SUCCESS.getValue());
				mMap.put("roomId", roomId);
				mMap.put("roomType", ChatTypeEnum.GROUP.getValue());
				mDataBase.saveNewsMessage(mMap);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	// 查询群详情
	private BaseHttpHandler roomInfoHandler = new BaseHttpHandler() {
		// Either way the conversation reloads; on success saveRoomDetail runs first so
		// initGroupDataFromDB in TYPE_CHAT_REF reads the new detail.
		@Override
		protected void onMessageHandle(Message msg) {
            Map<String, String> roomInfoMap = (Map<String, String>) msg.obj;
            String returnCode = MapUtil.getString(roomInfoMap, "errcode");
            if (!"0".equals(returnCode)) {
            	refreshChatMsg();
            } else {
        		saveRoomDetail(roomInfoMap);
            	refreshChatMsg();
            }
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};

	private OnButtonClickListener mOnButtonClickListener = new OnButtonClickListener() {
		@Override
		public void onTakePhoto() {
			// Nothing happens unless external storage is mounted; the file name is the current
			// time in milliseconds plus ".png" in FILE_PIC_SCREENSHOT, created if missing.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断存储卡是否可用，存储照片文件
				try {
					localTempImageFileName = "";
					localTempImageFileName = String.valueOf((new Date()).getTime()) + ".png";
					File filePath = FILE_PIC_SCREENSHOT;
					if (!filePath.exists()) {
						filePath.mkdirs();
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(filePath, localTempImageFileName);
					Uri u = Uri.fromFile(f);
					intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					// EXTRA_OUTPUT makes the camera write to that file, which FLAG_CHOOSE_PHONE
					// later reads; with no camera app the ActivityNotFoundException is ignored and
					// nothing opens.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					startActivityForResult(intent, FLAG_CHOOSE_PHONE);
				} catch (ActivityNotFoundException e) {
				}
			}
		}

		@Override
		public void onPickPhoto() {
			// Opens a picker for any image type; the chosen URI arrives in onActivityResult under
			// FLAG_CHOOSE_IMG.
			Intent intent = new Intent();
			/* 开启Pictures画面Type设定为image */
			intent.setAction(Intent.ACTION_PICK);
			intent.setType("image/*");
			/* 取得相片后返回本画面 */
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
		}
	};

	private void addImageUrls(Map<String, Object> mMessageMap) {
		// Only image messages count; their content is JSON, and its "url" value is appended to
		// imageUrls.
		String strImage = MessageEnum.IMAGE.getValue();
		if (strImage.equals(MapUtil.getString(mMessageMap, "messageType"))) {
			String strContent = MapUtil.getString(mMessageMap, "content");
			String image = MapUtil.getString((Map<String, Object>) JSON.parseObject(strContent, Map.class), "url");
			imageUrls.add(image);
		}
	}

	private void refreshHistory() {
		// Same merge as InitConversationTask: each new message goes to index 0, duplicates by
		// messageId are skipped, and the cursor takes the first message's sentTime.
		for (Map<String, Object> chatMap : tempChatList) {
			if (isInChatData(chatMap)) {
				continue;
			}
			chatList.add(0, chatMap);
			addImageUrls(chatMap);
			imageState.add(0, 0);
			audioState.add(0, 0);
		}

		int chatSize = chatList.size();
		if (chatSize > 0) {
			currentSendTime = MapUtil.getString(chatList.get(0), "sentTime");
		}
		refreshGroupChat.sendEmptyMessage(TYPE_REF_MORE);
	}

	private void getRecentMsg() {
		// Asks for the room's recent messages; getRecentHandler appends those not yet shown.
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", roomId);
		HttpAsyncTask task = TaskFactory.createTask(getRecentHandler,
				(String) UrlData.getUrlData().get("api_0020"), paramsMap);
		HttpController.getInstance().execute(task);
	}

	// 查询历史消息
	private void queryHistoryMessage() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		// The oldest shown messageId is the cursor; with an empty list it is sent as "".
		String messageId = "";
		if (!chatList.isEmpty()) {
			messageId = MapUtil.getString(chatList.get(0), "messageId");
		}
		paramsMap.put("roomId", roomId);
		paramsMap.put("messageId", messageId);
		HttpAsyncTask task = TaskFactory.createTask(messageHandler, (String) UrlData.getUrlData().get("api_0021"), paramsMap);
		HttpController.getInstance().execute(task);
	}

	// 录音状态: 0 未录音, 1 录音中, 2 录音结束
	private OnTouchListener voiceRecordOnTouchListener = new OnTouchListener() {
		// Returns true to consume every event, so the button keeps getting MOVE and UP after the
		// DOWN.
		public boolean onTouch(View v, MotionEvent event) {
			int rawY;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A DOWN during a recording is ignored; otherwise the file is named after the
				// start time under the Government/voice folder of external storage.
				if (RECODE_STATE != RECORD_ING) {
					startTime = String.valueOf(System.currentTimeMillis());
					voicePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Government" + "/voice/"
							+ startTime + ".amr";
					File path = new File(voicePath);
					try {
						path.createNewFile();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					// The recorder, the dialog and the record thread start in that order;
					// recordHandle receives the thread's messages.
					audioRecorder = new AudioRecorder(startTime);
					RECODE_STATE = RECORD_ING;
					showVoiceDialog();
					try {
						audioRecorder.start();
					} catch (IOException e) {
						e.printStackTrace();
					}
					startRecordThread(recordHandle);
				}
				break;
			case MotionEvent.ACTION_UP:
				// Only an active recording is stopped; the state moves to RECODE_ED before the
				// length is checked.
				if (RECODE_STATE == RECORD_ING) {
					RECODE_STATE = RECODE_ED;
					voiceDialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0.0;
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Recordings shorter than MIX_TIME show a toast and reset the state, so
					// nothing is sent.
					if (recodeTime < MIX_TIME) {
						recordToShotToast();
						RECODE_STATE = RECORD_NO;
						break;
					}
					rawY = (int) event.getRawY();
					// Released below cancelHeight sends; at or above it the recording is dropped,
					// matching the cancel hint shown during MOVE.
					if (rawY > cancelHeight) {
						voiceTime = String.valueOf((int) recodeTime);
						String memberId = MapUtil.getString(senderMap, "memberId");
						try {
							voiceSize = IoUtil.getFileSizes(new File(voicePath));
							voiceName = memberId + "_" + startTime;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// A zero-byte file is reported with a voice permission toast instead of
						// being sent.
						if (voiceSize == 0) {
							String voicePermitDeny = getResources().getString(R.string.voice_permit_deny);
							UIUtils.showToast(mContext, voicePermitDeny);
						} else {
							sendAudioMessage();
						}
					}
				}
				break;
			// Moving above or below cancelHeight switches the dialog between the cancel hint and
			// the sound level.
			case MotionEvent.ACTION_MOVE:
				rawY = (int) event.getRawY();
				if (rawY <= cancelHeight) {
					voiceDialog.showCancel();
				} else {
					voiceDialog.showSound();
				}
				break;
			}
			return true;
		}
	};
	
	@SuppressLint("HandlerLeak")
	private Handler recordHandle = new Handler() {
		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			// Message 0 ends an active recording like lifting the finger, with the same minimum
			// length check, but always sends and takes the size from File.length.
			switch (msg.what) {
			case 0:
				if (RECODE_STATE == RECORD_ING) {
					RECODE_STATE = RECODE_ED;
					voiceDialog.dismiss();
					try {
						audioRecorder.stop();
						voiceValue = 0;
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
			}
		}
	};

	private TextWatcher inputTextWatcher = new TextWatcher() {
		// beforeText holds the text before each edit; preHasValue records whether the input had
		// text, so the icons change only when it turns empty or non-empty.
		String beforeText = "";
		boolean isimage = false;
		private boolean preHasValue = false;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// On the first non-empty text the voice icon is replaced by the send button; later
			// keystrokes leave them alone until the input is empty again.
			if (!"".equals(msgInput.getText().toString())) {
				if (!preHasValue) {
					chatTextVoice.setVisibility(View.GONE);
					sendMsg.setVisibility(View.VISIBLE);
					preHasValue = true;
					return;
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
			// Text that equals the old text plus "@" means "@" was typed at the end, e.g. "hi"
			// becoming "hi@", and opens the member picker.
			if ((beforeText + "@").equals(et.toString())) {
				atGroupContacts();
			} else {
				// Otherwise only the first {...} group, matched lazily, is checked; if it has
				// height, width and picLocalPath it is parsed as image JSON to fill the image
				// fields.
				String reg = "\\{.*?\\}";
				Pattern pattern = Pattern.compile(reg);
				Matcher matcher = pattern.matcher(et);
				List<String> list = new LinkedList<String>();
				while (matcher.find()) {
					list.add(matcher.group());
				}
				if (list.size() != 0) {
					String content = list.get(0).toString();
					if (content.indexOf("height") != -1 && content.indexOf("width") != -1
							&& content.indexOf("picLocalPath") != -1) {
						Map<String, Object> contentMap = JSON.parseObject(content, Map.class);
						width = MapUtil.getString(contentMap, "width");
						height = MapUtil.getString(contentMap, "height");
						picPath = StringUtil.getContent(contentMap, "picLocalPath");
						// Both sizes must be non-empty for the text to count as an image; then the
						// url becomes the image field.
						if (!"".equals(width) && !"".equals(height)) {
							image = MapUtil.getString(contentMap, "url");
							isimage = true;
						}
					} else if (!content.contains("duration")) {
						isimage = false;
					}
					// For an image, the input goes back to its previous text so the JSON never
					// stays in the box; setText runs this watcher again with the restored text.
					if (isimage) {
						msgInput.setText(beforeText);
						isimage = false;
					}
				}
			}
		}
	};
}
