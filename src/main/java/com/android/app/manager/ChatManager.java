/*
 * Supports a chat screen by turning stored type and state strings into enums and by building
 * long-press dialogs whose item lists and click listener read the same positions. It deletes or
 * re-queues messages in a caller-owned list and then refreshes the adapter. It plays voice
 * messages through one reused MediaPlayer, tracking the playing row in a shared flag list, and
 * sizes image bubbles and voice bars by screen density. The constructor needs an Activity context.
 * commonAlertDialog must build the dialog before a delete click runs, because delMessage dismisses
 * the stored alertDialog.
 */
package com.android.app.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.ui.activity.ContactDetailActivity;
import com.android.app.ui.activity.GroupChatActivity;
import com.android.app.ui.activity.ShowChatPictureActivity;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wd.android.framework.R;

public class ChatManager {

	/**
	 * Each constant carries the exact string stored with a message, and getMessageEnum maps such a
	 * string back to its constant.
	 */
	public enum MessageEnum {
		TEXT("text"), IMAGE("image"), VOICE("voice"), LINK("link"), NEWS("news"), ROOM(
				"room");

		private final String value;

		MessageEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Each value is the stored chat-type string, and the static getChatType reverses it so callers
	 * without an instance can use it.
	 */
	public enum ChatTypeEnum {
		SINGLE("single"), GROUP("group"), SERVER("server"), BUSINESS("business");

		private final String value;

