/*
 * Binds a chat conversation, held as a list of maps, to list rows and drives the sending of the
 * current user's own messages. getItemViewType sorts each row into a layout: link, plain text,
 * news articles, room notice or chat bubble. getView fills the matching holder. For pending rows
 * getView also starts the work itself: image and voice files go to the shared UploadUtil, whose
 * reply reaches imgHandler or handlerVoice, which call sendMessages. sendMessages posts the
 * message, and SendMessageHandler either swaps the pending row for the server's copies or marks it
 * failed. chatList, imageState and audioState are parallel lists indexed by row, while isSending,
 * imgIndex and voiceIndex are shared across binds and replies.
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
import android.widget.LinearLayout;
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
import com.android.app.ui.activity.WorkDeskItemActivity;
import com.android.app.ui.view.CircleImageView;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.common.image.ImageManager;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.custom.util.StringUtil;
import com.android.custom.util.UploadUtil;
import com.android.framework.util.IntentUtil;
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

/**
 * Every row this class adds to or removes from chatList also adds or removes its entry in
 * imageState and audioState. The three lists therefore keep the same length, and index i describes
 * row i.
 */
public class NewsMessageAdapter extends BaseAdapter {

    /**
     * Matches the six IMsgViewType values 0 to 5. ListView only accepts getItemViewType results
     * below this count, apart from -1, which it treats as a type it must not recycle.
     */
    private static final int ITEMCOUNT = 6;

    /**
     * One bubble layout carries views for text, image and voice content. getView sets the
     * visibility of each part on every bind instead of trusting whatever state a recycled row had.
     */
    static class ChatViewHolder {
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
        ProgressBar imgLoadIcon; // 发送中的加载图标
        TextView voiceDuration; // 音频时间
        ImageView voiceNoread; // 语音未读标志
        TextView audioLenControll;
    }

    static class RoomViewHolder {
        TextView roomMessage;
        TextView roomTime;
    }

    static class TextViewHolder {
        TextView textMsgTime;
        TextView textMsgContent;
    }

    static class WeixinViewHolder {
        TextView msgTime;
        ImageView weixinBigIcon;
        TextView desc;
        LinearLayout weixinSubmsglist;
    }

    static class LinkViewHolder {
        TextView linkMsgTime;
        ImageView linkMsgIcon;
        TextView linkMsgText;
    }

    /**
     * Row types returned by getItemViewType. IMVT_TO_MSG covers every message whose sender is the
     * current member, whatever its messageType.
     */
    public interface IMsgViewType {

        int IMVT_COM_MSG = 0;
        int IMVT_TO_MSG = 1;
        int IMVT_ROOM_MSG = 2;
        int IMVT_NEWS_MSG = 3;
        int IMVT_LINK_MSG = 4;
        int IMVT_TEXT_MSG = 5;

    }

    private Context mContext;
    private LayoutInflater mInflater;
    private ChatManager chatManager;

    private List<Map<String, Object>> chatList; // 聊天内容列表
    private String memberId; // 当前岗位id
    private String msgtype; // 消息类型
    private Map<String, Object> propertyMap; // 当前联系人信息
    private ChatTypeEnum chatType;
    /**
     * Same object as this. The anonymous listeners pass it to ChatManager, where a bare this would
     * name the listener instead of the adapter.
     */
    private NewsMessageAdapter chatAdapter;
    private List<Integer> audioState; // 语音状态
    /**
     * Serves as the upload flag for voice rows as well as image rows; both getView branches and
     * both upload replies read and write it by row position.
     */
    private List<Integer> imageState; // 聊天图片状态
    /**
     * Holds messageIds rather than positions, so its entries stay valid when rows are appended or
     * removed while a request is in flight.
     */
    private List<String> isSending; // 是否正在发送消息
    private List<String> imageUrls; // 本地大图片对应的服务器大图片
    /**
     * Keyed by row position. It is handed to each AudioFileLoader together with the row's
     * position, and playAudio reads it by the same position when a voice is played.
     */
    private Map<Integer, String> audioUrls; // 下载播放语音文件map

    private AvastarManager avastarManager;
    private MyDataBase mDataBase;
    private DisplayMetrics displayMetrics; // 获取手机屏幕相关信息
    private ImageManager imageManager;

