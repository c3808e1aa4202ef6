/*
 * Shows a person's or a chat sender's avatar in an ImageView. A non-empty avatar address is handed
 * to the shared async image manager, and an empty one selects a bundled default picture by gender.
 * Both public methods do nothing when the view or the map is null.
 */
package com.android.app.manager;

import android.widget.ImageView;

import com.android.custom.MyManager;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;

/**
 * 头像显示：有头像地址时异步加载，没有时按性别显示默认头像
 */
public class AvastarManager {

	/**
	 * 联系人头像（avatar, gender）
	 */
	public void setPersonAvastar(ImageView view, Map<String, String> person) {
		if (view == null || person == null) {
			return;
		}
		setAvastar(view, MapUtil.getString(person, "avatar"), MapUtil.getString(person, "gender"));
	}

	/**
	 * 聊天消息里发送人的头像（senderIcon）
	 */
	public void setChatAvastar(ImageView view, Map<String, Object> message) {
		if (view == null || message == null) {
			return;
		}
		setAvastar(view, MapUtil.getString(message, "senderIcon"), MapUtil.getString(message, "gender"));
	}

	private void setAvastar(ImageView view, String avatar, String gender) {
		// Gender "M" and "F" pick the man and woman pictures; any other value, including empty,
		// gets the generic head.
		if ("".equals(avatar)) {
			if ("M".equals(gender)) {
				view.setImageResource(R.drawable.head_man);
			} else if ("F".equals(gender)) {
				view.setImageResource(R.drawable.head_woman);
			} else {
				view.setImageResource(R.drawable.head_human);
			}
		} else {
			// 加载头像
			MyManager.getAsyncImageManager().loadImage(avatar, view);
		}
	}
}
