/*
 * Shows a member's reminders under one of three filters (all, received, sent), taking them from
 * the local database and from the server endpoint "api_0040". Every load, whether a database read
 * in GetRemindListTask, a first-page response or a next-page response, writes the shared
 * remindListData field and then posts TYPE_REMIND_REF to refreshRemindHandler, which shows the
 * rows or the empty layout. Server results are also written back to the database by
 * SaveRemindListTask, which then sends a broadcast. Scrolling to the bottom asks for the page
 * after the last loaded alertId. A broadcast with this class's qualified name as its action
 * triggers a fresh server request.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.GlobalDB;
import com.android.app.global.UrlData;
import com.android.app.manager.MessageManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.activity.RemindDetail;
import com.android.app.ui.activity.SendRemindActivity;
import com.android.app.ui.adapter.RemindAdapter;
import com.android.app.ui.view.ListViewRemind;
import com.android.app.ui.view.RemindSlideView;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 提醒查询界面
 */
public class RemindFragment extends MyBaseFragment {

	/**
	 * Set from getActivity() in initView; used for the database, MessageManager, starting
	 * activities and sending the save broadcast.
	 */
	private Context mContext;

	/**
	 * Both fields are looked up from R.id.remind_select_background, so they hold the same view:
	 * one gets the click listener, the other has its visibility toggled.
	 */
	private View remindBackgroud, remindSelectBackgroud;

	/**
	 * Every child row is cast to RemindSlideView in isSlideViewOn and onItemClick.
	 */
	private ListViewRemind remindListView;
	private ImageView corporationLogo;

	// 记录未读消息总数
	private String unReadCount = "";

	// 消息操作按钮组件布局
	private ImageView msgOperatorBtn;
	/**
	 * Switched between the up and down arrow drawables as the filter panel opens and closes.
	 */
	private ImageView screenRemindIcon;
	/**
	 * Panel holding the three filter choices, shown or hidden by clicks on select_remind.
	 */
	private LinearLayout selectRemindLayout;

	private RelativeLayout screenRemindLayout;
	/**
	 * Made visible whenever remindListData is null or empty after a refresh.
	 */
	private RelativeLayout noRemindLayout;

	// 消息列表数据与适配器
	private List<Map<String, String>> remindListData;
	/**
	 * Created on the first refresh that has rows; later refreshes only hand it the new list.
	 */
	private RemindAdapter remindAdapter;

	// 请求标记位
	private final int TYPE_REMIND_REF = 0;

	// 显示所有的,1 显示我接受的,2 我发出的,3
	private int currentSelect = 1;
	/**
	 * Values taken by currentSelect; getCurrentSelectParams maps them to the request type, and
	 * GetRemindListTask maps them to a database query.
	 */
	private final int TYPE_SELECT_ALL = 1;
	private final int TYPE_SELECT_RECEIVED = 2;
	private final int TYPE_SELECT_SENT = 3;

	// 分页请求处理标识
	private boolean isRequestNextpageFinish = true;

	/**
	 * Filter choices that act through focus changes rather than clicks.
	 */
	private TextView SelectAll, SelectReceived, SelectSent;

	/**
	 * Registered on the activity in registerMethod and unregistered in onDestroy.
	 */
	private MyReceiver myReceiver;
	private GlobalDB globalDB;

	/**
	 * 消息列表是否需要重新刷新
	 */
	private boolean isRefreshList = true;

	@Override
	public int getRootViewId() {
		return R.layout.f_remind_layout;
	}

	/**
	 * The listener fields used here are set by field initializers, so they already exist when this
	 * method attaches them.
	 */
	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = getActivity();
		globalDB = GlobalDB.getInstance(mContext);

		corporationLogo = (ImageView) rootView.findViewById(R.id.corporation_logo);
		msgOperatorBtn = (ImageView) rootView.findViewById(R.id.add_remind);
		msgOperatorBtn.setOnClickListener(this.onClickListener);

		remindBackgroud = rootView.findViewById(R.id.remind_select_background);
		remindBackgroud.setOnClickListener(this.onClickListener);

		SelectAll = (TextView) rootView.findViewById(R.id.display_all);
		SelectAll.setOnFocusChangeListener(this.focusChangeListener);

		SelectReceived = (TextView) rootView.findViewById(R.id.my_receive);
		SelectReceived.setOnFocusChangeListener(this.focusChangeListener);

		SelectSent = (TextView) rootView.findViewById(R.id.my_send);
		SelectSent.setOnFocusChangeListener(this.focusChangeListener);

