/*
 * Shows and edits the settings of one chat room: its name, a grid of members, pin-to-top and
 * no-disturb switches, and a button that deletes the room or leaves it. initData takes the room
 * map from the intent and loads the cached detail and members from the local database on a
 * background task. Each onResume asks the server for the current detail, and SaveRoomDetailTask
 * writes that reply back to the database. Both paths end by sending GROUPCONTACTREF to
 * refreshGroup, which puts the creator first, decides whether the current user is the creator, and
 * updates the button, switches and grid adapter. Renaming, pinning and deleting go out as HTTP
 * tasks whose handlers update the database and set the activity result.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.adapter.GroupContactAdapter;
import com.android.app.ui.view.SlidButton;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.http.BaseHttpHandler;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EditGroupActivity extends MyBaseActivity {

	
	/**
	 * Passed to setResult once the room is deleted or left, so the caller can tell this outcome
	 * apart from changeGroupSuccess.
	 */
	private final int delGroupSuccess = 1;
	private final int changeGroupSuccess = 2;
	/**
	 * True when the current user's memberId equals the room creator. refreshGroup sets it, and it
	 * chooses between deleting and leaving and which grid cells act as buttons.
	 */
	private boolean isCreate = false;
	/**
	 * True when roomType is "group". It is set first from the intent map, then again from the
	 * server reply.
	 */
	private boolean isGroup = false;
	private Context mContext;
	/**
	 * The room map from the intent. Its "roomId" is read by every request and database call here.
	 */
	private Map<String, Object> groupDetail;
	private TextView groupChatTitle;
	private TextView groupName;
	/**
	 * The room detail, first read from the database by GetRoomInfoTask and later replaced by the
	 * server reply. refreshGroup reads "name" and "creator" from whichever map was stored last.
	 */
	private Map<String, String> roomInfoMap;
	private GroupContactAdapter groupContactAdapter;
	private Button delGroupButton;
	/**
	 * The member maps shown in the grid, passed to the adapter and to CreateGroupChatActivity.
	 */
	private List<Map<String, String>> contactList;
	private MyDataBase myDataBase;
	private ContactsDB contactsDb;
	private SlidButton singleTopSwitch;
	private SlidButton noDisturbSwitch;
	private RelativeLayout groupEditMain;
	private GridView groupContactGrid;
	private EditText updateGroupEdit;
	private RelativeLayout editGroupName;
	/**
	 * The room name when the rename panel opened. editGroupName compares the typed text with it
	 * and sends no request when nothing changed.
	 */
	private String editRoomName;
	/**
	 * The memberId taken from "creator". It is used to put the creator first in the member lists.
	 */
	private String createId;
	/**
	 * The flags "1" or "0", mirrored into the switches and into the database columns is_top and
	 * no_disturb.
	 */
	private String isTop = "0";
	private String noDisturb = "0";
	/**
	 * The what code of the only message refreshGroup acts on. It goes to a Handler, not to
	 * setResult, so sharing the value 1 with delGroupSuccess causes no clash.
	 */
	private final int GROUPCONTACTREF = 1;
	/**
	 * The members from the latest server reply, creator first. It stays empty until
	 * SaveRoomDetailTask has run, and until then refreshGroup keeps the database list.
	 */
	private List<Map<String, String>> remoteContactList;

	@Override
	public int getRootViewId() {
		return R.layout.p_edit_group;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		mContext = this;
		myDataBase = MyDataBase.getInstance(mContext);

		contactsDb = ContactsDB.getInstance(mContext);

		groupChatTitle = (TextView) rootView.findViewById(R.id.group_edit_title);
		delGroupButton = (Button) rootView.findViewById(R.id.delgroup);
		groupName = (TextView) rootView.findViewById(R.id.group_name);
		editGroupName = (RelativeLayout) rootView.findViewById(R.id.edit_group_name);
		singleTopSwitch = (SlidButton) rootView.findViewById(R.id.single_top_switch);
		noDisturbSwitch = (SlidButton) rootView.findViewById(R.id.no_disturb_switch);
		groupEditMain = (RelativeLayout) rootView.findViewById(R.id.group_edit_main);
		groupContactGrid = (GridView) rootView.findViewById(R.id.group_contact_grid);
		updateGroupEdit = (EditText) rootView.findViewById(R.id.update_group_edit);

		rootView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);

		delGroupButton.setClickable(true);
		delGroupButton.setOnClickListener(onClickListener);

		groupEditMain.setOnClickListener(onClickListener);

		rootView.findViewById(R.id.group_name_layout).setOnClickListener(onClickListener);

		rootView.findViewById(R.id.change_groupname_btn).setOnClickListener(onClickListener);

		groupContactGrid.setOnItemClickListener(onItemClickListener);

		singleTopSwitch.SetOnChangedListener(onChangedListener);

		noDisturbSwitch.SetOnChangedListener(onChangedListener);

		setBackColor((RelativeLayout) rootView.findViewById(R.id.group_edit_top));
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		groupDetail = (Map<String, Object>) IntentUtil.getData(getIntent());
		contactList = ObjectFactory.newArrayList();
		remoteContactList = ObjectFactory.newArrayList();
		new GetRoomInfoTask().execute();
	}

	/**
	 * Back closes the rename panel if it is open, else finishes. A tap on the main area hides the
	 * delete marks, and the name row opens the rename panel filled with the current name.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_layout:
				if (editGroupName.getVisibility() == View.VISIBLE) {
					editGroupName.setVisibility(View.GONE);
					groupEditMain.setVisibility(View.VISIBLE);
					groupContactGrid.setVisibility(View.VISIBLE);
					groupChatTitle.setText(R.string.chat_detail);
					hideKeyBoard();
				} else {

					finish();
				}
				break;
			case R.id.group_edit_main:
				hindContactDelIcon();
				break;
			case R.id.delgroup:
				// Disabled before the request goes out so a second tap cannot send another. On
				// success the handler finishes the activity.
				delGroupButton.setClickable(false);
				Map<String, String> userInfo = null;
				String myMemberId = null;
				// refreshGroup decides isCreate. The creator deletes the whole room; anyone else
				// removes only their own memberId.
				if (isCreate) {
					delGroup();
				} else {
					userInfo = UserInfoManager.getInstance().getUserInfo();
					myMemberId = MapUtil.getString(userInfo, "memberId");
					delMemberForGroup(myMemberId);
				}
				break;

			case R.id.group_name_layout:
				// Opening the panel hides the settings and the grid and saves the current name in
				// editRoomName for the later comparison.
				editGroupName.setVisibility(View.VISIBLE);
				groupEditMain.setVisibility(View.GONE);
				groupContactGrid.setVisibility(View.GONE);
				String roomName = groupName.getText().toString();
				updateGroupEdit.setText(roomName);
				editRoomName = roomName;
				groupChatTitle.setText(R.string.change_group_name);
				break;
			case R.id.change_groupname_btn:
				editGroupName();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		queryRoomDetail();
	}

	@Override
	public void onBackPressed() {
		if (editGroupName.getVisibility() == View.VISIBLE) {
			editGroupName.setVisibility(View.GONE);
			groupEditMain.setVisibility(View.VISIBLE);
			groupContactGrid.setVisibility(View.VISIBLE);
			groupChatTitle.setText(R.string.chat_detail);
			hideKeyBoard();
		} else {

			finish();
		}
	}

	/**
	 * Returns the intent map itself, the same object every request reads roomId from.
	 */
	public Map<String, Object> getGroupDetail() {
		return groupDetail;
	}

	private SlidButton.OnChangedListener onChangedListener = new SlidButton.OnChangedListener() {

		@Override
		public void OnChanged(View view, boolean checkState) {
			String roomId = MapUtil.getString(groupDetail, "roomId");
			switch (view.getId()) {
			case R.id.single_top_switch:
				if (checkState) {
					isTop = "1";
					setRoomTop();
				} else {
					isTop = "0";
					unsetRoomTop();
				}
				// The database is updated right after the request is queued, without waiting for a
				// reply. setTopHandler and unsetTopHandler do not act on the reply.
				myDataBase.updateRoomTop(isTop, roomId);
				break;
			case R.id.no_disturb_switch:
				if (checkState) {
					noDisturb = "1";
				} else {
					noDisturb = "0";
				}
				myDataBase.updateRoomNoDisturb(noDisturb, roomId);
				break;
			default:
				break;
			}

		}
	};

	private HttpHandler setTopHandler = new HttpHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	public void setEditGroupTitle() {
	}

	private HttpHandler unsetTopHandler = new HttpHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Map obj = (Map) msg.obj;
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (isCreate && isGroup) {
				if (position == groupContactAdapter.getCount() - 2) {
					Map<String, Object> propertyMap = ObjectFactory.newHashMap();
					propertyMap.put("grouptype", "1");
					propertyMap.put("createGroupType", CreateGroupChatActivity.GroupEditType.EDIT.getValue());
					propertyMap.put("data", contactList);
					propertyMap.put("group", groupDetail);
					// The editor gets "grouptype" "1", the EDIT mode value, the current member
					// list and the room map.
					IntentUtil.startActivity(mContext, CreateGroupChatActivity.class, propertyMap);
				} else if (position == groupContactAdapter.getCount() - 1) {
					if (groupContactAdapter.getDelIconVisibile()) {
						groupContactAdapter.setDelIconVisibile(false);
					} else {
						groupContactAdapter.setDelIconVisibile(true);
					}
					groupContactAdapter.notifyDataSetChanged();
				}
			} else {
				if (position == groupContactAdapter.getCount() - 1) {
					Map<String, Object> propertyMap = ObjectFactory.newHashMap();
					propertyMap.put("grouptype", "1");
					propertyMap.put("createGroupType", CreateGroupChatActivity.GroupEditType.EDIT.getValue());
					propertyMap.put("data", contactList);
					propertyMap.put("group", groupDetail);
					IntentUtil.startActivity(mContext, CreateGroupChatActivity.class, propertyMap);
				}
			}
		}

	};

	/**
	 * Posts roomId to the URL stored under key api_0027; setTopHandler gets the reply.
	 */
	private void setRoomTop() {
		String roomId = MapUtil.getString(groupDetail, "roomId");
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("roomId", roomId);
		final String setTopURL = (String) UrlData.getUrlData().get("api_0027");
		HttpAsyncTask task = TaskFactory.createTask(setTopHandler, setTopURL, paramsMap);
		HttpController.getInstance().execute(task);

	}

	/**
	 * The mirror of setRoomTop, using key api_0028 and unsetTopHandler.
	 */
	private void unsetRoomTop() {
		String roomId = MapUtil.getString(groupDetail, "roomId");
		Map<String, String> paramsMap = new HashMap<>();
		paramsMap.put("roomId", roomId);

		final String unsetTopURL = (String) UrlData.getUrlData().get("api_0028");

		HttpAsyncTask task = TaskFactory.createTask(unsetTopHandler, unsetTopURL, paramsMap);
		HttpController.getInstance().execute(task);

	}

	/**
	 * Sends roomId plus the user's memberId and corpId from UserInfoManager to api_0033.
	 * roomInfoHandler handles the reply.
	 */
	private void queryRoomDetail() {
		Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", MapUtil.getString(groupDetail, "roomId"));
		paramsMap.put("memberId", MapUtil.getString(userInfo, "memberId"));
		paramsMap.put("corpId", MapUtil.getString(userInfo, "corpId"));
		final String roomInfoURL = (String) UrlData.getUrlData().get("api_0033");
		HttpAsyncTask task = TaskFactory.createTask(roomInfoHandler, roomInfoURL, paramsMap);
		HttpController.getInstance().execute(task);
	}

	private BaseHttpHandler roomInfoHandler = new BaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			roomInfoMap = (Map<String, String>) msg.obj;

			String returnCode = MapUtil.getString(roomInfoMap, "errcode");
			if (!"0".equals(returnCode)) {
				String message = MapUtil.getString(roomInfoMap, "errmsg");
				UIUtils.showToast(mContext, message);
				return;
			}
			if ("group".equals(MapUtil.getString(roomInfoMap, "roomType"))) {
				isGroup = true;
			} else {
				isGroup = false;
			}
			String roomName = MapUtil.getString(roomInfoMap, "name");

			groupName.setText(roomName);

			// The save runs off the UI thread, and the grid refresh follows in that task's
			// onPostExecute.
			new SaveRoomDetailTask(roomInfoMap).execute();

		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};
	
	/**
	 * Writes one server reply to the database: a room row through saveRoomDetail, then the room's
	 * members after clearing the old ones. It also builds remoteContactList with the creator
	 * first.
	 */
	private class SaveRoomDetailTask extends AsyncTask<Void, Void, Void>{
		
		private Map<String, String> roomInfoMap;
		
		public SaveRoomDetailTask(Map<String, String> roomInfoMap){
			this.roomInfoMap = roomInfoMap;
		}

		@Override
		protected Void doInBackground(Void... params) {
			Map<String, String> detailMap = ObjectFactory.newHashMap();
			final String roomId = MapUtil.getString(roomInfoMap, "roomId");
			final String roomName = MapUtil.getString(roomInfoMap, "name");
			final String roomIcon = MapUtil.getString(roomInfoMap, "icon");
			createId = MapUtil.getString(roomInfoMap, "creator");
			final String roomStatus = MapUtil.getString(roomInfoMap, "status");
			// is_top is "1" only when "status" equals the ROOM_TOP value; any other status gives
			// "0". isTop is set to match.
			if (BaseChatActivity.RoomState.ROOM_TOP.getValue().equals(roomStatus)) {
				detailMap.put("is_top", "1");
				isTop = "1";
			} else {
				detailMap.put("is_top", "0");
				isTop = "0";
			}
			detailMap.put("roomId", roomId);
			detailMap.put("icon", roomIcon);
			detailMap.put("name", roomName);
			detailMap.put("sentTime", System.currentTimeMillis() + "");
			detailMap.put("creator", createId);
			// no_disturb is written from the local field, not from the reply.
			detailMap.put("no_disturb", noDisturb);
			myDataBase.saveRoomDetail(detailMap);

			// 添加对应房间的成员
			List<Map<String, String>> memberList = MapUtil.getList(roomInfoMap, "members");
			// The list is cleared and the stored contacts deleted before the refill, so a repeated
			// reply replaces the members instead of adding copies.
			remoteContactList.clear();
			myDataBase.deleteRoomContact(roomId);
			for (Map<String, String> mMemberData : memberList) {
				final String userIcon = MapUtil.getString(mMemberData, "icon");
				final String memberId = MapUtil.getString(mMemberData, "memberId");
				// Each member gets roomId and an "avatar" copy of "icon" before saving. These are
				// the same keys GetRoomInfoTask adds for the adapter.
				mMemberData.put("roomId", roomId);
				mMemberData.put("avatar", userIcon);
				// The creator goes in at index 0 and others are appended in reply order. Example:
				// a reply of B, A (creator), C gives A, B, C.
				if (createId.equals(memberId)) {
					remoteContactList.add(0, mMemberData);
				} else {
					remoteContactList.add(mMemberData);
				}
				myDataBase.saveRoomContact(mMemberData);
			}
			
			return null;
			

		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Sent from onPostExecute, which runs on the UI thread after doInBackground ends, so
			// refreshGroup reads finished lists.
			refreshGroup.sendEmptyMessage(GROUPCONTACTREF);
		}
		
		
		
	}
	

	/**
	 * Runs once from initData. It reads the cached room row and members for roomId, copies each
	 * "icon" to "avatar", appends them to contactList, and sets isGroup from the intent's roomType
	 * before starting a refresh.
	 */
	private class GetRoomInfoTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			String roomId = MapUtil.getString(groupDetail, "roomId");
			roomInfoMap = myDataBase.getRoomDetail(roomId);
			isTop = MapUtil.getString(roomInfoMap, "is_top");
			noDisturb = MapUtil.getString(roomInfoMap, "no_disturb");
			List<Map<String, String>> tempContactList = myDataBase.getRoomContacts(roomId);
			for (Map<String, String> mMemberData : tempContactList) {
				String icon = MapUtil.getString(mMemberData, "icon");
				mMemberData.put("avatar", icon);
				contactList.add(mMemberData);
			}
			if ("group".equals(MapUtil.getString(groupDetail, "roomType"))) {
				isGroup = true;
			} else {
				isGroup = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshGroup.sendEmptyMessage(GROUPCONTACTREF);
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler refreshGroup = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GROUPCONTACTREF:
				// Prefer the member list fetched from the server when available
				if(!remoteContactList.isEmpty()){
					contactList.clear();
					contactList.addAll(remoteContactList);
				}
				String roomName = MapUtil.getString(roomInfoMap, "name");

				groupName.setText(roomName);
				// createId is taken again here because roomInfoMap may have just been replaced by
				// the server reply.
				createId = MapUtil.getString(roomInfoMap, "creator");

				Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
				String myMemberId = MapUtil.getString(userInfo, "memberId");

				// The creator's button shows delete_and_exit; everyone else sees update_force_no.
				if (createId.equals(myMemberId)) {
					isCreate = true;

					String delAndExist = getResources().getString(R.string.delete_and_exit);
					delGroupButton.setText(delAndExist);
				} else {
					isCreate = false;
					String exist = getResources().getString(R.string.update_force_no);
					delGroupButton.setText(exist);
				}
				// For a room that is not a group, the rename row is hidden and the button is made
				// INVISIBLE, so it keeps its space in the layout.
				if (!isGroup) {
					((RelativeLayout) findViewById(R.id.group_name_layout)).setVisibility(View.GONE);
					delGroupButton.setVisibility(View.INVISIBLE);
				} else {
					((RelativeLayout) findViewById(R.id.group_name_layout)).setVisibility(View.VISIBLE);
				}
				if ("1".equals(isTop)) {
					singleTopSwitch.setCheck(true);
				} else {
					singleTopSwitch.setCheck(false);
				}

				if ("1".equals(noDisturb)) {
					noDisturbSwitch.setCheck(true);
				} else {
					noDisturbSwitch.setCheck(false);
				}
				
				// Finds the creator in contactList (the last match if there are several) and moves
				// it to index 0; otherwise the list keeps its order. Example: B, A, C with creator
				// A becomes A, B, C.
				Map<String,String> memberCreator = null;
				for(Map<String,String> mMemberData : contactList){
					String memberId = MapUtil.getString(mMemberData, "memberId");
					if(createId.equals(memberId)){
						memberCreator = mMemberData;
					}
				}
				// A missing or empty creator map leaves the list order unchanged.
				if(memberCreator !=null && memberCreator.size() > 0){
					contactList.remove(memberCreator);
					contactList.add(0,memberCreator);
				}

				// The adapter is built once. Later refreshes pass the list and both flags to that
				// same adapter and redraw it.
				if (groupContactAdapter == null) {
					groupContactAdapter = new GroupContactAdapter(mContext, contactList, isCreate, isGroup);
					groupContactGrid.setAdapter(groupContactAdapter);
				} else {
					groupContactAdapter.setContactData(contactList);
					groupContactAdapter.setIsCreate(isCreate);
					groupContactAdapter.setIsGroup(isGroup);
					groupContactAdapter.notifyDataSetChanged();
				}
				// Every refresh reports changeGroupSuccess, so the caller sees a change even when
				// nothing was edited.
				setResult(changeGroupSuccess);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Empty text shows a tip and keeps the panel open. Unchanged text closes the panel without a
	 * request. New text posts roomId and name to api_0026, and the panel closes only when
	 * editGroupNameHandler reports success. The grid is shown again in every case.
	 */
	private void editGroupName() {
		if (!"".equals(updateGroupEdit.getText().toString())) {
			if (editRoomName.equals(updateGroupEdit.getText().toString())) {
				groupName.setText(editRoomName);
				setResult(changeGroupSuccess);
				groupChatTitle.setText(R.string.chat_detail);
				if (editGroupName.getVisibility() == View.VISIBLE) {
					editGroupName.setVisibility(View.GONE);
					groupEditMain.setVisibility(View.VISIBLE);
				} else {

					finish();
				}
			} else {
				Map<String, String> paramsMap = ObjectFactory.newHashMap();
				paramsMap.put("roomId", MapUtil.getString(groupDetail, "roomId"));
				paramsMap.put("name", updateGroupEdit.getText().toString());
				final String editGroupNameURL = (String) UrlData.getUrlData().get("api_0026");
				HttpAsyncTask task = TaskFactory.createTask(editGroupNameHandler, editGroupNameURL, paramsMap);
				HttpController.getInstance().execute(task);
			}
		} else {
			String nullTip = getResources().getString(R.string.group_name_null_tip);
			UIUtils.showToast(mContext, nullTip);
		}
		groupContactGrid.setVisibility(View.VISIBLE);
	}

	/**
	 * On errcode "0" it reads the name again from the edit field and saves it to the database and
	 * the label before closing the panel. Any other code shows change_groupname_fail and leaves
	 * the panel open.
	 */
	private MyBaseHttpHandler editGroupNameHandler = new MyBaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			super.onMessageHandle(msg);
			Map<String, Object> resultMap = (Map<String, Object>) msg.obj;
			final String returnCode = MapUtil.getString(resultMap, "errcode");
			if ("0".equals(returnCode)) {
				// 更新数据
				String changeSuccess = getResources().getString(R.string.change_groupname_success);
				UIUtils.showToast(mContext, changeSuccess);

				String mGroupName = updateGroupEdit.getText().toString();
				// The new name is remembered only once the server has taken it, so a retry after
				// a failure is sent again.
				editRoomName = mGroupName;
				String roomId = MapUtil.getString(groupDetail, "roomId");
				MyDataBase.getInstance(mContext).updateRoomName(mGroupName, roomId);

				groupName.setText(mGroupName);
				setResult(changeGroupSuccess);
				groupChatTitle.setText(R.string.chat_detail);
				if (editGroupName.getVisibility() == View.VISIBLE) {
					editGroupName.setVisibility(View.GONE);
					groupEditMain.setVisibility(View.VISIBLE);
				} else {

					finish();
				}

			} else {
				String changeFail = getResources().getString(R.string.change_groupname_fail);

				UIUtils.showToast(mContext, changeFail);

			}

		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};
	/**
	 * On success it removes the room's chats, members and detail from the database, reports
	 * delGroupSuccess and finishes. Otherwise it shows errmsg. The steps are the same as in
	 * delGroupHandler.
	 */
	private MyBaseHttpHandler delGroupMemberHandler = new MyBaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, Object> delMemberMap = (Map<String, Object>) msg.obj;
			final String returnCode = MapUtil.getString(delMemberMap, "errcode");
			if ("0".equals(returnCode)) {
				String roomId = MapUtil.getString(groupDetail, "roomId");
				myDataBase.deleteChatInGroup(roomId);
				myDataBase.deleteRoomContact(roomId);
				myDataBase.delRoomDetail(roomId);
				setResult(delGroupSuccess);
				finish();
			} else {
				String message = MapUtil.getString(delMemberMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
		}
	};

	/**
	 * Asks api_0016 for one member's details using memberId and the user's corpId.
	 * userEnterpriseHandler adds that member to the grid.
	 */
	private void getUrerEnterpriseInfo(String memberId) {
		Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("memberId", memberId);
		paramsMap.put("corpId", MapUtil.getString(userInfo, "corpId"));
		final String getMemberInfoURL = (String) UrlData.getUrlData().get("api_0016");
		HttpAsyncTask task = TaskFactory.createTask(userEnterpriseHandler, getMemberInfoURL, paramsMap);
		HttpController.getInstance().execute(task);
	}

	/**
	 * On errcode "0" it builds a room contact from name, icon and memberId. The contact goes in
	 * front if it is the creator, otherwise at the end, then it is saved and the grid is
	 * refreshed.
	 */
	private HttpHandler userEnterpriseHandler = new HttpHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Map<String, Object> memberInfoMap = (Map<String, Object>) msg.obj;
			final String returnCode = MapUtil.getString(memberInfoMap, "errcode");
			if ("0".equals(returnCode)) {
				Map<String, String> roomContact = ObjectFactory.newHashMap();
				final String userName = MapUtil.getString(memberInfoMap, "name");
				final String userIcon = MapUtil.getString(memberInfoMap, "icon");
				final String memberId = MapUtil.getString(memberInfoMap, "memberId");
				roomContact.put("roomId", MapUtil.getString(groupDetail, "roomId"));
				roomContact.put("memberId", memberId);
				roomContact.put("name", userName);
				roomContact.put("icon", userIcon);
				if (createId.equals(memberId)) {
					contactList.add(0, roomContact);
				} else {
					contactList.add(roomContact);
				}
				myDataBase.saveRoomContact(roomContact);
				refreshGroup.sendEmptyMessage(GROUPCONTACTREF);
			} else {
				String message = MapUtil.getString(memberInfoMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}
		}
	};

	/**
	 * Clears the delete marks if they are shown, then redraws. Before the first refresh there is
	 * no adapter and the call does nothing.
	 */
	private void hindContactDelIcon() {
		if (groupContactAdapter != null) {
			if (groupContactAdapter.getDelIconVisibile()) {
				groupContactAdapter.setDelIconVisibile(false);
			}
			groupContactAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Sends roomId and "members" as a JSON array string holding the one id. Example: "m1" is sent
	 * as ["m1"].
	 */
	private void delMemberForGroup(String userId) {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", MapUtil.getString(groupDetail, "roomId"));
		List<Object> userIds = ObjectFactory.newArrayList();
		userIds.add(userId);
		paramsMap.put("members", new JSONArray(userIds).toJSONString());
		final String delGroupMemberURL = (String) UrlData.getUrlData().get("api_0032");
		HttpAsyncTask task = TaskFactory.createTask(delGroupMemberHandler, delGroupMemberURL, paramsMap);
		HttpController.getInstance().execute(task);
	}

	/**
	 * Handles the reply to delGroup the same way delGroupMemberHandler handles a leave: on success
	 * it clears the local room data and finishes.
	 */
	private HttpHandler delGroupHandler = new HttpHandler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Map<String, Object> delGroupMap = (Map<String, Object>) msg.obj;
			final String returnCode = MapUtil.getString(delGroupMap, "errcode");
			if ("0".equals(returnCode)) {
				String roomId = MapUtil.getString(groupDetail, "roomId");
				myDataBase.deleteChatInGroup(roomId);
				myDataBase.deleteRoomContact(roomId);
				myDataBase.delRoomDetail(roomId);
				setResult(delGroupSuccess);
				finish();
			} else {
				String message = MapUtil.getString(delGroupMap, "errmsg");
				UIUtils.showToast(mContext, message);
			}
		}
	};

	/**
	 * Only the creator reaches this. It sends roomId alone to api_0030, and delGroupHandler
	 * handles the reply.
	 */
	private void delGroup() {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", MapUtil.getString(groupDetail, "roomId"));
		final String delGroupURL = (String) UrlData.getUrlData().get("api_0030");
		HttpAsyncTask task = TaskFactory.createTask(delGroupHandler, delGroupURL, paramsMap);
		HttpController.getInstance().execute(task);
	}

}
