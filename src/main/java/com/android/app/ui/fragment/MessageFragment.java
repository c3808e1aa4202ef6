/*
 * Shows the user's chat rooms, first from the local database and then from the server, and loads
 * more rooms as the list is scrolled to its end. initData registers a broadcast receiver and
 * starts GetMessageListTask to read the cached rooms. onResume and each matching broadcast fetch
 * the first page from "api_0019"; that page replaces messageListData, while later pages are
 * appended to it. Each load posts TYPE_MESSAGE_REF to refreshMessage, which binds the list to the
 * adapter, toggles the empty-state view and passes the unread total to HomeActivity. Each
 * successful server load rewrites the database cache through SaveMessageListTask, and the
 * title-bar button opens a pop-up for group creation or a QR scan.
 */
package com.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.app.db.GlobalDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.ChatManager;
import com.android.app.manager.MessageManager;
import com.android.app.ui.activity.CreateGroupChatActivity;
import com.android.app.ui.activity.GroupChatActivity;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.activity.NewsMessageActivity;
import com.android.app.ui.activity.SingleChatActivity;
import com.android.app.ui.activity.WorkDeskItemActivity;
import com.android.app.ui.adapter.MessageAdapter;
import com.android.app.ui.popwindow.AddChatPopWindow;
import com.android.app.ui.view.ListViewCompat;
import com.android.app.ui.view.SlideView;
import com.android.app.zxing.activity.CaptureActivity;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.MyLog;
import com.android.util.ObjectFactory;
import com.baidu.mobstat.StatService;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageFragment extends MyBaseFragment {
	private Context mContext;
	private MyDataBase mDataBase;
	/**
	 * Its rows are SlideView items; isSlideViewOn and the click listener cast the children to
	 * SlideView.
	 */
	private ListViewCompat messageListView; // 消息列表刷新控件
	private RelativeLayout messageBoxSelect;// 消息列表为空时显示的无数据背景图片
	private ImageView msgOperatorBtn;// 消息操作按钮
	private ImageView corporationLogo;// 头像
	private MyReceiver myReceiver;// 接收消息服务广播
	private List<Map<String, String>> messageListData; // 消息列表数据
	private MessageAdapter messageAdapter;// 消息列表适配器对象
	private AddChatPopWindow addChatPopWindow; // 创建会话时弹出的对话框chat_add_pop
	/**
	 * Paging guard: cleared before a next-page request and set back when the page arrives or
	 * TYPE_MESSAGE_REF is handled, so one scroll to the bottom sends one request.
	 */
	private boolean isRequestNextpageFinish = true; // 下一页数据请求是否已完成
	private final int TYPE_MESSAGE_REF = 1;// 更新消息列表UI值
	private final int TYPE_MESSAGE_DEL_REF = 2;// 删除消息列表项时更新ui值
	/**
	 * Unread counts per room; an entry is removed when its room is opened, and the map is handed
	 * to HomeActivity in onDestroy.
	 */
	private Map<String, String> unReadMap = ObjectFactory.newHashMap();// 所有聊天列表的未读消息数目集合

	private String unReadCount = "";// 未读消息数目
	/**
	 * Request code that links the scan result in onActivityResult to the CaptureActivity launch.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 3;

	@Override
	public int getRootViewId() {
		return R.layout.f_message_layout;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = getActivity();
		mDataBase = MyDataBase.getInstance(getActivity());

		messageListView = (ListViewCompat) rootView
				.findViewById(R.id.message_list);
		corporationLogo = (ImageView) rootView
				.findViewById(R.id.corporation_logo);

		messageBoxSelect = (RelativeLayout) rootView
				.findViewById(R.id.message_ll_boxselect);
		messageListView.setOnItemClickListener(onItemClickListener);
		msgOperatorBtn = (ImageView) rootView.findViewById(R.id.add_group_contact);
		msgOperatorBtn.setOnClickListener(onClickListener);
		rootView.findViewById(R.id.corporation_logo).setOnClickListener(onClickListener);
		addChatPopWindow = new AddChatPopWindow(mContext, addChatHandler);
		messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Asks for the next page only when scrolling has stopped on the last row, no row
				// is swiped open and no earlier page request is pending.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1
						&& !isSlideViewOn() && isRequestNextpageFinish) {
					isRequestNextpageFinish = false;
					requestNextpageMessage();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		setBackColor((RelativeLayout) rootView
				.findViewById(R.id.main_ll_boxtop_contacts));
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		registerMethod();
		initCorpLogo(corporationLogo);
		new GetMessageListTask().execute();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		// 获取消息列表
		requestMessageList();
		StatService.onResume(this);
		// Tells MessageManager whether this list is in the foreground; onPause clears the flag
		// again.
		MessageManager.getInstance(mContext).setMsgFragmentRunning(true);
		super.onResume();
	}

	@Override
	public void onPause() {
		MessageManager.getInstance(mContext).setMsgFragmentRunning(false);
		super.onPause();
	}

	/**
	 * 消息列表是否有滑动消息被开启
	 * 
	 * @return true: 打开 false：未打开
	 */
	private boolean isSlideViewOn() {
		// Becomes true as soon as any visible row is mid-swipe or swiped open; only the children
		// currently on screen are checked.
		boolean ret = false;
		if (null != messageListView) {
			int mChildCount = messageListView.getChildCount();
			for (int i = 0; i < mChildCount; ++i) {
				SlideView mSlideView = (SlideView) messageListView
						.getChildAt(i);
				int mode = mSlideView.getSlideState();
				if (mode == SlideView.SLIDE_STATUS_START_SCROLL || mode == SlideView.SLIDE_STATUS_ON) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * 得到消息列表未读消息数目
	 */
	private int getUnreadCount() {
		// Sums the "unread" field of every room. The callers show "99+" above 99, so rooms with 60
		// and 50 unread give 110 and "99+", while 40 and 5 give "45".
		int mCount = 0;
		for (Map<String, String> map : messageListData) {
			mCount += MapUtil.getInt(map , "unread");
		}
		return mCount;
	}

	private class SaveMessageListTask extends AsyncTask<Void, Void, Void> {

		private List<Map<String, String>> messageList;

		public SaveMessageListTask(List<Map<String, String>> messageList) {
			// A copy, so a page added while the rooms are saved is not in the list being iterated.
			this.messageList = new ArrayList<Map<String, String>>(messageList);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Clears all stored rooms before saving, so the cache then holds exactly the rooms in
			// the copied list.
			mDataBase.delChatRoom();
			for (Map<String, String> roomMap : messageList) {
				mDataBase.saveChatRoom(roomMap);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * 获取消息列表
	 */
	private void requestMessageList() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		// The first page asks for 30 rooms; later pages send a roomId instead of a limit.
		paramsMap.put("limit", "30");
		String messageUrl = (String) UrlData.getUrlData().get("api_0019");
		HttpAsyncTask task = TaskFactory.createTask(messageListHandler,
				messageUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	/**
	 * 请求下一页消息
	 */
	private void requestNextpageMessage() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		// The last room's roomId tells the server where the next page starts, so messageListData
		// must not be empty here.
		String roomId = MapUtil.getString(messageListData.get(messageListData.size() - 1) , "roomId");
		paramsMap.put("roomId", roomId);
		String messageUrl = (String) UrlData.getUrlData().get("api_0019");
		HttpAsyncTask mTask = TaskFactory.createTask(nextMessageListHandler,
				messageUrl, paramsMap);
		HttpController.getInstance().execute(mTask);
	}

	private HttpHandler messageListHandler = new HttpHandler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			@SuppressWarnings("unchecked")
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap , "errcode");
			if (HTTP_OK.equals(resultCode)) {
				// A successful first page replaces the whole list, which drops any pages loaded
				// earlier.
				messageListData = MapUtil.getList(messageMap , "rooms");
				refreshMessage.sendEmptyMessage(TYPE_MESSAGE_REF);
				new SaveMessageListTask(messageListData).execute();
			} else {
				// On failure the list already held, such as the cached rooms, is redrawn and the
				// paging guard is released.
				refreshMessage.sendEmptyMessage(TYPE_MESSAGE_REF);
			}

		};
	};

	private HttpHandler nextMessageListHandler = new HttpHandler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			@SuppressWarnings("unchecked")
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap , "errcode");
			if (HTTP_OK.equals(resultCode)) {
				List<Map<String, String>> tempMessageList = MapUtil.getList(messageMap , "rooms");
				// Appended to the current list, so the cache saved next covers every page loaded
				// so far.
				messageListData.addAll(
						tempMessageList);
				refreshMessage.sendEmptyMessage(TYPE_MESSAGE_REF);
				isRequestNextpageFinish = true;
				new SaveMessageListTask(messageListData).execute();
			}

		};
	};

	/**
	 * 是否无消息提示图标
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshMessage = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case TYPE_MESSAGE_REF:
				// A null or empty list shows the no-data background.
				if (messageListData != null && messageListData.size() > 0) {
					if (messageAdapter == null) {
						// The adapter is created once and given refreshMessage; later refreshes
						// only pass it the current list.
						messageAdapter = new MessageAdapter(getActivity(),
								messageListData, refreshMessage);
						messageListView.setAdapter(messageAdapter);
					} else
						messageAdapter.setMessageListData(messageListData);
					messageBoxSelect.setVisibility(View.GONE);
					// 计算未读消息数
					if (getActivity() != null) {
						// Done only while attached to an activity, because HomeActivity shows the
						// total.
						int mCount = getUnreadCount();
						if (mCount > 99)
							unReadCount = "99+";
						else
							unReadCount = String.valueOf(mCount);
						((HomeActivity) getActivity())
								.setMessageUnreadCount(unReadCount);

					}
				} else {
					messageBoxSelect.setVisibility(View.VISIBLE);
					// The rows shown before go too, so no tap or scroll reads past the empty list.
					if (messageAdapter != null)
						messageAdapter.setMessageListData(messageListData);
				}
				// Released on every refresh, so an empty or failed first-page load does not block
				// later paging.
				isRequestNextpageFinish = true;
				break;
			}
		}
	};

	/**
	 * 从SQLite数据库中获取消息列表
	 * 
	 */
	private class GetMessageListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread and replaces messageListData with the cached rooms;
			// onPostExecute then posts TYPE_MESSAGE_REF so the views change on the main thread.
			messageListData = mDataBase.getChatRoomList();
			int mCount = getUnreadCount();
			if (mCount > 99)
				unReadCount = "99+";
			else
				unReadCount = String.valueOf(mCount);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshMessage.sendEmptyMessage(TYPE_MESSAGE_REF);
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.add_group_contact: // 标题栏中心（群联系人操作）
				showMsgOperWindow();
				break;
			}
		}
	};

	// 弹出操作对话框
	private void showMsgOperWindow() {
		addChatPopWindow.showAsDropDown(msgOperatorBtn);
	}

	@SuppressLint("HandlerLeak")
	private Handler addChatHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes come from the pop-up built with this handler in initView: 1 opens group
			// creation and 2 opens the scanner.
			switch (msg.what) {
			case 1:// 添加联系人
				addGroupContacts();
				break;
			case 2:// 扫一扫
				// 跳到扫描界面
				Intent intent = new Intent();
				intent.setClass(mContext, CaptureActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
				break;
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SCANNIN_GREQUEST_CODE:
			if (data != null) {
				Bundle bundle = data.getExtras();
				// The scanner returns its decoded text in the "result" extra; the text is sent to
				// "api_0038", not opened directly.
				String result = bundle.getString("result");
				requestQrtextUrl(result);
			}
			break;
		}
	}

	private void requestQrtextUrl(String result) {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("qrText", result);
		String messageUrl = (String) UrlData.getUrlData().get("api_0038");
		HttpAsyncTask task = TaskFactory.createTask(requestQrtextHandler,
				messageUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}

	private HttpHandler requestQrtextHandler = new HttpHandler() {

		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			@SuppressWarnings("unchecked")
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap , "errcode");
			// On success the "url" returned by the server is opened in WorkDeskItemActivity.
			if (HTTP_OK.equals(resultCode)) {
				Map<String, String> qrText = new HashMap<String, String>();
				MyLog.d("WWW==qrmessageMap" + messageMap);
				qrText.put("url", MapUtil.getString(messageMap, "url"));
				IntentUtil.startActivity(mContext, WorkDeskItemActivity.class,
						qrText);
			}

		};
	};

	// 添加群会话
	private void addGroupContacts() {
		Map<String, Object> propertyMap = ObjectFactory.newHashMap();
		// Starts CreateGroupChatActivity in create mode.
		propertyMap.put("createGroupType",
				CreateGroupChatActivity.GroupEditType.CREATE.getValue());
		IntentUtil.startActivity(getActivity(), CreateGroupChatActivity.class,
				propertyMap);
	}

	// 消息列表项点击事件
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> listView, View view,
				int position, long id) {
			switch (listView.getId()) {
			case R.id.message_list:
				SlideView slideView = (SlideView) view;
				int slideState = slideView.getSlideState();
				// Taps on a row that is swiped open or still sliding are ignored.
				if (slideState != SlideView.SLIDE_STATUS_ON && slideState != SlideView.SLIDE_STATUS_START_SCROLL) {
					Map<String, String> messageItem = messageListData
							.get(position);
					String roomId = MapUtil.getString(messageItem, "roomId");
					// 删除该会话的推送消息
					GlobalDB.getInstance(mContext).deleteCorpsMessage(roomId);
					String roomType = MapUtil.getString(messageItem, "roomType");
					ChatManager.ChatTypeEnum mChatType = ChatManager.getChatType(roomType);
					if (ChatManager.ChatTypeEnum.SINGLE == mChatType) {// 会话
						// Single and group rooms are marked read in memory and in the database
						// before they open; business rooms open NewsMessageActivity with their
						// unread value unchanged.
						messageItem.put("unread", "0");
						messageListData.set(position, messageItem);
						mDataBase.saveChatRoom(messageItem);

						IntentUtil.startActivity(getActivity(),
								SingleChatActivity.class, messageItem);
					} else if (ChatManager.ChatTypeEnum.GROUP == mChatType) {// 群会话
						// Only group rooms get "from" set to "MessageFragment", and it is saved
						// with the room.
						messageItem.put("from", "MessageFragment");
						messageItem.put("unread", "0");
						mDataBase.saveChatRoom(messageItem);
						messageListData.set(position, messageItem);
						IntentUtil.startActivity(getActivity(),
								GroupChatActivity.class, messageItem);

					} else if (ChatManager.ChatTypeEnum.BUSINESS == mChatType) {// 待办消息
						IntentUtil.startActivity(getActivity(),
								NewsMessageActivity.class, messageItem);
					}
					unReadMap.remove(roomId);
				}
				break;
			}
		}

	};

	// Fragment里动态获取广播
	private void registerMethod() {
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		// Same action string that MyReceiver checks; any such broadcast triggers a new first-page
		// request.
		filter.addAction("com.fragment.homeMessageService");
		getActivity().registerReceiver(myReceiver, filter);
	}

	// 接收广播
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.fragment.homeMessageService".equals(action)) {
				requestMessageList();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes a pending refresh so it is not handled against destroyed views, then unregisters
		// the receiver from registerMethod and hands the list and unread map to HomeActivity.
		refreshMessage.removeMessages(TYPE_MESSAGE_REF);
		getActivity().unregisterReceiver(myReceiver);

		((HomeActivity) getActivity()).setMessageList(messageListData);
		((HomeActivity) getActivity()).setUnReadMap(unReadMap);
	}
}
