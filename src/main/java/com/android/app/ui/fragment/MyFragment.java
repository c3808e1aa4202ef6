/*
 * Shows the signed-in member's profile and account actions: name and avatar, password reset,
 * update check, contact-list upgrade, corporation switch, QR-code sharing and logout. initView
 * binds the views and one click listener, and must run first because it sets mContext. initData
 * draws the profile from the local contacts database, and onResume then refreshes it from the
 * server through memberInfoHandle. Changing the avatar follows a chain of calls: the avatar dialog
 * starts the camera or gallery, onActivityResult passes the image to the crop screen, toUploadFile
 * uploads the result, and mHandler applies the server's reply. Each long action opens the single
 * shared wait dialog, which dismissLoadingDialog closes.
 */
package com.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.alibaba.fastjson.JSON;
import com.android.app.db.ContactsDB;
import com.android.app.db.GlobalDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.ContactDownloadManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.manager.image.ImageUtils;
import com.android.app.service.AlertService;
import com.android.app.service.XmppConnectService;
import com.android.app.ui.activity.ChangePasswordActivity;
import com.android.app.ui.activity.CheckUpgradeActivity;
import com.android.app.ui.activity.CropImageActivity;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.activity.LoginActivity;
import com.android.app.ui.activity.LoginSmsActivity;
import com.android.app.ui.activity.SelectCorporationActivity;
import com.android.app.ui.activity.WorkDeskItemActivity;
import com.android.app.ui.fragment.dialog.ChangeAvastarDialog;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.app.ui.view.CircleImageView;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.custom.util.UploadUtil;
import com.android.framework.ui.BaseActivity;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 我的页面
 */
public class MyFragment extends MyBaseFragment {
	
	private RelativeLayout changeCorporation;
	
	private RelativeLayout contactUpgrade;
	
	/**
	 * Whether the current corporation has unread messages, read from GlobalDB in initView; it
	 * decides if corpsUnreadCount is visible.
	 */
	private boolean hasNewCorpsMsg;
	
	private ImageView corpsUnreadCount;
	
	private RelativeLayout resetPassword;
	
	private RelativeLayout shareQrcode;
	
	private RelativeLayout checkUpdate;
	
	private CircleImageView userHead;
	
	/**
	 * Set to true when the avatar is tapped, so that onResume, which runs again after returning
	 * from the camera, gallery or crop screen, skips the server refresh. In the shown code only a
	 * corporation switch sets it back to false.
	 */
	private boolean isUpdateAvatar = false;
	
	private GlobalDB myGlobalDB;
	
	private Button logoutBtn;
	
	private TextView userName;
	
	/**
	 * Contact row of the current member. It is loaded in initData, reloaded by isInContact, and
	 * mHandler stores a newly uploaded avatar URL in it.
	 */
	private Map<String, String> userDetailMap;
	
	private Context mContext;
	
	/**
	 * Holds one dialog at a time: showWaitDialog replaces the reference, and dismissLoadingDialog
	 * dismisses the dialog and clears it.
	 */
	private ProgressDialog mWaitDialog;//等待对话框
	
	/**
	 * The only message code mHandler treats as an upload result; any other code just closes the
	 * wait dialog.
	 */
	private static final int UPLOAD_FILE_DONE = 2; // 上传文件完成
	
	/**
	 * The three request codes are distinct, so onActivityResult can tell apart the crop result
	 * (7), the gallery pick (8) and the camera shot (9).
	 */
	private static final int FLAG_MODIFY_FINISH = 7;
	
	private static final int FLAG_CHOOSE_IMG = 8;
	private static final int FLAG_CHOOSE_PHONE = 9;
	