		screenRemindLayout = (RelativeLayout) rootView.findViewById(R.id.select_remind);
		screenRemindIcon = (ImageView) rootView.findViewById(R.id.select_remind_icon);
		selectRemindLayout = (LinearLayout) rootView.findViewById(R.id.select_remind_layout);
		remindSelectBackgroud = rootView.findViewById(R.id.remind_select_background);

		screenRemindLayout.setOnClickListener(this.onClickListener);

		// 初始化没有提醒的布局
		noRemindLayout = (RelativeLayout) rootView.findViewById(R.id.none_remind_layout);

		// 初始化listview以及相关内容
		remindListView = (ListViewRemind) rootView.findViewById(R.id.remind_list);
		remindListView.setOnItemClickListener(this.onItemClickListener);
		// A next page is requested only when scrolling stops with the last row visible, no row's
		// slide box is open, and no page request is in flight; e.g. with 20 rows, a stop at last
		// visible position 19 sends a request.
		remindListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 数据刷新并不能实时，所以分页需要防止重复请求
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !isSlideViewOn() && isRequestNextpageFinish) {
					// Cleared before the request so that further idle events do not send duplicate
					// page requests; set back by a successful next-page response or by any
					// refresh.
					isRequestNextpageFinish = false;
					requestNextpageRemind();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		setBackColor((RelativeLayout) rootView.findViewById(R.id.main_ll_boxtop_contacts));
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// Shows the reminders stored locally for the current filter, read off the main thread;
		// server requests are made from onResume and the receiver.
		registerMethod();
		initCorpLogo(corporationLogo);
		new GetRemindListTask().execute();
	}

	@Override
	public void onResume() {
		// isRefreshList is false only after a row is tapped, so returning from RemindDetail skips
		// one server request; resetting it lets the next resume refresh again.
		if (isRefreshList) {
			requestRemindList();
		}
		isRefreshList = true;
		// Tells MessageManager the fragment is in the foreground; onPause clears the flag.
		MessageManager.getInstance(mContext).setRmdFragmentRunning(true);
		super.onResume();
	}

	@Override
	public void onPause() {
		MessageManager.getInstance(mContext).setRmdFragmentRunning(false);
		super.onPause();
	}

	/**
	 * Adds the "unread" value of every loaded reminder, e.g. three items with 2, 0 and 1 give 3;
	 * remindListData must not be null.
	 */
	private int getUnreadCount() {
		int mCount = 0;
		for (Map<String, String> map : remindListData) {
			mCount = mCount + MapUtil.getInt(map, "unread");
		}
		return mCount;
	}

	/**
	 * listview子组件滑动框是否被打开
	 */
	private boolean isSlideViewOn() {
		// Checks only the rows currently attached to the list, and returns true at the first one
		// whose slide box is opening or open.
		boolean result = false;

		if (remindListView != null) {
			int childCount = remindListView.getChildCount();
			RemindSlideView mSlideView = null;
			int slideState = -1;
			for (int i = 0; i < childCount; i++) {
				mSlideView = (RemindSlideView) remindListView.getChildAt(i);
				slideState = mSlideView.getSlideState();
				if (slideState == RemindSlideView.SLIDE_STATUS_START_SCROLL || slideState == RemindSlideView.SLIDE_STATUS_ON) {
					return true;
				}
			}

		}
		return result;
	}

	/**
	 * 请求并刷新提醒列表
	 */
	private void requestRemindList() {
		// Uses the same endpoint as requestNextpageRemind but sends no startAlertId, and its
		// handler replaces the list instead of appending to it.
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("type", this.getCurrentSelectParams());

		// 用户id
		String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		paramsMap.put("memberId", memberId);

		String remindUrl = (String) UrlData.getUrlData().get("api_0040");
		HttpAsyncTask task = TaskFactory.createTask(this.remindUrlListHandler, remindUrl, paramsMap);
		HttpController.getInstance().execute(task);

	}

	/**
	 * 请求下一页提醒列表
	 */
	private void requestNextpageRemind() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		// The alertId of the last loaded reminder is the paging cursor, so the list must hold at
		// least one item here.
		String alertId = MapUtil.getString(remindListData.get(remindListData.size() - 1), "alertId");
		paramsMap.put("startAlertId", alertId);
		paramsMap.put("type", this.getCurrentSelectParams());

		// 用户id
		String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		paramsMap.put("memberId", memberId);

		String messageUrl = (String) UrlData.getUrlData().get("api_0040");
		HttpAsyncTask task = TaskFactory.createTask(this.nextRemindListHandler, messageUrl, paramsMap);
		HttpController.getInstance().execute(task);

	}

	/**
	 * 提醒列表请求结果处理
	 */
	private HttpHandler remindUrlListHandler = new HttpHandler() {
		// On a non-OK errcode the list is left as it was, but a refresh is still posted so the
		// screen and the paging flag are brought up to date.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap, "errcode");
			if (HTTP_OK.equals(resultCode)) {
				remindListData = MapUtil.getList(messageMap, "alerts");
				// The refresh is posted before saving, and the save works on its own copy of the
				// list.
				refreshRemindHandler.sendEmptyMessage(TYPE_REMIND_REF);
				new SaveRemindListTask(remindListData).execute();
			} else {
				refreshRemindHandler.sendEmptyMessage(TYPE_REMIND_REF);
			}
		}
	};

	/**
	 *  请求下一页的消息列表刷新。
	 */
	private HttpHandler nextRemindListHandler = new HttpHandler() {
		@Override
		public void handleMessage(Message msg) {
			// The new page is appended to the loaded list, and the whole list is handed to
			// SaveRemindListTask, which first deletes the stored rows when all reminders are shown.
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
			String resultCode = MapUtil.getString(messageMap, "errcode");
			if (HTTP_OK.equals(resultCode)) {
				List<Map<String, String>> tempRemindList=MapUtil.getList(messageMap, "alerts");
				remindListData.addAll(tempRemindList);
				refreshRemindHandler.sendEmptyMessage(TYPE_REMIND_REF);
				// Lets the next scroll to the bottom request another page.
				isRequestNextpageFinish = true;
				new SaveRemindListTask(remindListData).execute();

			}
		}
	};

	/**
	 * Created with no Looper argument, so it runs on the thread that constructs the fragment; all
	 * view updates after a load go through it.
	 */
	@SuppressLint("HandlerLeak")
	private Handler refreshRemindHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case TYPE_REMIND_REF:
					// When the list has rows, the empty layout is hidden and the rows are handed
					// to the adapter, which is created on the first such refresh.
					if ((remindListData != null) && (remindListData.size() > 0)) {
						noRemindLayout.setVisibility(View.GONE);
						if (remindAdapter == null) {
							remindAdapter = new RemindAdapter(getActivity(), remindListData);
							remindListView.setAdapter(remindAdapter);
						} else {
							remindAdapter.setRemindListData(remindListData);
						}
					} else {
						// 显示无提醒布局
						noRemindLayout.setVisibility(View.VISIBLE);
						// The rows shown before go too, so no tap or scroll reads past the empty list.
						if (remindAdapter != null) {
							remindAdapter.setRemindListData(remindListData);
						}
					}
					// Set on every refresh, so a database reload or a first-page response also
					// ends the block on paging.
					isRequestNextpageFinish = true;
					break;
			}
		}
	};

	/**
	 * Handles three views: the add button opens SendRemindActivity with no extras, select_remind
	 * opens or closes the filter panel, and a tap on the background behind the panel closes it.
	 */
	private View.OnClickListener onClickListener=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.add_remind:
					IntentUtil.startActivity(mContext, SendRemindActivity.class, null);
					break;
				case R.id.select_remind:
					if (selectRemindLayout.getVisibility() == View.GONE) {
						// 弹出
						screenRemindIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_remind_up));
						selectRemindLayout.setVisibility(View.VISIBLE);
						remindSelectBackgroud.setVisibility(View.VISIBLE);

						// Moving focus to the current filter can fire focusChangeListener, which
						// reloads that filter from the database.
						if (currentSelect == TYPE_SELECT_ALL) {
							SelectAll.requestFocus();
						} else if (currentSelect == TYPE_SELECT_RECEIVED) {
							SelectReceived.requestFocus();
						} else if (currentSelect == TYPE_SELECT_SENT) {
							SelectSent.requestFocus();
						}

					} else {
						// 收拢
						screenRemindIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_remind_down));
						selectRemindLayout.setVisibility(View.GONE);
						remindSelectBackgroud.setVisibility(View.GONE);

					}
					break;
				case R.id.remind_select_background:
					screenRemindIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_remind_down));
					selectRemindLayout.setVisibility(View.GONE);
					remindSelectBackgroud.setVisibility(View.GONE);
					break;
			}
		}
	};

	/**
	 * E.g. currentSelect 2 gives "R"; any value other than 1 or 2 gives "S".
	 */
	private String getCurrentSelectParams() {
		return currentSelect == TYPE_SELECT_ALL ? "A" : (currentSelect == TYPE_SELECT_RECEIVED ? "R" : "S");
	}

	/**
	 * 选择请求提醒列表。
	 */
	private View.OnFocusChangeListener focusChangeListener=new View.OnFocusChangeListener() {
		// A database reload also runs when a choice loses focus, with currentSelect left
		// unchanged; the task reads currentSelect only when its background work runs, so it uses
		// whatever filter is set by then.
		@Override
		public void onFocusChange(View view, boolean focusFlag) {
			switch (view.getId()) {

			// 所有
				case R.id.display_all:
					if (focusFlag) {
						currentSelect = TYPE_SELECT_ALL;
					}
					new GetRemindListTask().execute();
					break;

				// 我接受的提醒
				case R.id.my_receive:
					if (focusFlag) {
						currentSelect = TYPE_SELECT_RECEIVED;
					}
					new GetRemindListTask().execute();
					break;

				// 我发送的提醒
				case R.id.my_send:
					if (focusFlag) {
						currentSelect = TYPE_SELECT_SENT;
					}
					new GetRemindListTask().execute();
					break;
			}

		}
	};

	/**
	 * 点击提醒条目，进入所对应的提醒详情
	 */
	private AdapterView.OnItemClickListener onItemClickListener=new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
			switch (listView.getId()) {
				case R.id.remind_list:
					// A tap on a row whose slide box is opening or open does nothing, so a swipe
					// gesture does not also open the details.
					RemindSlideView slideView = (RemindSlideView) itemView;
					int slideState = slideView.getSlideState();
					// 滑动框打开时不进入详情
					if ((slideState != RemindSlideView.SLIDE_STATUS_ON) && (slideState != RemindSlideView.SLIDE_STATUS_START_SCROLL)) {
						// Keeps onResume from requesting the list again when the user comes back
						// from RemindDetail.
						isRefreshList = false;
						Map<String, String> remindItem = remindListData.get(position);
						// The tapped position is used directly as the index into remindListData,
						// and that item's map goes to RemindDetail through IntentUtil.
						IntentUtil.startActivity(getActivity(), RemindDetail.class, remindItem);
					}
					break;
			}
		}
	};

	/**
	 * Assigns remindListData from the background thread; the refresh is posted from onPostExecute,
	 * which runs on the main thread.
	 */
	private class GetRemindListTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
			if (currentSelect == TYPE_SELECT_ALL) {
				remindListData = globalDB.getRemindList(memberId);
			} else if (currentSelect == TYPE_SELECT_RECEIVED) {
				remindListData = globalDB.getReceiveRemindList(memberId);
			} else {
				remindListData = globalDB.getSentRemindList(memberId);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshRemindHandler.sendEmptyMessage(TYPE_REMIND_REF);

		}

	}

	private class SaveRemindListTask extends AsyncTask<Void, Void, Void> {

		private List<Map<String, String>> remindList;

		public SaveRemindListTask(List<Map<String, String>> remindList) {
			// A copy, so a page added while the reminders are saved is not in the list being iterated.
			this.remindList = new ArrayList<Map<String, String>>(remindList);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The member id is read again on the background thread for both the delete and the
			// saved rows.
			String memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
			// Only the whole list replaces the stored one. A received or sent list is saved over
			// its own rows, so the other filter's reminders stay.
			if (currentSelect == TYPE_SELECT_ALL) {
				globalDB.deleteAllRemind(memberId);
			}
			for (Map<String, String> remindMap : remindList) {
				// The copy holds the same map objects as remindListData, so this memberId entry
				// also shows up in the maps on screen.
				remindMap.put("memberId", memberId);
				globalDB.saveRemindList(remindMap);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Broadcasts only when at least one reminder was saved, with action
			// "com.service.AlertService" and the "Msg" extra "remindfragment".
			if (remindList.size() > 0) {
				Intent intent = new Intent();
				intent.setAction("com.service.AlertService");
				intent.putExtra("Msg", "remindfragment");
				mContext.sendBroadcast(intent);
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * 用来接受广播刷新界面
	 */
	private class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.android.app.ui.fragment.RemindFragment".equals(action)) {
				requestRemindList();
			}

		}
	}

	/**
	 * Registers on the activity rather than the application context, which is why onDestroy
	 * unregisters through getActivity().
	 */
	private void registerMethod() {
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.android.app.ui.fragment.RemindFragment");
		getActivity().registerReceiver(myReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Each tab visit makes a new fragment, which registers its own receiver in initData.
		getActivity().unregisterReceiver(myReceiver);
	}

}
