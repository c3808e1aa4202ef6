/*
 * Binds a ListView to a list of chat message maps and also drives the sending of the user's own
 * messages as their rows are bound. Each row gets one of three layouts: a room notice, an incoming
 * bubble on the left, or an outgoing bubble on the right. When getView meets an outgoing row still
 * in NOT_SEND, an image or voice file goes first through UploadUtil, whose handler hands the
 * result to imgHandler or handlerVoice; those put the uploaded url into the content and call
 * sendMessages. Text rows, and files that are already uploaded, go straight to sendMessages, and
 * SendMessageHandler then replaces the row or marks it failed and writes it to MyDataBase.
 * chatList, imageState and audioState are read and changed by position together, so every add or
 * remove on one must be matched on the other two.
 */
package com.android.app.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.AudioFileLoader;
import com.android.app.manager.AvastarManager;
import com.android.app.manager.ChatManager;
import com.android.app.manager.ChatManager.ChatTypeEnum;
import com.android.app.manager.ChatManager.MessageEnum;
import com.android.app.manager.ChatManager.MessageState;
import com.android.app.manager.UserInfoManager;
import com.android.app.manager.image.ImageUtils;
import com.android.app.ui.view.CircleImageView;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.custom.util.StringUtil;
import com.android.custom.util.UploadUtil;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatAdapter extends BaseAdapter{
	/**
	 * The caller's own list, kept by reference. SendMessageHandler appends server copies to it and
	 * removes pending rows from it, so the caller sees those changes too.
	 */
	private List<Map<String,Object>> chatList;
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Supplies the chat "type" and the per-row lists "audioState", "imageState" and "imageList".
	 * It is also handed to showNormalAlert when an image is tapped.
	 */
	private Map<String,Object> propertyMap;
	private AvastarManager avastarManager;
	/**
	 * The signed-in user's id. isSendMsg compares it with each message's senderId to decide
	 * between the right-hand (sent) and left-hand (received) layout.
	 */
	private String memberId;
	private String msgtype;
	private ChatTypeEnum chatType;
	private MyDataBase mDataBase;
	private DisplayMetrics displayMetrics;
	/**
	 * One flag per chatList position. 0 shows the static speaker icon; any other value shows the
	 * frame animation. SendMessageHandler adds and removes entries in step with chatList.
	 */
	private List<Integer> audioState;
	/**
	 * One upload flag per chatList position, used for both image and voice rows. 0 means the file
	 * still has to be uploaded. It is set to 1 once a url or token exists or an upload starts, and
	 * it goes back to 0 after a failed send so a resend uploads again.
	 */
	private List<Integer> imageState;
	/**
	 * Urls of images being sent, newest first. sendMessages inserts a url only if it is not
	 * already present.
	 */
	private List<String> imageUrls;
	/**
	 * Audio locations keyed by row position. The map is handed to each AudioFileLoader together
	 * with the position, and the entry is read again at tap time for playAudio.
	 */
	private Map<Integer,String> audioUrls;
	private ChatManager chatManager;
	/**
	 * Lets the anonymous listeners pass the adapter itself to ChatManager dialogs and playback.
	 */
	private ChatAdapter chatAdapter;
	/**
	 * The errcode value counted as success, both in upload results and in send results.
	 */
	private final String  HTTP_OK="0";
	/**
	 * msg.what codes from the upload handlers. UPLOAD_FILE_FALSE is acted on only by handlerVoice.
	 */
	private final int UPLOAD_FILE_DONE =  2; //上传结束
	private final int UPLOAD_FILE_FALSE = 3;
	/**
	 * Must match the three IMsgViewType values 0..2, because ListView needs every view type below
	 * this count.
	 */
	private static final int ITEMCOUNT = 3;
	/**
	 * Row position that imgHandler reads the upload result for. voiceIndex plays the same role for
	 * handlerVoice.
	 */
	private int imgIndex = 0;
	private int voiceIndex=0;
	/**
	 * messageIds whose send request is in flight. Entries are added in sendMessages and removed by
	 * SendMessageHandler.
	 */
	private List<String> isSending;
	/**
	 * View type ids returned by getItemViewType. They keep recycled views matched to the right
	 * layout.
	 */
	public interface IMsgViewType{
		int IMVT_COM_MSG = 0;
		int IMVT_TO_MSG = 1;
		int IMVT_ROOM_MSG = 2;
	}

	/**
	 * Takes the shared lists from propertyMap as they are, without copying them. The caller must
	 * therefore provide audioState and imageState with one entry per chatList row before the first
	 * getView.
	 */
	public ChatAdapter(Context context,
			List<Map<String,Object>> chatList,
			Map<String,Object> propertyMap) {
		super();
		chatAdapter = this;
		chatManager = new ChatManager(context);
		mContext = context;
		this.chatList = chatList;
		this.propertyMap = propertyMap;
		mInflater = LayoutInflater.from(mContext);
		avastarManager = new AvastarManager();
		this.memberId = MapUtil
				.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
		this.msgtype = MapUtil.getString(propertyMap, "type");
		this.chatType = ChatManager.getChatType(msgtype);
		mDataBase = MyDataBase.getInstance(mContext);
		displayMetrics = context.getResources().getDisplayMetrics();
		audioState = MapUtil.getList(propertyMap, "audioState");
		imageState = MapUtil.getList(propertyMap, "imageState");
		imageUrls = MapUtil.getList(propertyMap, "imageList");
		audioUrls = ObjectFactory.newHashMap();
		isSending = ObjectFactory.newArrayList();
	}

	@Override
	public int getCount() {
		// A null list shows as empty. Every other method assumes chatList is non-null.
		return this.chatList == null ? 0:chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return chatList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		int viewType = IMsgViewType.IMVT_COM_MSG;
		Map<String,Object> messageOhterMap = chatList.get(position);
		String msgType = MapUtil.getString(messageOhterMap, "messageType");
		MessageEnum messageType = chatManager.getMessageEnum(msgType);
		if(messageType == MessageEnum.ROOM){
			viewType = IMsgViewType.IMVT_ROOM_MSG;
		}else{
			String fromId = MapUtil.getString(messageOhterMap, "senderId");
			boolean isSendMessage = chatManager.isSendMsg(fromId, memberId);
			if(isSendMessage){
				viewType = IMsgViewType.IMVT_TO_MSG;
			}
		}
		return viewType;
	}


	@Override
	public int getViewTypeCount() {
		return ITEMCOUNT;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String,Object> messageOhterMap = chatList.get(position);
		final String fromId = MapUtil.getString(messageOhterMap, "senderId");
		final boolean isSendMessage = chatManager.isSendMsg(fromId, memberId);
		int msgType = getItemViewType(position);
		// Room notices use a separate layout with only a time header and the text.
		if (msgType==IMsgViewType.IMVT_ROOM_MSG) {
			RoomViewHolder roomviewHolder=null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.a_chat_room, null);
				roomviewHolder = new RoomViewHolder();
				roomviewHolder.roomMessage = (TextView)convertView.findViewById(R.id.room_message);
				roomviewHolder.roomTime = (TextView)convertView.findViewById(R.id.room_time);
				convertView.setTag(roomviewHolder);
	        } else {
	        	roomviewHolder = (RoomViewHolder) convertView.getTag();
	        }
			Map<String, Object> messageMap = chatList.get(position);
			// When StringUtil.isInPreMinute is true for this position the time header is hidden.
			// Otherwise sentTime is formatted by getChatTime.
			if(StringUtil.isInPreMinute(chatList, position)){
				roomviewHolder.roomTime.setVisibility(View.GONE);
			}else{
				roomviewHolder.roomTime.setVisibility(View.VISIBLE);
				long sendTime = MapUtil.getLong(messageMap, "sentTime");
				roomviewHolder.roomTime.setText(StringUtil.getChatTime(sendTime));
			}
			String roomMsgContent = MapUtil.getString(messageMap, "content");
			roomviewHolder.roomMessage.setText(roomMsgContent);
		}else{
			ChatViewHolder viewHolder;
			if (convertView == null) {
				// The inflated layout depends on direction. Because direction is part of the view
				// type, a recycled view for this row already has the same layout.
				if(isSendMessage) {
					convertView = mInflater.inflate(R.layout.a_chat_right, null);
				} else {
					convertView = mInflater.inflate(R.layout.a_chat_left, null);
				}	
				viewHolder = new ChatViewHolder();
				viewHolder.conversationTime = (TextView)convertView.findViewById(R.id.conversation_time);
				
				viewHolder.avastarNameLayout = (RelativeLayout)convertView.findViewById(R.id.avastar_name_layout);
				viewHolder.userAvastar = (CircleImageView)convertView.findViewById(R.id.user_avastar);
				viewHolder.sendName = (TextView)convertView.findViewById(R.id.send_name);
				
				viewHolder.contentLayout = (FrameLayout)convertView.findViewById(R.id.message_content_layout);
				viewHolder.contentText = (TextView)convertView.findViewById(R.id.content_text);
				
				viewHolder.sendFailInfo = (TextView)convertView.findViewById(R.id.send_fail_info);
				viewHolder.alertInfo = (ImageView)convertView.findViewById(R.id.alert_info);
				
				viewHolder.imageDisplay = (ImageView)convertView.findViewById(R.id.image_display);
				
				viewHolder.msgSongIcon = (ImageView)convertView.findViewById(R.id.msg_song_icon);
				viewHolder.audioStatus = (TextView)convertView.findViewById(R.id.audio_status);
				
				viewHolder.imgLoadIcon = (ProgressBar)convertView.findViewById(R.id.img_load_icon);
				viewHolder.voiceDuration = (TextView)convertView.findViewById(R.id.voice_duration);
				viewHolder.voiceNoread= (ImageView)convertView.findViewById(R.id.voice_noread_tips);
				viewHolder.audioLenControll = (TextView)convertView.findViewById(R.id.audio_len_controll);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChatViewHolder)convertView.getTag();
			}
			
			final Map<String, Object> messageMap = chatList.get(position);
			String type = MapUtil.getString(messageMap, "messageType");
			final MessageEnum messageType = chatManager.getMessageEnum(type);
			
			//设置会话时间
			if(StringUtil.isInPreMinute(chatList, position)){
				viewHolder.conversationTime.setVisibility(View.GONE);
			}else{
				viewHolder.conversationTime.setVisibility(View.VISIBLE);
				long sendTime = MapUtil.getLong(messageMap, "sentTime");
				viewHolder.conversationTime.setText(StringUtil.getChatTime(sendTime));
			}
			
			//重置内容区域的点击事件
			viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
			viewHolder.contentLayout.setOnLongClickListener(null);
			viewHolder.imageDisplay.setOnLongClickListener(null);
			//设置头像
			avastarManager.setChatAvastar(viewHolder.userAvastar, messageMap);
			viewHolder.userAvastar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					chatManager.showContactDetail(mContext, fromId);
				}
			});
			//发送者名称
			String sendName = MapUtil.getString(messageMap, "senderName");
			viewHolder.sendName.setText(sendName);
			// Clears the voice-only widgets first. Only the voice branches turn them back on.
			viewHolder.voiceNoread.setVisibility(View.GONE);
			viewHolder.audioStatus.setVisibility(View.GONE);
			viewHolder.audioLenControll.setText("");
			
			/**
			 * 设置显示样式
			 */
			if(isSendMessage){
				// The progress spinner starts hidden for outgoing rows. The NOT_SEND branches
				// below show it again.
				viewHolder.imgLoadIcon.setVisibility(View.GONE);
				viewHolder.contentLayout.setBackgroundResource(R.drawable.dialog_rightbox);
				if(messageType==MessageEnum.IMAGE){
					viewHolder.imageDisplay.setVisibility(View.VISIBLE);
					viewHolder.contentText.setVisibility(View.GONE);
				}else{
					viewHolder.imageDisplay.setVisibility(View.GONE);
					
				}
				if(messageType==MessageEnum.VOICE){
					viewHolder.msgSongIcon.setVisibility(View.VISIBLE);
					viewHolder.voiceDuration.setVisibility(View.VISIBLE);
					viewHolder.contentText.setVisibility(View.GONE);
				}else{
					viewHolder.msgSongIcon.setVisibility(View.GONE);
					viewHolder.voiceDuration.setVisibility(View.GONE);
				}
			}else{
				viewHolder.contentLayout.setBackgroundResource(R.drawable.dialog_leftbox);
				if(messageType==MessageEnum.IMAGE){
					viewHolder.imageDisplay.setVisibility(View.VISIBLE);
					viewHolder.contentText.setVisibility(View.GONE);
				}else{
					viewHolder.imageDisplay.setVisibility(View.GONE);
					
				}
				if(messageType==MessageEnum.VOICE){
					viewHolder.msgSongIcon.setVisibility(View.VISIBLE);
					viewHolder.voiceDuration.setVisibility(View.VISIBLE);
					viewHolder.contentText.setVisibility(View.GONE);
				}else{
					viewHolder.msgSongIcon.setVisibility(View.GONE);
					viewHolder.voiceDuration.setVisibility(View.GONE);
					
				}
			}
			
			// Outgoing text is driven by its state. NOT_SEND shows the spinner and sends;
			// SEND_SUCCESS and SEND_FAIL get a long-press dialog, with the fail markers for
			// SEND_FAIL. Only SINGLE and GROUP chat types are handled.
			if(messageType==MessageEnum.TEXT&&isSendMessage){
				//文本
				viewHolder.contentText.setVisibility(View.VISIBLE);
				String content = MapUtil.getString(messageMap, "content");
				viewHolder.contentText.setText(content);
				viewHolder.sendFailInfo.setVisibility(View.GONE);
				viewHolder.alertInfo.setVisibility(View.GONE);
				String state = MapUtil.getString(messageMap, "state");
				MessageState txtState = chatManager.getMessageState(state);
				if(ChatTypeEnum.SINGLE ==chatType){
					if(MessageState.NOT_SEND == txtState){
						viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
						// Safe to reach on every rebind: sendMessages skips a messageId that is
						// already in isSending.
						sendMessages(position, chatList.get(position));
					}else if(MessageState.SEND_SUCCESS == txtState||MessageState.SEND_FAIL == txtState){
						if(MessageState.SEND_FAIL == txtState){
							viewHolder.alertInfo.setVisibility(View.VISIBLE);
							viewHolder.sendFailInfo.setVisibility(View.VISIBLE);
						}
						
						// The trailing true tells commonAlertDialog that the message is the user's
						// own. Incoming rows pass false.
						viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								chatManager.commonAlertDialog(messageType,chatList, position, chatAdapter, chatType, true).show();
								return false;
							}
						});
					}
				}else if(ChatTypeEnum.GROUP ==chatType){
					if(MessageState.NOT_SEND == txtState){
						viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
						sendMessages(position, messageMap);
					}else if(MessageState.SEND_SUCCESS == txtState||MessageState.SEND_FAIL == txtState){
						if(MessageState.SEND_FAIL == txtState){
							setSendFailInfo(viewHolder.alertInfo, viewHolder.sendFailInfo);
						}
						viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								chatManager.commonAlertDialog(messageType,chatList, position, chatAdapter, chatType, true).show();
								return false;
							}
						});
					}
				}
			}else if(messageType==MessageEnum.TEXT&&!isSendMessage){
				// Incoming text never has a send state, so the spinner and fail markers are simply
				// hidden.
				viewHolder.imgLoadIcon.setVisibility(View.GONE);
				viewHolder.sendFailInfo.setVisibility(View.GONE);
				viewHolder.alertInfo.setVisibility(View.GONE);
				viewHolder.contentText.setVisibility(View.VISIBLE);
				String content = MapUtil.getString(messageMap, "content");
				viewHolder.contentText.setText(content);
				viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						chatManager.commonAlertDialog(messageType,chatList, position, chatAdapter, chatType, false).show();
						return false;
					}
				});
			}else if(messageType==MessageEnum.IMAGE&&isSendMessage){
				viewHolder.sendFailInfo.setVisibility(View.GONE);
				viewHolder.alertInfo.setVisibility(View.GONE);
				// Image content is a JSON string holding url, picLocalPath, height and width. A
				// non-empty url means the file is already on the server, so its flag becomes 1 and
				// no further upload starts.
				String strContent = MapUtil.getString(messageMap, "content");
				Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
				String image = MapUtil.getString(contentMap, "url");
				String picPath = MapUtil.getString(contentMap, "picLocalPath");
				int imageHeight = MapUtil.getInt(contentMap, "height");
				int imageWidth = MapUtil.getInt(contentMap, "width");
				String state = MapUtil.getString(messageMap, "state");
				MessageState imgState = chatManager.getMessageState(state);
				if(!"".equals(image)){
					imageState.set(position, 1);
				}
				if(MessageState.NOT_SEND == imgState){
					viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
					//未上传则先上传图片，已上传则直接发送消息
					if(imageState.get(position)==0){
						// imgIndex holds one position only, and imgHandler reads the message back
						// through it. Each upload's own handler points it at that upload's row
						// again before its result is handled.
						imgIndex = position;
						imageState.set(imgIndex, 1);
						uploadImageFile(imgIndex);
					}else if(!"".equals(image)){
						// Sent only once uploaded: while the upload runs, the row has no url yet.
						sendMessages(position, messageMap);
					}	
					// While the message is pending, the local file is shown as a preview, sized
					// from the stored height and width. The default picture is used when the file
					// cannot be decoded.
					chatManager.setImage(displayMetrics, imageHeight, imageWidth, viewHolder.imageDisplay, true);
					Bitmap bmp = ImageUtils.decodeFile(new  File(picPath));
					if(bmp == null){
						viewHolder.imageDisplay.setImageResource(R.drawable.img_default);
					}else{
						viewHolder.imageDisplay.setImageBitmap(bmp);
					}
				}else if(MessageState.SEND_SUCCESS == imgState||MessageState.SEND_FAIL == imgState){
					// A failed send has no server url to load, so the local file is shown scaled
					// to the screen. Long-pressing it offers the message dialog.
					if(MessageState.SEND_FAIL == imgState){
						setSendFailInfo(viewHolder.alertInfo, viewHolder.sendFailInfo);
						chatManager.setImage(displayMetrics, imageHeight, imageWidth, viewHolder.imageDisplay, true);
						Bitmap bmp = ImageUtils.decodeFile(new File(picPath));
						if(bmp != null){
							Bitmap scalBitmap = ImageUtils.scalBitmap(displayMetrics, bmp);
							viewHolder.imageDisplay.setImageBitmap(scalBitmap);
						}else{
							viewHolder.imageDisplay.setImageResource(R.drawable.img_default);
						}
						
						viewHolder.imageDisplay.setOnLongClickListener(new OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								chatManager.commonAlertDialog(messageType,chatList, position, chatAdapter, chatType, true).show();
								return false;
							}
						});
					}else if(MessageState.SEND_SUCCESS == imgState){
						// A sent image loads from its server url, and tapping it opens the large
						// view through showNormalAlert.
						final String imageUrl = MapUtil.getString(contentMap, "url");
						chatManager.setImage(displayMetrics, imageHeight, imageWidth, viewHolder.imageDisplay, true);
						viewHolder.imageDisplay.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								chatManager.showNormalAlert(mContext, propertyMap, imageUrl);
							}
						});
						MyManager.getAsyncImageManager().loadImage(imageUrl, viewHolder.imageDisplay);
					}
				}
			}else if(messageType==MessageEnum.IMAGE&&!isSendMessage){
				// Incoming images always come from their url. The view is sized from the content's
				// width and height before loading.
				viewHolder.imgLoadIcon.setVisibility(View.GONE);
				viewHolder.sendFailInfo.setVisibility(View.GONE);
				viewHolder.alertInfo.setVisibility(View.GONE);
				String strContent = MapUtil.getString(messageMap, "content");
				Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
				final String image = MapUtil.getString(contentMap, "url");
				int height = MapUtil.getInt(contentMap, "height");
				int width = MapUtil.getInt(contentMap, "width");
				chatManager.setImage(displayMetrics, height, width, viewHolder.imageDisplay, true);
				viewHolder.imageDisplay.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						chatManager.showNormalAlert(mContext, propertyMap, image);
					}
				});
				MyManager.getAsyncImageManager().loadImage(image, viewHolder.imageDisplay);
			}else if(messageType==MessageEnum.VOICE&&isSendMessage){
				viewHolder.sendFailInfo.setVisibility(View.GONE);
				viewHolder.alertInfo.setVisibility(View.GONE);
				//声音右边
				if(audioState.get(position)==0){
					viewHolder.msgSongIcon.setBackgroundResource(R.drawable.song_right_icon);
				}else{
					AnimationDrawable animationDrawableright =(AnimationDrawable)mContext.getResources().getDrawable(R.anim.right_frame);
					viewHolder.msgSongIcon.setBackgroundDrawable(animationDrawableright);
					animationDrawableright.start();
				}
				String state = MapUtil.getString(messageMap, "state");
				MessageState voiceState = chatManager.getMessageState(state);
				String strContent = MapUtil.getString(messageMap, "content");
				Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
				// Voice content carries token, duration and url. A non-empty token counts as
				// uploaded and sets the shared upload flag in imageState, just as a url does for
				// images.
				String voiceToken = StringUtil.getContent(contentMap, "token");
				String voiceTime = StringUtil.getContent(contentMap, "duration");
				chatManager.showVoiceLenth(viewHolder.audioLenControll, voiceTime);
				// The duration text is shown with a ″ mark appended. showVoiceLenth sets the
				// bubble length from the same value.
				viewHolder.voiceDuration.setText(voiceTime+"″");
				if(MessageState.NOT_SEND == voiceState){
					//未上传则先上传语音，已上传则直接发送消息
					viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
					if(!"".equals(voiceToken)){
						imageState.set(position, 1);
					}
					if(imageState.get(position)==0){
						voiceIndex = position;
						imageState.set(voiceIndex, 1);
						uploadVoiceFile(voiceIndex);
					}else if(!"".equals(voiceToken)){
						// Not while its upload runs; the upload's handler sends it.
						sendMessages(position, messageMap);
					}	
				}else if(MessageState.SEND_SUCCESS == voiceState||MessageState.SEND_FAIL == voiceState){
					if(MessageState.SEND_FAIL == voiceState){
						setSendFailInfo(viewHolder.alertInfo, viewHolder.sendFailInfo);
						viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {
							
							@Override
							public boolean onLongClick(View v) {
								chatManager.commonAlertDialog(messageType,chatList, position, chatAdapter, chatType, true).show();
								return false;
							}
						});
					}else{
						// Once sent, the file is fetched through AudioFileLoader for this
						// position. The click reads audioUrls at tap time, so it picks up whatever
						// the loader has stored by then.
						final String audioUrl = MapUtil.getString(contentMap, "url");
						AudioFileLoader audioLoader = new AudioFileLoader(mContext, viewHolder.msgSongIcon, viewHolder.audioStatus, audioUrls, position);
						audioLoader.LoadImage(audioUrl);
						viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								chatManager.playAudio(messageMap, audioState, audioUrls.get(position), position,chatAdapter);
							}
						});
					}
				}
			}else if(messageType==MessageEnum.VOICE&&!isSendMessage){
				// Incoming voice rows show their duration and bubble length straight away,
				// whatever their state.
				viewHolder.imgLoadIcon.setVisibility(View.GONE);
				viewHolder.sendFailInfo.setVisibility(View.GONE);
				viewHolder.alertInfo.setVisibility(View.GONE);
				String strContent = MapUtil.getString(messageMap, "content");
				final Map<String, Object> contentMap = JSON.parseObject(strContent,
						Map.class);
				final String voiceTime = StringUtil.getContent(contentMap, "duration");
				viewHolder.voiceDuration.setVisibility(View.VISIBLE);
				viewHolder.voiceDuration.setText(voiceTime+"″");
				chatManager.showVoiceLenth(viewHolder.audioLenControll, voiceTime);
				String audioUrl = MapUtil.getString(contentMap, "url");
				
				if(audioState.get(position)==0){
					viewHolder.msgSongIcon.setBackgroundResource(R.drawable.song_left_icon);
				}else{
					AnimationDrawable animationDrawableleft =(AnimationDrawable)mContext.getResources().getDrawable(R.anim.left_frame);
					viewHolder.msgSongIcon.setBackgroundDrawable(animationDrawableleft);
					animationDrawableleft.start();
				}
				
				String visited = MapUtil.getString(contentMap, "visited");
				// The unread dot shows only while the content's visited value is the string
				// "false".
				if("false".equals(visited)){
					viewHolder.voiceNoread.setVisibility(View.VISIBLE);
				}else{
					viewHolder.voiceNoread.setVisibility(View.GONE);
				}
				AudioFileLoader audioLoader = new AudioFileLoader(mContext, viewHolder.msgSongIcon, viewHolder.audioStatus, audioUrls, position);
				audioLoader.LoadImage(audioUrl);
				viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
					
					// On tap, visited becomes "true" and a new JSON object is built from every
					// content key, with each value re-read through MapUtil.getString. That JSON
					// replaces the content in messageMap, which is the same map held in chatList,
					// so the UI updates at once while the database write runs in
					// SaveMessageListTask. The refresh then hides the unread dot.
					@Override
					public void onClick(View v) {
						//标记为已听并保存，然后播放语音
						contentMap.put("visited", "true");
						JSONObject json = new JSONObject();
						Set<String> keys = contentMap.keySet();
						for(String key:keys){
							String keyValue = MapUtil.getString(contentMap, key);
							json.put(key, keyValue);
						}
						String audioContent = json.toJSONString();
						messageMap.put("content", audioContent);
						new SaveMessageListTask(messageMap).execute();
						chatManager.playAudio(messageMap, audioState, audioUrls.get(position), position,chatAdapter);
						notifyDataSetChanged();
					}
				});
			}
		}
		
		return convertView;
	}
   
	/**
	 * 上传图片文件
	 */
	private void uploadImageFile(int currentIndex){
		if(!chatList.isEmpty()){
			String strContent = MapUtil.getString(chatList.get(currentIndex), "content");
			Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
			final String picPath = MapUtil.getString(contentMap, "picLocalPath");
			UploadUtil uploadUtil = UploadUtil.getInstance();
			final String uploadId = MapUtil.getString(chatList.get(currentIndex), "messageId");
			uploadUtil.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// The upload has ended, sent or not: the picked file gets back the copy
					// taken before it was re-encoded for sending.
					IoUtil.renameFile(picPath + ".tmp", picPath);
					imgIndex = getPosition(uploadId);
					imgHandler.handleMessage(msg);
				}
			});
			Map<String, String> params = new HashMap<>();
			uploadUtil.uploadFile(picPath,(String)UrlData.getUrlData().get("api_0023"),params);
		}
	}
	/**
	 * Same flow as uploadImageFile for voice rows: the path comes from the "locapath" content key
	 * and the result goes to handlerVoice. The row is found again by messageId first.
	 */
	private void uploadVoiceFile(int currentIndex){
		if(!chatList.isEmpty()){
			//获取路径地址
			String strContent = MapUtil.getString(chatList.get(currentIndex), "content");
			Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
			String voicePath = MapUtil.getString(contentMap, "locapath");
			UploadUtil uploadUtil = UploadUtil.getInstance();
			final String uploadId = MapUtil.getString(chatList.get(currentIndex), "messageId");
			uploadUtil.setHandler(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					voiceIndex = getPosition(uploadId);
					handlerVoice.handleMessage(msg);
				}
			});
			Map<String, String> params = new HashMap<>();
			uploadUtil.uploadFile(voicePath,(String)UrlData.getUrlData().get("api_0023"),params);
		}
	}
	
	
	
	/**
	 * 发送消息的回调
	 */
	private class SendMessageHandler extends BaseHttpHandler{
		/**
		 * Identifies the pending row. The server's reply may carry a different id, so the row is
		 * always looked up by this one.
		 */
		private String oldMessageId;
		private Map<String,Object> messageMap;
		private MessageEnum messageType;
		/**
		 * Takes a snapshot of the row's map and message type when the request is created. A reply
		 * for a row that has since left the list is ignored in onMessageHandle.
		 */
		@SuppressLint("HandlerLeak")
		public SendMessageHandler(String messageId) {
			super();
			oldMessageId = messageId;
			if(!chatList.isEmpty()){
				int msgPosition = getPosition(oldMessageId);
				if(msgPosition !=-1){
					messageMap = chatList.get(msgPosition);
					messageType = chatManager.getMessageEnum(MapUtil.getString(messageMap, "messageType"));
				}
			}
		}
		@Override
		protected void onMessageHandle(Message msg) {
			Map<String , Object> sendResult = (Map<String, Object>)msg.obj;
			String returnCode = MapUtil.getString(sendResult, "errcode");
			if(getPosition(oldMessageId) != -1){
				int msgPosition;
				if(HTTP_OK.equals(returnCode)){
					List<Map<String,Object>> msgUnreadListData = MapUtil.getList(sendResult, "messages");
					String roomId = MapUtil.getString(messageMap, "roomId");
					String roomType = MapUtil.getString(messageMap, "roomType");
					// Routes the database write by the message's own roomType. The appended rows
					// still get the adapter's msgtype as their roomType.
					ChatTypeEnum chatType = ChatManager.getChatType(roomType);
					//如果请求成功之后
					if(ChatTypeEnum.SINGLE == chatType){
						mDataBase.deleteSingleChat(oldMessageId);
					}else{
						mDataBase.deleteGroupChat(oldMessageId);
					}
					for (Map<String, Object> mMap : msgUnreadListData) {
						if(!isInChatData(mMap)){
							mMap.put("state", MessageState.SEND_SUCCESS.getValue());
							mMap.put("roomId",roomId);
							mMap.put("roomType", msgtype);
							chatList.add(mMap);
							imageState.add(0);
							audioState.add(0);
							if(ChatTypeEnum.SINGLE == chatType){
								mDataBase.saveSingleChat(mMap);
							}else if(ChatTypeEnum.GROUP == chatType){
								mDataBase.saveGroupChat(mMap);
							}
						}
					}
					msgPosition = getPosition(oldMessageId);
					// The position is looked up again after the appends. The three lists are then
					// cut at the same index to keep them aligned.
					chatList.remove(msgPosition);
					imageState.remove(msgPosition);
					audioState.remove(msgPosition);
					notifyDataSetChanged();
				}else{
					//保存发送失败的消息到本地
					messageMap.put("state",MessageState.SEND_FAIL.getValue());
					msgPosition = getPosition(oldMessageId);
					if(!chatList.isEmpty()) chatList.set(msgPosition, messageMap);
					String roomType = MapUtil.getString(messageMap, "roomType");
					ChatTypeEnum chatType = ChatManager.getChatType(roomType);
					if(ChatTypeEnum.SINGLE == chatType){
						mDataBase.saveSingleChat(messageMap);
					}else if(ChatTypeEnum.GROUP == chatType){
						mDataBase.saveGroupChat(messageMap);
					}
					notifyDataSetChanged();
				}
				// The success branch has already removed this row, so the flag reset below applies
				// only on failure.
				MessageEnum messageType = chatManager.getMessageEnum(MapUtil.getString(messageMap, "messageType"));
				if((messageType==MessageEnum.IMAGE || messageType==MessageEnum.VOICE)
						&& !imageState.isEmpty() && !HTTP_OK.equals(returnCode)){
					// After a failure, resetting the flag to 0 means that a later resend of an image
					// or voice message uploads the file again. A sent row went with its flag above.
					imageState.set(msgPosition, 0);
				}
				// Releases the in-flight mark that sendMessages set, so this message can be sent
				// again.
				isSending.remove(oldMessageId);
			}
		}
		
		@Override
		protected void onExceptionHandle(Message msg) {
			super.onExceptionHandle(msg);
			messageMap.put("state", MessageState.SEND_FAIL.getValue());
			int msgPosition = getPosition(oldMessageId);
			if(msgPosition != -1){
				if(!chatList.isEmpty()) chatList.set(msgPosition, messageMap);
				String roomType = MapUtil.getString(messageMap, "roomType");
				ChatTypeEnum chatType = ChatManager.getChatType(roomType);
				if(ChatTypeEnum.SINGLE == chatType){
					mDataBase.saveSingleChat(messageMap);
				}else if(ChatTypeEnum.GROUP == chatType){
					mDataBase.saveGroupChat(messageMap);
				}
				notifyDataSetChanged();
				if((messageType==MessageEnum.IMAGE || messageType==MessageEnum.VOICE)
						&& !imageState.isEmpty()){
					imageState.set(msgPosition, 0);
				}
				isSending.remove(oldMessageId);
			}
		}
	}
	
	/**
	 * Shows the red alert icon and the failure text together for a failed outgoing message.
	 */
	private void setSendFailInfo(ImageView iconInfo,TextView msgInfo){
		msgInfo.setVisibility(View.VISIBLE);
		iconInfo.setVisibility(View.VISIBLE);
	}
	

	private void sendMessages(int currentIndex,Map<String,Object> messageMap){		 
		// A message is sent only once at a time. getView runs again on every rebind, so without
		// this guard a row still in NOT_SEND would post a new request each time it scrolls into
		// view. The mark, the messageId, is cleared by SendMessageHandler when the request
		// finishes or fails.
		if(isSending.indexOf(MapUtil.getString(messageMap, "messageId")) == -1 && !chatList.isEmpty()){
			String type = MapUtil.getString(messageMap, "messageType");
			MessageEnum messageType = chatManager.getMessageEnum(type);
			if(messageType == MessageEnum.IMAGE ){
				String strContent = MapUtil.getString(messageMap, "content");
				Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
				String imgUrl = MapUtil.getString(contentMap, "url");
				if(imageUrls.indexOf(imgUrl) == -1){
					imageUrls.add(0, imgUrl);
				}
			}
			// The id is marked before the request is queued, so any rebind from now on finds it in
			// isSending. The content sent is the current string, which already holds the server
			// url for files that were uploaded.
			isSending.add(MapUtil.getString(messageMap, "messageId"));
			Map<String, String> paramsMap = ObjectFactory.newHashMap();
			paramsMap.put("roomId", MapUtil.getString(messageMap, "roomId"));
			paramsMap.put("messageType", MapUtil.getString(messageMap, "messageType"));
			paramsMap.put("content", MapUtil.getString(messageMap, "content"));
			String sendSingleURL = (String)UrlData.getUrlData().get("api_0024");
			String messageId = MapUtil.getString(messageMap, "messageId");
			HttpAsyncTask task = TaskFactory.createTask(new SendMessageHandler(messageId), sendSingleURL, paramsMap);
			HttpController.getInstance().execute(task);
		}
	}
	
	
	/**
	 * Scans from the end and returns the last row whose messageId matches, or -1 when none does.
	 * Example: ids [x, y, x] and "x" give 2. A list with no match ends the loop at i = -1, which
	 * is returned.
	 */
	private int getPosition(String messageId){
		int listCount = chatList.size();
		int i;
		for(i = listCount-1;i>=0;i--){
			if(messageId.equals(MapUtil.getString(chatList.get(i), "messageId"))){
				break;
			}
		}
		if(i < 0){
			i = -1;
		}
		return i;
	}
	
	/**
	 * 按时间降序排列
	 */
	private void sortChatListData(){
		if(!chatList.isEmpty()){
			int msgSize = chatList.size();
			Map<String, Object> tempMap;
			String preSortTime;
			String nextSortTime;
			for(int i=0;i<msgSize-1;i++){
				for(int j=0;j<msgSize-i-1;j++){
					preSortTime = MapUtil.getString(chatList.get(j), "sentTime");
					nextSortTime = MapUtil.getString(chatList.get(j+1), "sentTime");
					if(preSortTime.compareTo(nextSortTime)<0){
						tempMap =chatList.get(j);
						chatList.set(j, chatList.get(j+1));
						chatList.set(j+1, tempMap);
					}
				}
			}
		}
	}
	
	/**
	 * Matches only by a non-empty messageId. A row with an empty id is never taken as a duplicate,
	 * so such a row from the server is always appended.
	 */
	private boolean isInChatData(Map<String, Object> receiveMap){
		boolean flag=false;
		for (Map<String, Object> map : chatList) {
			String msgGuid = MapUtil.getString(map, "messageId");
			String receiveGuid = MapUtil.getString(receiveMap, "messageId");
			if(!"".equals(msgGuid) && msgGuid.equals(receiveGuid)){
				flag = true;
				break;
			}
		}
		return flag;
	}
	
	 /**
	  * Writes an updated message to the database off the UI thread. Any roomType that is not
	  * SINGLE is saved as a group chat.
	  */
	 private class SaveMessageListTask extends AsyncTask<Void, Void, Void> {
		 private Map<String, Object> messageMap;
	    
		 public SaveMessageListTask(Map<String, Object> messageMap) {
			 this.messageMap = messageMap;
		 }
		 
		 @Override
		 protected Void doInBackground(Void... params) {
			 String roomType = MapUtil.getString(messageMap, "roomType");
			 ChatTypeEnum chatType = ChatManager.getChatType(roomType);
			 	if(ChatTypeEnum.SINGLE == chatType){
			 		mDataBase.saveSingleChat(messageMap);
				 }else{
					 mDataBase.saveGroupChat(messageMap);
				 	}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
	}
	/**
	 * Holds the two views of a room notice row, kept in the row's tag to skip later findViewById
	 * calls.
	 */
	static class RoomViewHolder {
		TextView roomMessage;
		TextView roomTime;
	}   
	
	/**
	 * Holds every view a chat bubble can need. Each branch of getView shows or hides the ones its
	 * message type uses.
	 */
	static class ChatViewHolder{
		TextView conversationTime;
		
		RelativeLayout avastarNameLayout;
		CircleImageView userAvastar;
		TextView sendName;
		
		FrameLayout contentLayout;
		TextView contentText;
		
		TextView sendFailInfo;
		ImageView alertInfo;
		
		ImageView imageDisplay;
		
		ImageView msgSongIcon;
		TextView audioStatus;
		TextView voiceDuration;
		ImageView voiceNoread;	
		ProgressBar imgLoadIcon;
		TextView audioLenControll;
	}
	/**
	 * Handles an image upload result for the row at imgIndex. An error code in arg1 shows msg.obj
	 * as a toast and counts as failure; otherwise msg.obj is parsed as JSON and its errcode
	 * decides the outcome. On success the content is rebuilt from url, size, width and height
	 * only, so picLocalPath is no longer in it, and then the message is sent. On failure the row
	 * is marked SEND_FAIL, saved by the adapter's chat type, and the list is refreshed.
	 */
	private Handler imgHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPLOAD_FILE_DONE:
				String resultCode = "";
				
				if(msg.arg1 == UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE || msg.arg1 == UploadUtil.UPLOAD_SERVER_ERROR_CODE){
					
					String resString = msg.obj.toString();
					resultCode = "false";
					UIUtils.showToast(mContext, resString);
				}
				
				// This is the same map object as chatList.get(imgIndex), so putting content into
				// it changes the row that is shown.
				Map<String, Object> messageMap=chatList.get(imgIndex);
				
				Map<String, String> resultMap = ObjectFactory.newHashMap();
				
				if(!"false".equals(resultCode)){
					String resString = msg.obj.toString();
					resultMap = JSON.parseObject(resString, Map.class);
					resultCode = MapUtil.getString(resultMap, "errcode");
				}
				
				if(HTTP_OK.equals(resultCode)){
					String imgUrl = MapUtil.getString(resultMap, "url");
					String strContent = MapUtil.getString(messageMap, "content");
					Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
					contentMap.put("url", imgUrl);
					Map<String, String> paramsMapContent = ObjectFactory.newHashMap();
					paramsMapContent.put("url", MapUtil.getString(contentMap, "url"));
					paramsMapContent.put("size", MapUtil.getString(contentMap, "size"));
					paramsMapContent.put("width", MapUtil.getString(contentMap, "width"));
					paramsMapContent.put("height", MapUtil.getString(contentMap, "height"));
					String strImgContent = chatManager.setJsonContent(paramsMapContent);
					messageMap.put("content", strImgContent);
					sendMessages(imgIndex, messageMap);
				}else{
					/**
					 * 上传错误处理
					 */
					if(ChatTypeEnum.SINGLE == chatType){
						messageMap.put("state",MessageState.SEND_FAIL.getValue());
						if(imgIndex!=-1){
							chatList.get(imgIndex).put("state", MessageState.SEND_FAIL.getValue());
							mDataBase.saveSingleChat(messageMap);
						}
					}else if(ChatTypeEnum.GROUP == chatType){
						messageMap.put("state",MessageState.SEND_FAIL.getValue());
						if(imgIndex!=-1){
							chatList.get(imgIndex).put("state", MessageState.SEND_FAIL.getValue());
						}
						mDataBase.saveGroupChat(messageMap);
					}
					notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Reports and stops voice playback through ChatManager. A null chatManager counts as not
	 * playing.
	 */
	public boolean isVoicePlaying(){
		return chatManager != null? chatManager.isVoicePlaying():false;
	}
	
	public void stopVoicePlay(){
		if(chatManager != null){
			chatManager.stopVoicePlay();
		}
	}
	
	/**
	 * The voice counterpart of imgHandler, for the row at voiceIndex, and it acts only while
	 * chatList is non-empty. On success the rebuilt content holds url, size and duration, and the
	 * message is sent. Upload error codes show no toast. UPLOAD_FILE_FALSE marks the row failed
	 * and refreshes without writing to the database.
	 */
	private Handler handlerVoice = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(!chatList.isEmpty()){
				switch (msg.what) {
				case UPLOAD_FILE_DONE:
					String resultCode = "";
					if(msg.arg1 == UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE || msg.arg1 == UploadUtil.UPLOAD_SERVER_ERROR_CODE){
						String resString = msg.obj.toString();
						resultCode = "false";
						// 上传语音过程中出现异常,目前没有对该事件进行处理
					}
					Map<String, Object> messageMap=chatList.get(voiceIndex);
					Map<String, String> resultMap = ObjectFactory.newHashMap();
					if(!"false".equals(resultCode)){
						String resString = msg.obj.toString();
						resultMap = JSON.parseObject(resString, Map.class);
						resultCode = MapUtil.getString(resultMap, "errcode");
					}
					if(HTTP_OK.equals(resultCode)){
						String voiceUrl = MapUtil.getString(resultMap, "url");
						String strContent = MapUtil.getString(messageMap, "content");
						Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
						contentMap.put("url", voiceUrl);
						Map<String, String> paramsMapContent = ObjectFactory.newHashMap();
						paramsMapContent.put("url", MapUtil.getString(contentMap, "url"));
						paramsMapContent.put("size", MapUtil.getString(contentMap, "size"));
						paramsMapContent.put("duration", MapUtil.getString(contentMap,"duration"));
						String strVoiceContent = chatManager.setJsonContent(paramsMapContent);
						// Replaces the content that held the local path and token with the server
						// url. After this, getView sees the row as uploaded.
						messageMap.put("content", strVoiceContent);
						sendMessages(voiceIndex, messageMap);
						
					}else{
						/**
						 * 上传错误处理
						 */
						messageMap.put("state",MessageState.SEND_FAIL.getValue());
						chatList.get(voiceIndex).put("state", MessageState.SEND_FAIL.getValue());
						
						if(ChatTypeEnum.SINGLE == chatType){
							mDataBase.saveSingleChat(messageMap);
						}else if(ChatTypeEnum.GROUP == chatType){
							mDataBase.saveGroupChat(messageMap);
						}
						notifyDataSetChanged();
					}
					break;
				case UPLOAD_FILE_FALSE:
					/**
					 * 上传失败，界面显示失败信息
					 */
					chatList.get(voiceIndex).put("state", MessageState.SEND_FAIL.getValue());
					notifyDataSetChanged();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
}
