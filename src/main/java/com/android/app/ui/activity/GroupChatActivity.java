/*
 * Runs a group-chat screen for one room: it lists the room's messages from the local database,
 * merges in messages fetched over HTTP, and sends text, image and voice messages by saving them
 * and appending them to the list. On start, initData reads the room from the intent and registers
 * a broadcast receiver, then InitRoomTask marks the room read and asks the server for room detail.
 * That handler, and onResume, call refreshChatMsg, whose database load posts TYPE_CHAT_REF to
 * refreshGroupChat. That step rebuilds the adapter and fetches recent messages. chatList,
 * imageState and audioState are shared and kept the same length: every insertion into chatList
 * adds a 0 to both state lists at the same end. Pulling down loads older messages from the server
 * when online, or from the database when offline, and both paths end in TYPE_REF_MORE.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.ChatManager;
import com.android.app.manager.MessageManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.manager.audio.AudioRecorder;
import com.android.app.manager.image.ImageUtils;
import com.android.app.ui.adapter.ChatAdapter;
import com.android.app.ui.adapter.ChatStyleAdapter;
import com.android.app.ui.fragment.dialog.ChangeAvastarDialog;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.custom.util.StringUtil;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshBase;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.framework.util.IntentUtil;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.android.util.net.NetworkUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroupChatActivity extends BaseChatActivity {

    private MyDataBase mDataBase;
    private Context mContext;
    private ChatAdapter chatAdapter;
    /**
     * Page size. A full reload asks the database for REFRESHCOUNT * currentPageIndex rows, and
     * each offline page-back asks for REFRESHCOUNT older rows.
     */
    private final int REFRESHCOUNT = 20;
    /**
     * Message codes for refreshGroupChat: TYPE_CHAT_REF rebuilds the whole list, and TYPE_REF_MORE
     * finishes a pull-down after older rows were prepended.
     */
    private final int TYPE_CHAT_REF = 0;
    private final int TYPE_REF_MORE = 1;
    /**
     * Request codes for startActivityForResult. onActivityResult tells the member-editing and
     * @-member screens apart by these values.
     */
    private final int requestAddGroup = 100;
    private final int requestAtGroup = 102;
    /**
     * Request codes for the gallery pick and the camera capture started from the picture dialog.
     */
    private final static int FLAG_CHOOSE_IMG = 8;
    private final static int FLAG_CHOOSE_PHONE = 9;
    /**
     * Result code from the member-editing screen. When it comes back, this screen finishes.
     */
    private final int delGroupSuccess = 1;
    private final int changeGroupSuccess = 2;
    /**
     * Result code from the @-member screen. When it comes back, the chosen name is appended to the
     * input.
     */
    private final int contactSelect = 1;
    /**
     * Raw Y at or above which a voice recording counts as cancelled; set in initData from the
     * screen width.
     */
    private int cancelHeight = 0;
    /**
     * Number of pages shown. getMoreView raises it when it finds older rows, so a later full
     * reload asks for that many pages at once: at page 3 it reads 60 rows.
     */
    private int currentPageIndex = 1;
    /**
     * True while the last row is visible at scroll rest. New messages, the transcript mode and
     * onResume refreshes move the list to the end only while it is true.
     */
    private boolean listScrollState = true;
    /**
     * Per-message state lists handed to ChatAdapter through propertyMap. They hold one entry per
     * chatList row and are kept in the same order.
     */
    private List<Integer> imageState;
    private List<Integer> audioState;
    /**
     * Name of the camera output file. onTakePhoto sets it and the FLAG_CHOOSE_PHONE result reads
     * it back; being static, it is shared by every instance of this activity.
     */
    private static String localTempImageFileName = "";
    // 界面控件
    private ListView conversationListView;
    private ImageView addGroupCntact;
    private TextView groupChatTitle;
    private TextView voiceChatTitle;
    private RelativeLayout messageInputStyleLayout;
    private RelativeLayout buttomContainer;
    private RelativeLayout groupChatTop;
    private RelativeLayout textEditSend;
    private ImageView chatMoreStyle;
    private ImageView chatTextVoice;
    private GridView chatStyleGrid;
    private RelativeLayout textEditSendLayout;
    private EditText msgInput;
    /*
     * 下拉刷新控件
     */
    private PullToRefreshListView mPullRefreshScrollView;
    /*
     * 数据存储
     */
    private List<Map<String, Object>> tempChatList;
    /**
     * Displayed messages, oldest at index 0. The first row's sentTime and messageId serve as the
     * cursor for loading older pages.
     */
    private List<Map<String, Object>> chatList;
    /**
     * URLs of the image messages added through addImageUrls, passed to the adapter as "imageList".
     */
    private List<String> imageUrls;
    // 群聊天属性
    private Map<String, Object> propertyMap;
    // 当前群信息
    private Map<String, String> roomDetail;
    /**
     * Room id copied out of roomDetail in initData. The queries, the broadcast filter and the
     * saved messages all key on it.
     */
    private String roomId;
    /**
     * Room status from the intent. The add-member button does nothing while it equals
     * RoomState.ROOM_NOTAVAILABLE.
     */
    private String roomStatus;
    /**
     * Current user's info with avatar info merged in. It supplies senderId, senderName and
     * senderIcon for outgoing messages.
     */
    private Map<String, String> senderMap;
    /* 图片显示控件 */
    private LinearLayout showImageLayout;
    private Button imageBackBtn;
    private Button imageSendBtn;
    private ImageView imageSendShow;
    private ProgressDialog mWaitDialog;
    /* 发送图片相关 */
    private RelativeLayout dialogSendImage;
    /* 语音发送相关控件 */
    private Button voiceRecordBtn;
    private Button talkDownBtn;
    private Button talkUpBtn;
    private Button sendMsg;

    @Override
    public int getRootViewId() {
        // Layout inflated for this screen by the base activity.
        return R.layout.p_group_chat;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // The database helper is kept in a field so the background tasks and handlers below can
        // share it.
        mContext = this;
        mDataBase = MyDataBase.getInstance(mContext);

        this.groupChatTitle = (TextView) rootView.findViewById(R.id.group_chat_title);
        this.addGroupCntact = (ImageView) rootView.findViewById(R.id.add_group_contact);
        this.groupChatTop = (RelativeLayout) rootView.findViewById(R.id.top_layout);
        this.buttomContainer = (RelativeLayout) rootView.findViewById(R.id.buttom_container);
        this.messageInputStyleLayout = (RelativeLayout) rootView
                .findViewById(R.id.message_input_style_layout);
        this.textEditSend = (RelativeLayout) rootView.findViewById(R.id.text_edit_send);
        this.chatMoreStyle = (ImageView) rootView.findViewById(R.id.chat_more_style);
        this.chatTextVoice = (ImageView) rootView.findViewById(R.id.chat_text_voice);
        this.sendMsg = (Button) rootView.findViewById(R.id.btn_send_msg);
        this.chatStyleGrid = (GridView) rootView.findViewById(R.id.chat_style_grid);
        this.textEditSendLayout = (RelativeLayout) rootView.findViewById(R.id.text_edit_send);
        this.msgInput = (EditText) rootView.findViewById(R.id.msg_input);

        mPullRefreshScrollView = (PullToRefreshListView) rootView
                .findViewById(R.id.pull_refresh_list_notice);

        this.showImageLayout = (LinearLayout) rootView.findViewById(R.id.group_showimage_layout);
        this.imageBackBtn = (Button) rootView.findViewById(R.id.show_image_back);
        this.imageSendBtn = (Button) rootView.findViewById(R.id.show_image_send);
        this.imageSendShow = (ImageView) rootView.findViewById(R.id.image_show);

        // The pull-to-refresh widget wraps the real ListView. The scroll, touch, selection and
        // adapter calls all go to this inner list.
        this.conversationListView = mPullRefreshScrollView.getRefreshableView();
        conversationListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The state is only updated when scrolling stops. It is true when the last visible
                // position equals count - 1, so a list of 10 rows counts as at the bottom when row
                // 9 is visible.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        // 如果滚动到最后一行，则设置状态为TRUE
                        listScrollState = true;
                    } else {
                        // 如果手动滚动到其他位置，需要复原ListView状态
                        listScrollState = false;
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
        // Runs on every layout pass of the window, including when the keyboard opens or closes.
        // While the keyboard, the feature grid or the voice button takes space and the user was at
        // the bottom, ALWAYS_SCROLL keeps the newest row in view. Otherwise the list stays where
        // it is.
        msgInput.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        boolean isShow = isKeyboardShown(msgInput
                                .getRootView());
                        boolean isChatStyleVisible = chatStyleGrid
                                .getVisibility() == View.VISIBLE ? true
                                : false;
                        boolean isVoiceRecordBtnVisible = voiceRecordBtn
                                .getVisibility() == View.VISIBLE ? true
                                : false;
                        if ((isShow || isChatStyleVisible || isVoiceRecordBtnVisible)
                                && listScrollState == true) {
                            conversationListView
                                    .setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                        } else {
                            conversationListView
                                    .setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                        }
                    }
                });

        Drawable draw = getResources().getDrawable(R.drawable.spinner_nomall);
        this.mPullRefreshScrollView.setLoadingDrawable(draw);
        // 下拉刷新处理事件
        mPullRefreshScrollView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Online, older history comes from the server (queryHistoryMessage).
                        // Offline, it comes from the local database (getMoreView). Both stop the
                        // spinner through TYPE_REF_MORE.
                        if (NetworkUtil
                                .isConnected(GroupChatActivity.this.mContext)) {
                            queryHistoryMessage();
                        } else {
                            getMoreView();
                        }
                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // Pull-up has nothing to load, so the spinner is stopped at once.
                        mPullRefreshScrollView.onRefreshComplete();
                    }

                });

        this.msgInput.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the EditText still handle the touch, so it gains focus and
                // shows the keyboard after the grid is hidden.
                chatStyleGrid.setVisibility(View.GONE);
                return false;
            }
        });

        this.conversationListView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Touching the list closes the keyboard and the grid and resets the "more" icon.
                // Returning false keeps normal list scrolling.
                GroupChatActivity.this.hideKeyBoard();
                chatStyleGrid.setVisibility(View.GONE);
                Drawable chatMoreStyledraw = getResources().getDrawable(
                        R.drawable.chat_buttom_add);
                chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
                return false;
            }
        });
        /* 语音发送相关 */
        this.voiceChatTitle = (TextView) rootView.findViewById(R.id.voice_chat_title);
        this.voiceRecordBtn = (Button) rootView.findViewById(R.id.voice_record_btn);
        this.talkDownBtn = (Button) rootView.findViewById(R.id.talk_bottom_down_btn);
        this.talkUpBtn = (Button) rootView.findViewById(R.id.talk_bottom_up_btn);

        // Every button goes through the single onclickListener, which switches on the view id.
        chatMoreStyle.setOnClickListener(onclickListener);
        sendMsg.setOnClickListener(onclickListener);
        rootView.findViewById(R.id.back_layout).setOnClickListener(onclickListener);
        addGroupCntact.setOnClickListener(onclickListener);
        chatTextVoice.setOnClickListener(onclickListener);
        rootView.findViewById(R.id.show_image_back)
                .setOnClickListener(onclickListener);
        rootView.findViewById(R.id.show_image_send)
                .setOnClickListener(onclickListener);

        chatStyleGrid.setOnItemClickListener(onItemClickListener);

        // The record button uses a touch listener rather than a click listener, because recording
        // spans from ACTION_DOWN to ACTION_UP.
        voiceRecordBtn.setOnTouchListener(voiceRecordOnTouchListener);
        msgInput.addTextChangedListener(inputTextWatcher);

        talkDownBtn.setOnClickListener(onclickListener);
        talkUpBtn.setOnClickListener(onclickListener);

        setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Cancel line = (screen width - 80dp) * 1.5. For example, 1080 px wide at density 3 gives
        // (1080 - 240) * 1.5 = 1260, so releasing with raw Y at or below 1260 cancels.
        cancelHeight = (int) (((float) this.displayMetrics.widthPixels - (float) (40 + 40)
                * this.displayMetrics.density) * 1.5);
        // 当前界面页码默认为1
        currentPageIndex = 1;
        imageUrls = ObjectFactory.newArrayList();
        tempChatList = ObjectFactory.newArrayList();
        chatList = ObjectFactory.newArrayList();
        propertyMap = ObjectFactory.newHashMap();
        imageState = ObjectFactory.newArrayList();
        audioState = ObjectFactory.newArrayList();

        // Must run before the sends, which read memberId, name and avatar from this map.
        this.senderMap = UserInfoManager.getInstance().getUserInfo();

        // roomDetail has to be loaded here, before roomId and the title are read from it on the
        // next lines.
        initGroupData();

        String roomName = MapUtil.getString(roomDetail, "name");
        roomId = MapUtil.getString(roomDetail, "roomId");

        groupChatTitle.setText(roomName);

        // 发送者头像
        String fromId = MapUtil.getString(senderMap, "memberId");
        Map<String, String> avastarMap = ContactsDB.getInstance(this)
                .getAvatarInfo(fromId);
        // Merges the avatar lookup for the current member into the sender map that outgoing
        // messages read.
        senderMap.putAll(avastarMap);

        // Called after roomId is set, because the property map copies roomId.
        initChatProperty();
        // 初始化聊天扩展功能Adapter
        chatStyleGrid.setAdapter(new ChatStyleAdapter(this,
                ChatManager.ChatTypeEnum.GROUP.getValue()));

        // 当前群的状态
        roomStatus = MapUtil.getString(roomDetail, "status");

        // The receiver is registered here and unregistered in onDestroy. Keep the two together.
        registerBordcast();

        // Marking the room read and the room-detail request run off the main thread. The first
        // list load comes from onResume or from the room-detail response.
        new InitRoomTask().execute();
    }

    /**
     * Builds a new adapter property map holding only the chat type and roomId. The image and state
     * lists are added later, in TYPE_CHAT_REF.
     */
    private void initChatProperty() {
        propertyMap = ObjectFactory.newHashMap();
        propertyMap
                .put("type", ChatManager.ChatTypeEnum.GROUP.getValue());
        propertyMap.put("roomId", roomId);
    }

    /**
     * Background start-up work: marks every chat in the room read, stores the room name from the
     * intent, and, if online, requests room detail. Offline, nothing here reloads the list;
     * onResume does it.
     */
    private class InitRoomTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mDataBase.updateAllChatRead(roomId);
            String roomName = MapUtil.getString(roomDetail, "name");
            mDataBase.updateRoomName(roomName, roomId);
            if (NetworkUtil.isConnected(mContext)) {
                queryRoomDetail();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Requests room detail for roomDetail's roomId from the URL stored under "api_0033". It is
     * called from InitRoomTask's worker thread; the answer arrives in roomInfoHandler.
     */
    private void queryRoomDetail() {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("roomId", MapUtil.getString(roomDetail, "roomId"));

        String roomInfoUrl = (String) UrlData.getUrlData().get("api_0033");
        HttpAsyncTask task = TaskFactory.createTask(roomInfoHandler, roomInfoUrl,
                paramsMap);

        GroupChatActivity.this.dismissLoadingDialog();

        HttpController.getInstance().execute(task);
    }

    /**
     * Both branches reload the conversation. Only errcode "0" saves the returned room detail
     * first, so the initGroupDataFromDB call in TYPE_CHAT_REF can read the newer data.
     */
    private BaseHttpHandler roomInfoHandler = new BaseHttpHandler() {

        protected void onMessageHandle(Message msg) {
            @SuppressWarnings("unchecked")
            Map<String, String> roomInfoMap = (Map<String, String>) msg.obj;

            String returnCode = MapUtil.getString(roomInfoMap, "errcode");

            if ("0".equals(returnCode)) {
                saveRoomDetail(roomInfoMap);
                refreshChatMsg();
            } else {
               refreshChatMsg();
            }
        }

        protected void onExceptionHandle(Message msg) {
            super.onExceptionHandle(msg);
        };
    };

    /**
     * Shows a progress dialog with the loading text and keeps it in mWaitDialog so
     * dismissLoadingDialog can close it.
     */
    private void showWaitDialog() {
        String loadingText = this.getResources().getString(
                R.string.http_request_loading);
        mWaitDialog = new ProgressDialog(loadingText);
        showDialog(null, mWaitDialog);
    }

    /**
     * Clears the field after dismissing, so a second call does nothing. Any exception from
     * dismissing is ignored.
     */
    @Override
    protected void dismissLoadingDialog() {
        try {
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        } catch (Exception e) {

        }
    }

    /* 子控件单击事件 */
    private View.OnClickListener onclickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    hideKeyBoard();
                    finish();
                    break;
                case R.id.add_group_contact:
                    // Opens member editing only while the room is not marked unavailable. The grid
                    // is closed first.
                    if(!RoomState.ROOM_NOTAVAILABLE.getValue().equals(roomStatus)){
                        chatStyleGrid.setVisibility(View.GONE);
                        addGroupContacts();
                    }
                    break;
                case R.id.show_image_back:
                    hideImage();
                    // Not sent: the picked file gets back the copy taken before it was re-encoded
                    // (a sent one gets it back once uploaded).
                    IoUtil.renameFile(picPath + ".tmp", picPath);
                    chatStyleGrid.setVisibility(View.GONE);
                    break;
                case R.id.show_image_send:
                    // The preview is hidden before the message is built from the picture fields
                    // that dealResultImage filled.
                    hideImage();
                    sendImageMessage();
                    chatStyleGrid.setVisibility(View.GONE);
                    break;
                // Toggles the feature grid. It forces text mode (text input shown, every voice
                // control hidden, voice icon restored) and swaps the "more" icon between add and
                // send to match the grid's new state.
                case R.id.chat_more_style:
                    // 选择聊天扩展状态
                    Drawable chatTextVoicedraw = getResources().getDrawable(
                            R.drawable.chat_buttom_voice);
                    chatTextVoice.setBackgroundDrawable(chatTextVoicedraw);

                    int msgInputVisible = msgInput.getVisibility();

                    talkUpBtn.setVisibility(View.GONE);
                    talkDownBtn.setVisibility(View.GONE);
                    voiceChatTitle.setVisibility(View.GONE);

                    if (msgInputVisible == View.GONE) {
                        msgInput.setVisibility(View.VISIBLE);
                        voiceRecordBtn.setVisibility(View.GONE);
                    }

                    int visibily = chatStyleGrid.getVisibility();
                    if (visibily == View.GONE) {
                        chatStyleGrid.setVisibility(View.VISIBLE);
                        messageInputStyleLayout.setVisibility(View.VISIBLE);

                        Drawable chatMoreStyledraw = getResources().getDrawable(
                                R.drawable.chat_buttom_send);
                        chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
                    } else {
                        chatStyleGrid.setVisibility(View.GONE);
                        messageInputStyleLayout.setVisibility(View.GONE);
                        Drawable chatMoreStyledraw = getResources().getDrawable(
                                R.drawable.chat_buttom_add);
                        chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);
                    }

                    hideKeyBoard();
                    break;
                // Sends the typed text. An all-blank input is rejected inside sendTextMessage.
                case R.id.btn_send_msg:
                    chatStyleGrid.setVisibility(View.GONE);
                    sendTextMessage();
                    break;
                case R.id.chat_text_voice:
                    setTextVoiceVisible();
                    break;
                // The down and up buttons collapse and expand the voice panel. Exactly one of the
                // two is visible at a time.
                case R.id.talk_bottom_down_btn:
                    voiceChatTitle.setVisibility(View.GONE);
                    voiceRecordBtn.setVisibility(View.GONE);
                    talkDownBtn.setVisibility(View.GONE);
                    talkUpBtn.setVisibility(View.VISIBLE);
                    break;
                case R.id.talk_bottom_up_btn:
                    voiceChatTitle.setVisibility(View.VISIBLE);
                    voiceRecordBtn.setVisibility(View.VISIBLE);
                    talkDownBtn.setVisibility(View.VISIBLE);
                    talkUpBtn.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only the feature grid uses this listener. Tapping an item hides the grid and passes the item
     * position on.
     */
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.chat_style_grid:
                    chatStyleGrid.setVisibility(View.GONE);
                    chatStyleClick(position);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Passes roomDetail to the member-editing screen. A delGroupSuccess result closes this chat.
     */
    private void addGroupContacts() {
        IntentUtil.startActivityForResult(this, EditGroupActivity.class, roomDetail,
                requestAddGroup);
    }

    /**
     * Opens member selection for an @-mention. The chosen name returns as the "name" extra under
     * requestAtGroup.
     */
    private void atGroupContacts() {
        IntentUtil.startActivityForResult(this, AtMemberActivity.class, roomDetail,
                requestAtGroup);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The picture path is reset for every result, so a cancelled pick leaves no old path
        // behind.
        picPath = "";

        switch (requestCode) {
            case FLAG_CHOOSE_IMG:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        // A URI with an authority is resolved through the MediaStore DATA column
                        // to a file path. One without an authority is read as a plain file path.
                        if (!TextUtils.isEmpty(uri.getAuthority())) {
                            Cursor cursor = this.getContentResolver().
                                    query(uri, new String[] {MediaStore.Images.Media.DATA},
                                                  null, null, null);
                            // A cursor with no row or no DATA column is closed and treated as
                            // null.
                            if (null != cursor && (!cursor.moveToFirst()
                                    || cursor.getColumnIndex(MediaStore.Images.Media.DATA) < 0)) {
                                cursor.close();
                                cursor = null;
                            }
                            if (null == cursor) {
                                String notFoundPic = this.getResources().getString(
                                        R.string.not_found_pic);
                                UIUtils.showToast(mContext, notFoundPic);
                                return;
                            }
                            cursor.moveToFirst();
                            picPath = cursor.getString(cursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                            cursor.close();
                        } else {
                            picPath = uri.getPath();
                        }

                        // A failed size lookup is only logged; imgSize then keeps its earlier
                        // value.
                        try {
                            imgSize = IoUtil.getFileSizes(new File(picPath));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dealResultImage();
                    }
                }
                break;
            case FLAG_CHOOSE_PHONE:
                if (resultCode == RESULT_OK) {
                    // The camera wrote into the file named in onTakePhoto, so the path is rebuilt
                    // from that name.
                    File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
                    picPath = f.getAbsolutePath();
                    dealResultImage();
                }
                break;

            case requestAddGroup:
                // Any other result from the member editor leaves the chat open.
                if (resultCode == delGroupSuccess) {
                    finish();
                }
                break;
            case requestAtGroup:
                if (resultCode == contactSelect) {
                    // A space follows the name so the user can type right after the mention.
                    String userName = data.getStringExtra("name") + " ";
                    setAtMember(userName);
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Copies the picked file to "<path>.tmp" before saveMyBitmap writes over it, so the original
     * can be restored on cancel, on failure or in onDestroy. The width and height come from the
     * decoded bitmap, and the preview shows a screen-scaled copy. The preview opens only when
     * decoding gave a bitmap.
     */
    private void dealResultImage() {
        IoUtil.copyFile(picPath, picPath + ".tmp");
        Bitmap bitmap = ImageUtils.decodeFile(picPath);
        try {
            ImageUtils.saveMyBitmap(picPath, bitmap);

            if (null != bitmap) {
                height = String.valueOf(bitmap.getHeight());
                width = String.valueOf(bitmap.getWidth());
                Bitmap scalbmp = ImageUtils.scalBitmap(displayMetrics, bitmap);
                imageSendShow.setImageBitmap(scalbmp);
            }

            if (null != picPath) {
                if (null != bitmap) {
                    showImage();
                }
            }
        } catch (Exception e) {
            // Not decoded or not saved: the picked file gets back its copy.
            IoUtil.renameFile(picPath + ".tmp", picPath);
        }
    }

    /**
     * Appends the name to the current text and moves the cursor to the end. An EditText's text is
     * normally Spannable, so the selection can be set on it.
     */
    public void setAtMember(String userName) {
        String inputText = msgInput.getText().toString();
        msgInput.setText(inputText + userName);
        msgInput.setFocusable(true);
        CharSequence text = msgInput.getText();
        if (text instanceof Spannable) {
            Spannable spanText = (Spannable) text;
            Selection.setSelection(spanText, text.length());
        }
    }

    /**
     * Switches between text and voice input by the input's current visibility. Voice mode hides
     * the text box and grid and shows the record controls. Text mode reverses this. The "more"
     * icon is reset to add either way.
     */
    private void setTextVoiceVisible() {
        Drawable chatMoreStyledraw = getResources().getDrawable(R.drawable.chat_buttom_add);
        chatMoreStyle.setBackgroundDrawable(chatMoreStyledraw);

        int msgInputVisible = msgInput.getVisibility();
        if (msgInputVisible == View.VISIBLE) {
            msgInput.setVisibility(View.GONE);
            voiceChatTitle.setVisibility(View.VISIBLE);

            messageInputStyleLayout.setVisibility(View.VISIBLE);
            voiceRecordBtn.setVisibility(View.VISIBLE);
            talkDownBtn.setVisibility(View.VISIBLE);
            talkUpBtn.setVisibility(View.GONE);

            Drawable chatTextVoicedraw = getResources().getDrawable(
                    R.drawable.chat_buttom_send);
            chatTextVoice.setBackgroundDrawable(chatTextVoicedraw);

            chatStyleGrid.setVisibility(View.GONE);
            hideKeyBoard();
        } else {
            msgInput.setVisibility(View.VISIBLE);
            voiceChatTitle.setVisibility(View.GONE);

            voiceRecordBtn.setVisibility(View.GONE);
            talkDownBtn.setVisibility(View.GONE);
            messageInputStyleLayout.setVisibility(View.GONE);
            talkUpBtn.setVisibility(View.GONE);

            Drawable chatTextVoicedraw = getResources().getDrawable(R.drawable.chat_buttom_voice);
            chatTextVoice.setBackgroundDrawable(chatTextVoicedraw);
        }
    }

    /**
     * Whitespace-only input shows a toast and keeps the text. Otherwise the untrimmed text is
     * sent. The message is saved with state NOT_SEND and a new guid, appended at the end of
     * chatList, and the list scrolls to it.
     */
    private void sendTextMessage() {
        String mSendText = msgInput.getText().toString();
        String mSendTextTrim = mSendText.trim();

        if ("".equals(mSendTextTrim)) {
            String sendMsgEmpty = this.getResources().getString(R.string.send_msg_empty);
            UIUtils.showToast(mContext, sendMsgEmpty);
            return;
        } else {
            msgInput.setText("");
            String memberId = MapUtil.getString(senderMap, "memberId");
            Map<String, Object> chatMap = ObjectFactory.newHashMap();
            chatMap.put("roomId", roomId);
            chatMap.put("roomType", ChatManager.ChatTypeEnum.GROUP.getValue());
            chatMap.put("senderId", memberId);
            chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
            /* 头像 */
            chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));
            chatMap.put("content", mSendText);
            chatMap.put("messageType", ChatManager.MessageEnum.TEXT.getValue());

            chatMap.put("state", ChatManager.MessageState.NOT_SEND.getValue());

            chatMap.put("sentTime", System.currentTimeMillis());
            chatMap.put("messageId", getGuid());
            MyDataBase.getInstance(this).saveGroupChat(chatMap);
            chatList.add(chatMap);

            // A 0 is added to each state list so their indexes stay aligned with chatList.
            imageState.add(0);
            audioState.add(0);
            chatAdapter.notifyDataSetChanged();
            conversationListView.setSelection(chatList.size());
        }
    }

    /**
     * Builds an image message from the picture fields (image, width, height, picPath, imgSize).
     * Those are set by dealResultImage or by the input watcher when it recognises an image block.
     * It is saved and appended like a text message.
     */
    private void sendImageMessage() {
        String imageContent = getImageContent(image, width, height, picPath, imgSize);
        String memberId = MapUtil.getString(senderMap, "memberId");
        Map<String, Object> chatMap = ObjectFactory.newHashMap();
        chatMap.put("roomId", roomId);
        chatMap.put("roomType", ChatManager.ChatTypeEnum.GROUP.getValue());
        chatMap.put("senderId", memberId);
        chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
        chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));

        chatMap.put("content", imageContent);
        chatMap.put("messageType", ChatManager.MessageEnum.IMAGE.getValue());

        chatMap.put("state", ChatManager.MessageState.NOT_SEND.getValue());

        chatMap.put("sentTime", System.currentTimeMillis());
        chatMap.put("messageId", getGuid());
        MyDataBase.getInstance(this).saveGroupChat(chatMap);
        chatList.add(chatMap);
        imageState.add(0);
        audioState.add(0);
        chatAdapter.notifyDataSetChanged();
        conversationListView.setSelection(chatList.size());
    }

    /**
     * Builds a voice message from the fields the record listener or recordHandle filled: URL,
     * name, duration, size and path. It is then saved as NOT_SEND and appended.
     */
    private void sendAudioMessage() {
        String voiceContent = getVoiceContent(voiceUrl, voiceName, voiceTime, voiceSize,
                voicePath);
        String memberId = MapUtil.getString(senderMap, "memberId");
        Map<String, Object> chatMap = ObjectFactory.newHashMap();
        chatMap.put("roomId", roomId);
        chatMap.put("roomType", ChatManager.ChatTypeEnum.GROUP.getValue());
        chatMap.put("senderId", memberId);
        chatMap.put("senderName", MapUtil.getString(senderMap, "name"));
        chatMap.put("senderIcon", MapUtil.getString(senderMap, "avatar"));

        chatMap.put("content", voiceContent);
        chatMap.put("messageType", ChatManager.MessageEnum.VOICE.getValue());

        chatMap.put("state", ChatManager.MessageState.NOT_SEND.getValue());

        chatMap.put("sentTime", System.currentTimeMillis());
        chatMap.put("messageId", getGuid());
        MyDataBase.getInstance(this).saveGroupChat(chatMap);
        chatList.add(chatMap);
        imageState.add(0);
        audioState.add(0);
        chatAdapter.notifyDataSetChanged();
        conversationListView.setSelection(chatList.size());
    }

    /**
     * Item 0 opens the picture source dialog. Item 1 appends "@", which makes the input watcher
     * see the old text plus "@" and open member selection. Other positions do nothing.
     */
    private void chatStyleClick(int itemIndex) {
        if (itemIndex == 0) {
            showChangeAvastarDialog();
        } else if (itemIndex == 1) {
            msgInput.append("@");

            textEditSendLayout.setVisibility(View.VISIBLE);
            chatTextVoice.setBackgroundResource(R.drawable.ico_foot_talk);

            voiceRecordBtn.setVisibility(View.GONE);
        }
    }

    /**
     * 选择图片对话框的按钮监听
     */
    private ChangeAvastarDialog.OnButtonClickListener mOnButtonClickListener =
            new ChangeAvastarDialog.OnButtonClickListener() {

        // Launches the camera only when external storage is mounted. The output goes to
        // FILE_PIC_SCREENSHOT/<current millis>.png, and the directory is created if missing. If no
        // camera app is present, the error is ignored.
        @Override
        public void onTakePhoto() {
            // 调用照相机
            String sdStatus = Environment.getExternalStorageState();
            if (sdStatus.equals(Environment.MEDIA_MOUNTED)) { // 检测sd是否可用
                try {
                    localTempImageFileName = "";
                    localTempImageFileName = String.valueOf((new Date())
                            .getTime())
                            + ".png";
                    File filePath = FILE_PIC_SCREENSHOT;
                    if (!filePath.exists()) {
                        filePath.mkdirs();
                    }

                    Intent intent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    File f = new File(filePath, localTempImageFileName);
                    Uri u = Uri.fromFile(f);

                    intent.putExtra("orientation", 0);

                    intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
                    startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                } catch (ActivityNotFoundException e) {

                }
            }
        }

        @Override
        public void onPickPhoto() {
            // 调用相册
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, FLAG_CHOOSE_IMG);
        }

    };

    /**
     * Shows the camera-or-gallery dialog, wired to mOnButtonClickListener.
     */
    public void showChangeAvastarDialog() {
        ChangeAvastarDialog mChangeAvastarDialog = new ChangeAvastarDialog();
        mChangeAvastarDialog.onCallBackListener(mOnButtonClickListener);
        showDialog(null, mChangeAvastarDialog);
    }

    /**
     * Registers this room with MessageManager as the running room while in front; onPause clears
     * it with "". The list is reloaded only when the user was at the bottom.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MessageManager.getInstance(mContext).setRunningRoomId(roomId);
        if (listScrollState == true) {
            refreshChatMsg();
        }
    }

    @Override
    protected void onPause() {
        // Playing voice is stopped when leaving the screen. The adapter may still be null if no
        // load has finished.
        MessageManager.getInstance(mContext).setRunningRoomId("");
        if (null != chatAdapter && chatAdapter.isVoicePlaying() == true) {
            chatAdapter.stopVoicePlay();
        }
        super.onPause();
    }

    /**
     * Empties every list and resets the paging cursor to "0" before a full reload. The parallel
     * lists are cleared together so they stay the same length.
     */
    private void refreshChatMsg() {
        imageUrls.clear();
        tempChatList.clear();
        chatList.clear();
        imageState.clear();
        audioState.clear();
        currentSendTime = "0";
        new InitConversationTask().execute();
    }

    /**
     * Full reload from the database. Rows older than 180 days are deleted first:
     * 1000L*24*3600*30*6 = 15,552,000,000 ms, and the L keeps this product from overflowing int.
     */
    private class InitConversationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            long olderSendTime = System.currentTimeMillis() - 1000L * 24 * 3600
                    * 30 * 6;
            MyDataBase.getInstance(mContext).delOlderGroupChatData(roomId,
                    String.valueOf(olderSendTime));

            // Asks for the current number of pages of rows, for example 40 after one page-back.
            tempChatList = MyDataBase.getInstance(mContext).queryGroupChats(
                    roomId, currentSendTime, REFRESHCOUNT * currentPageIndex);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Each row is inserted at index 0, so the result order is reversed. Rows whose
            // messageId is already listed are skipped.
            for (Map<String, Object> chatMap : tempChatList) {
                if (!isInChatData(chatMap)) {
                    chatList.add(0, chatMap);
                    addImageUrls(chatMap);
                    imageState.add(0, 0);
                    audioState.add(0, 0);
                }
            }

            // The oldest displayed row becomes the cursor for the next page-back.
            int chatSize = chatList.size();
            if (chatSize > 0) {
                Map<String, Object> currentMap = chatList.get(0);
                currentSendTime = MapUtil.getString(currentMap, "sentTime");
            }
            refreshGroupChat.sendEmptyMessage(TYPE_CHAT_REF);
        }
    }

    private void initGroupData() {
        // The room map handed over by the opening screen. The unchecked cast assumes string
        // values.
        roomDetail = (Map<String, String>) IntentUtil.getData(getIntent());
    }

    /**
     * Replaces the intent's room detail with the stored one only when the database returns a
     * non-empty map. roomType GROUP is then added to whichever map is kept.
     */
    private void initGroupDataFromDB() {
        Map<String, String> roomDetailFromDB = new HashMap<String, String>();
        roomDetailFromDB = mDataBase.getRoomDetail(roomId);

        if (!roomDetailFromDB.isEmpty() && roomDetailFromDB.size() != 0) {
            roomDetail = mDataBase.getRoomDetail(roomId);
        }

        roomDetail.put("roomType", ChatManager.ChatTypeEnum.GROUP.getValue());
    }

    /**
     * Three actions are registered, but onReceive acts only on the chat action. From SDK 33 on,
     * the receiver is registered not exported, so other apps' broadcasts are not delivered.
     */
    private void registerBordcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.app.ui.activity.GroupChatActivity");
        intentFilter.addAction("com.xmpp.connect.state");
        intentFilter.addAction("com.fragment.groupContact");

        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(messageReceive, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(messageReceive, intentFilter);
        }
    }

    /**
     * Parses the "Msg" extra as JSON. When it belongs to this room, the server is asked for the
     * room's unread messages rather than adding the broadcast message directly.
     */
    BroadcastReceiver messageReceive = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.android.app.ui.activity.GroupChatActivity"
                    .equals(action)) {
                // 消息内容
                String messageItem = intent.getStringExtra("Msg");
                Map<String, Object> receiveMap = JSON
                        .parseObject(messageItem, Map.class);
                String messageRoomId = MapUtil
                        .getString(receiveMap, "roomId"); // 消息房间号
                String messageId = MapUtil
                        .getString(receiveMap, "messageId"); // 消息ID标识

                // 判断是否是当前会话消息
                if (roomId.equals(messageRoomId)) {
                    syncUnreadMessage(roomId, messageId); // 同步未读消息
                }
            }
        }
    };

    /**
     * Sends roomId and the announced messageId to the URL under "api_0037". The answer arrives in
     * syncUnreadHandler.
     */
    private void syncUnreadMessage(String roomId, String messageId) {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("roomId", roomId);
        paramsMap.put("messageId", messageId);

        String messageUrl = (String) UrlData.getUrlData().get("api_0037");
        HttpAsyncTask task = TaskFactory.createTask(syncUnreadHandler,
                messageUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }

    /**
     * Linear scan by messageId, so merging n rows into a list of m costs up to n*m comparisons.
     * Rows with an empty messageId never count as duplicates.
     */
    private boolean isInChatData(Map<String, Object> receiveMap) {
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
     * On errcode "0", new messages are marked SEND_SUCCESS, tagged with this room, saved and
     * appended. If no adapter exists yet, one is created on chatList. Before the first
     * TYPE_CHAT_REF, propertyMap does not yet hold the image and state lists.
     */
    private HttpHandler syncUnreadHandler = new HttpHandler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Map<String, Object> messageMap = (Map<String, Object>) msg.obj;
            String resultCode = MapUtil.getString(messageMap, "errcode");

            // 判断返回的数据是否正确
            if ("0".equals(resultCode)) {
                List<Map<String, Object>> syncListData = MapUtil.getList(messageMap,
                        "messages");
                for (Map<String, Object> mMap : syncListData) {
                    if (!isInChatData(mMap)) {
                        mMap.put("state",
                                ChatManager.MessageState.SEND_SUCCESS.getValue());
                        mMap.put("roomId", roomId);
                        mMap.put("roomType",
                                ChatManager.ChatTypeEnum.GROUP.getValue());

                        mDataBase.saveGroupChat(mMap);
                        chatList.add(mMap);

                        addImageUrls(mMap);
                        imageState.add(0);
                        audioState.add(0);
                    }
                }

                if (chatAdapter == null) {
                    chatAdapter = new ChatAdapter(mContext, chatList,
                            propertyMap);
                    conversationListView.setSelector(android.R.color.transparent);
                    conversationListView.setAdapter(chatAdapter);
                } else {
                    chatAdapter.notifyDataSetChanged();
                    if (listScrollState == true) {
                        conversationListView.setSelection(chatList.size());
                    }
                }
            }
        }
    };

    /**
     * Runs on the main thread. TYPE_CHAT_REF puts the lists into propertyMap and builds a new
     * adapter, reloads room detail from the database for the title, and then fetches the latest
     * messages from the server. TYPE_REF_MORE refreshes after a page-back.
     */
    @SuppressLint("HandlerLeak")
    private Handler refreshGroupChat = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_CHAT_REF:
                    propertyMap.put("imageList", imageUrls);
                    propertyMap.put("imageState", imageState);
                    propertyMap.put("audioState", audioState);
                    chatAdapter = new ChatAdapter(mContext, chatList,
                            propertyMap);
                    conversationListView.setSelector(android.R.color.transparent);
                    conversationListView.setAdapter(chatAdapter);

                    // The list jumps to the end only if the user was at the bottom before the
                    // reload.
                    if (listScrollState == true) {
                        conversationListView.setSelection(chatList.size());
                    }

                    initGroupDataFromDB();

                    String roomName = MapUtil.getString(roomDetail,
                            "name");
                    if ((roomName != null) && !("".equals(roomName))) {
                        groupChatTitle.setText(roomName);
                    }

                    // Fetched only after the local rows are shown, so server rows are merged
                    // against what is already listed.
                    getRecentMsg();
                    break;
                case TYPE_REF_MORE:
                    try {
                        chatAdapter.notifyDataSetChanged();
                        // The jump to the end is overridden below. Selecting tempChatList.size()
                        // keeps the previous top row in view: after 20 older rows are prepended,
                        // position 20 is that row.
                        conversationListView.setSelection(chatList.size());
                    } catch (Exception e) {

                    }
                    mPullRefreshScrollView.onRefreshComplete();
                    conversationListView.setSelection(tempChatList.size());
                    break;
            }// end of switch
        }
    };

    /**
     * No errcode is checked; an empty "messages" list ends it. Every fetched message is saved in
     * the background. Only rows not yet listed are appended, so re-fetching the same recent page
     * adds nothing twice.
     */
    private HttpHandler getRecentHandler = new HttpHandler() {

        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> returnMap = (Map<String, Object>) msg.obj;
            List<Map<String, Object>> msgListData = MapUtil.getList(returnMap,
                    "messages");

            if (msgListData.isEmpty() || msgListData.size() == 0) {
                return;
            }

            new SaveMessageListTask(msgListData).execute();

            for (Map<String, Object> mMap : msgListData) {
                if (!isInChatData(mMap)) {
                    mMap.put("state", ChatManager.MessageState.SEND_SUCCESS.getValue());
                    mMap.put("roomId", roomId);
                    mMap.put("roomType",
                            ChatManager.ChatTypeEnum.GROUP.getValue());

                    chatList.add(mMap);

                    addImageUrls(mMap);
                    imageState.add(0);
                    audioState.add(0);
                }
            }
            if (chatAdapter == null) {
                chatAdapter = new ChatAdapter(mContext, chatList, propertyMap);
                conversationListView.setSelector(android.R.color.transparent);
                conversationListView.setAdapter(chatAdapter);
                chatAdapter.notifyDataSetChanged();
                conversationListView.setSelection(chatList.size());
            } else {
                chatAdapter.notifyDataSetChanged();
                if (listScrollState == true) {
                    conversationListView.setSelection(chatList.size());
                }
            }
        }
    };

    /**
     * Saves a batch of server messages off the main thread, tagging each with SEND_SUCCESS, roomId
     * and GROUP first. These are the same values the caller sets on the maps it appends.
     */
    private class SaveMessageListTask extends AsyncTask<Void, Void, Void> {
        private List<Map<String, Object>> msgList;

        public SaveMessageListTask(List<Map<String, Object>> msgList) {
            this.msgList = msgList;
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (Map<String, Object> mMap : msgList) {
                mMap.put("state", ChatManager.MessageState.SEND_SUCCESS.getValue());
                mMap.put("roomId", roomId);
                mMap.put("roomType",
                        ChatManager.ChatTypeEnum.GROUP.getValue());
                mDataBase.saveGroupChat(mMap);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Only IMAGE messages add an entry. Their content is JSON, and its "url" value is appended in
     * the order the rows are merged.
     */
    private void addImageUrls(Map<String, Object> mMessageMap) {
        String strImage = ChatManager.MessageEnum.IMAGE.getValue();
        String strMsgTypeVal = MapUtil.getString(mMessageMap, "messageType");

        if (strImage.equals(strMsgTypeVal)) {
            String strContent = MapUtil.getString(mMessageMap, "content");
            Map<String, Object> contentMap = JSON.parseObject(strContent, Map.class);

            String image = MapUtil.getString(contentMap, "url");
            imageUrls.add(image);
        }
    }

    /**
     * 历史消息查询(监听返回结果)
     */
    private HttpHandler messageHandler = new HttpHandler() {

        @Override
        public void handleMessage(Message msg) {
            Map<String, Object> messageMap = (Map<String, Object>) msg.obj;

            String errorCode = MapUtil.getString(messageMap, "errcode");
            if ("0".equals(errorCode)) {
                List<Map<String, Object>> syncListData = MapUtil.getList(messageMap,
                        "messages");

                tempChatList.clear();
                for (Map<String, Object> mMap : syncListData) {
                    mMap.put("state", ChatManager.MessageState.SEND_SUCCESS.getValue());
                    mMap.put("roomId", roomId);
                    mMap.put("roomType",
                            ChatManager.ChatTypeEnum.GROUP.getValue());

                    mDataBase.saveGroupChat(mMap);

                    tempChatList.add(0, mMap);
                }
                refreshHistory();
            } else {
                mPullRefreshScrollView.onRefreshComplete();
            }
        }
    };

    /**
     * Offline page-back. The worker reads up to 20 rows older than the first listed row's
     * sentTime. On the main thread, the rows are prepended without duplicates and the page count
     * grows. TYPE_REF_MORE is posted even when nothing is found, so the spinner always stops.
     */
    private void getMoreView() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                int result = 0;

                if (tempChatList.size() > 0) {
                    tempChatList.clear();
                    tempChatList = new ArrayList<Map<String, Object>>();
                }

                if (chatList.size() > 0) {
                    currentSendTime = MapUtil.getString(chatList.get(0),
                            "sentTime");

                    tempChatList = MyDataBase.getInstance(mContext)
                            .queryGroupChats(roomId, currentSendTime,
                                    REFRESHCOUNT);

                    result = tempChatList.size();
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                // The page count grows only when rows came back, so an empty page does not enlarge
                // the next full reload.
                if (result > 0) {
                    currentPageIndex++;
                    for (Map<String, Object> chatMap : tempChatList) {
                        if (!isInChatData(chatMap)) {
                            chatList.add(0, chatMap);
                            addImageUrls(chatMap);
                            imageState.add(0, 0);
                            audioState.add(0, 0);
                        }
                    }

                    int chatSize = chatList.size();
                    if (chatSize > 0) {
                        Map<String, Object> currentMap = chatList.get(0);
                        currentSendTime = MapUtil.getString(currentMap,
                                "sentTime");
                    }
                }

                refreshGroupChat.sendEmptyMessage(TYPE_REF_MORE);
            }
        }.execute();
    }

    /**
     * The oldest listed messageId is the server cursor. It is empty when nothing is listed yet.
     */
    private void queryHistoryMessage() {
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        String messageId = "";
        if (!chatList.isEmpty()) {
            messageId = MapUtil.getString(chatList.get(0), "messageId");
        }

        paramsMap.put("roomId", roomId);
        paramsMap.put("messageId", messageId);

        HttpAsyncTask task = TaskFactory.createTask(messageHandler,
                (String) UrlData.getUrlData().get("api_0021"), paramsMap);
        HttpController.getInstance().execute(task);
    }

    /**
     * 刷新历史数据内容
     */
    private void refreshHistory() {

        // Same merge as the database loaders: each new row goes to index 0, and 0 is added to both
        // state lists so they stay aligned.
        for (Map<String, Object> chatMap : tempChatList) {
            if (!isInChatData(chatMap)) {
                chatList.add(0, chatMap);
                addImageUrls(chatMap);
                imageState.add(0, 0);
                audioState.add(0, 0);
            }
        }

        int chatSize = chatList.size();
        if (chatSize > 0) {
            currentSendTime = MapUtil.getString(chatList.get(0), "sentTime");
        }

        // The list is redrawn on the main thread, and the spinner is stopped there.
        refreshGroupChat.sendEmptyMessage(TYPE_REF_MORE);
    }

    /**
     * 获取最新的聊天记录
     */
    private void getRecentMsg() {
        // Requests the room's newest messages from the URL under "api_0020". getRecentHandler
        // merges them.
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("roomId", roomId);
        HttpAsyncTask task = TaskFactory.createTask(getRecentHandler,
                (String) UrlData.getUrlData().get("api_0020"), paramsMap);
        HttpController.getInstance().execute(task);
    }

    /**
     * 语音操作
     */
    private View.OnTouchListener voiceRecordOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // RECORD_ING means recording is in progress; a second ACTION_DOWN while
                    // recording is ignored.
                    if (RECODE_STATE != RECORD_ING) {
                        // The start time in millis names both the .amr file in the voice folder on
                        // external storage and the recorder. The same value later forms voiceName
                        // as memberId_startTime.
                        startTime = String.valueOf(System.currentTimeMillis());

                        voicePath = Environment
                                .getExternalStorageDirectory()
                                .getAbsolutePath()
                                + "/Government/voice/"
                                + startTime
                                + ".amr";
                        File path = new File(voicePath);

                        try {
                            // A failure to create the file is only logged. The empty-file check on
                            // release later catches a recording that wrote nothing.
                            path.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        audioRecorder = new AudioRecorder(startTime);
                        RECODE_STATE = RECORD_ING;
                        showVoiceDialog();
                        try {
                            audioRecorder.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The recording thread reports to recordHandle. Its message 0 ends the
                        // recording if the finger has not already done so.
                        startRecordThread(recordHandle);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The raw screen Y is compared with cancelHeight, so smaller values (nearer
                    // the top) show the cancel state.
                    int move = (int) event.getRawY();
                    if (move <= cancelHeight) {
                        voiceDialog.showCancel();
                    } else {
                        voiceDialog.showSound();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (RECODE_STATE == RECORD_ING) {
                        RECODE_STATE = RECODE_ED;
                        voiceDialog.dismiss();

                        try {
                            audioRecorder.stop();
                            voiceValue = 0.0;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Recordings under one second are not sent; state returns to RECORD_NO.
                        if (recodeTime < MIX_TIME) {
                            recordToShotToast();
                            RECODE_STATE = RECORD_NO;
                            return true;
                        } else {
                            // Release in the cancel zone discards the recording. RECODE_STATE
                            // stays RECODE_ED here, so the next ACTION_DOWN can still start one.
                            int recodeMove = (int) event.getRawY();
                            // 手指移到取消区域时不发送
                            if (recodeMove <= cancelHeight) {
                                return true;
                            }
                            /* 发送语音消息 */
                            voiceTime = String.valueOf((int) recodeTime);
                            String memberId = MapUtil.getString(senderMap,
                                    "memberId");
                            try {
                                voiceSize = IoUtil
                                        .getFileSizes(new File(voicePath));
                                voiceName = memberId + "_" + startTime;

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // A zero-byte file means nothing was captured, so a permission toast
                            // is shown instead of sending.
                            if (voiceSize == 0) {
                                String voicePermitDeny = GroupChatActivity.this
                                        .getResources().getString(
                                                R.string.voice_permit_deny);
                                UIUtils.showToast(mContext, voicePermitDeny);
                            } else {
                                sendAudioMessage();
                            }
                        }
                    }
                    break;
            }

            return true;
        }
    };

    private Handler recordHandle = new Handler() {
        @Override
        @SuppressLint("ResourceAsColor")
        public void handleMessage(android.os.Message msg) {
            // Unlike release, this path checks neither the cancel zone nor a zero-byte file. It
            // reads the size with File.length and sends whatever was recorded.
            switch (msg.what) {
                case 0:
                    // Acts only while still recording (RECORD_ING). After a finger release has
                    // already stopped the recorder this message does nothing.
                    if (RECODE_STATE == RECORD_ING) {
                        RECODE_STATE = RECODE_ED;
                        voiceDialog.dismiss();
                        try {
                            audioRecorder.stop();
                            voiceValue = 0.0;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (recodeTime < MIX_TIME) {
                            recordToShotToast();

                            RECODE_STATE = RECORD_NO;
                            break;
                        }
                        /* 发送语音消息 */
                        voiceTime = String.valueOf((int) recodeTime);
                        voiceSize = new File(voicePath).length();
                        voiceName = MapUtil.getString(senderMap, "memberId") + "_" + startTime;
                        sendAudioMessage();
                    }
                    break;
            }
        }
    };

    /**
     * Switches between the voice icon and the send button as the input becomes empty or non-empty.
     * preHasValue limits the visibility changes to that switch. After each edit, it also checks
     * for a trailing "@" and for a pasted JSON block describing an image.
     */
    private TextWatcher inputTextWatcher = new TextWatcher() {
        private boolean preHasValue = false;
        String beforeText = "";
        boolean isimage = false;

        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            if (!"".equals(msgInput.getText().toString())) {
                if (!preHasValue) {
                    chatTextVoice.setVisibility(View.GONE);
                    sendMsg.setVisibility(View.VISIBLE);

                    preHasValue = true;
                }
            } else {
                chatTextVoice.setVisibility(View.VISIBLE);
                sendMsg.setVisibility(View.GONE);

                preHasValue = false;
            }
        }

        // The text before each edit is kept so afterTextChanged can tell whether exactly "@" was
        // added at the end.
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            beforeText = s.toString();
        }

        public void afterTextChanged(Editable et) {
            // Only an "@" added at the very end opens member selection: "hi" becoming "hi@"
            // matches, while "@" typed in the middle does not.
            String content = beforeText + "@";

            if (content.equals(et.toString())) {
                atGroupContacts();
            } else {
                // Non-greedy braces take the shortest block. In "{a}{b}", "{a}" is found first,
                // and only the first block is checked.
                String reg = "\\{.*?\\}";
                Pattern pattern = Pattern.compile(reg);
                Matcher matcher = pattern.matcher(et);

                List<String> list = new LinkedList<String>();
                while (matcher.find()) {
                    list.add(matcher.group());
                }

                if (list.size() != 0) {
                    content = list.get(0).toString();
                    // A block naming height, width and picLocalPath is parsed as image data into
                    // the picture fields. When both sizes are non-empty, the edit is undone. A
                    // block containing "duration" leaves the flag as it was; any other block
                    // clears it.
                    if (content.indexOf("height") != -1
                            && content.indexOf("width") != -1
                            && content.indexOf("picLocalPath") != -1) {

                        Map<String, Object> contentMap = JSON.parseObject(content, Map.class);
                        width = MapUtil.getString(contentMap, "width");
                        height = MapUtil.getString(contentMap, "height");

                        picPath = StringUtil.getContent(contentMap, "picLocalPath");
                        if (!"".equals(width) && !"".equals(height)) {
                            image = MapUtil.getString(contentMap, "url");
                            isimage = true;
                        }
                    } else if (!content.contains("duration")) {
                        isimage = false;
                    }

                    if (isimage) {
                        // Restoring the old text runs this watcher again, on text that no longer
                        // holds the block.
                        msgInput.setText(beforeText);

                        isimage = false;
                    }
                }
            }
        }
    };

    /**
     * The preview takes the whole screen: the title bar, bottom bar and list are hidden. Its two
     * buttons are enabled only while it is shown.
     */
    private void showImage() {
        imageBackBtn.setEnabled(true);
        imageSendBtn.setEnabled(true);

        Animation animationin = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);

        showImageLayout.setVisibility(View.VISIBLE);
        showImageLayout.setAnimation(animationin);

        groupChatTop.setVisibility(View.GONE);
        buttomContainer.setVisibility(View.GONE);
        mPullRefreshScrollView.setVisibility(View.GONE);
    }

    /**
     * Brings back the chat views and disables the preview buttons until showImage enables them
     * again.
     */
    private void hideImage() {
        imageBackBtn.setEnabled(false);
        imageSendBtn.setEnabled(false);

        groupChatTop.setVisibility(View.VISIBLE);
        buttomContainer.setVisibility(View.VISIBLE);
        mPullRefreshScrollView.setVisibility(View.VISIBLE);

        Animation animationout = AnimationUtils.loadAnimation(this, android.R.anim.slide_out_right);
        showImageLayout.setVisibility(View.GONE);
        showImageLayout.setAnimation(animationout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBordcast in initData.
        unregisterReceiver(messageReceive);
        // Left with the preview open (the back key): the picked file gets back its copy.
        if (showImageLayout.getVisibility() == View.VISIBLE) {
            IoUtil.renameFile(picPath + ".tmp", picPath);
        }
    }

    /**
     * Shows a confirm overlay inside this layout. An empty url decodes the local picPath, falling
     * back to a default image if that fails. A url loads through the async image manager, and if
     * that manager is missing the method returns before the buttons get their listeners.
     * Confirming sends through sendImageMessage.
     */
    private void showImageDialog(String url, int imageHeight, int imageWidth) {
        dialogSendImage = (RelativeLayout) findViewById(R.id.group_chat_sendimage);
        final ImageView sendimage_msg = (ImageView) findViewById(R.id.sendimage_msg);
        Button nosub_button = (Button) findViewById(R.id.nosub_button);
        Button sub_button = (Button) findViewById(R.id.sub_button);

        ImageUtils.setImage(displayMetrics, imageHeight, imageWidth, sendimage_msg, sendimage_msg);

        dialogSendImage.setVisibility(View.VISIBLE);
        if (url.equals("")) {
            Bitmap bmp = ImageUtils.decodeFile(new File(picPath));
            if (bmp == null) {
                sendimage_msg.setImageDrawable(getResources().getDrawable(
                        R.drawable.img_default));
            } else {
                sendimage_msg.setImageBitmap(bmp);
            }
        } else {
            if (MyManager.getAsyncImageManager() == null) {
                return;
            }
            MyManager.getAsyncImageManager().loadImage(url, sendimage_msg);

        }

        nosub_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSendImage.setVisibility(View.GONE);

            }
        });
        sub_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogSendImage.setVisibility(View.GONE);
                sendImageMessage();
            }
        });
    }

}
