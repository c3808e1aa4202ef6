/*
 * Picks contacts to start a single or group chat, add members to an existing group, or choose
 * reminder recipients; the mode comes from the intent's "from" and "createGroupType" values.
 * initData resets the static selection lists and starts InitContactTask, which preselects and
 * locks entries off the UI thread, loads and sorts contacts, then posts to refreshContacts to
 * build the list and update the count. Row taps add or remove maps in selectContactList, and
 * refreshCount enables the confirm button only while the count is in range. Confirm either passes
 * the list to SendRemindActivity or posts member ids to a server endpoint whose callback saves the
 * room locally and opens the chat screen.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.ChatManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.adapter.CreateGroupAdapter;
import com.android.app.ui.adapter.SelectContactGroupAdapter;
import com.android.app.ui.view.IndexableListView;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.util.SortClass;
import com.android.custom.util.SortClassgroup;
import com.android.framework.util.IntentUtil;
import com.android.util.ActivityStack;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class CreateGroupChatActivity extends MyBaseActivity {
	/**
	 * Intent data read in initData; holds "from", "createGroupType", "data" (existing members) and
	 * "group" (the room being edited).
	 */
	private Map<String, Object> propertyMap;

	/**
	 * Message code for refreshContacts: build or refresh the contact list and the selection count.
	 */
	private final int TYPE_CREATEGROUP_REF = 1;

	/**
	 * Message code for refreshContacts: build or refresh the contact group list.
	 */
	private final int TYPE_GROUP_REF = 2;

	// 该集合保存已选择的联系人
	public static List<Map<String, String>> selectContactList;

	// 该集合保存不可取消选择的联系人
	// 修改群时,已经加入群的成员,是不能够重选的
	public static List<Map<String, String>> cannotSelectContactList;

	// 已选联系人数量
	public static int selectCount = 0;

	/**
	 * Baseline count taken the first time showContacts runs, equal to the preselected and locked
	 * entries; refreshCount only enables confirm in create or edit mode once the count rises above
	 * it. It stays 0 until then.
	 */
	private int selectCountBefore = 0;

	private Context mContext;

	private TextView btnCreateGroup;

	private ListView contactsSearchList;

	private IndexableListView contactsList;

	private ListView contactGroupList;

	private CreateGroupAdapter createGroupAdapter;

	private CreateGroupAdapter searchGroupAdapter;

	Cursor mCursor;

	private TextView createChatTitle;

	private TextView tvContactsCount;

	private LinearLayout createGroupBack;

	private DisplayMetrics displayMetrics;

	/**
	 * Left padding computed by setSearchHintCenter, kept so the search box can go back to it when
	 * it loses focus.
	 */
	private int searchPaddingLeft = 0;

	private EditText searchInput;

	private View searchBackground;// 搜索列表扩展区域

	private TextView cancelSearch;// 取消搜索按钮

	private RelativeLayout contactsLayout;// 通讯录主内容界面

	private RelativeLayout groupClickLayout;

	/** 动画相关 */
	// 通讯录按钮框
	private RelativeLayout contactsTitleLayout;

	// 平移动画
	private TranslateAnimation mTitleAniOut;

	// 平移动画
	private TranslateAnimation mTitleAniIn;

	private TranslateAnimation mContactAniOut;

	private TranslateAnimation mContactAniIn;

	// 显示列表
	private SelectContactGroupAdapter groupAdapter;

	private List<Map<String, String>> groupMemberList;

	private List<Map<String, String>> groupList;

	private View contactDivideView;

	private MyDataBase mDataBase;

	/**
	 * Set in initData when "from" equals "fromRemind"; in that mode confirm returns the selection
	 * instead of creating a room, and preselected members are not locked.
	 */
	private boolean isFromRemind = false;

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Dispatches on the clicked view id; the same listener is set on the back, confirm,
			// search background, group entry and title views.
			switch (v.getId()) {
			case R.id.group_click_layout:
				contactsLayout.setVisibility(View.GONE);
				contactDivideView.setVisibility(View.VISIBLE);
				contactGroupList.setVisibility(View.VISIBLE);
				// Groups load from the database only while groupList is empty; otherwise the
				// already loaded list is redrawn.
				if (groupList.isEmpty()) {
					new InitGroupTask().execute();
				} else {
					refreshContacts.sendEmptyMessage(TYPE_GROUP_REF);
				}
				break;
			case R.id.back_layout:
				// Back first leaves the group list and returns to the contact list; only when the
				// contact list is already showing does it close the screen.
				if (contactGroupList.getVisibility() == View.VISIBLE) {
					// 通讯录主界面展示
					createGroupAdapter.notifyDataSetChanged();
					contactsLayout.setVisibility(View.VISIBLE);
					contactDivideView.setVisibility(View.GONE);
					contactGroupList.setVisibility(View.GONE);
					refreshContacts.sendEmptyMessage(TYPE_CREATEGROUP_REF);
				} else {
					finish();
				}
				break;
			case R.id.finish:
				// In reminder mode the selection is handed to SendRemindActivity and no request is
				// sent.
				if (isFromRemind) {
					SendRemindActivity.setRemindList(selectContactList);
					finish();
				} else {
					createGroup();
				}
				break;
			// Tapping the dimmed area drops focus from the search box, which runs the focus
			// listener's lost-focus branch and restores the contact list.
			case R.id.search_background:
				keyBoardCancle();
				searchInput.clearFocus();
				break;
			default:
				break;
			}

		}
	};

	/**
	 * Chooses the request from the mode. Edit mode of a single-chat room builds a new group
	 * through requestCreateGroup; edit mode of a group room adds members through addGroupContact.
	 * Create mode starts with the user's own contact selected, so a count of exactly 2 (self plus
	 * one contact) creates a single chat room; larger counts go to requestCreateGroup, which sends
	 * only when more than two are selected.
	 */
	private void createGroup() {
		String groupType = MapUtil.getString(propertyMap, "createGroupType");
		if (CreateGroupChatActivity.GroupEditType.EDIT.getValue()
				.equals(groupType)) {
			String roomType = MapUtil.getString(
					MapUtil.getMap(propertyMap, "group"), "roomType");
			if (ChatManager.ChatTypeEnum.SINGLE.getValue().equals(roomType)) {
				requestCreateGroup();
			} else if (ChatManager.ChatTypeEnum.GROUP.getValue()
					.equals(roomType)) {
				addGroupContact();
			}
		} else {
			if (selectCount == 2) {
				sendCreateRoom();
			} else {
				requestCreateGroup();
			}
		}

	}

	/**
	 * 创建聊天房间
	 */
	private void sendCreateRoom() {
		// Collects the non-empty memberId of each selected contact and sends them as a JSON array
		// string under "members"; completion is handled by createRoomHandler.
		List<Object> userIds = ObjectFactory.newArrayList();
		for (Map<String, String> contactMap : selectContactList) {
			String memberId = MapUtil.getString(contactMap, "memberId");
			if (!"".equals(memberId)) {
				userIds.add(MapUtil.getString(contactMap, "memberId"));
			}
		}
		JSONArray userJson = new JSONArray(userIds);

		Map<String, String> paramsMap = ObjectFactory.newHashMap();

		paramsMap.put("members", userJson.toJSONString());

		String createURL = (String) UrlData.getUrlData().get("api_0025");
		HttpAsyncTask task = TaskFactory.createTask(createRoomHandler,
				createURL, paramsMap);
		HttpController.getInstance().execute(task);
	}

	/**
	 * 点击确定后的回调
	 */
	private MyBaseHttpHandler createRoomHandler = new MyBaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			super.onMessageHandle(msg);
			Map<String, String> roomDetailMap = (Map<String, String>) msg.obj;
			String errorCode = MapUtil.getString(roomDetailMap, "errcode");
			// An errcode of "0" marks success; any other value shows the server's errmsg as a
			// toast and leaves the screen open.
			if ("0".equals(errorCode)) {
				// 保存聊天对象信息
				mDataBase.saveRoomDetail(roomDetailMap);

				String roomId = MapUtil.getString(roomDetailMap, "roomId");
				List<Map<String, String>> memberList = MapUtil.getList(
						roomDetailMap, "members");

				// 保存房间对象的联系人信息
				for (Map<String, String> mMemberData : memberList) {
					Map<String, String> roomContact = ObjectFactory
							.newHashMap();
					roomContact.put("roomId", roomId);
					roomContact.put("memberId",
							MapUtil.getString(mMemberData, "memberId"));
					roomContact
							.put("name", MapUtil.getString(mMemberData, "name"));
					roomContact.put("icon",
							MapUtil.getString(mMemberData, "icon"));
					mDataBase.saveRoomContact(roomContact);
				}

				IntentUtil.startActivity(mContext, SingleChatActivity.class,
						roomDetailMap);
				finish();
			} else {
				String message = MapUtil.getString(roomDetailMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}

		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}

	};

	/**
	 * Prepares selection and contact data off the UI thread; onPostExecute then runs on the UI
	 * thread and asks refreshContacts to build the list adapter.
	 */
	private class InitContactTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Reminder mode preselects the passed-in members but does not lock them, so they can
			// still be unchecked.
			if (isFromRemind) {
				groupMemberList = MapUtil.getList(propertyMap, "data");
				for (Map mContactData : groupMemberList) {
					String memberId = MapUtil.getString(mContactData,
							"memberId");
					Map<String, String> roomMember = ContactsDB.getInstance(
							mContext).selectContactBymemberId(memberId);
					selectAdd(roomMember);
				}
				produceContactsData();
				return null;
			} else {
				String groupType = MapUtil.getString(propertyMap,
						"createGroupType");
				// Create mode preselects and locks only the current user; edit mode preselects and
				// locks every existing room member so they cannot be removed.
				if (GroupEditType.CREATE.getValue().equals(groupType)) {
					addMysefContact();
				} else if (GroupEditType.EDIT.getValue().equals(groupType)) {
					groupMemberList = MapUtil.getList(propertyMap, "data");
					for (Map mContactData : groupMemberList) {
						String memberId = MapUtil.getString(mContactData,
								"memberId");
						Map<String, String> roomMember = ContactsDB.getInstance(
								mContext).selectContactBymemberId(memberId);
						selectAdd(roomMember);
						cannotSelectAdd(roomMember);
					}
				}
				produceContactsData();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshContacts.sendEmptyMessage(TYPE_CREATEGROUP_REF);
		}
	}

	/**
	 * Loads all contact groups and sorts them with SortClassgroup in the background, then posts
	 * TYPE_GROUP_REF so the group adapter is built or refreshed on the UI thread.
	 */
	private class InitGroupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			groupList = ContactsDB.getInstance(mContext).getAllGroups();
			SortClassgroup sort = new SortClassgroup();
			Collections.sort(groupList, sort);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshContacts.sendEmptyMessage(TYPE_GROUP_REF);
		}

	}

	/**
	 * 隐藏软键盘
	 */
	protected void keyBoardCancle() {
		// 隐藏软键盘
		View view = getWindow().peekDecorView();
		// peekDecorView can return null before the window's decor view exists, so the keyboard is
		// only hidden when there is a window token to use.
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

	}

	// 隐藏软键盘
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 显示软键盘
	 *
	 * @param context
	 *            上下文环境
	 * @param view
	 *            View
	 */
	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, 0);
	}

	/**
	 * Looks up the logged-in user's contact by memberId and puts it in both the selected and
	 * locked lists, so the user always counts toward the selection.
	 */
	private void addMysefContact() {
		String memberId = MapUtil.getString(UserInfoManager.getInstance()
				.getUserInfo(), "memberId");

		// 获得自己的联系人信息
		Map<String, String> mysefContact = ContactsDB.getInstance(mContext)
				.selectContactBymemberId(memberId);
		selectAdd(mysefContact);
		cannotSelectAdd(mysefContact);
	}

	/**
	 * Replaces registerMemberList with the contacts from getnotNULLContact and sorts them with
	 * SortClass when there is at least one.
	 */
	private void produceContactsData() {
		registerMemberList = ContactsDB.getInstance(this).getnotNULLContact();
		int contactsCount = registerMemberList.size();
		if (contactsCount > 0) {
			// 按字母顺序排序
			SortClass sort = new SortClass();
			Collections.sort(registerMemberList, sort);
		}
	}

	/**
	 * Creates the list adapter only once, sharing selectContactList with it so row checkboxes
	 * reflect the same list the selection methods edit, and records the starting count as the
	 * baseline.
	 */
	private void showContacts() {
		if (createGroupAdapter == null) {
			createGroupAdapter = new CreateGroupAdapter(mContext,
					registerMemberList, selectContactList);
			contactsList.setAdapter(createGroupAdapter);
			contactsList.setDividerHeight(0);

			contactsList.setOnItemClickListener(contactItemClick);

			selectCount = selectContactList.size();
			selectCountBefore = selectContactList.size();
			showSelectInfo();
		}
	}

	/**
	 * Builds a centered 18sp footer that shows the search result count; it is added before any
	 * adapter is set on the search list, which older ListView versions require.
	 */
	private void initSearchListFootView() {
		tvContactsCount = new TextView(mContext);
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		tvContactsCount.setGravity(Gravity.CENTER);
		tvContactsCount.setLayoutParams(layoutParams);
		tvContactsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); // 设置好尺寸
		contactsSearchList.addFooterView(tvContactsCount);
	}

	@SuppressLint("HandlerLeak")
	private Handler refreshContacts = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Sent when InitContactTask finishes and when leaving the group list.
			case TYPE_CREATEGROUP_REF:
				showContacts();
				refreshCount();
				break;
			case TYPE_GROUP_REF:
				// The group adapter is created on first use and afterwards given the current
				// groupList; onResume also posts this code, so it can run with the empty list set
				// in initData.
				if (groupAdapter == null) {
					groupAdapter = new SelectContactGroupAdapter(mContext,
							groupList);
					contactGroupList.setAdapter(groupAdapter);
				} else {
					groupAdapter.setContactData(groupList);
					groupAdapter.notifyDataSetChanged();
				}
				refreshCount();
				break;
			default:
				break;
			}
		}
	};

	private List<Map<String, String>> searchContactsList;

	// 通讯录联系人列表
	private List<Map<String, String>> registerMemberList;

	private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Queries the database on every text change and gives the search list a new adapter
			// over the results, sharing selectContactList so checked states match the main list.
			searchContactsList = ObjectFactory.newArrayList();
			searchContactsList = ContactsDB.getInstance(mContext)
					.selectContactByString(s.toString());

			if (searchContactsList.size() == 0) {
				contactsSearchList.setVisibility(View.GONE);
			} else {
				contactsSearchList.setVisibility(View.VISIBLE);
			}
			searchGroupAdapter = new CreateGroupAdapter(mContext,
					searchContactsList, selectContactList);
			// The footer text formats R.string.contacts_count with the number of matches, for
			// example 3 matches gives that string with 3 filled in.
			String contactCount = getResources().getString(
					R.string.contacts_count, searchContactsList.size());
			tvContactsCount.setText(contactCount);
			contactsSearchList.setAdapter(searchGroupAdapter);
			contactsSearchList.setDividerHeight(0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			// Any input hides the main list and the group entry and shows results; clearing the
			// box reverses this.
			if (s.length() > 0) {
				// 通讯录搜索列表彰显、底部组织机构logo、顶层-通讯录标题隐藏
				searchBackground.setVisibility(View.GONE);
				contactsSearchList.setVisibility(View.VISIBLE);
				contactsSearchList.setFocusableInTouchMode(true);
				contactsList.setVisibility(View.GONE);
				groupClickLayout.setVisibility(View.GONE);
			} else {
				// 通讯录列表彰显
				searchBackground.setVisibility(View.VISIBLE);
				contactsSearchList.setVisibility(View.INVISIBLE);
				contactsList.setVisibility(View.VISIBLE);
				groupClickLayout.setVisibility(View.VISIBLE);
				contactsList.setFocusableInTouchMode(true);
			}

		}

	};

	private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(final View editView, boolean focusFlag) {
			// On gaining focus the search box shows the cancel button, slides the title up and
			// shows the keyboard; on losing focus it undoes each step.
			if (focusFlag) {
				cancelSearch.setVisibility(View.VISIBLE);
				// 调整输入框左边距
				searchInput.setPadding(15, searchInput.getPaddingTop(),
						searchInput.getPaddingRight(),
						searchInput.getPaddingTop());

				// 开始动画
				contactsTitleLayout.startAnimation(mTitleAniOut);
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						contactsTitleLayout.setVisibility(View.GONE);
						contactsLayout.setAnimation(mContactAniOut);
						searchBackground.setVisibility(View.VISIBLE);
					}
				};
				// run() is called directly, so the body executes at once on the UI thread rather
				// than on a timer, while the title animation is still playing.
				task.run();

				// 显示软键盘
				showKeyboard(mContext, editView);
			} else {
				cancelSearch.setVisibility(View.GONE);
				// 恢复输入框左边距
				searchInput.setPadding(searchPaddingLeft,
						searchInput.getPaddingTop(),
						searchInput.getPaddingRight(),
						searchInput.getPaddingTop());

				// 开始动画
				contactsTitleLayout.startAnimation(mTitleAniIn);
				TimerTask task = new TimerTask() {

					@Override
					public void run() {
						contactsLayout.setAnimation(mContactAniIn);
						contactsTitleLayout.setVisibility(View.VISIBLE);
						searchBackground.setVisibility(View.VISIBLE);
					}
				};
				task.run();

				// Clearing the text fires afterTextChanged, which sets searchBackground visible
				// again, so the GONE below must come after this call.
				searchInput.setText("");
				// 隐藏软键盘
				hideKeyboard(mContext, editView);

				searchBackground.setVisibility(View.GONE);
			}

		}

	};

	private AdapterView.OnItemClickListener contactItemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View listItem,
				int position, long id) {
			// The position indexes registerMemberList, the list behind the main contact adapter
			// this listener is attached to.
			Map<String, String> currentUser = registerMemberList.get(position);
			boolean cannotSelect = cannotSelectContactList
					.contains(currentUser);
			// Taps on locked members are ignored, so the user and existing room members stay
			// selected.
			if (!cannotSelect) {
				CheckBox checkBox = (CheckBox) listItem
						.findViewById(R.id.lvitem_cb);
				// The checkbox is toggled first and its new state decides whether the contact is
				// added or removed.
				checkBox.toggle();// 切换选中状态
				if (checkBox.isChecked()) {
					selectAdd(registerMemberList.get(position));
				} else {
					selectRemove(registerMemberList.get(position));
				}
				refreshCount();
			}

		}
	};

	/**
	 * Recounts the selection and updates the title, the cancel label and the confirm button.
	 * Selections of 200 or more disable confirm and show a toast. Reminder mode accepts any count
	 * from 1 to 199. Other modes also need the count to exceed the baseline: with the user locked
	 * in create mode the baseline is 1, so selecting one contact gives 2 and enables confirm,
	 * while unchecking back to 1 disables it.
	 */
	public void refreshCount() {
		selectCount = selectContactList.size();
		if (isFromRemind) {
			if (200 > selectCount && 0 != selectCount) {
				// 点击“确定”按钮后激活
				showSelectInfo();
				cancelSearch.setText(getResources().getString(
						R.string.is_confirm));
				btnCreateGroup.setEnabled(true);
			} else {
				btnCreateGroup.setEnabled(false);

				if (selectCount >= 200) {
					String groupIsLarger = getResources().getString(
							R.string.group_is_larger);
					UIUtils.showToast(mContext, groupIsLarger);
				}
			}
		} else {
			if (200 > selectCount && selectCount > selectCountBefore
					&& 0 != selectCount) {
				// 点击“确定”按钮后激活
				showSelectInfo();
				cancelSearch.setText(getResources().getString(
						R.string.is_confirm));
				btnCreateGroup.setEnabled(true);
			} else {
				cancelSearch.setText(getResources().getString(R.string.cancel));
				btnCreateGroup.setEnabled(false);

				if (selectCount >= 200) {
					String groupIsLarger = getResources().getString(
							R.string.group_is_larger);
					UIUtils.showToast(mContext, groupIsLarger);
				}
				// When the count falls back to the baseline the title is refreshed here, since the
				// enabled branch is not taken.
				if (selectCount == selectCountBefore) {
					showSelectInfo();
				}
			}
		}

	}

	/**
	 * Builds the title from R.string.create_chat_title and passes it to getSpanhandleMethod with
	 * Color.BLUE, 5 and the count as text. Outside reminder mode the number formatted into the
	 * string is one less than selectCount, so with the user plus two contacts selected it shows 2.
	 */
	private void showSelectInfo() {
		if (isFromRemind) {
			String chooseUser = getResources().getString(
					R.string.create_chat_title, selectCount);
			createChatTitle.setText(this.getSpanhandleMethod(Color.BLUE, 5, ""
					+ selectCount, chooseUser));
		} else {
			String chooseUser = getResources().getString(
					R.string.create_chat_title, selectCount - 1);
			createChatTitle.setText(this.getSpanhandleMethod(Color.BLUE, 5, ""
					+ selectCount, chooseUser));
		}

	}

	/**
	 * Lists compare maps by content, so a contact already present as an equal map is not added
	 * twice.
	 */
	public void selectAdd(Map<String, String> contactDetail) {
		if (!selectContactList.contains(contactDetail)) {
			selectContactList.add(contactDetail);
		}
	}

	/**
	 * Adds each contact not already present, skipping duplicates the same way as selectAdd.
	 */
	public void selectAddAll(List<Map<String, String>> contactList) {
		for (Map<String, String> contactDetail : contactList) {
			if (!selectContactList.contains(contactDetail)) {
				selectContactList.add(contactDetail);
			}
		}
	}

	/**
	 * Locked entries are never removed, even if their checkbox was toggled.
	 */
	public void selectRemove(Map<String, String> contactDetail) {
		if (!cannotSelectContactList.contains(contactDetail)) {
			selectContactList.remove(contactDetail);
		}
	}

	/**
	 * Removes each contact except locked ones, the same rule as selectRemove.
	 */
	public void selectRemoveAll(List<Map<String, String>> contactList) {
		for (Map<String, String> contactDetail : contactList) {
			if (!cannotSelectContactList.contains(contactDetail)) {
				selectContactList.remove(contactDetail);
			}
		}
	}

	/**
	 * Adds a contact to the locked list once; entries stay for the life of the screen, as initData
	 * is the only place the list is reset.
	 */
	public void cannotSelectAdd(Map<String, String> contactDetail) {
		if (!cannotSelectContactList.contains(contactDetail)) {
			cannotSelectContactList.add(contactDetail);
		}
	}

	/**
	 * 创建群的回调
	 */
	private MyBaseHttpHandler createGroupHandler = new MyBaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, String> roomDetailMap = (Map<String, String>) msg.obj;
			String errorCode = MapUtil.getString(roomDetailMap, "errcode");
			// On success the screen stack is closed by backHomeActivity before the room is saved
			// and the group chat screen opened with the returned room map.
			if ("0".equals(errorCode)) {
				// 关闭相关界面
				backHomeActivity();
				// 保存房间
				MyDataBase.getInstance(mContext).saveRoomDetail(roomDetailMap);
				// 跳转房间
				IntentUtil.startActivity(mContext, GroupChatActivity.class,
						roomDetailMap);

				List<Map<String, String>> members = MapUtil.getList(
						roomDetailMap, "members");

				// Saves each returned member with the new roomId, name and icon so the chat screen
				// can show them.
				for (Map<String, String> contacts : members) {
					Map<String, String> contactsMap = ObjectFactory
							.newHashMap();
					String roomId = MapUtil
							.getString(roomDetailMap, "roomId");
					contactsMap.put("roomId", roomId);
					contactsMap.put("memberId",
							MapUtil.getString(contacts, "memberId"));
					contactsMap.put("name",
							MapUtil.getString(contacts, "name"));
					contactsMap.put("icon",
							MapUtil.getString(contacts, "icon"));
					// 保存房间对象的联系人信息
					MyDataBase.getInstance(mContext).saveRoomContact(
							contactsMap);
				}
			} else {
				String message = MapUtil.getString(roomDetailMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}

		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}

	};

	/**
	 * Sends only when more than two contacts are selected; with two or fewer the method returns
	 * without a request or message.
	 */
	private void requestCreateGroup() {
		if (selectContactList.size() > 2) { // 选择列表大于两人
			List<Object> userIds = ObjectFactory.newArrayList();
			for (Map<String, String> contactMap : selectContactList) {
				String memberId = MapUtil.getString(contactMap, "memberId");
				if (!"".equals(memberId)) {
					userIds.add(MapUtil.getString(contactMap, "memberId"));
				}
			}
			JSONArray userJson = new JSONArray(userIds);

			Map<String, String> paramsMap = ObjectFactory.newHashMap();

			paramsMap.put("members", userJson.toJSONString());

			String createURL = (String) UrlData.getUrlData().get("api_0025");
			HttpAsyncTask task = TaskFactory.createTask(createGroupHandler,
					createURL, paramsMap);
			HttpController.getInstance().execute(task);
		}
	}

	private void addGroupContact() {
		// Drops existing members so the request and its success handler deal only with newly
		// chosen contacts; after this call selectContactList no longer holds the locked entries.
		selectContactList.removeAll(cannotSelectContactList);

		List<Object> userList = ObjectFactory.newArrayList();
		for (Map<String, String> contactMap : selectContactList) {
			String memberId = MapUtil.getString(contactMap, "memberId");
			if (!"".equals(memberId)) {
				userList.add(MapUtil.getString(contactMap, "memberId"));
			}
		}
		JSONArray userJson = new JSONArray(userList);

		Map<String, String> groupDetail = MapUtil.getMap(propertyMap, "group");

		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		// The roomId comes from the "group" map in the intent data, and the new member ids go to
		// the "api_0031" endpoint handled by addGroupMemberHandler.
		paramsMap.put("roomId", MapUtil.getString(groupDetail, "roomId"));
		paramsMap.put("members", userJson.toJSONString());

		String addGroupMemberURL = (String) UrlData.getUrlData().get("api_0031");
		HttpAsyncTask task = TaskFactory.createTask(addGroupMemberHandler,
				addGroupMemberURL, paramsMap);
		HttpController.getInstance().execute(task);

	}

	/**
	 * 添加群成员回调
	 */
	private MyBaseHttpHandler addGroupMemberHandler = new MyBaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
			String errorCode = MapUtil.getString(resultMap, "errcode");
			if ("0".equals(errorCode)) {
				Map<String, String> groupDetail = MapUtil.getMap(propertyMap,
						"group");

				String roomId = MapUtil.getString(groupDetail, "roomId");
				// Saves each newly added member under the room's id; only memberId and name are
				// stored here, with no icon.
				for (Map<String, String> contacts : selectContactList) {
					Map<String, String> contactsMap = ObjectFactory
							.newHashMap();
					contactsMap.put("roomId", roomId);
					contactsMap.put("memberId",
							MapUtil.getString(contacts, "memberId"));
					contactsMap.put("name",
							MapUtil.getString(contacts, "name"));
					// 保存房间对象的联系人信息
					MyDataBase.getInstance(mContext).saveRoomContact(
							contactsMap);
				}

				// 关闭相关界面
				List<Activity> activityList = (List<Activity>) ActivityStack
						.getInstance().getAllActivity().clone();
				for (Activity activity : activityList) {
					if (activity instanceof EditGroupActivity) {
						ActivityStack.getInstance().removeActivity(activity);
						activity.finish();
					}
				}

				// 跳转房间
				IntentUtil.startActivity(mContext, GroupChatActivity.class,
						groupDetail);

				finish();

			} else {
				String message = MapUtil.getString(resultMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}

		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the group list and recounts each time the screen returns to the foreground,
		// picking up any selection changes.
		refreshContacts.sendEmptyMessage(TYPE_GROUP_REF);
		refreshCount();
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = this;
		mDataBase = MyDataBase.getInstance(mContext);

		displayMetrics = new DisplayMetrics();
		// displayMetrics must be filled here before setSearchHintCenter uses its screen width.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		createGroupBack = (LinearLayout) rootView.findViewById(R.id.back_layout);
		createChatTitle = (TextView) rootView.findViewById(R.id.create_chat_title);
		contactsList = (IndexableListView) rootView.findViewById(R.id.create_group_list);
		btnCreateGroup = (TextView) rootView.findViewById(R.id.finish);
		createGroupBack.setOnClickListener(onClickListener);
		btnCreateGroup.setOnClickListener(onClickListener);

		contactsList.setFastScrollEnabled(true);

		searchInput = (EditText) rootView.findViewById(R.id.et_search_keyword);
		contactsSearchList = (ListView) rootView.findViewById(R.id.myListView_contactSearch);
		initSearchListFootView();
		searchBackground = rootView.findViewById(R.id.search_background);

		searchBackground.setOnClickListener(onClickListener);

		groupClickLayout = (RelativeLayout) rootView.findViewById(R.id.group_click_layout);
		groupClickLayout.setOnClickListener(onClickListener);
		cancelSearch = (TextView) rootView.findViewById(R.id.cancel_search);
		cancelSearch.setFocusableInTouchMode(true);

		contactsTitleLayout = (RelativeLayout) rootView.findViewById(R.id.top_layout);
		contactsLayout = (RelativeLayout) rootView.findViewById(R.id.main_tab_contacts);

		setSearchHintCenter();

		searchInput.addTextChangedListener(searchTextWatcher);
		searchInput.setOnFocusChangeListener(onFocusChangeListener);
		contactsTitleLayout.setOnClickListener(onClickListener);
		// Title slide out: moves from its place up by its full height over 2000 ms.
		mTitleAniOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		// Title slide in: moves from one full height above back to its place over 500 ms.
		mTitleAniIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		mTitleAniOut.setDuration(2000);
		mTitleAniIn.setDuration(500);

		// Contact area starts 10% of its height lower and settles in place; the in animation below
		// starts 10% higher.
		mContactAniOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		mContactAniIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF,
				0.0f);
		mContactAniOut.setDuration(500);
		mContactAniIn.setDuration(500);

		contactDivideView = rootView.findViewById(R.id.contact_divide_top);
		contactGroupList = (ListView) rootView.findViewById(R.id.contact_group_list);
		contactGroupList.setDividerHeight(0);

		setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));

	}

	@Override
	public void initData(Bundle savedInstanceState) {
		// Resets both static selection lists and groupList before InitContactTask reads or fills
		// them, so picks from an earlier visit do not carry over.
		propertyMap = (Map<String, Object>) IntentUtil.getData(getIntent());
		String isFrom = MapUtil.getString(propertyMap, "from");
		if ("fromRemind".equals(isFrom)) {
			isFromRemind = true;
		}
		groupList = ObjectFactory.newArrayList();
		cannotSelectContactList = ObjectFactory.newArrayList();
		selectContactList = ObjectFactory.newArrayList();

		new InitContactTask().execute();
	}

	@Override
	public int getRootViewId() {
		return R.layout.p_create_group;
	}

	/**
	 * Sets the search box left padding to a quarter of its width to push the hint toward the
	 * center. Example: a 1080 pixel screen with 30 pixel margins on each side gives 1020 pixels,
	 * and 1020 / 4 = 255 pixels of padding.
	 */
	private void setSearchHintCenter() {

		RelativeLayout.LayoutParams layoutParmas = (RelativeLayout.LayoutParams) searchInput
				.getLayoutParams();
		int marginLeft = layoutParmas.leftMargin;
		int marginRight = layoutParmas.rightMargin;
		int searchInputWidth = displayMetrics.widthPixels - marginLeft
				- marginRight;
		searchPaddingLeft = searchInputWidth / 4;

		searchInput.setPadding(searchPaddingLeft,
				searchInput.getPaddingTop(), searchInput.getPaddingRight(),
				searchInput.getPaddingTop());
	}

	/**
	 * Values compared with the intent's "createGroupType" to tell creating a room from editing
	 * one.
	 */
	public static enum GroupEditType {

		CREATE("create"),

		EDIT("edit");

		private final String value;

		private GroupEditType(String groupType) {
			this.value = groupType;
		}

		public String getValue() {
			return this.value;
		}
	}

	/**
	 * Maps each constant to a string code "0", "1" or "2".
	 */
	public static enum DepartSelectState {

		NOT_SELECT("0"),

		HARF_SELECT("1"),

		COMPLETE_SELECT("2");

		private final String value;

		private DepartSelectState(String value) {
			this.value = value;
		}

		public String getValue() {
			return this.value;
		}
	}

}