		ChatTypeEnum(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * These strings are written into a message map's "state" entry, and getMessageState reads them
	 * back.
	 */
	public enum MessageState {
		NOT_SEND("not_send"), SEND_SUCCESS("send_success"), SEND_FAIL(
				"send_fail");

		private final String value;

		MessageState(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/** 上下文的环境 */
	private Context mContext;

	/**
	 * Created on first playback and reused afterwards, so only one voice message can sound at a
	 * time.
	 */
	private MediaPlayer mediaPlayer = null;
	/**
	 * Holds the audioState position of the last row started, and -1 means nothing has played yet.
	 */
	private int ifPlayingIndex = -1;
	/**
	 * Set true after start() succeeds, and cleared on completion, on a second tap of the same row,
	 * or by stopVoicePlay.
	 */
	private boolean currentPlayState;
	/**
	 * Keeps the last dialog built so delMessage can close it after a delete.
	 */
	private Dialog alertDialog = null;
	private float density;
	private DisplayMetrics displayMetrics;

	public ChatManager(Context mContext) {
		this.mContext = mContext;
		// Casting to Activity throws ClassCastException for any other Context, and the density
		// read here drives setImage and showVoiceLenth.
		this.displayMetrics = new DisplayMetrics();
		((Activity) mContext).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
		this.density = displayMetrics.density;
	}

	/**
	 * Comparing against the literal makes null safe, and null or any unknown type falls back to
	 * TEXT.
	 */
	public MessageEnum getMessageEnum(String msgType) {

		/** 消息类型枚举 */
		MessageEnum messageType = MessageEnum.TEXT;
		if ("text".equals(msgType))
			messageType = MessageEnum.TEXT;
		else if ("image".equals(msgType))
			messageType = MessageEnum.IMAGE;
		else if ("voice".equals(msgType))
			messageType = MessageEnum.VOICE;
		else if ("link".equals(msgType))
			messageType = MessageEnum.LINK;
		else if ("news".equals(msgType))
			messageType = MessageEnum.NEWS;
		else if ("room".equals(msgType))
			messageType = MessageEnum.ROOM;

		return messageType;
	}

	public static ChatTypeEnum getChatType(String chatType) {

		/** 聊天类型枚举 */
		ChatTypeEnum messageType = ChatTypeEnum.SINGLE;
		// Unknown or null input yields SINGLE.
		if ("single".equals(chatType))
			messageType = ChatTypeEnum.SINGLE;
		else if ("group".equals(chatType))
			messageType = ChatTypeEnum.GROUP;
		else if ("server".equals(chatType))
			messageType = ChatTypeEnum.SERVER;
		else if ("business".equals(chatType))
			messageType = ChatTypeEnum.BUSINESS;

		return messageType;
	}

	public MessageState getMessageState(String msgState) {

		/** 消息状态枚举 */
		MessageState messageState = MessageState.NOT_SEND;
		// Unknown or null input yields NOT_SEND, which getDialogItems then treats as a
		// not-yet-sent message.
		if ("not_send".equals(msgState))
			messageState = MessageState.NOT_SEND;
		else if ("send_success".equals(msgState))
			messageState = MessageState.SEND_SUCCESS;
		else if ("send_fail".equals(msgState))
			messageState = MessageState.SEND_FAIL;

		return messageState;
	}

	/**
	 * 跳转到用户资料
	 * 
	 * @param mContext
	 * @param memberId
	 */
	public void showContactDetail(Context mContext, String memberId) {
		Map<String, String> userMap = ContactsDB.getInstance(mContext)
				.selectContactBymemberId(memberId);
		// A locally known contact opens the detail screen with its full stored row, and otherwise
		// the screen gets only the memberId.
		if (userMap == null || userMap.isEmpty()) {
			Map<String, String> memberMap = ObjectFactory.newHashMap();
			memberMap.put("memberId", memberId);
			IntentUtil.startActivity(mContext, ContactDetailActivity.class,
					memberMap);
		} else {
			IntentUtil.startActivity(mContext, ContactDetailActivity.class,
					userMap);
		}
	}

	/**
	 * 复制消息到剪切板
	 * 
	 * @param content
	 * @param context
	 */
	public void copyTexts(String content, Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text is trimmed before copying, and a null content throws NullPointerException here.
		cmb.setText(content.trim());
	}

	/**
	 * 跳转到图片浏览界面
	 * 
	 * @param mContext
	 * @param propertyMap
	 * @param imageUrl
	 */
	public void showNormalAlert(Context mContext,
			Map<String, Object> propertyMap, String imageUrl) {
		// This writes "url" into the caller's own map, so the map must be mutable and keeps the
		// entry afterwards.
		propertyMap.put("url", imageUrl);
		IntentUtil.startActivity(mContext, ShowChatPictureActivity.class,
				propertyMap);
	}

	/**
	 * @param contentMap
	 * @return
	 */
	public String setJsonContent(Map<String, String> contentMap) {
		JSONObject json = new JSONObject();
		Set<String> keys = contentMap.keySet();
		// Every key is copied into one flat JSON object with its value read through
		// MapUtil.getString.
		for (String key : keys) {
			json.put(key, MapUtil.getString(contentMap, key));
		}
		return json.toJSONString();
	}

	/**
	 * @param token
	 * @param name
	 * @param voiceTime
	 * @param filesize
	 * @param locapath
	 * @return
	 */
	public String setAudioContent(String token, String name, String voiceTime,
			long filesize, String locapath) {
		JSONObject json = new JSONObject();
		json.put("token", token);
		json.put("name", name);
		// "size" is written as a JSON number, while "duration" stays the string it was given.
		json.put("size", filesize);
		json.put("duration", voiceTime);
		json.put("locapath", locapath);
		return json.toJSONString();
	}

	public void showVoiceLenth(TextView audioLenControll, String mVoiceTime) {
		// A non-numeric duration throws NumberFormatException. Durations up to 5 or above 60 leave
		// the view's text unchanged. For example, 15 seconds on a density-2 screen falls in the
		// 11–20 band and takes the middle string of the longer set.
		int voicet = Integer.parseInt(mVoiceTime);
		if (density <= 1) {
			if (voicet > 5) {
				if (voicet <= 10) {
					audioLenControll.setText("------------");
				} else if (voicet <= 20) {
					audioLenControll.setText("----------------");
				} else if (voicet <= 60) {
					audioLenControll.setText("--------------------");
				}
			}
		} else {
			if (voicet > 5) {
				if (voicet <= 10) {
					audioLenControll.setText("------------------");
				} else if (voicet <= 20) {
					audioLenControll.setText("------------------------");
				} else if (voicet <= 60) {
					audioLenControll.setText("------------------------------");
				}
			}
		}

	}

	/**
	 * @param senderId
	 *            发送者的id
	 * @param userId
	 *            用户当前的id
	 * @return
	 */
	public boolean isSendMsg(String senderId, String userId) {
		// Throws NullPointerException if senderId is null, but a null userId just yields false.
		return senderId.equals(userId);
	}

	/**
	 * 长按消息，触发对消息的操作
	 * 
	 * @param messageType
	 * @param chatList
	 * @param chatType
	 * @param currentIndex
	 * @param chatAdapter
	 * @return
	 */
	public Dialog commonAlertDialog(MessageEnum messageType,
			List<Map<String, Object>> chatList, int currentIndex,
			BaseAdapter chatAdapter, ChatTypeEnum chatType, boolean isSender) {
		// The row's "state" decides whether resend items appear, and a missing state counts as
		// NOT_SEND.
		String msgState = MapUtil.getString(chatList.get(currentIndex), "state");
		MessageState messageState = getMessageState(msgState);
		// 根据消息类型布局不同的item
		String[] items = getDialogItems(messageState, messageType, chatType,
				isSender);
		// 消息长按对话框标题
		String dialogTitle = mContext.getResources().getString(R.string.app_name);
		// 添加对话框消息被点击事件
		DialogInterface.OnClickListener onClickListener = getDialogOnClickListener(messageType,
				chatList, currentIndex, chatAdapter, chatType, isSender);
		// 构建对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
				.setTitle(dialogTitle).setCancelable(true)
				.setItems(items, onClickListener);

		// Stored in the field before returning so a later delete click can dismiss this same
		// dialog.
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);

		return alertDialog;
	}

	/**
	 * 实现消息移除
	 * 
	 * @param chatList
	 * @param currentIndex
	 * @param chatAdapter
	 */
	private void delMessage(List<Map<String, Object>> chatList,
			int currentIndex, BaseAdapter chatAdapter, ChatTypeEnum chatType) {
		String messageId = MapUtil.getString(chatList.get(currentIndex),
				"messageId");
		// The message is removed from both the single and group tables by messageId, whatever
		// chatType is.
		MyDataBase.getInstance(mContext).deleteSingleChat(messageId);
		MyDataBase.getInstance(mContext).deleteGroupChat(messageId);
		// remove(int) shifts later rows up, so other open listeners holding old indexes would then
		// point at different rows.
		chatList.remove(currentIndex); // 从列表中移除
		chatAdapter.notifyDataSetChanged(); // 更新视图
		alertDialog.dismiss(); // 关闭对话框
	}

	public DialogInterface.OnClickListener getDialogOnClickListener(
			final MessageEnum messageType,
			final List<Map<String, Object>> chatList, final int currentIndex,
			final BaseAdapter chatAdapter, final ChatTypeEnum chatType,
			final boolean isSender) {
		// The row is captured when the listener is built, so copy and @mention read that map even
		// if the list changes later.
		final Map<String, Object> messageMap = chatList.get(currentIndex);
		DialogInterface.OnClickListener dislogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int which) {

				/**
				 * 别人长按文本消息的对话框操作
				 */
				if (messageType == MessageEnum.TEXT && !isSender) {
					// For others' text, position 0 copies and position 1 inserts an @mention,
					// which only happens in group chat and requires the context to be a
					// GroupChatActivity.
					if (which == 0) {
						// 复制消息内容
						String content = MapUtil.getString(messageMap,
								"content");
						copyTexts(content, mContext);
					} else if (which == 1 && ChatTypeEnum.GROUP == chatType) { // 实现@群成员功能
						String atMember = MapUtil.getString(messageMap,
								"senderName");
						((GroupChatActivity) mContext)
								.setAtMember("@" + atMember + " ");
					}
				}
				/**
				 * 自己长按文本消息的对话框操作
				 */
				else if (messageType == MessageEnum.TEXT && isSender) {
					// Sender text positions are 0 copy, 1 delete and 2 resend, matching the
					// three-entry array getDialogItems gives to failed text.
					if (which == 1) { // 实现消息移除
						delMessage(chatList, currentIndex, chatAdapter,
								chatType);
					} else if (which == 0) {
						// 复制消息内容
						String content = MapUtil.getString(messageMap,
								"content");
						copyTexts(content, mContext);
					} else if (which == 2) { // 重发文本消息
						// Resend here only flips the row's state back to NOT_SEND and redraws the
						// list.
						chatList.get(currentIndex).put("state",
								MessageState.NOT_SEND.getValue());
						chatAdapter.notifyDataSetChanged();
					}
				}
				/**
				 * 自己长按图片消息的对话框操作
				 */
				else if (messageType == MessageEnum.IMAGE && isSender) {
					// For the sender's images and voice, 0 deletes and 1 resends, so the one-item
					// delete list used when not failed can only reach delete.
					if (which == 0) { // 消息移除
						delMessage(chatList, currentIndex, chatAdapter,
								chatType);
					} else if (which == 1) { // 重发图片消息
						chatList.get(currentIndex).put("state",
								MessageState.NOT_SEND.getValue());
						chatAdapter.notifyDataSetChanged();
					}
				}
				/**
				 * 自己长按语音消息的对话框操作
				 */
				else if (messageType == MessageEnum.VOICE && isSender) {
					if (which == 0) { // 消息移除
						delMessage(chatList, currentIndex, chatAdapter,
								chatType);
					} else if (which == 1) { // 重发语音消息
						chatList.get(currentIndex).put("state",
								MessageState.NOT_SEND.getValue());
						chatAdapter.notifyDataSetChanged();
					}
				}

			}
		};

		return dislogClickListener;
	}

