/*
 * Shows group members as a grid, followed by action cells. An "invite" cell always sits at
 * position size, and a "delete" cell at size+1 only when both isCreate and isGroup are true. In an
 * existing group the first member gets a crown and can never show a delete icon. When delete icons
 * are on, tapping one sends a removal request (roomId plus a one-element JSON array of memberId)
 * to the URL stored under "api_0032". delGroupMemberHandler then removes the member from the local
 * database and the list on success, or shows an error toast. delMemberIndex and isDelMember keep
 * it to one removal at a time, and the deletion path casts the Context to EditGroupActivity.
 */
package com.android.app.ui.adapter;

import android.content.Context;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.AvastarManager;
import com.android.app.ui.activity.EditGroupActivity;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.app.ui.view.CircleImageView;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MainApp;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 创建群、好友列表
 */
public class GroupContactAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<Map<String, String>> contactList;
	private AvastarManager avastarManager;
	private boolean isDelIconVisible = false;
	private int mAddDelColor;

	/**
	 * The "errcode" value that marks a successful removal response.
	 */
	private final String HTTP_OK = "0";
	private ProgressDialog mWaitDialog;

	/**
	 * Position of the member whose removal is in flight, read back by delGroupMemberHandler; -1
	 * means none.
	 */
	private int delMemberIndex = -1;
	
	/**
	 * Set while a removal request is pending, so that further taps on delete icons are ignored.
	 */
	private boolean isDelMember = false;
	
	
	// 标识是否是已建群
	private boolean isGroup = false;
	
	// 标识是否是新建群
	private boolean isCreate = false;

	public GroupContactAdapter(Context context, List<Map<String, String>> contactList, boolean isCreate, boolean isGroup) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		this.contactList = contactList;
		this.isCreate = isCreate;
		this.isGroup = isGroup;
		avastarManager = new AvastarManager();
		mAddDelColor = mContext.getResources().getColor(R.color.invitation_color);
	}

	@Override
	public int getCount() {
		// An empty or null list yields 0 cells, so the invite and delete cells disappear too.
		if (contactList == null || contactList.isEmpty()) {
			return 0;
		}
		// 已经建群
		if (isCreate && isGroup) {
			// For example, 3 members give 5 cells: members at 0 to 2, invite at 3, delete at 4.
			// Otherwise 3 members give 4 cells, with invite at 3.
			return contactList.size() + 2;
		} else {
			return contactList.size() + 1;
		}
	}

	public void setContactData(List<Map<String, String>> contactList) {
		this.contactList = contactList;
	}

	public void setIsCreate(boolean isCreate) {
		this.isCreate = isCreate;
	}
	
	public void setIsGroup(boolean isGroup) {
		this.isGroup = isGroup;
	}
	
	/**
	 * Action-cell positions get a fresh placeholder Object rather than a map, so callers must
	 * check the position before casting.
	 */
	@Override
	public Object getItem(int position) {
		// 需要将最后一个为“+”的位置空出来
		if (position < contactList.size()) {
			return contactList.get(position);
		}
		return new Object();
	}

	@Override
	public long getItemId(int position) {
		// Every cell reports id 0.
		return 0;
	}

	/**
	 * Does not notify; the caller must call notifyDataSetChanged for the icons to appear or hide.
	 */
	public void setDelIconVisibile(boolean isDelIconVisible) {
		this.isDelIconVisible = isDelIconVisible;
	}

	public boolean getDelIconVisibile() {
		return isDelIconVisible;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.a_group_contact, null);
			viewHolder.contactName = (TextView) convertView
					.findViewById(R.id.contact_name);
			viewHolder.contactDelIcon = (TextView) convertView
					.findViewById(R.id.contact_del_icon);
			viewHolder.contactAvastar = (CircleImageView) convertView
					.findViewById(R.id.gva_item_imageind);
			viewHolder.king = (ImageView) convertView.findViewById(R.id.king);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// group contact 颜色
		int mTextColor = mContext.getResources().getColor(
				R.color.groupdetails_text_gray);

		// The text colour is reset on every bind because action cells switch it to mAddDelColor
		// and views are recycled between the two kinds of cell.
		viewHolder.contactName.setTextColor(mTextColor);

		if (isCreate && isGroup) {
			// Action cells return early, so no member data or delete listener is bound to them.
			if (position == contactList.size() + 1) {
				viewHolder.contactAvastar
						.setImageResource(R.drawable.group_delete_sel);
				viewHolder.contactDelIcon.setVisibility(View.GONE);
				// 删除好友
				String strDel = mContext.getResources().getString(R.string.del);
				viewHolder.contactName.setText(strDel);
				viewHolder.contactName.setTextColor(mAddDelColor);
				return convertView;
			}
			if (position == contactList.size()) {
				// 建群时，添加好友
				viewHolder.contactAvastar
						.setImageResource(R.drawable.group_add_sel);
				viewHolder.contactDelIcon.setVisibility(View.GONE);

				String invitation = mContext.getResources().getString(
						R.string.invitation);
				viewHolder.contactName.setText(invitation);
				viewHolder.contactName.setTextColor(mAddDelColor);
				return convertView;
			}
		} else if (position == contactList.size()) {
			// 群聊天界面 添加好友，没有删除好友按钮
			viewHolder.contactAvastar
					.setImageResource(R.drawable.group_add_sel);
			viewHolder.contactDelIcon.setVisibility(View.GONE);

			String invitation = mContext.getResources().getString(
					R.string.invitation);
			viewHolder.contactName.setText(invitation);
			viewHolder.contactName.setTextColor(mAddDelColor);
			return convertView;
		}

		// 获得好友
		Map<String, String> contactMap = contactList.get(position);
		// The crown shows only at position 0 of an existing group.
		if (position == 0 && isGroup) {
			viewHolder.king.setVisibility(View.VISIBLE);
		} else {
			viewHolder.king.setVisibility(View.GONE);
		}
		avastarManager.setPersonAvastar(viewHolder.contactAvastar, contactMap);

		viewHolder.contactName.setText(MapUtil.getString(contactMap, "name"));
		if (!isDelIconVisible) {
			viewHolder.contactDelIcon.setVisibility(View.GONE);
		} else {
			// Position 0 never gets a delete icon, so the first member cannot be removed through
			// this adapter.
			if (position == 0) {
				viewHolder.contactDelIcon.setVisibility(View.GONE);
			} else {
				viewHolder.contactDelIcon.setVisibility(View.VISIBLE);
			}
			viewHolder.contactDelIcon
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// While a removal is pending, taps on other delete icons do nothing.
							if (!isDelMember) {
								String delMemberId = MapUtil.getString(
										contactList.get(position),
										"memberId");
								// The handler removes by this index, so the list must not be
								// reordered or changed before the response arrives.
								delMemberIndex = position;
								isDelMember = true;
								delGroupMember(delMemberId);
							}
						}
					});
		}
		return convertView;
	}

	/**
	 * 删除群好友
	 * 
	 * @param delUserId
	 */
	private void delGroupMember(String delUserId) {
		// 显示等待对话框
		showWaitDialog();

		// Throws ClassCastException if the adapter was built with any Context other than
		// EditGroupActivity.
		Map<String, Object> groupDetail = ((EditGroupActivity) mContext)
				.getGroupDetail();
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("roomId", MapUtil.getString(groupDetail, "roomId"));
		List<Object> userIds = ObjectFactory.newArrayList();
		userIds.add(delUserId);
		// The members parameter is a JSON array string; one id "u1" becomes ["u1"].
		paramsMap.put("members", new JSONArray(userIds).toJSONString());
		String delGroupMemberURL = (String) UrlData.getUrlData().get("api_0032");
		HttpAsyncTask task = TaskFactory.createTask(delGroupMemberHandler,
				delGroupMemberURL, paramsMap);
		HttpController.getInstance().execute(task);
	}

	private void showWaitDialog() {
		String removingMemberText = mContext.getResources().getString(
				R.string.is_remove_member);
		mWaitDialog = new ProgressDialog(removingMemberText);
		((EditGroupActivity) mContext).showDialog(null, mWaitDialog);
	}

	/**
	 * Receives the parsed response map in msg.obj.
	 */
	private HttpHandler delGroupMemberHandler = new HttpHandler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			@SuppressWarnings("unchecked")
			Map<String, Object> delMemberMap = (Map<String, Object>) msg.obj;
			String returnCode = MapUtil.getString(delMemberMap, "errcode");
			if (HTTP_OK.equals(returnCode)) {
				String roomId = MapUtil.getString(
						((EditGroupActivity) mContext).getGroupDetail(),
						"roomId");
				// The member id is read again from the list at the recorded index, so it is
				// deleted from the database for that room before the list entry is removed.
				String delMemberId = MapUtil.getString(
						contactList.get(delMemberIndex), "memberId");
				MyDataBase.getInstance(mContext).deleteRoomContact(roomId,
						delMemberId);
				contactList.remove(delMemberIndex);
				GroupContactAdapter.this.notifyDataSetChanged();
				((EditGroupActivity) mContext).setEditGroupTitle();
			} else {
				String resultMsg = MapUtil.getString(delMemberMap, "resultMsg");
				// An empty resultMsg falls back to the generic http_exception text.
				if (Utils.isEmpty(resultMsg)) {
					resultMsg = mContext.getResources().getString(
							R.string.http_exception);
				}
				UIUtils.showToast(MainApp.getApp(), resultMsg);
			}
			// Runs on both success and failure, clearing the pending state so another removal can
			// start.
			GroupContactAdapter.this.dismissLoadingDialog();
			delMemberIndex = -1;
			isDelMember = false;
		}

	};

	// 隐藏加载对话
	protected void dismissLoadingDialog() {
		// The null check makes repeated calls harmless once the dialog is gone.
		if (mWaitDialog != null) {
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}
	}

	static class ViewHolder {
		ImageView contactAvastar;
		TextView contactName;
		TextView contactDelIcon;
		ImageView king;
	}
}
