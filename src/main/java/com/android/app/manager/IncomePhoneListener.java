/*
 * Shows a floating caller card when the phone rings from a number found in the local contacts
 * database, and removes it when the call goes idle. The constructor prepares the image loader, the
 * window manager and the screen size that later steps use. onCallStateChanged takes any card still
 * on screen down before showUserInfo looks up the number and adds a new one. getShowView fills the
 * card's labels and setPersonAvastar loads the avatar. The window layout values sit in a static
 * field shared by every instance.
 */
package com.android.app.manager;

import android.content.Context;
import android.graphics.PixelFormat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.service.XmppConnectService;
import com.android.common.image.ImageManager;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;

public class IncomePhoneListener extends PhoneStateListener {

	private final XmppConnectService connectService;
	private DisplayMetrics displayMetrics;
	private WindowManager windowManager;
	private View mPhoneShow;
	private ImageManager imageManager;
	/**
	 * Filled in only while mPhoneShow is still null, so later rings reuse the values set on the
	 * first shown card.
	 */
	public static WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
	/**
	 * Set false on DATA_DISCONNECTED and true on DATA_CONNECTED, so it records whether the data
	 * link was last reported up.
	 */
	private static boolean phoneStateChange = false;

	public IncomePhoneListener(XmppConnectService mConnectService) {
		this.connectService = mConnectService;
		imageManager = new ImageManager();
		imageManager.init(connectService, null,android.R.color.transparent);
		windowManager = (WindowManager) connectService.getSystemService(Context.WINDOW_SERVICE);
		displayMetrics = new DisplayMetrics();
		// The screen size is read once here, and every card later takes its width, height and
		// offset from these stored metrics.
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
	}

	@Override
	public void onDataConnectionStateChanged(int state) {
		if (state == TelephonyManager.DATA_DISCONNECTED) {
			phoneStateChange = false;
		}
		if (state == TelephonyManager.DATA_CONNECTED) {
			if (!phoneStateChange) {
				
			}
			phoneStateChange = true;
		}
	}
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		if (state == TelephonyManager.CALL_STATE_RINGING) {

			// A second RINGING event would otherwise attach another card while the earlier one is
			// still in the window.
			if (mPhoneShow != null && mPhoneShow.isShown()) {
				windowManager.removeView(mPhoneShow);
			}
			showUserInfo(incomingNumber);

		} else if (state == TelephonyManager.CALL_STATE_IDLE) {
			// isShown guards the removal, since mPhoneShow may be null or may never have been
			// added when the caller was unknown.
			if (windowManager != null && mPhoneShow != null && mPhoneShow.isShown()) {
				windowManager.removeView(mPhoneShow);
			}
		}
	}
	private void showUserInfo(String phoneNum){
		// A null or empty map means the number is not a known contact, and then nothing is drawn.
		Map<String, String> userInfo = ContactsDB.getInstance(connectService).selectContactByMobile(phoneNum);
		if (userInfo != null && !userInfo.isEmpty()) {
			// 判断有无显示的自定义View
			if (mPhoneShow == null) {
				// 设置LayoutParams(全局变量）相关参数
				wmParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE; // 优先电话窗口类型,重要
				wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
				wmParams.width = displayMetrics.widthPixels;
				// On a 1080x1920 screen the card is 1080 wide and 640 tall, and the y value below
				// places its top 384 pixels down from the top-left corner.
				wmParams.height = displayMetrics.heightPixels/3;
				wmParams.alpha = 10f;
				wmParams.gravity = Gravity.LEFT | Gravity.TOP; // 调整悬浮窗口至左上角
				// 以屏幕左上角为原点，设置x、y初始值，相对于gravity
				wmParams.x = 0;
				wmParams.y = displayMetrics.heightPixels/5;
				// 设置图片格式，效果为背景透明
				wmParams.format = PixelFormat.RGBA_8888;
			}
			// A new view is built on every ring, and the field keeps it so the IDLE branch can
			// remove it later.
			mPhoneShow = getShowView(userInfo);
			// 显示windowmanager
			windowManager.addView(mPhoneShow, wmParams);
		}
	}
	private View getShowView(Map<String, String> userInfo) {
		// Inflated with no parent, because the window manager supplies the layout when the view is
		// added.
		View thisView = LayoutInflater.from(connectService).inflate(R.layout.l_phone_imcome_view, null);
		// 用户头像
		ImageView user_image = (ImageView) thisView.findViewById(R.id.user_avastar);
		setPersonAvastar(user_image, userInfo);
		// 用户姓名
		String userName = MapUtil.getString(userInfo, "name");
		TextView txtUserName = (TextView) thisView.findViewById(R.id.user_name);
		// Each label is a string resource with the contact's value inserted into its format
		// placeholder.
		String mUserName = connectService.getResources().getString(R.string.user_name, userName);
		txtUserName.setText(mUserName);
		String contactId = MapUtil.getString(userInfo, "contactId");
		// The department comes from a second lookup, keyed by the contactId returned by the first
		// one.
		Map<String, String> mDepartMent = ContactsDB.getInstance(connectService).getContactInGroup(contactId);
		// 部门
		String departmentName = MapUtil.getString(mDepartMent, "name");
		String mDepartment = connectService.getResources().getString(R.string.department, departmentName);
		TextView txtDepartment = (TextView) thisView.findViewById(R.id.department);
		txtDepartment.setText(mDepartment);
		// 职位
		String userPosition = MapUtil.getString(userInfo, "post");
		String mPosition = connectService.getResources().getString(R.string.position, userPosition);
		TextView txtUserPosition = (TextView) thisView.findViewById(R.id.user_position);
		txtUserPosition.setText(mPosition);
		String phoneNum = MapUtil.getString(userInfo, "mobile");
		String mPhoneNum = connectService.getResources().getString(R.string.incoming_phone, phoneNum);
		TextView txtPhoneNum = (TextView)thisView.findViewById(R.id.phone_num);
		txtPhoneNum.setText(mPhoneNum);
		return thisView;
	}
	public void setPersonAvastar(ImageView personPhoto, Map<String, String> userInfo) {
        // The image base comes from the logged-in user's info, so an avatar value "a.png" loads
        // filegw_url + "/image/origin/a.png".
        String filegw_url = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "filegw_url");
        String originPath = "/image/origin/";
        if (userInfo != null && personPhoto != null) {
            String avatar = MapUtil.getString(userInfo, "avatar");
            // When the avatar value is the empty string, the built-in default head image is shown
            // instead of a remote load.
            if (!"".equals(avatar)) {
                String mAvatar = filegw_url + originPath + avatar;
                imageManager.loadImage(mAvatar, personPhoto);
            } else {
                personPhoto.setImageResource(R.drawable.head_human);
            }
        }
    }
}
