/*
 * Handles the activity results from picking or taking a photo, sends the chosen image through
 * CropImageActivity, and uploads the cropped image or a recorded voice file with UploadUtil. The
 * owning Activity must forward its onActivityResult calls to onRequestImgResult. A pick (request
 * 8) or a capture (request 9) starts the crop with request 7, and a successful crop sends
 * TO_UPLOAD_FILE to mHandler and then uploads. Upload progress and results reach the same mHandler
 * through UploadUtil, so the handler must be set, through the two-argument constructor or
 * setCallbackHandler, before any result arrives.
 */
package com.android.app.manager;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.app.global.Protocol;
import com.android.app.global.UrlData;
import com.android.app.ui.activity.CropImageActivity;
import com.android.custom.util.StringUtil;
import com.android.custom.util.UploadUtil;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UploadFileManager {

	/**
	 * 尺寸
	 */
	private float filesize = 0;
	private int nowprogress = 0;
	
	/**
	 * 开始上传文件
	 */
	private final int TO_UPLOAD_FILE = 0X001;

	/**
	 * 发送文件结束
	 */
	private final int UPLOAD_FILE_DONE = 0X002;

	private final int FLAG_MODIFY_FINISH = 7;
	private final int FLAG_CHOOSE_IMG = 8;
	private final int FLAG_CHOOSE_PHONE = 9;
	
	private final String IMAGE_PATH = "CoreUMSApp";
	private final File FILE_SDCARD = Environment.getExternalStorageDirectory();
	
	private final File FILE_LOCAL =new File(FILE_SDCARD,IMAGE_PATH);
	
	/**
	 * Camera captures are read back from CoreUMSApp/DCIM/Camera/temp under external storage.
	 */
	private final File FILE_PIC_SCREENSHOT =new File(FILE_LOCAL, "/DCIM/Camera/temp");
	/**
	 * 临时相机使用的文件
	 */
	private String localTempImageFileName = "";
	
	private Activity mActivity;
	private Handler mHandler;
	
	/**
	 * Leaves mActivity and mHandler null; result handling needs mActivity, which this constructor
	 * never sets.
	 */
	public UploadFileManager() {
		
	}
	
	public UploadFileManager(Activity mActivity, Handler mHandler) {
		this.mActivity = mActivity;
		this.mHandler = mHandler;
	}
	/**
	 * 设置回调Handle
	 * @param handler
	 */
	public void setCallbackHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	/**
	 * 图片选择、拍照及裁剪结果处理，裁剪完成后上传图片
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onRequestImgResult(int requestCode, int resultCode, Intent data) {
		// 选择图片
		if (FLAG_CHOOSE_IMG == requestCode && Activity.RESULT_OK == resultCode){
			if (data != null) {
				Uri uri = data.getData();
				String[] projection = { MediaStore.Images.Media.DATA };
				// A uri with an authority is resolved through the content resolver to a file path.
				// A uri without one is treated as a file uri, and its path is used directly.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选中图片
					Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, null);
					// 返回 没找到选择图片（无结果或无路径列）
					if (null == cursor || !cursor.moveToFirst() || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0){
						// The cursor is closed on every path. A null cursor, an empty result or a
						// missing DATA column all end in a not-found toast and no crop.
						if (null != cursor) {
							cursor.close();
						}
						String msg = mActivity.getResources().getString(R.string.not_found_pic);
						UIUtils.showToast(mActivity, msg);
					} else {
						// 光标已移动至开头 获取图片路径
						String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
						cursor.close();
						Intent intent = new Intent(mActivity, CropImageActivity.class);
						intent.putExtra("path", path);
						mActivity.startActivityForResult(intent, FLAG_MODIFY_FINISH);
					}
				} else {
					Intent intent = new Intent(mActivity, CropImageActivity.class);
					intent.putExtra("path", uri.getPath());
					mActivity.startActivityForResult(intent, FLAG_MODIFY_FINISH);
				}
			}
			// 拍摄图片
		} else if (FLAG_CHOOSE_PHONE == requestCode && Activity.RESULT_OK == resultCode) {
			// The capture path is the temp directory joined with localTempImageFileName, which
			// must hold the name the camera wrote to.
			File file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
			Intent intent = new Intent(mActivity, CropImageActivity.class);
			intent.putExtra("path",file.getAbsolutePath());
            mActivity.startActivityForResult(intent, FLAG_MODIFY_FINISH);
		} else if (FLAG_MODIFY_FINISH == requestCode && Activity.RESULT_OK == resultCode) {
			if (data != null) {
				String picPath = data.getStringExtra("path");
				// TO_UPLOAD_FILE is sent before the upload starts so that the caller can react
				// before any progress arrives.
				mHandler.sendEmptyMessage(TO_UPLOAD_FILE);
				toUploadImgFile(picPath);
			}
		}
	}
	/**
	 * 与服务器端交互，上传图片
	 * @param picPath
	 */
	public void toUploadImgFile(String picPath) {
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setHandler(mHandler);
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", Protocol.appId);
		Map<String, String> mapInfo = UserInfoManager.getInstance().getUserInfo();
		// The memberId stored in login.txt is sent as mobile, and the upload name is always
		// temp.jpg.
		params.put("mobile", mapInfo.get("memberId"));
		params.put("name", "temp.jpg");
		params.put("ip", "00");
		params.put("client", "android");
		// Image and voice uploads share the endpoint under key api_0023.
		String picFileUrl = (String) UrlData.getUrlData().get("api_0023");
		uploadUtil.uploadFile(picPath, picFileUrl, params);
	}
	
	/**
	 * 发送语音
	 */
	public void toUploadAudioFile(Map<String, Object> messageMap) {
		// content is a JSON string: its locapath gives the local voice file and its duration the
		// play length, and both are forwarded as parameters.
		String strContent = MapUtil.getString(messageMap,"content");
		// 语音绝对路径 
		Map<String,Object> contentMap = JSON.parseObject(strContent, Map.class);
		String voicePath = StringUtil.getContent(contentMap,"locapath");
		// 语音播放时长
		String voiceTime = StringUtil.getContent(contentMap,"duration");
		
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setHandler(mHandler);
		// 发送人手机号
		String phone=MapUtil.getString(messageMap, "sender_mobile");
		Map<String, String> params = new HashMap<String, String>();
		params.put("audio", voicePath);
		params.put("appid", Protocol.appId);
		params.put("mobile", phone);
		params.put("duration", voiceTime);
		params.put("name", "temp.amr");
		params.put("ip", "00");
		params.put("client", "android");
		String uploadUrl = (String) UrlData.getUrlData().get("api_0023");
		uploadUtil.uploadFile(voicePath, uploadUrl, params);
	}
	
}