    /**
     * propertyMap must carry audioState and imageState lists with one entry per chatList row,
     * because getView reads them by position. Its imageList receives the server url of each sent
     * image at its front.
     */
    public NewsMessageAdapter(Context context, List<Map<String, Object>> chatList, Map<String, Object> propertyMap) {
        chatAdapter = this;
        chatManager = new ChatManager(context);
        this.mContext = context;
        this.chatList = chatList;
        this.propertyMap = propertyMap;
        this.mInflater = LayoutInflater.from(mContext);
        this.avastarManager = new AvastarManager();
        // The logged-in user's memberId is compared with each row's senderId to tell the user's
        // own messages from those of others.
        this.memberId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "memberId");
        msgtype = MapUtil.getString(propertyMap, "type");
        // chatType comes from the conversation's type and decides SINGLE or GROUP handling in
        // getView and in the image upload reply, including which table failed rows are saved to.
        chatType = ChatManager.getChatType(msgtype);
        mDataBase = MyDataBase.getInstance(mContext);
        displayMetrics = context.getResources().getDisplayMetrics();
        audioState = MapUtil.getList(propertyMap, "audioState");
        imageState = MapUtil.getList(propertyMap, "imageState");
        imageUrls = MapUtil.getList(propertyMap, "imageList");
        audioUrls = ObjectFactory.newHashMap();
        isSending = ObjectFactory.newArrayList();
        imageManager = MyManager.getAsyncImageManager();
        // Falls back to a private ImageManager, initialised with the transparent system colour,
        // when MyManager has no shared one.
        if (imageManager == null) {
            imageManager = new ImageManager();
            imageManager.init(mContext, null, android.R.color.transparent);
        }
    }

    @Override
    public int getCount() {
        // Null-safe only here; getItem, getView and the handlers index chatList directly.
        return chatList == null ? 0 : chatList.size();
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
        Map<String, Object> messageOhterMap = chatList.get(position);
        String msgType = MapUtil.getString(messageOhterMap, "messageType");
        ChatManager.MessageEnum messageType = chatManager.getMessageEnum(msgType);
        // 发送者id
        String fromId = MapUtil.getString(messageOhterMap, "senderId");
        // The user's own messages map to IMVT_TO_MSG first, so a sent link or news message still
        // renders as a chat bubble. Received text goes to the plain text layout. Received image,
        // voice and any other unlisted type return -1, which AdapterView treats as a type it will
        // not recycle, so getView always gets a null convertView for those rows and inflates them
        // fresh.
        return chatManager.isSendMsg(fromId, memberId) ? IMsgViewType.IMVT_TO_MSG
                : (messageType == ChatManager.MessageEnum.ROOM ? IMsgViewType.IMVT_ROOM_MSG
                        : messageType == ChatManager.MessageEnum.NEWS ? IMsgViewType.IMVT_NEWS_MSG
                                : messageType == ChatManager.MessageEnum.TEXT ? IMsgViewType.IMVT_TEXT_MSG : messageType == ChatManager.MessageEnum.LINK ? IMsgViewType.IMVT_LINK_MSG : -1);
    }

    @Override
    public int getViewTypeCount() {
        return ITEMCOUNT;
    }

    /**
     * Each branch follows the holder pattern: inflate and tag on first use, otherwise reuse the
     * tagged holder. ListView only passes a convertView of the same view type, so the tag's holder
     * class always matches the branch.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Map<String, Object> messageOhterMap = chatList.get(position);
        // 发送者id
        final String fromId = MapUtil.getString(messageOhterMap, "senderId");
        // 是否是当前用户发送的消息
        final boolean isSendMessage = chatManager.isSendMsg(fromId, memberId);
        int msgType = getItemViewType(position);
        if (msgType == IMsgViewType.IMVT_LINK_MSG) {
            LinkViewHolder linkviewHoder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.a_link_message, null);
                linkviewHoder = new LinkViewHolder();
                linkviewHoder.linkMsgTime = (TextView) convertView.findViewById(R.id.msg_link_time);
                linkviewHoder.linkMsgIcon = (ImageView) convertView.findViewById(R.id.msg_link_icon);
                linkviewHoder.linkMsgText = (TextView) convertView.findViewById(R.id.msg_link_text);
                convertView.setTag(linkviewHoder);
            } else {
                linkviewHoder = (LinkViewHolder) convertView.getTag();
            }
            Map<String, Object> messageMap = chatList.get(position);
            // Visibility is set both ways on every bind, since a recycled row may still carry the
            // other state from its previous message.
            if (StringUtil.isInPreMinute(chatList, position)) {
                linkviewHoder.linkMsgTime.setVisibility(View.GONE);
            } else {
                linkviewHoder.linkMsgTime.setVisibility(View.VISIBLE);
                long sentTime = MapUtil.getLong(messageMap, "sentTime");
                linkviewHoder.linkMsgTime.setText(StringUtil.getChatTime(sentTime));
            }

            String content = MapUtil.getString(messageMap, "content");
            // Link content is itself a JSON object: picUrl gives the icon and title gives the
            // text. The whole parsed map is what the click hands to WorkDeskItemActivity.
            final Map<String, String> linkMsgContent = JSON.parseObject(content, Map.class);
            String imgUrl = MapUtil.getString(linkMsgContent, "picUrl");
            if (imageManager != null) {
                imageManager.loadImage(imgUrl, linkviewHoder.linkMsgIcon);
            }
            String linkMsgText = MapUtil.getString(linkMsgContent, "title");
            linkviewHoder.linkMsgText.setText(linkMsgText);
            // A new listener is set on each bind, so a recycled row opens its current link and not
            // the one it was first bound to.
            linkviewHoder.linkMsgText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    IntentUtil.startActivity(mContext, WorkDeskItemActivity.class, linkMsgContent);
                }
            });
        } else if (msgType == IMsgViewType.IMVT_TEXT_MSG) {
            TextViewHolder textviewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.a_text_message, null);
                textviewHolder = new TextViewHolder();
                textviewHolder.textMsgTime = (TextView) convertView.findViewById(R.id.msg_text_time);
                textviewHolder.textMsgContent = (TextView) convertView.findViewById(R.id.msg_text_content);
                convertView.setTag(textviewHolder);
            } else {
                textviewHolder = (TextViewHolder) convertView.getTag();
            }
            Map<String, Object> messageMap = chatList.get(position);
            if (StringUtil.isInPreMinute(chatList, position)) {
                textviewHolder.textMsgTime.setVisibility(View.GONE);
            } else {
                textviewHolder.textMsgTime.setVisibility(View.VISIBLE);
                long sentTime = MapUtil.getLong(messageMap, "sentTime");
                textviewHolder.textMsgTime.setText(StringUtil.getChatTime(sentTime));
            }
            String contentText = MapUtil.getString(messageMap, "content");
            textviewHolder.textMsgContent.setText(contentText);
        } else if (msgType == IMsgViewType.IMVT_NEWS_MSG) {
            WeixinViewHolder weixinviewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.a_news_message, null);
                weixinviewHolder = new WeixinViewHolder();
                weixinviewHolder.msgTime = (TextView) convertView.findViewById(R.id.weixin_message_time);
                weixinviewHolder.weixinBigIcon = (ImageView) convertView.findViewById(R.id.msg_big_icon);
                weixinviewHolder.desc = (TextView) convertView.findViewById(R.id.msg_desc);
                weixinviewHolder.weixinSubmsglist = (LinearLayout) convertView.findViewById(R.id.weixin_submsg_list);
                convertView.setTag(weixinviewHolder);
            } else {
                weixinviewHolder = (WeixinViewHolder) convertView.getTag();
            }
            // The news time is shown whenever sentTime is present, without the isInPreMinute check
            // that the other layouts apply.
            if (!"".equals(MapUtil.getString(messageOhterMap, "sentTime"))) {
                String sendTime = StringUtil.getStringFromTD(Long.parseLong(MapUtil.getString(messageOhterMap, "sentTime")));
                weixinviewHolder.msgTime.setText(sendTime);
            }
            String messageType = MapUtil.getString(messageOhterMap, "messageType");
            if ("news".equals(messageType)) {
                String content = MapUtil.getString(messageOhterMap, "content");
                // content holds a JSON array of articles. The first one becomes the large picture
                // and title, and the rest become sub-rows. Removing it changes only this freshly
                // parsed list; the stored content string is untouched.
                List<Map<String, String>> articlesList = JSON.parseObject(content, List.class);
                if (articlesList.size() > 0) {
                    // 第一个图文消息
                    final Map<String, String> firstArticle = articlesList.get(0);
                    articlesList.remove(0);
                    String imgUrl = MapUtil.getString(firstArticle, "picUrl");
                    if (imageManager != null) {
                        imageManager.loadImage(imgUrl, weixinviewHolder.weixinBigIcon);
                    }
                    weixinviewHolder.desc.setText(MapUtil.getString(firstArticle, "title"));
                    weixinviewHolder.weixinBigIcon.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            IntentUtil.startActivity(mContext, WorkDeskItemActivity.class, firstArticle);
                        }
                    });
                }
                // Sub-rows are rebuilt from scratch on every bind; without clearing, a recycled
                // news row would keep the previous message's articles. Example: a message with
                // three articles shows one large item and two sub-rows.
                weixinviewHolder.weixinSubmsglist.removeAllViews();
                for (final Map<String, String> subItemMap : articlesList) {
                    View mSubMessageItem = getSubMessageItem(subItemMap);
                    weixinviewHolder.weixinSubmsglist.addView(mSubMessageItem);
                }
                // Returns here for news content. If messageType is not the string "news", the row
                // falls through to the end of getView with only its time set.
                return convertView;
            }
        } else if (msgType == IMsgViewType.IMVT_ROOM_MSG) {
            RoomViewHolder roomviewHolder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.a_chat_room, null);
                roomviewHolder = new RoomViewHolder();
                roomviewHolder.roomMessage = (TextView) convertView.findViewById(R.id.room_message);
                roomviewHolder.roomTime = (TextView) convertView.findViewById(R.id.room_time);
                convertView.setTag(roomviewHolder);
            } else {
                roomviewHolder = (RoomViewHolder) convertView.getTag();
            }
            final Map<String, Object> messageMap = chatList.get(position);
            if (StringUtil.isInPreMinute(chatList, position)) {
                roomviewHolder.roomTime.setVisibility(View.GONE);
            } else {
                roomviewHolder.roomTime.setVisibility(View.VISIBLE);
                long sendTime = MapUtil.getLong(messageMap, "sentTime");
                roomviewHolder.roomTime.setText(StringUtil.getChatTime(sendTime));
            }
            String roomMsgContent = MapUtil.getString(messageMap, "content");
            roomviewHolder.roomMessage.setText(roomMsgContent);
        } else {
            ChatViewHolder viewHolder;
            // 对话页面
            // 首次加载，创建view
            if (convertView == null) {
                // The left or right layout is chosen only at inflation. Reuse stays consistent
                // because recycled IMVT_TO_MSG views always came from the user's own messages, and
                // the received types reaching this branch return -1 and are never recycled.
                if (isSendMessage) {
                    convertView = mInflater.inflate(R.layout.a_chat_right, null);
                } else {
                    convertView = mInflater.inflate(R.layout.a_chat_left, null);
                }
                viewHolder = new ChatViewHolder();
                viewHolder.conversationTime = (TextView) convertView.findViewById(R.id.conversation_time);
                viewHolder.avastarNameLayout = (RelativeLayout) convertView.findViewById(R.id.avastar_name_layout);
                viewHolder.userAvastar = (CircleImageView) convertView.findViewById(R.id.user_avastar);
                viewHolder.sendName = (TextView) convertView.findViewById(R.id.send_name);
                viewHolder.contentLayout = (FrameLayout) convertView.findViewById(R.id.message_content_layout);
                viewHolder.contentText = (TextView) convertView.findViewById(R.id.content_text);
                viewHolder.sendFailInfo = (TextView) convertView.findViewById(R.id.send_fail_info);
                viewHolder.alertInfo = (ImageView) convertView.findViewById(R.id.alert_info);
                viewHolder.imageDisplay = (ImageView) convertView.findViewById(R.id.image_display);
                viewHolder.msgSongIcon = (ImageView) convertView.findViewById(R.id.msg_song_icon);
                viewHolder.audioStatus = (TextView) convertView.findViewById(R.id.audio_status);
                viewHolder.imgLoadIcon = (ProgressBar) convertView.findViewById(R.id.img_load_icon);
                viewHolder.voiceDuration = (TextView) convertView.findViewById(R.id.voice_duration);
                viewHolder.voiceNoread = (ImageView) convertView.findViewById(R.id.voice_noread_tips);
                viewHolder.audioLenControll = (TextView) convertView.findViewById(R.id.audio_len_controll);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ChatViewHolder) convertView.getTag();
            }
            final Map<String, Object> messageMap = chatList.get(position);
            String type = MapUtil.getString(messageMap, "messageType");
            final MessageEnum messageType = chatManager.getMessageEnum(type);

            if (StringUtil.isInPreMinute(chatList, position)) {
                viewHolder.conversationTime.setVisibility(View.GONE);
            } else {
                viewHolder.conversationTime.setVisibility(View.VISIBLE);
                long sendTime = MapUtil.getLong(messageMap, "sentTime");
                viewHolder.conversationTime.setText(StringUtil.getChatTime(sendTime));
            }
            // 清除复用视图上原有的点击事件
            viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            // Long-click handlers are cleared too. Only the content branches below that need one
            // set it again, so a reused view never opens the dialog for another message.
            viewHolder.contentLayout.setOnLongClickListener(null);
            viewHolder.imageDisplay.setOnLongClickListener(null);

            avastarManager.setChatAvastar(viewHolder.userAvastar, messageMap);
            // 点击头像查看用户信息
            viewHolder.userAvastar.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    chatManager.showContactDetail(mContext, fromId);
                }
            });
            // 发送方用户
            String sendName = MapUtil.getString(messageMap, "senderName");
            viewHolder.sendName.setText(sendName);
            // The unread dot, audio status and length text are reset for every chat row, and only
            // the voice branches fill them in again.
            viewHolder.voiceNoread.setVisibility(View.GONE);
            viewHolder.audioStatus.setVisibility(View.GONE);
            viewHolder.audioLenControll.setText("");
            // Both sides toggle the same image, voice and text parts and differ only in the bubble
            // background. For the user's own rows the progress bar is hidden first, so that only a
            // pending send shows it again below.
            if (isSendMessage) {
                // 如果是当前用户自己发送的消息
                viewHolder.imgLoadIcon.setVisibility(View.GONE);
                viewHolder.contentLayout.setBackgroundResource(R.drawable.dialog_rightbox);
                if (messageType == MessageEnum.IMAGE) {
                    // 显示图片
                    viewHolder.imageDisplay.setVisibility(View.VISIBLE);
                    // Hidden here and never shown in this block; the content branches below show
                    // contentText only for text messages.
                    viewHolder.contentText.setVisibility(View.GONE);
                } else {
                    // 不显示图片
                    viewHolder.imageDisplay.setVisibility(View.GONE);
                }
                if (messageType == MessageEnum.VOICE) {
                    // 显示听歌图标
                    viewHolder.msgSongIcon.setVisibility(View.VISIBLE);
                    viewHolder.voiceDuration.setVisibility(View.VISIBLE);
                    viewHolder.contentText.setVisibility(View.GONE);
                } else {
                    viewHolder.msgSongIcon.setVisibility(View.GONE);
                    viewHolder.voiceDuration.setVisibility(View.GONE);
                }
                if (messageType == MessageEnum.TEXT) {

                }
            } else {
                // 对方发送的消息
                // 显示听歌图标，听歌时长，听歌否的标志
                viewHolder.contentLayout.setBackgroundResource(R.drawable.dialog_leftbox);
                if (messageType == MessageEnum.IMAGE) {
                    // 显示图片
                    viewHolder.imageDisplay.setVisibility(View.VISIBLE);
                    viewHolder.contentText.setVisibility(View.GONE);
                } else {
                    // 不显示图片
                    viewHolder.imageDisplay.setVisibility(View.GONE);
                }
                if (messageType == MessageEnum.VOICE) {
                    // 显示听歌图标
                    viewHolder.msgSongIcon.setVisibility(View.VISIBLE);
                    viewHolder.voiceDuration.setVisibility(View.VISIBLE);
                    viewHolder.contentText.setVisibility(View.GONE);
                } else {
                    viewHolder.msgSongIcon.setVisibility(View.GONE);
                    viewHolder.voiceDuration.setVisibility(View.GONE);
                }

                if (messageType == MessageEnum.TEXT) {

                }
            }

            // 设置内容
            if (messageType == MessageEnum.TEXT && isSendMessage) {
                // 文本消息
                viewHolder.contentText.setVisibility(View.VISIBLE); // 展示文本消息
                // 根据消息体设置消息内容
                String content = MapUtil.getString(messageMap, "content");
                viewHolder.contentText.setText(content);

                viewHolder.sendFailInfo.setVisibility(View.GONE);
                viewHolder.alertInfo.setVisibility(View.GONE);

                // state sets the row's progress: NOT_SEND starts or joins a send, while
                // SEND_SUCCESS and SEND_FAIL get the long-press dialog. SEND_FAIL also shows the
                // failure marks.
                String state = MapUtil.getString(messageMap, "state");
                final MessageState txtState = chatManager.getMessageState(state);
                if (ChatTypeEnum.SINGLE == chatType) {
                    if (MessageState.NOT_SEND == txtState) {
                        // 加载中
                        viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
                        // Called on every bind while the state is NOT_SEND; the isSending check
                        // inside sendMessages keeps this to one request per message.
                        sendMessages(position, chatList.get(position));
                    } else if (MessageState.SEND_SUCCESS == txtState || MessageState.SEND_FAIL == txtState) {
                        if (MessageState.SEND_FAIL == txtState) {
                            viewHolder.alertInfo.setVisibility(View.VISIBLE);
                            viewHolder.sendFailInfo.setVisibility(View.VISIBLE);
                        }
                        // The final argument true marks the dialog as belonging to the user's own
                        // message; the received-text branch passes false instead.
                        viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                chatManager.commonAlertDialog(messageType, chatList, position, chatAdapter, chatType, true).show();
                                return false;
                            }
                        });
                    }
                } else if (ChatTypeEnum.GROUP == chatType) {
                    // roomType 类型为群聊消息
                    if (MessageState.NOT_SEND == txtState) {
                        // 未发送，置入发送队列
                        viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
                        sendMessages(position, messageMap);
                    } else if (MessageState.SEND_SUCCESS == txtState || MessageState.SEND_FAIL == txtState) {
                        // 发送成功或者发送失败，都直接显示
                        if (MessageState.SEND_FAIL == txtState) {
                            // Same effect as the two setVisibility calls in the SINGLE branch
                            // above.
                            setSendFailInfo(viewHolder.alertInfo, viewHolder.sendFailInfo);
                        }
                        viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                chatManager.commonAlertDialog(messageType, chatList, position, chatAdapter, chatType, true).show();
                                return false;
                            }
                        });
                    }
                }
            } else if (messageType == MessageEnum.TEXT && !isSendMessage) {
                // 对方文本消息
                viewHolder.imgLoadIcon.setVisibility(View.GONE);
                viewHolder.sendFailInfo.setVisibility(View.GONE);
                viewHolder.alertInfo.setVisibility(View.GONE);
                viewHolder.contentText.setVisibility(View.VISIBLE); // 展示文本消息
                String content = MapUtil.getString(messageMap, "content");
                viewHolder.contentText.setText(content);
                // 长按弹出操作对话框
                viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        chatManager.commonAlertDialog(messageType, chatList, position, chatAdapter, chatType, false).show();
                        return false;
                    }
                });
            } else if (messageType == MessageEnum.IMAGE && isSendMessage) {
                // 隐藏发送消息相关UI
                viewHolder.sendFailInfo.setVisibility(View.GONE);
                viewHolder.alertInfo.setVisibility(View.GONE);
                // Image content is JSON with url (the server copy), picLocalPath (the picked
                // file), and width and height, which size the view before any picture is drawn.
                String strContent = MapUtil.getString(messageMap, "content");
                Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
                final String image = MapUtil.getString(contentMap, "url");
                final String picPath = MapUtil.getString(contentMap, "picLocalPath");
                final int imageHeight = MapUtil.getInt(contentMap, "height");
                final int imageWidth = MapUtil.getInt(contentMap, "width");

                String state = MapUtil.getString(messageMap, "state");
                final MessageState imgState = chatManager.getMessageState(state);
                // A url already in content means the file is on the server. The row is flagged as
                // uploaded before the NOT_SEND check decides whether to upload or send.
                if (!"".equals(image)) {
                    imageState.set(position, 1);
                }
                if (MessageState.NOT_SEND == imgState) {
                    // 在没成功的时候显示加载GIF，将图片显示与本地加载
                    viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
                    // imageState 0 means the file has not been uploaded yet; 1 means it is
                    // uploaded or an upload is running. imgIndex holds a single position, which
                    // each upload's own handler points at that upload's row before imgHandler.
                    if (imageState.get(position) == 0) {
                        // 控制单张图片，只发送一次
                        imgIndex = position;
                        // Flagged before the upload starts, so the rebinds that happen while it
                        // runs do not start a second upload of the same file.
                        imageState.set(imgIndex, 1);
                        // 先上传图片文件，成功后再发送消息
                        uploadImageFile(imgIndex);
                    } else if (!"".equals(image)) {
                        // Sent only once uploaded: while the upload runs, the row has no url yet.
                        sendMessages(position, messageMap);
                    }
                    // 设置图片大小
                    chatManager.setImage(displayMetrics, imageHeight, imageWidth, viewHolder.imageDisplay, true);
                    // 加载本地图片
                    Bitmap bmp = ImageUtils.decodeFile(new File(picPath));
                    // Pending images are drawn from the local file, because there is no server
                    // copy to show yet. A file that cannot be decoded shows img_default instead.
                    if (bmp == null) {
                        viewHolder.imageDisplay.setImageResource(R.drawable.img_default);
                    } else {
                        viewHolder.imageDisplay.setImageBitmap(bmp);
                    }

                } else if (MessageState.SEND_SUCCESS == imgState || MessageState.SEND_FAIL == imgState) {
                    // A failed image is drawn from its local file, scaled to the screen by
                    // ImageUtils.scalBitmap, and long press opens the own-message dialog for it.
                    if (MessageState.SEND_FAIL == imgState) {
                        // 显示感叹号和失败
                        setSendFailInfo(viewHolder.alertInfo, viewHolder.sendFailInfo);
                        // 设置图片大小
                        chatManager.setImage(displayMetrics, imageHeight, imageWidth, viewHolder.imageDisplay, true);
                        // 加载本地图片
                        Bitmap bmp = ImageUtils.decodeFile(new File(picPath));
                        if (bmp != null) {
                            bmp = ImageUtils.scalBitmap(displayMetrics, bmp);
                            viewHolder.imageDisplay.setImageBitmap(bmp);
                        } else {
                            viewHolder.imageDisplay.setImageResource(R.drawable.img_default);
                        }
                        viewHolder.imageDisplay.setOnLongClickListener(new OnLongClickListener() {

                            @Override
                            public boolean onLongClick(View v) {
                                chatManager.commonAlertDialog(messageType, chatList, position, chatAdapter, chatType, true).show();
                                return false;
                            }
                        });
                    } else if (MessageState.SEND_SUCCESS == imgState) {
                        // 加载网络图片
                        final String imageUrl = MapUtil.getString(contentMap, "url");
                        // 设置图片大小
                        chatManager.setImage(displayMetrics, imageHeight, imageWidth, viewHolder.imageDisplay, true);
                        // 设置图片的点击事件
                        viewHolder.imageDisplay.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chatManager.showNormalAlert(mContext, propertyMap, imageUrl);
                            }
                        });
                        MyManager.getAsyncImageManager().loadImage(imageUrl, viewHolder.imageDisplay);
                    }
                }

            } else if (messageType == MessageEnum.IMAGE && !isSendMessage) {
                // 隐藏发送消息相关UI
                viewHolder.imgLoadIcon.setVisibility(View.GONE);
                viewHolder.sendFailInfo.setVisibility(View.GONE);
                viewHolder.alertInfo.setVisibility(View.GONE);
                String strContent = MapUtil.getString(messageMap, "content");
                Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
                final String image = MapUtil.getString(contentMap, "url");
                final int height = MapUtil.getInt(contentMap, "height");
                final int width = MapUtil.getInt(contentMap, "width");
                // Received images are sized from the content's width and height, then loaded from
                // url through MyManager's shared image manager; a click shows the url with the
                // conversation's propertyMap.
                chatManager.setImage(displayMetrics, height, width, viewHolder.imageDisplay, true);

                viewHolder.imageDisplay.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatManager.showNormalAlert(mContext, propertyMap, image);
                    }
                });
                MyManager.getAsyncImageManager().loadImage(image, viewHolder.imageDisplay);
            } else if (messageType == MessageEnum.VOICE && isSendMessage) {
                // 隐藏发送消息相关UI
                viewHolder.sendFailInfo.setVisibility(View.GONE);
                viewHolder.alertInfo.setVisibility(View.GONE);
                // An audioState of 0 means the row's voice is idle, and any other value shows the
                // playing animation. playAudio is handed audioState and this adapter when the
                // voice is clicked.
                if (audioState.get(position) == 0) {
                    viewHolder.msgSongIcon.setBackgroundResource(R.drawable.song_right_icon);
                } else {
                    // Each bind loads a new AnimationDrawable and starts it, so the animation
                    // begins again whenever the row is redrawn while playing.
                    AnimationDrawable animationDrawableright = (AnimationDrawable) mContext.getResources().getDrawable(R.anim.right_frame);
                    viewHolder.msgSongIcon.setBackgroundDrawable(animationDrawableright);
                    animationDrawableright.start();
                }
                String state = MapUtil.getString(messageMap, "state");
                MessageState voiceState = chatManager.getMessageState(state);
                String strContent = MapUtil.getString(messageMap, "content");
                final Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
                // token marks a voice file that is already on the server, playing the part url
                // plays for images. duration feeds both the length bar and the seconds label.
                String voiceToken = StringUtil.getContent(contentMap, "token");
                String voiceTime = StringUtil.getContent(contentMap, "duration");
                chatManager.showVoiceLenth(viewHolder.audioLenControll, voiceTime);
                // Example: a duration of "7" shows 7″ next to the icon.
                viewHolder.voiceDuration.setText(voiceTime + "″");
                if (MessageState.NOT_SEND == voiceState) {
                    viewHolder.imgLoadIcon.setVisibility(View.VISIBLE);
                    if (!"".equals(voiceToken)) {
                        imageState.set(position, 1);
                    }
                    // Example of a new recording: it has no token and a flag of 0, so voiceIndex
                    // is set, the flag becomes 1 and the upload starts. Later binds see a flag of
                    // 1 and no token and do nothing until handlerVoice sends. That reply rewrites
                    // content to url, size and duration only, so no token appears afterwards.
                    if (imageState.get(position) == 0) {
                        voiceIndex = position;
                        imageState.set(voiceIndex, 1);
                        uploadVoiceFile(voiceIndex);
                    } else if (!"".equals(voiceToken)) {
                        // Not while its upload runs; the upload's handler sends it.
                        sendMessages(position, messageMap);
                    }
                } else if (MessageState.SEND_SUCCESS == voiceState || MessageState.SEND_FAIL == voiceState) {
                    if (MessageState.SEND_FAIL == voiceState) {
                        setSendFailInfo(viewHolder.alertInfo, viewHolder.sendFailInfo);
                        viewHolder.contentLayout.setOnLongClickListener(new OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                chatManager.commonAlertDialog(messageType, chatList, position, chatAdapter, chatType, true).show();
                                return false;
                            }
                        });
                    } else {
                        // A sent voice is fetched from its url through AudioFileLoader on each
                        // bind, and the click plays whatever audioUrls holds for this position.
                        String audioUrl = MapUtil.getString(contentMap, "url");
                        new AudioFileLoader(mContext, viewHolder.msgSongIcon, viewHolder.audioStatus, audioUrls, position).LoadImage(audioUrl);
                        viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                chatManager.playAudio(messageMap, audioState, audioUrls.get(position), position, chatAdapter);
                            }
                        });
                    }
                }
            } else if (messageType == MessageEnum.VOICE && !isSendMessage) {
                // 隐藏发送消息相关UI

                viewHolder.imgLoadIcon.setVisibility(View.GONE);
                viewHolder.sendFailInfo.setVisibility(View.GONE);
                viewHolder.alertInfo.setVisibility(View.GONE);
                String strContent = MapUtil.getString(messageMap, "content");
                final Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);
                String voiceTime = StringUtil.getContent(contentMap, "duration");
                viewHolder.voiceDuration.setVisibility(View.VISIBLE);
                viewHolder.voiceDuration.setText(voiceTime + "″");
                // 处理音频播放时长
                chatManager.showVoiceLenth(viewHolder.audioLenControll, voiceTime);
                // The loader started below gets the same audioUrls map and position that the click
                // later reads, on every bind of the row.
                final String audioUrl = MapUtil.getString(contentMap, "url");

                if (audioState.get(position) == 0) {
                    viewHolder.msgSongIcon.setBackgroundResource(R.drawable.song_left_icon);
                } else {
                    AnimationDrawable animationDrawableleft = (AnimationDrawable) mContext.getResources().getDrawable(R.anim.left_frame);
                    viewHolder.msgSongIcon.setBackgroundDrawable(animationDrawableleft);
                    animationDrawableleft.start();
                }
                // 设置是否读过图标
                String visited = MapUtil.getString(contentMap, "visited");
                // visited is kept inside the content JSON as a string. Only "false" shows the
                // unread dot, so a missing key counts as already read.
                if ("false".equals(visited)) {
                    viewHolder.voiceNoread.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.voiceNoread.setVisibility(View.GONE);
                }
                // 下载音频文件
                new AudioFileLoader(mContext, viewHolder.msgSongIcon, viewHolder.audioStatus, audioUrls, position).LoadImage(audioUrl);
                viewHolder.contentLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentMap.put("visited", "true");
                        // Marks the voice as read by rewriting content. Every value is copied back
                        // as a string, so a duration of 5 becomes "5", and the new JSON replaces
                        // messageMap's content before it is saved.
                        JSONObject json = new JSONObject();
                        Set<String> keys = contentMap.keySet();
                        for (String key : keys) {
                            json.put(key, MapUtil.getString(contentMap, key));
                        }
                        String audioContent = json.toJSONString();
                        messageMap.put("content", audioContent);
                        // Saved off the UI thread. The map is the live row object, so the list and
                        // the stored copy both get visited set to true.
                        new SaveMessageListTask(messageMap).execute();
                        // 播放音频
                        chatManager.playAudio(messageMap, audioState, audioUrls.get(position), position, chatAdapter);
                        // Redrawing hides the unread dot and lets the icon follow the playing
                        // state that playAudio keeps in audioState.
                        notifyDataSetChanged(); // 刷新listView
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Builds a new sub-row view for each article on every call, reusing nothing, which is why the
     * news branch clears the container first. Each row opens WorkDeskItemActivity with its article
     * map.
     */
    private View getSubMessageItem(final Map<String, String> subItemMap) {
        View subMessageView = mInflater.inflate(R.layout.l_weixin_submsg, null);
        TextView messageName = (TextView) subMessageView.findViewById(R.id.message_name);
        String msgTitle = MapUtil.getString(subItemMap, "title");
        messageName.setText(msgTitle);
        ImageView msgIcon = (ImageView) subMessageView.findViewById(R.id.msg_icon);
        String msgIconUrl = MapUtil.getString(subItemMap, "picUrl");
        if (imageManager != null) {
            imageManager.loadImage(msgIconUrl, msgIcon);
        }
        subMessageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                IntentUtil.startActivity(mContext, WorkDeskItemActivity.class, subItemMap);
            }
        });
        return subMessageView;
    }

    /**
     * The errcode value that marks success in both the upload and the send replies.
     */
    private final String HTTP_OK = "0";
    /**
     * Used as msg.what values in upload results.
     */
    private final int UPLOAD_FILE_DONE = 2;
    /**
     * Handled only by handlerVoice; imgHandler acts on UPLOAD_FILE_DONE alone and ignores every
     * other what value.
     */
    private final int UPLOAD_FILE_FALSE = 3;
    /**
     * Row of the image whose upload reply is being handled. The handler set by uploadImageFile
     * resets it from the messageId before calling imgHandler, because rows may have shifted since
     * the upload started.
     */
    private int imgIndex = 0;
    /**
     * Same role as imgIndex for voice uploads; the wrapper set in uploadVoiceFile resets it before
     * calling handlerVoice.
     */
    private int voiceIndex = 0;
    /**
     * Called directly by the handler that uploadImageFile sets on UploadUtil, so it runs on that
     * handler's thread right after imgIndex is updated.
     */
    private Handler imgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPLOAD_FILE_DONE:
                String resString;
                Map<String, String> resultMap = ObjectFactory.newHashMap();
                String resultCode = "";
                // These two arg1 codes mean failure with no JSON body. obj is shown as a toast and
                // resultCode becomes "false", which skips parsing and leads to the failure path.
                if (msg.arg1 == UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE || msg.arg1 == UploadUtil.UPLOAD_SERVER_ERROR_CODE) {
                    resString = msg.obj.toString(); // 请求返回的json字符串
                    UIUtils.showToast(mContext, resString);
                    resultCode = "false";
                }

                Map<String, Object> messageMap = chatList.get(imgIndex);
                if (!"false".equals(resultCode)) {
                    resString = msg.obj.toString();
                    resultMap = JSON.parseObject(resString, Map.class);
                    resultCode = MapUtil.getString(resultMap, "errcode"); // 解析josn串，得到返回的errcode
                }
                // Example of success: a reply with errcode "0" and a url puts that url into
                // content. Content is then rebuilt with only url, size, width and height before
                // sending, so picLocalPath is gone from the row afterwards.
                if (HTTP_OK.equals(resultCode)) {
                    // 上传图片成功之后，获取图片url
                    String imgUrl = MapUtil.getString(resultMap, "url");
                    String strContent = MapUtil.getString(messageMap, "content");
                    Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
                    // 发送消息更新url
                    contentMap.put("url", imgUrl);
                    Map<String, String> paramsMapContent = ObjectFactory.newHashMap();
                    paramsMapContent.put("url", MapUtil.getString(contentMap, "url"));
                    paramsMapContent.put("size", MapUtil.getString(contentMap, "size"));
                    paramsMapContent.put("width", MapUtil.getString(contentMap, "width"));
                    paramsMapContent.put("height", MapUtil.getString(contentMap, "height"));
                    String strImgContent = chatManager.setJsonContent(paramsMapContent);
                    messageMap.put("content", strImgContent);
                    sendMessages(imgIndex, messageMap);
                } else {
                    // On failure the row is marked SEND_FAIL, saved by conversation type and
                    // redrawn. imageState stays 1, and the SEND_FAIL branch of getView never
                    // uploads, so a failed row does not upload again by itself.
                    if (ChatTypeEnum.SINGLE == chatType) {
                        messageMap.put("state", MessageState.SEND_FAIL.getValue());
                        if (imgIndex != -1) {
                            chatList.get(imgIndex).put("state", MessageState.SEND_FAIL.getValue());
                            mDataBase.saveSingleChat(messageMap);
                        }
                    } else if (ChatTypeEnum.GROUP == chatType) {
                        messageMap.put("state", MessageState.SEND_FAIL.getValue());
                        if (imgIndex != -1) {
                            chatList.get(imgIndex).put("state", MessageState.SEND_FAIL.getValue());
                        }
                        mDataBase.saveGroupChat(messageMap);
                    }
                    notifyDataSetChanged();
                }
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * UploadUtil is shared, but each upload's reply goes to the handler set for it, which finds
     * the upload's row again by its messageId.
     */
    private void uploadImageFile(int currentIndex) {
        // Does nothing for an empty list. The messageId is read now so that the reply can find the
        // row wherever it has moved by then.
        if (!chatList.isEmpty()) {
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
            // Posts the local file to the api_0023 endpoint with no extra form fields; the result
            // arrives through the handler set just above.
            uploadUtil.uploadFile(picPath, (String) UrlData.getUrlData().get("api_0023"), params);
        }
    }

    /**
     * Handles the voice upload reply and is called directly by the wrapper in uploadVoiceFile
     * after voiceIndex is set. It does nothing if chatList is empty.
     */
    private Handler handlerVoice = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (!chatList.isEmpty()) {
                switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    String resString;
                    Map<String, String> resultMap = ObjectFactory.newHashMap();
                    String resultCode = "";
                    // Same failure codes as for images, but no toast is shown for voice.
                    if (msg.arg1 == UploadUtil.UPLOAD_FILE_NOT_EXISTS_CODE || msg.arg1 == UploadUtil.UPLOAD_SERVER_ERROR_CODE) {
                        resString = msg.obj.toString(); // 请求返回的json字符串
                        resultCode = "false";
                    }

                    Map<String, Object> messageMap = chatList.get(voiceIndex);
                    if (!"false".equals(resultCode)) {
                        resString = msg.obj.toString();
                        resultMap = JSON.parseObject(resString, Map.class);
                        resultCode = MapUtil.getString(resultMap, "errcode"); // 解析josn串，得到返回的errcode
                    }
                    // On success content is rebuilt with url, size and duration only before
                    // sending, so the local path key is dropped from the row.
                    if (HTTP_OK.equals(resultCode)) {
                        // 上传语音成功之后，获取语音url
                        String voiceUrl = MapUtil.getString(resultMap, "url");
                        String strContent = MapUtil.getString(messageMap, "content");
                        Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
                        // 发送消息更新url
                        contentMap.put("url", voiceUrl);
                        Map<String, String> paramsMapContent = ObjectFactory.newHashMap();
                        paramsMapContent.put("url", MapUtil.getString(contentMap, "url"));
                        paramsMapContent.put("size", MapUtil.getString(contentMap, "size"));
                        paramsMapContent.put("duration", MapUtil.getString(contentMap, "duration"));
                        String strVoiceContent = chatManager.setJsonContent(paramsMapContent);
                        messageMap.put("content", strVoiceContent);
                        sendMessages(voiceIndex, messageMap);
                    } else {
                        // Unlike the image path, state is set for both conversation types before
                        // the row is saved.
                        messageMap.put("state", MessageState.SEND_FAIL.getValue());
                        chatList.get(voiceIndex).put("state", MessageState.SEND_FAIL.getValue());
                        if (ChatTypeEnum.SINGLE == chatType) {
                            mDataBase.saveSingleChat(messageMap);
                        } else if (ChatTypeEnum.GROUP == chatType) {
                            mDataBase.saveGroupChat(messageMap);
                        }
                        notifyDataSetChanged();
                    }
                    break;
                // UPLOAD_FILE_FALSE marks the row failed in memory only; it is not written to the
                // database.
                case UPLOAD_FILE_FALSE:
                    chatList.get(voiceIndex).put("state", MessageState.SEND_FAIL.getValue());
                    notifyDataSetChanged();
                    break;
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * Same flow as uploadImageFile, for the file under the content's locapath key, with the reply
     * routed to handlerVoice. No file is renamed afterwards.
     */
    private void uploadVoiceFile(int currentIndex) {
        if (!chatList.isEmpty()) {
            String strContent = MapUtil.getString(chatList.get(currentIndex), "content");
            Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
            final String voicePath = MapUtil.getString(contentMap, "locapath");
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
            uploadUtil.uploadFile(voicePath, (String) UrlData.getUrlData().get("api_0023"), params);
        }
    }

    /**
     * Shows the failure icon and text together.
     */
    private void setSendFailInfo(ImageView iconInfo, TextView msgInfo) {
        msgInfo.setVisibility(View.VISIBLE);
        iconInfo.setVisibility(View.VISIBLE);
    }

    // 通过网络请求发送消息，同一条消息不重复发送
    private void sendMessages(int currentIndex, Map<String, Object> messageMap) {
        // isSending holds messageIds. A message with a request in flight is not sent again, even
        // though getView calls this on every bind of a NOT_SEND row. An empty list sends nothing.
        if (isSending.indexOf(MapUtil.getString(messageMap, "messageId")) == -1 && !chatList.isEmpty()) {
            String type = MapUtil.getString(messageMap, "messageType");
            ChatManager.MessageEnum messageType = chatManager.getMessageEnum(type);
            // For images the server url is also added to the front of imageUrls, once per url.
            // Example: imageUrls [a] and a new url b gives [b, a], and sending b again leaves the
            // list unchanged.
            if (messageType == MessageEnum.IMAGE) {
                // 判断是否是图片
                String strContent = MapUtil.getString(messageMap, "content");
                Map<String, String> contentMap = JSON.parseObject(strContent, Map.class);
                // 发送图片
                final String imgUrl = MapUtil.getString(contentMap, "url");
                if (imageUrls.indexOf(imgUrl) == -1) {
                    imageUrls.add(0, imgUrl);
                }
            }
            // The id is recorded before the request goes out, and the SendMessageHandler built
            // below removes it once the reply is handled.
            isSending.add(MapUtil.getString(messageMap, "messageId"));
            Map<String, String> paramsMap = ObjectFactory.newHashMap();
            // Only roomId, messageType and content are sent; onMessageHandle reads the server's
            // stored copies from the reply's messages list.
            paramsMap.put("roomId", MapUtil.getString(messageMap, "roomId"));
            paramsMap.put("messageType", MapUtil.getString(messageMap, "messageType"));
            paramsMap.put("content", MapUtil.getString(messageMap, "content"));

            String sendSingleURL = (String) UrlData.getUrlData().get("api_0024");
            // 网络请求发送数据
            String messageId = MapUtil.getString(messageMap, "messageId");
            // The handler is built with the messageId rather than the position, because rows can
            // shift before the reply arrives.
            HttpAsyncTask task = TaskFactory.createTask(new SendMessageHandler(messageId), sendSingleURL, paramsMap);
            HttpController.getInstance().execute(task);
        }
    }

    /**
     * Receives the send reply for one message. It keeps the row map found at construction and
     * finds the row's position again by messageId whenever it needs one.
     */
    private class SendMessageHandler extends BaseHttpHandler {
        private Map<String, Object> messageMap;
        private String oldMessageId;
        private MessageEnum messageType;

        @SuppressLint("HandlerLeak")
        public SendMessageHandler(final String messageId) {
            this.oldMessageId = messageId;
            if (!chatList.isEmpty()) {
                // If the id is not in the list at this point, messageMap and messageType stay
                // null.
                final int msgPosition = getPosition(oldMessageId);
                if (msgPosition != -1) {
                    messageMap = chatList.get(msgPosition);
                    messageType = chatManager.getMessageEnum(MapUtil.getString(messageMap, "messageType"));
                }
            }
        }

        @Override
        protected void onMessageHandle(Message msg) {
            Map<String, Object> sendResult = (Map<String, Object>) msg.obj;
            String returnCode = MapUtil.getString(sendResult, "errcode");

            // Nothing is updated if the row has left the list in the meantime, and in that case
            // the id also stays in isSending.
            if (getPosition(oldMessageId) != -1) {
                int msgPosition;
                if (HTTP_OK.equals(returnCode)) {
                    // Example: list [A, P] with pending P, and reply messages [S]. The database
                    // row under P's id is deleted, S is appended with state SEND_SUCCESS giving
                    // [A, P, S], then P is removed giving [A, S]. Entries already present by
                    // messageId are skipped.
                    List<Map<String, Object>> msgUnreadListData = MapUtil.getList(sendResult, "messages");
                    String roomId = MapUtil.getString(messageMap, "roomId");
                    String roomType = MapUtil.getString(messageMap, "roomType");
                    // This local chatType comes from the pending row's roomType and shadows the
                    // field; it picks the table each appended copy is saved to.
                    ChatTypeEnum chatType = ChatManager.getChatType(roomType);
                    mDataBase.deleteNewsMessage(oldMessageId);
                    for (Map<String, Object> mMap : msgUnreadListData) {
                        if (!isInChatData(mMap)) {
                            mMap.put("state", MessageState.SEND_SUCCESS.getValue());
                            mMap.put("roomId", roomId);
                            // roomType of each appended copy is set from the conversation's type,
                            // not copied from the pending row.
                            mMap.put("roomType", msgtype);
                            chatList.add(mMap);
                            // One 0 per appended row keeps imageState and audioState the same
                            // length as chatList.
                            imageState.add(0);
                            audioState.add(0);
                            if (ChatTypeEnum.SINGLE == chatType) {
                                mDataBase.saveSingleChat(mMap);
                            } else if (ChatTypeEnum.GROUP == chatType) {
                                mDataBase.saveGroupChat(mMap);
                            }
                        }
                    }
                    // Removes the pending row and its two flags at one index, so the three
                    // parallel lists stay aligned.
                    msgPosition = getPosition(oldMessageId);
                    chatList.remove(msgPosition);
                    imageState.remove(msgPosition);
                    audioState.remove(msgPosition);
                    notifyDataSetChanged();
                } else {
                    // 如果操作失败，只更新当前记录
                    messageMap.put("state", MessageState.SEND_FAIL.getValue());
                    msgPosition = getPosition(oldMessageId);
                    if (!chatList.isEmpty()) {
                        chatList.set(msgPosition, messageMap);
                    }
                    String roomType = MapUtil.getString(messageMap, "roomType");
                    ChatTypeEnum chatType = ChatManager.getChatType(roomType);
                    if (ChatTypeEnum.SINGLE == chatType) {
                        mDataBase.saveSingleChat(messageMap);
                    } else if (ChatTypeEnum.GROUP == chatType) {
                        mDataBase.saveGroupChat(messageMap);
                    }
                    notifyDataSetChanged();
                }

                MessageEnum messageType = chatManager.getMessageEnum(MapUtil.getString(messageMap, "messageType"));
                // Only a failed row is still in the list; a sent one went with its flag above.
                if (messageType == MessageEnum.IMAGE || messageType == MessageEnum.VOICE) {
                    // After a failed send the upload flag returns to 0. On a later NOT_SEND bind
                    // the row then sends at once if its content already has a url (image) or token
                    // (voice), and uploads again otherwise.
                    if (!imageState.isEmpty() && !HTTP_OK.equals(returnCode)) {
                        imageState.set(msgPosition, 0);
                    }
                }
                // Released last, so a later bind may send this message again.
                isSending.remove(oldMessageId);
            }
        }

        /**
         * On a transport error the row is failed and saved like an error reply, but only while it
         * is still in the list; messageType here is the one found at construction.
         */
        @Override
        protected void onExceptionHandle(Message msg) {
            super.onExceptionHandle(msg);
            // 如果操作失败，只更新当前记录
            messageMap.put("state", MessageState.SEND_FAIL.getValue());

            int msgPosition = getPosition(oldMessageId);
            if (msgPosition != -1) {
                if (!chatList.isEmpty()) {
                    chatList.set(msgPosition, messageMap);
                }
                String roomType = MapUtil.getString(messageMap, "roomType");
                ChatTypeEnum chatType = ChatManager.getChatType(roomType);
                if (ChatTypeEnum.SINGLE == chatType) {
                    mDataBase.saveSingleChat(messageMap);
                } else if (ChatTypeEnum.GROUP == chatType) {
                    mDataBase.saveGroupChat(messageMap);
                }
                notifyDataSetChanged();
                if (messageType == MessageEnum.IMAGE || messageType == MessageEnum.VOICE) {
                    if (!imageState.isEmpty()) {
                        imageState.set(msgPosition, 0);
                    }
                }
                isSending.remove(oldMessageId);
            }
        }

    }

    /** 获取要发送数据position */
    private int getPosition(final String messageId) {
        // Scans from the end and returns the last row with this messageId, or -1 when none
        // matches.
        int listCount = chatList.size();
        for (int i = listCount - 1; i >= 0; i--) {
            if (messageId.equals(MapUtil.getString(chatList.get(i), "messageId"))) {
                return i;
            }
        }
        return -1;
    }

    /** 对已经收到的数据进行排序 */
    private void sortChatListData() {
        // Bubble sort into descending sentTime order, newest first. sentTime is compared as text,
        // so the result follows numeric order only while all values have the same number of
        // digits.
        if (!chatList.isEmpty()) {
            int msgSize = chatList.size();
            for (int i = 0; i < msgSize - 1; i++) {
                for (int j = 0; j < msgSize - i - 1; j++) {
                    String preSortTime = MapUtil.getString(chatList.get(j), "sentTime");
                    String nextSortTime = MapUtil.getString(chatList.get(j + 1), "sentTime");
                    if (preSortTime.compareTo(nextSortTime) < 0) {
                        Map<String, Object> tempMap = chatList.get(j);
                        chatList.set(j, chatList.get(j + 1));
                        chatList.set(j + 1, tempMap);
                    }
                }
            }
        }
    }

    /** 判断接收到消息是否是重复消息 */
    private boolean isInChatData(Map<String, Object> receiveMap) {
        // Rows with an empty messageId never match, so a received message counts as a duplicate
        // only when both ids are non-empty and equal.
        for (Map<String, Object> map : chatList) {
            String msgGuid = MapUtil.getString(map, "messageId");
            String receiveGuid = MapUtil.getString(receiveMap, "messageId");
            if (!"".equals(msgGuid) && msgGuid.equals(receiveGuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there is no ChatManager; otherwise asks the ChatManager that getView
     * hands playback to.
     */
    public boolean isVoicePlaying() {
        return chatManager != null ? chatManager.isVoicePlaying() : false;
    }

    /**
     * Stops playback through the same ChatManager that playAudio uses, and does nothing if there
     * is none.
     */
    public void stopVoicePlay() {
        if (chatManager != null) {
            chatManager.stopVoicePlay();
        }
    }

    /** 异步保存新的消息列表 */
    private class SaveMessageListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the live row map, so the saved copy reflects the row's state at the time
         * doInBackground runs.
         */
        private Map<String, Object> messageMap;

        public SaveMessageListTask(final Map<String, Object> messageMap) {
            this.messageMap = messageMap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Any roomType other than single goes to the group table, whereas the other save paths
            // save nothing for a type that is neither single nor group.
            String roomType = MapUtil.getString(messageMap, "roomType");
            ChatTypeEnum chatType = ChatManager.getChatType(roomType);
            if (ChatTypeEnum.SINGLE == chatType) {
                mDataBase.saveSingleChat(messageMap);
            } else {
                mDataBase.saveGroupChat(messageMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