	public static final String IMAGE_PATH = "CorpUMSApp";//图片文件夹名称
	/**
	 * Static values, computed once when the class loads: the external storage root, and under it a
	 * folder named by IMAGE_PATH.
	 */
	public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
	/**
	 * 拍摄的照片存放目录
	 */
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "/DCIM/Camera/temp");
	/**用户拍照时产生的临时 图片文件名*/
	private static String localTempImageFileName = "";
	
	/**
	 * Path of the cropped image, set in onActivityResult before toUploadFile reads it.
	 */
	private String picPath = "";
	
	/**
	 * Handles the api_0016 member-info response sent by refreshUserInfo. Only when errcode equals
	 * HTTP_OK does it update the name and avatar; any other reply leaves the view as it is.
	 */
	private BaseHttpHandler memberInfoHandle  = new BaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, String> memberInfo = (Map<String, String>)msg.obj;
			String returnCode = MapUtil.getString(memberInfo, "errcode");
			if(HTTP_OK.equals(returnCode)){
				String memberName = MapUtil.getString(memberInfo, "name");
				String avatar = MapUtil.getString(memberInfo, "avatar");
				String sex = MapUtil.getString(memberInfo, "gender");
				
				userName.setText(memberName);
				// With no avatar URL, a placeholder is picked by gender: "M" gives the man head,
				// "F" the woman head, and any other or missing value the generic head.
				if("".equals(avatar)){
					if("M".equals(sex)){
						userHead.setImageResource(R.drawable.head_man);
					}else if("F".equals(sex)){
						userHead.setImageResource(R.drawable.head_woman);
					}else{
						userHead.setImageResource(R.drawable.head_human);
					}
				}else{
					//加载头像
					MyManager.getAsyncImageManager().loadImage(avatar, userHead);
					String memberId = MapUtil.getString(memberInfo, "memberId");
					// Saves the server's avatar URL in the contacts database, so the local-only
					// initUserInfo shows it on the next start.
					ContactsDB.getInstance(mContext).updateUserAvatar(avatar, memberId);
				}
			}
		}
		
	};
	
	/**
	 * One listener is shared by all seven views registered in initView and dispatches on the view
	 * id.
	 */
	private View.OnClickListener  onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.user_head://修改头像
				isUpdateAvatar = true;
				showChangeAvastarDialog();//显示修改头像对话框
				break;
			case R.id.reset_password://修改密码
				IntentUtil.startActivity(mContext, ChangePasswordActivity.class, null);
				break;
			case R.id.check_update://检测更新
				IntentUtil.startActivity(mContext, CheckUpgradeActivity.class, null);
				break;
	         case R.id.contact_upgrade://通讯录升级
	        	 downContact();
	        	break;
			case R.id.change_corporation://切换企业
				 // Switching corporation clears the message database and the contacts database and
				 // gives HomeActivity an empty contact list before the selection screen opens.
				 isUpdateAvatar = false;
				MyManager.getMyPreference().write("refreshItem", false);
				MyDataBase.getInstance(mContext).clearMyDataBase();
				//切换企业清除原来的数据
				ContactsDB.getInstance(mContext).clearContactDb();
				List<Map<String, String>> contactList = ObjectFactory.newArrayList();
				//更新通讯录数据
				((HomeActivity)getActivity()).setContactData(contactList);
				IntentUtil.startActivity(mContext, SelectCorporationActivity.class, null);
				break;
			case R.id.share_qrcode://二维码分享
				Map<String, String> shareQrcode = new HashMap<String, String>();
				// The QR page is the api_0036 address, passed to WorkDeskItemActivity under the
				// "url" key.
				shareQrcode.put("url", (String)UrlData.getUrlData().get("api_0036"));
				IntentUtil.startActivity(mContext, WorkDeskItemActivity.class, shareQrcode);
				break;
			case R.id.logout_btn://退出登录
				
				String logoutMsg = mContext.getResources().getString(R.string.user_logout);
				showWaitDialog(logoutMsg);
				//设置认证信息
				Map<String, String> userMap = UserInfoManager.getInstance().getUserInfo();
				// Writes "check" as "false" into the stored user info through reSetUserInfo,
				// before the local data is wiped.
				userMap.put("check", "false");
				UserInfoManager.getInstance().reSetUserInfo(mContext, userMap);
				//如果是登录后的切换企业点击退出登录，是登录的时候重新进行版本检查跟重新进行设备信息注册
				MyManager.getMyPreference().write("softUpgrade", true);
				
				//清空数据库信息如：通讯录，未读消息,历史消息
				MyDataBase.getInstance(getActivity()).clearMyDataBase();
				ContactsDB.getInstance(mContext).clearContactDb();
				
				//注销后停止服务
				Intent alertIntent = new Intent(mContext, AlertService.class);
				// Both background services are stopped so that nothing keeps running for the
				// logged-out user.
				getActivity().stopService(alertIntent);
				getActivity().stopService(new Intent(mContext, XmppConnectService.class));
				//clear j-push alias and stop
				JPushInterface.setAlias(mContext, "", new TagAliasCallback() {
					
					// The callback body is empty, so the result of the alias change is not
					// checked.
					@Override
					public void gotResult(int responseCode, String alias, Set<String> tags) {
					}
				});
				JPushInterface.stopPush(getActivity());
				// The logout request is asynchronous and the activity finishes right after it, so
				// only logoutHandler sees the reply.
				logoutAuth();
				String loginType = (String)UrlData.getUrlData().get("loginType");
				// A loginType of "AUTH_CODE" leads to the SMS login screen; any other value,
				// including a missing one, leads to LoginActivity. Both paths finish the host
				// activity.
				if("AUTH_CODE".equals(loginType)){
					IntentUtil.startActivity(mContext, LoginSmsActivity.class, null);
					getActivity().finish();
				}else{
					IntentUtil.startActivity(mContext, LoginActivity.class, null);
					getActivity().finish();
				}
				break;
			default:
				break;
			}
		}
	};
	
    /**
     * Receives the api_0004 logout reply sent by logoutAuth and first lets the base handler
     * process it.
     */
    private HttpHandler logoutHandler = new HttpHandler() {
        
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            String returnCode = MapUtil.getString((Map<String, String>)msg.obj, "errcode");
            boolean isSuccess = HTTP_OK.equals(returnCode);
            
        }
    };
    
    
    /**
     * Handles the two choices of the avatar dialog; both start an activity for a result that
     * onActivityResult handles.
     */
    private ChangeAvastarDialog.OnButtonClickListener mOnButtonClickListener = new ChangeAvastarDialog.OnButtonClickListener() {
		@Override
		public void onTakePhoto() {
			// The camera is used only when external storage is mounted; otherwise the choice does
			// nothing.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				try {
					localTempImageFileName = "";
					// The file name is the current time in milliseconds plus ".png", so a time of
					// 1234 ms gives "1234.png".
					localTempImageFileName = String.valueOf((new Date())
							.getTime())
							+ ".png";
					File filePath = FILE_PIC_SCREENSHOT;
					// Creates the whole DCIM/Camera/temp path under FILE_LOCAL if it is missing.
					if (!filePath.exists()) {
						filePath.mkdirs();
					}
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					File f = new File(filePath, localTempImageFileName);
					Uri u = Uri.fromFile(f);
					intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION,
							0);
					// EXTRA_OUTPUT makes the camera write the photo to this file; onActivityResult
					// rebuilds the same path from the static file name.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
					// If no app can take the photo, the ActivityNotFoundException is caught and
					// nothing else happens.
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
			/* 取得相片后返回本画面 */
			intent.setType("image/*");
			startActivityForResult(intent, FLAG_CHOOSE_IMG);
		}
	};
	
	/**
	 * Receives upload results from UploadUtil, which toUploadFile registers it with.
	 */
	private HttpHandler mHandler = new HttpHandler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_FILE_DONE: // 上传文件
				
				String resultCode="";
				// The two UploadUtil error codes mark a failure without parsing anything;
				// otherwise msg.obj is read as JSON text and its errcode decides the result.
				if (msg.arg1 == UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE || msg.arg1 == UploadUtil.UPLOAD_SERVER_ERROR_CODE) {
					msg.obj.toString();
					resultCode="false";
				}
				Map<String,String> resultMap = ObjectFactory.newHashMap();
				if (!"false".equals(resultCode)) {
					String resString = msg.obj.toString();
					resultMap=JSON.parseObject(resString, Map.class);
					resultCode = MapUtil.getString(resultMap, "errcode");
				}
				// Success needs errcode equal to HTTP_OK and a non-empty avatar URL. An OK reply
				// with an empty avatar shows no toast, but the dialog still closes.
				if(HTTP_OK.equals(resultCode)){
					String avatar=MapUtil.getString(resultMap, "avatar");
					if(!"".equals(avatar)){
						String submitSucceed = getResources().getString(R.string.submit_succeed);
						UIUtils.showToast(mContext, submitSucceed);
						MyManager.getAsyncImageManager().loadImage(avatar, userHead);
						userDetailMap.put("avatar", avatar);
						//更新头像
						if(isInContact()){
							//保存新头像
						    MyManager.getMyPreference().write("contactChangeFlag", true);
						    saveMyInfo();
						}
					}
				}else{
					String submitFail = getResources().getString(R.string.submit_fail);
					UIUtils.showToast(mContext, submitFail);
				}
				// The wait dialog closes on both success and failure.
				dismissLoadingDialog();
				break;
			default:
				dismissLoadingDialog();
				break;
			}
			super.handleMessage(msg);
		}
    };
	
    
    /**
     * Handles the api_0016 reply started by saveMyInfo; it only stores a non-empty avatar URL in
     * the contacts database and changes no views.
     */
    private BaseHttpHandler myInfoHandle = new BaseHttpHandler() {

		@Override
		protected void onMessageHandle(Message msg) {
			Map<String, String> memberInfo = (Map<String, String>)msg.obj;
			String returnCode = MapUtil.getString(memberInfo, "errcode");
			if(HTTP_OK.equals(returnCode)){
				String avatar = MapUtil.getString(memberInfo, "avatar");
				if (!"".equals(avatar)) {
					String memberId = MapUtil.getString(memberInfo, "memberId");
					ContactsDB.getInstance(mContext).updateUserAvatar(avatar, memberId);
				}
			}
		}
		
	};

	/**
	 * 请求通讯录回调
	 */
	private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {
		
		// Both outcomes are passed through refreshHandler, so the dialog is dismissed on the
		// thread that created that handler and not on the download's callback thread.
		@Override
		public void downSuccess() {
			refreshHandler.sendEmptyMessage(REF_CONTACT_SUCCESS);
		}
		
		@Override
		public void downException(String exceptionInfo) {
			refreshHandler.sendEmptyMessage(TYPE_DISMISS_DIALOG);
		}
	};
	
	/**
	 * Used only by refreshHandler, so the value 2 does not clash with UPLOAD_FILE_DONE, which
	 * mHandler reads.
	 */
	private final int REF_CONTACT_SUCCESS = 1;
	private final int TYPE_DISMISS_DIALOG = 2;
	
	@SuppressLint("HandlerLeak")
	private Handler refreshHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Both known codes only close the wait dialog; other codes are ignored.
			case REF_CONTACT_SUCCESS:
				//隐藏等待进度框
				dismissLoadingDialog();
				break;
			case TYPE_DISMISS_DIALOG:
				
				//隐藏等待进度框
				dismissLoadingDialog();
				break;
			}
			
		}
	};
	
	@Override
	public int getRootViewId() {
		return R.layout.f_mys;
	}

	@Override
	public void initView(View rootView, Bundle savedInstanceState) {
		// mContext is set here, and initData and every handler use it, so initView must run before
		// them.
		mContext=getActivity();
		myGlobalDB = GlobalDB.getInstance(getActivity());
		corpsUnreadCount = (ImageView) rootView.findViewById(R.id.corps_unread_count);
		userHead = (CircleImageView) rootView.findViewById(R.id.user_head);
		resetPassword = (RelativeLayout) rootView.findViewById(R.id.reset_password);
		checkUpdate = (RelativeLayout) rootView.findViewById(R.id.check_update);
		contactUpgrade = (RelativeLayout)rootView.findViewById(R.id.contact_upgrade);
		changeCorporation = (RelativeLayout) rootView.findViewById(R.id.change_corporation);
		shareQrcode = (RelativeLayout) rootView.findViewById(R.id.share_qrcode);
		logoutBtn = (Button) rootView.findViewById(R.id.logout_btn);
		userName = (TextView) rootView.findViewById(R.id.user_name);
		
		String corpId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(),"corpId");
		// The unread state is looked up by the corpId stored in the current user info.
		hasNewCorpsMsg=myGlobalDB.getAllCorpsUnread(corpId);
		if(hasNewCorpsMsg){
			corpsUnreadCount.setVisibility(View.VISIBLE);
		}else{
			corpsUnreadCount.setVisibility(View.INVISIBLE);
		}
		
		userHead.setOnClickListener(onClickListener);
		resetPassword.setOnClickListener(onClickListener);
		checkUpdate.setOnClickListener(onClickListener);
		contactUpgrade.setOnClickListener(onClickListener);
		changeCorporation.setOnClickListener(onClickListener);
		shareQrcode.setOnClickListener(onClickListener);
		logoutBtn.setOnClickListener(onClickListener);
	}

	@Override
	public void initData(Bundle savedInstanceState) {
		String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		// Keeps the member's contact row; initUserInfo below queries it again on its own.
		userDetailMap=ContactsDB.getInstance(mContext).selectContactBymemberId(memberId);
		initUserInfo();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Refreshes from the server on every resume except during the avatar-change flow.
		if(!isUpdateAvatar){
			refreshUserInfo();
		}
	}

	/**
	 * Draws the profile from the local contacts database only, with the same placeholder rule as
	 * memberInfoHandle. If the row has no name or avatar, the generic head is shown.
	 */
	private void initUserInfo(){
		String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		Map<String, String> memberInfo = ContactsDB.getInstance(mContext).selectContactBymemberId(memberId);
		String memberName = MapUtil.getString(memberInfo, "name");
		String avatar = MapUtil.getString(memberInfo, "avatar");
		String sex = MapUtil.getString(memberInfo, "gender");
		userName.setText(memberName);
		if("".equals(avatar)){
			if("M".equals(sex)){
				userHead.setImageResource(R.drawable.head_man);
			}else if("F".equals(sex)){
				userHead.setImageResource(R.drawable.head_woman);
			}else{
				userHead.setImageResource(R.drawable.head_human);
			}
		}else{
			//加载头像
			MyManager.getAsyncImageManager().loadImage(avatar, userHead);
		}
	}
	
	/**
	 * 
	 * @Title: refreshUserInfo
	 * @Description: 刷新用户信息
	 * @return void 返回类型
	 */
	private void refreshUserInfo(){
		// Sends the memberId to api_0016; memberInfoHandle handles the reply asynchronously.
		String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		Map<String, String> paramsMap=new HashMap<String, String>();
		paramsMap.put("memberId", memberId);
		
		String getMemberInfoURL = (String)UrlData.getUrlData().get("api_0016");
		HttpAsyncTask task = TaskFactory.createTask(memberInfoHandle, getMemberInfoURL, paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	//退出认证
	private void logoutAuth(){
		// Sends the current memberId to api_0004; it is called during logout after the local data
		// is cleared.
		Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("memberId", MapUtil.getString(userInfo,"memberId"));
		 
		//退出认证
		String logoutAuthURL = (String)UrlData.getUrlData().get("api_0004");
		HttpAsyncTask task = TaskFactory.createTask(logoutHandler, logoutAuthURL, paramsMap);
		 
		HttpController.getInstance().execute(task);
	}
	
	public void showChangeAvastarDialog() {
		// Connects a new dialog to mOnButtonClickListener and shows it through the hosting
		// BaseActivity.
		ChangeAvastarDialog mChangeAvastarDialog = new ChangeAvastarDialog();
		mChangeAvastarDialog.onCallBackListener(mOnButtonClickListener);
		((BaseActivity) getActivity()).showDialog(null, mChangeAvastarDialog);
	}
	
	/**
	 * 选图、拍照及剪切图片回调
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//当是相册的时候
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK) {
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					Cursor cursor = mContext.getContentResolver().query(uri,
							new String[] { MediaStore.Images.Media.DATA },
							null, null, null);
					// A null or empty cursor, or one without the data column, means the path cannot
					// be resolved, so the cursor is closed, a toast is shown and no crop starts.
					if (null == cursor || !cursor.moveToFirst()
							|| cursor.getColumnIndex(MediaStore.Images.Media.DATA) == -1) {
						if (null != cursor) {
							cursor.close();
						}
						String notFoundPic = getResources().getString(R.string.not_found_pic);
						UIUtils.showToast(mContext, notFoundPic);
						return;
					}else{
					cursor.moveToFirst();
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					cursor.close();

					Intent newintent = new Intent(mContext,
							CropImageActivity.class);
					newintent.putExtra("path", path);
					// Hands the resolved file path to the crop screen; its result returns with
					// FLAG_MODIFY_FINISH.
					startActivityForResult(newintent, FLAG_MODIFY_FINISH);
				  }
				} else {
					Intent newintent = new Intent(mContext,
							CropImageActivity.class);
					newintent.putExtra("path", uri.getPath());
					startActivityForResult(newintent, FLAG_MODIFY_FINISH);
				}
			}
			//当是拍照的时候
		} else if (requestCode == FLAG_CHOOSE_PHONE
				&& resultCode == Activity.RESULT_OK) {
			// Relies on localTempImageFileName, which onTakePhoto set; being static, it survives
			// the fragment being recreated within the same process.
			File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			Intent newintent = new Intent(mContext, CropImageActivity.class);
			newintent.putExtra("path", f.getAbsolutePath());
			startActivityForResult(newintent, FLAG_MODIFY_FINISH);
			
			//裁剪完图片后
		}else if(requestCode == FLAG_MODIFY_FINISH
				&& resultCode == Activity.RESULT_OK){
			
			if(data !=null){
				// The crop screen returns the file path in the "path" extra. The decoded bitmap is
				// saved back to that path, then uploaded. If saving throws, the stack trace is
				// printed and the upload is skipped.
				picPath = data.getStringExtra("path");
				Bitmap bitMap = ImageUtils.decodeFile(new File(picPath));
				try {
					ImageUtils.saveMyBitmap(picPath, bitMap);//保存到本地
					//上传文件
					toUploadFile();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		}
	}
	
	/**
	 * 上传头像
	 */
	private void toUploadFile() {
		// Shows the upload wait dialog, which mHandler closes when the result arrives.
		String uploadMsg = mContext.getResources().getString(R.string.to_upload_avtar);
		showWaitDialog(uploadMsg);
		UploadUtil uploadUtil = UploadUtil.getInstance();
		// UploadUtil is a shared instance; the handler set before this upload receives its results.
		uploadUtil.setHandler(mHandler);
		
		Map<String, String> params = new HashMap<String,String>();
		String memId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		params.put("memberId", memId);
		
		// Uploads picPath to api_0009 with the memberId; the result reaches mHandler as
		// UPLOAD_FILE_DONE.
		uploadUtil.uploadFile(picPath,(String)UrlData.getUrlData().get("api_0009"), params);
	}
	
	/**
	 * 等待对话框
	 * @param showWhat
	 */
	private void showWaitDialog(String showWhat){
		// A new dialog is made on each call and shown through HomeActivity, so the host must be
		// that activity.
		mWaitDialog=new ProgressDialog(showWhat);
		((HomeActivity)getActivity()).showDialog(null, mWaitDialog);
	}
	
	/**
	 * 隐藏等待对话框
	 */
	protected void dismissLoadingDialog(){
		//隐藏等待框
			if(mWaitDialog != null){
				// Clearing the reference makes later calls do nothing, since several handlers may
				// call this method.
				mWaitDialog.dismiss();
				mWaitDialog=null;
			}
	}
	
	/**
	 * 保存头像到自己的好友信息
	 */
	private void saveMyInfo(){
		// Repeats the api_0016 request of refreshUserInfo but sends the reply to myInfoHandle,
		// which only updates the database.
		String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		Map<String, String> paramsMap=new HashMap<String, String>();
		paramsMap.put("memberId", memberId);
		
		String getMemberInfoURL = (String)UrlData.getUrlData().get("api_0016");
		HttpAsyncTask task = TaskFactory.createTask(myInfoHandle, getMemberInfoURL, paramsMap);
		HttpController.getInstance().execute(task);
	}
	
	/**
	 * 查看我自己是否在通讯录中
	 * @return
	 */
	private boolean isInContact(){
		String memberId=MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		userDetailMap=ContactsDB.getInstance(mContext).selectContactBymemberId(memberId);
		// Reloads userDetailMap from the database as a side effect and returns true only if the
		// member's row is not empty.
		return userDetailMap.isEmpty()?false:true;
	}
	
	/**
	 * 通讯录升级
	 */
	private void downContact(){
		String downMsg = mContext.getResources().getString(R.string.is_update_contact);
		showWaitDialog(downMsg);
		Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
		// A new download manager is created on each tap; downCallBack closes the wait dialog on
		// both success and failure.
		ContactDownloadManager downManager = new ContactDownloadManager(userInfo, downCallBack);
		downManager.downloadContact();
	}
}