	/**
	 * 获取dialog的item数组
	 * 
	 * @param msgState
	 *            消息发送状态
	 * @param messageType
	 *            消息类型
	 * @param chatType
	 *            聊天类型
	 * @param isSender
	 *            是否是发送方
	 * @return
	 */
	private String[] getDialogItems(MessageState msgState,
			MessageEnum messageType, ChatTypeEnum chatType, boolean isSender) {
		// Any case not matched below falls through to message_copy_del. That includes the sender's
		// own text in NOT_SEND state.
		if (messageType == MessageEnum.TEXT && isSender) { // 发方的文本消息
			// 如果失败显示重发
			if (msgState == MessageState.SEND_FAIL) {
				return mContext.getResources().getStringArray(
						com.jalravel.umsapp.aphone.appid1.R.array.message_copy_del_send);
			} else if (msgState == MessageState.SEND_SUCCESS) {
				return mContext.getResources().getStringArray(
						com.jalravel.umsapp.aphone.appid1.R.array.message_copy);
			}
		} else if (messageType == MessageEnum.TEXT && !isSender) {
			if (ChatTypeEnum.SINGLE == chatType) {
				return mContext.getResources().getStringArray(
						com.jalravel.umsapp.aphone.appid1.R.array.message_copy);
			} else if (ChatTypeEnum.GROUP == chatType) {
				return mContext.getResources().getStringArray(
						com.jalravel.umsapp.aphone.appid1.R.array.message_copy_at);
			}
		} else if (messageType == MessageEnum.IMAGE && isSender) {
			// 如果失败显示重发
			if (msgState == MessageState.SEND_FAIL) {
				return mContext.getResources().getStringArray(
						com.jalravel.umsapp.aphone.appid1.R.array.message_del_send);
			}
			// 否则只显示删除（点击处理中0为删除）
			return new String[] { mContext.getResources().getString(
					com.jalravel.umsapp.aphone.appid1.R.string.del) };
		} else if (messageType == MessageEnum.VOICE && isSender) {
			// 如果失败显示重发
			if (msgState == MessageState.SEND_FAIL) {
				return mContext.getResources().getStringArray(
						com.jalravel.umsapp.aphone.appid1.R.array.message_del_send);
			}
			// 否则只显示删除（点击处理中0为删除）
			return new String[] { mContext.getResources().getString(
					com.jalravel.umsapp.aphone.appid1.R.string.del) };
		}
		return mContext.getResources().getStringArray(
				com.jalravel.umsapp.aphone.appid1.R.array.message_copy_del);
	}

