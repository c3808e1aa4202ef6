/*
 * Base for chat screens, holding the recording, image and voice state they share. RECODE_STATE
 * must already be RECORD_ING, and audioRecorder set, before startRecordThread is called with the
 * caller's handler. The worker thread then samples the recorder's amplitude every 200 ms and posts
 * to voiceRefresh, which updates the VoiceRecordDialog opened by showVoiceDialog. The class also
 * builds JSON bodies for image and voice messages, makes dash-free UUIDs, detects the soft
 * keyboard from the visible window height, and saves room details and members on a background
 * task.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.android.app.db.MyDataBase;
import com.android.app.manager.audio.AudioRecorder;
import com.android.app.ui.fragment.dialog.VoiceRecordDialog;
import com.android.app.ui.view.TipsToast;
import com.android.custom.MainApp;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 聊天房间基类 所有的单聊和组聊都会调用此类，此类主要处理录音功能和文件传输功能
 */
public abstract class BaseChatActivity extends MyBaseActivity {

	protected String image = "";// 图片地址

	/** 文件路径 **/
	protected static final String IMAGE_PATH = "CoreUMSApp";// 文件名称
	protected static final File FILE_SDCARD = Environment.getExternalStorageDirectory();// 手机内存目录
	/**
	 * These paths are resolved from external storage when the class loads; FILE_PIC_SCREENSHOT
	 * lies under FILE_LOCAL.
	 */
	protected static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);// 资源目录地址

	protected static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,"/DCIM/Camera/temp");// 临时图片存放地址

	protected AudioRecorder audioRecorder;

	protected String picPath = "";// 本地图片路径
	protected String height;// 图片高度
	protected long imgSize;// 图片的大小
	protected String width;// 图片的宽度
	protected String voicePath = "";// 本地声音路径
	protected String voiceName = "";// 语音名称
	protected String voiceUrl;// 语音路径
	protected long voiceSize;// 语音文件大小
	protected String voiceTime = "";// 语音时长
	protected String startTime;// 上次最后显示的时间

	/** 录音对话框 **/
	protected VoiceRecordDialog voiceDialog = null;

	@SuppressLint("SdCardPath")
	protected void showVoiceDialog() {
		voiceDialog = new VoiceRecordDialog();
		mFragmentHelper.showDialog(null, voiceDialog);
	}

	/** 语音最长时间设置 **/
	protected final int MAX_TIME = 60;
	/** 语音最短时间设置 **/
	protected final int MIX_TIME = 1;
	/** 未开始录音 **/
	protected final int RECORD_NO = 0;
	/** 正在录音 **/
	protected final int RECORD_ING = 1;
	/** 完成录音 **/
	protected final int RECODE_ED = 2;
	/**
	 * The recording loop reads this value: moving it away from RECORD_ING ends the loop at its
	 * next check, within about 200 ms.
	 */
	protected int RECODE_STATE = RECORD_NO;// 默认未开始录音
	/** 录音时间变量 **/
	protected float recodeTime = 0.0f;
	/** 录音值变量 **/
	protected double voiceValue = 0.0;
	private final int TYPE_VOICE_REF = 1;
	protected String currentSendTime = "0";// 当前发送时间
	private Handler recordHandle;
	private Thread recordThread;

	/**
	 * 录音时间太短时显示Toast提示
	 */
	protected void recordToShotToast() {
		final int iconId = R.drawable.ico_timeshort, msgId = R.string.tip_timeshort;// 时间太短
		TipsToast tipsToast = TipsToast.makeText(getApplication().getBaseContext(), msgId,
				Toast.LENGTH_SHORT);
		tipsToast.show();
		tipsToast.setIcon(iconId);
		tipsToast.setText(msgId);
	}

	/**
	 * 录音处理
	 */
	protected void startRecordThread(Handler recordHandle) {
		// The handler is kept in a field because the shared Runnable reads it. Each call starts a
		// new thread, and that thread resets recodeTime to zero.
		this.recordHandle = recordHandle;
		recordThread = new Thread(recordRunnable);
		recordThread.start();
	}

	/** 录音监听 : 时间与音量监听 **/
	private Runnable recordRunnable = new Runnable() {
		public void run() {
			recodeTime = 0.0f;
			while (RECODE_STATE == RECORD_ING) {
				// At MAX_TIME (60 s) the handler gets what 0 once and the loop ends; that handler
				// stops the recording.
				if (recodeTime >= MAX_TIME) {

					recordHandle.sendEmptyMessage(0);
					break;
				} else {
					try {
						Thread.sleep(200);
						// Time advances 0.2 per pass as a float, so about 300 passes of 200 ms
						// reach MAX_TIME (60).
						recodeTime = (float) (recodeTime + 0.2);
						// The state is checked again after the sleep because recording may have
						// stopped meanwhile; only then is the amplitude read and the dialog
						// refreshed.
						if (RECODE_STATE == RECORD_ING) {
							voiceValue = audioRecorder.getAmplitude();
							voiceRefresh.sendEmptyMessage(TYPE_VOICE_REF);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * 刷新声音大小
	 */
	@SuppressLint("HandlerLeak")
	private Handler voiceRefresh = new Handler() {
		@SuppressLint("ResourceAsColor")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case TYPE_VOICE_REF:
				// voiceDialog must already exist, so showVoiceDialog has to run before recording
				// starts; the values shown are the ones last written by the worker thread.
				voiceDialog.setVoiceSize(voiceValue, recodeTime);
				break;
			default:
				break;
			}
		}
	};

	/***
	 * 图片的jsonObject 主要在图片的第一次发送时
	 * 
	 * @param image
	 *            图片的名，或者guid(此guid用于去sdcard查找地址)
	 * @param width
	 *            图片宽度
	 * @param height
	 *            图片高度
	 * @param picLocalPath
	 *            本地名称
	 * @param imgsize
	 *            图片大小
	 * 
	 * @return 返回json
	 */
	protected String getImageContent(String image, String width, String height, String picLocalPath,
			long imgsize) {
		JSONObject json = new JSONObject();
		// Fields stay as given: width and height as strings and size as a number, alongside the
		// local path.
		json.put("image", image);// 此image可能是png，jpg,png相当于guid
		json.put("width", width);
		json.put("size", imgsize);
		json.put("height", height);
		json.put("picLocalPath", picLocalPath);// json解析
		return json.toJSONString();
	}

	/**
	 * 语音 voiceUrl 主要在语音第一次发送时
	 * 
	 * @param voiceUrl
	 *            语音服务器地址
	 * @param name
	 *            语音名
	 * @param voiceTime
	 *            语音时间
	 * @param filesize
	 *            语音文件大小
	 * @param locapath
	 *            语音本地地址
	 * 
	 * @return 返回json
	 */
	protected String getVoiceContent(String voiceUrl, String name, String voiceTime, long filesize,
			String locapath) {
		JSONObject json = new JSONObject();
		json.put("voice", voiceUrl);// 语音地址
		json.put("name", name);
		json.put("size", filesize);
		json.put("duration", voiceTime);
		json.put("locapath", locapath);
		return json.toString();
	}

	protected String getGuid() {
		// A random UUID with its four dashes removed, giving 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * 判断键盘打开或者关闭
	 */
	protected boolean isKeyboardShown(View rootView) {
		final int softKeyboardHeight = 128;
		Rect r = new Rect();
		rootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
		final int heightDiff = rootView.getBottom() - r.bottom;
		// Example: at density 2.0 the threshold is 256 px; if the root bottom is 1920 and the
		// visible frame ends at 1100, the difference of 820 means the keyboard is shown.
		return heightDiff > softKeyboardHeight * dm.density;
	}

	/**
	 * 保存房间详情(包含置顶和成员信息)
	 */
	@Override
	protected void saveRoomDetail(final Map<String, String> roomDetail) {

		String roomStatus = MapUtil.getString(roomDetail, "status");

		// Status "T" sets is_top to "1"; "Y", "N" or any other value sets it to "0".
		if (RoomState.ROOM_TOP.getValue().equals(roomStatus)) {
			roomDetail.put("is_top", "1");
		} else {
			roomDetail.put("is_top", "0");
		}

		final Map<String, String> dbRoom = MyDataBase.getInstance(this).getRoomDetail(
				MapUtil.getString(roomDetail, "roomId"));

		// 将原来的消息免打扰状态保存
		roomDetail.put("no_disturb", MapUtil.getString(dbRoom, "no_disturb"));

		new SaveRoomDetailTask(roomDetail).execute();
	}

	/**
	 * 保持房间详情 (包含置顶状态，免打扰权限值)
	 */
	private class SaveRoomDetailTask extends AsyncTask<Void, Void, Void> {
		private Map<String, String> roomDetail;

		public SaveRoomDetailTask(Map<String, String> roomDetail) {
			this.roomDetail = roomDetail;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs on the background thread with the application context. Each entry of the
			// "members" list is saved as its own contact row carrying the roomId, memberId, name
			// and icon.
			MyDataBase.getInstance(MainApp.getApp()).saveRoomDetail(roomDetail);

			final String roomId = MapUtil.getString(roomDetail, "roomId");
			List<Map<String, String>> memberList = MapUtil.getList(roomDetail, "members");
			for (final Map<String, String> mMemberData : memberList) {

				Map<String, String> roomContact = ObjectFactory.newHashMap();
				roomContact.put("roomId", roomId);
				roomContact.put("memberId", MapUtil.getString(mMemberData, "memberId"));
				roomContact.put("name", MapUtil.getString(mMemberData, "name"));
				roomContact.put("icon", MapUtil.getString(mMemberData, "icon"));

				MyDataBase.getInstance(MainApp.getApp()).saveRoomContact(roomContact);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}

	/**
	 * Single-letter status codes carried in a room detail's "status" field; saveRoomDetail
	 * compares against ROOM_TOP.
	 */
	public enum RoomState {
		ROOM_TOP("T"), // 置顶
		ROOM_NOTAVAILABLE("N"), // 不可用
		ROOM_AVAILABLE("Y"); // 可用

		private final String value;

		private RoomState(String type) {
			this.value = type;
		}

		public String getValue() {
			return value;
		}
	}
}