	/**
	 * 播放音频
	 * 
	 * @param messageMap
	 * @param audioState
	 * @param url
	 * @param index
	 * @param chatAdapter
	 */
	public void playAudio(final Map<String, Object> messageMap,
			final List<Integer> audioState, String url, final int index,
			final BaseAdapter chatAdapter) {
		// Does nothing when audioState is empty or the url is null or empty.
		if (!audioState.isEmpty() && url != null && !"".equals(url)) {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
			}

			// 点击同一个索引处
			if (ifPlayingIndex == index && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				currentPlayState = false;
				audioState.set(index, 0);
				chatAdapter.notifyDataSetChanged();
			} else {
				// Stops any earlier playback before switching, and the flag is cleared even if the
				// player already finished.
				if (currentPlayState) { // 停止上一个的播放状态
					if (mediaPlayer.isPlaying()) {
						mediaPlayer.stop();
						currentPlayState = false;
						audioState.set(ifPlayingIndex, 0);
					} else {
						currentPlayState = false;
					}
				}
				// Clears the previous row's icon whether or not it was still playing.
				if (ifPlayingIndex != -1) {
					audioState.set(ifPlayingIndex, 0);
				}
				// index must be inside audioState or set throws IndexOutOfBoundsException.
				audioState.set(index, 1);
				chatAdapter.notifyDataSetChanged();
				ifPlayingIndex = index;
				// reset() returns the player to its idle state, which setDataSource requires after
				// an earlier stop or playback.
				mediaPlayer.reset();
				try {
					mediaPlayer.setDataSource(url);
					// prepare() is synchronous, so a remote url blocks the calling thread until it
					// is buffered.
					mediaPlayer.prepare();
					mediaPlayer.start();
					// 同步已读消息
					syncVisitedMsg(messageMap);
					currentPlayState = true;
					mediaPlayer
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

								@Override
								public void onCompletion(MediaPlayer mp) {
									// The currentPlayState guard skips redraws if the flag was
									// already cleared, and the size check covers a list that
									// shrank during playback.
									if (currentPlayState) {
										currentPlayState = false;
										if (audioState.size() > index) {
											audioState.set(index, 0);
										}
										chatAdapter.notifyDataSetChanged();
									}
								}
							});
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 同步已读消息请求的回调，不做处理
	 */
	private HttpHandler messageHandler = new HttpHandler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	/**
	 * 同步已读消息
	 * 
	 * @param messageMap
	 */
	private void syncVisitedMsg(Map<String, Object> messageMap) {
		Map<String, String> paramsMap = ObjectFactory.newHashMap();
		paramsMap.put("messageId", MapUtil.getString(messageMap, "messageId"));
		// The endpoint is looked up by key in UrlData, and only the messageId is posted.
		String messageVisitedUrl = (String) UrlData.getUrlData().get(
				"api_0022");
		HttpAsyncTask task = TaskFactory.createTask(messageHandler,
				messageVisitedUrl, paramsMap);
		HttpController.getInstance().execute(task);
	}

	/**
	 * @param displayMetrics
	 * @param imageHeight
	 * @param imageWidth
	 * @param imageView
	 * @param isRight
	 */
	public void setImage(DisplayMetrics displayMetrics,
			int imageHeight, int imageWidth, ImageView imageView, boolean isRight) {
		// A zero width would divide by zero below, so the view is left unchanged.
		if (imageWidth == 0) {
			return;
		}
		int mInitWidth;
		int mInitHeight;
		// Portrait or square images are 90dp wide and landscape images 120dp wide, with height
		// kept in proportion. For example, density 2 and a 100x200 image give 180x360, while
		// 300x150 gives 240x120.
		if (imageWidth <= imageHeight) {
			mInitWidth = (int) (density * 90);
			mInitHeight = (int) ((density * 90) * imageHeight / imageWidth);
		} else {
			mInitWidth = (int) (density * 120);
			mInitHeight = (int) ((density * 120) * imageHeight / imageWidth);
		}
		initImageParam(mInitWidth, mInitHeight, imageView, isRight);
	}

	private void initImageParam(int mImgWidth, int mImgHeight, View view,
			boolean isRight) {

		// The view's layout params must be FrameLayout.LayoutParams, or the cast throws
		// ClassCastException.
		FrameLayout.LayoutParams para = (FrameLayout.LayoutParams) view
				.getLayoutParams();
		para.height = mImgHeight;
		para.width = mImgWidth;
		if (isRight) {
			para.gravity = Gravity.RIGHT;
		} else {
			para.gravity = Gravity.LEFT;
		}
		// The padding is 10 raw pixels and is not scaled by density.
		view.setPadding(10, 10, 10, 10);
		view.setLayoutParams(para);

	}

	/**
	 * 用来判断当前是否在播音动
	 * 
	 * @return
	 */
	public boolean isVoicePlaying() {
		// Reports only this manager's flag, which a finished or stopped clip has cleared.
		return currentPlayState;
	}

	/**
	 * 停止当前的语音播放
	 */
	public void stopVoicePlay() {
		// The player is stopped without reset, and playAudio's reset() prepares it for the next
		// clip. ifPlayingIndex and the row flags are left as they were.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			currentPlayState = false;
		}
	}

}
