/*
 * Shows one contact's details and lets the user call, text, email, chat with or star that contact.
 * initData picks the data source from the intent's "enterdetail" value: the local ContactsDB for
 * "contact", the intent map itself for "localContact", and otherwise a member-info HTTP request
 * whose handler fills the data. setContactDetailData or setLocalContactDetailData then fill the
 * views from the shared contactData map, which the click listener later reads for phone, SMS,
 * email and chat. The chat button reuses a stored room or requests a new one, saves it in the
 * background and opens SingleChatActivity. The favorite checkbox toggles the ContactsDB star
 * state, notifies FavoriteManager and writes a change flag to preferences.
 */
package com.android.app.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.manager.AvastarManager;
import com.android.app.manager.FavoriteManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.app.ui.view.CircleImageView;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 联系人详细信息展示
 */
public class ContactDetailActivity extends MyBaseActivity {
    /**
     * The activity itself, set in initView and used for database access, inflation, toasts and
     * starting activities.
     */
    private Context mContext;
    // 标题
    private TextView contactText;
    // 当事人名称
    private TextView contactName;
    // 当事人头像
    private CircleImageView contactUserHead;
    // 当事人性别
    private ImageView contactSex;
    // 当事人电话
    private TextView phoneNum;
    // 当事人邮箱
    private TextView eMail;
    
    /**
     * Local room store: createSingleRoom reads room ids and details from it, and
     * SaveRoomDetailTask writes new rooms and their members into it.
     */
    private MyDataBase mDataBase;
    // 发送消息按钮
    private Button messageButton;
    // 返回按钮
    private LinearLayout titleBackLayout;
    // 联系人变更标识的键
    private static final String FLAG = "contactChangeFlag";
    // 收藏图片
    private CheckBox contactFavorite;
    // 当事人详细信息容器
    private LinearLayout extendinfoLayout;
    // 电话容器
    private RelativeLayout contactMobileLayout;
    // 邮箱容器
    private RelativeLayout contactEmailLayout;
    // 联系人信息
    private Map<String, String> contactData;
    // 当前联系人ID
    private String contactId;
    // 收藏标识
    private boolean contactIsCollect = false;
    /**
     * 消息布局填充器
     */
    private LayoutInflater mInflater;
    
    /**
     * Values for the intent's "enterdetail" entry. initData compares only CONTACT and
     * LOCALCONTACT; any other value, such as "room", takes the remote member-info path.
     */
    public enum ContactDetailFrom {
        CONTACT("contact"),
        LOCALCONTACT("localContact"),
        ROOM("room");
        private final String value;
        
        private ContactDetailFrom(String value) {
            this.value = value;
        }
        
        public String getValue() {
            return value;
        }
    }
    
    @Override
    public int getRootViewId() {
        // Layout resource for this screen; the ids looked up in initView come from it.
        return R.layout.p_contact_detail;
    }
    
    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // initData reads and changes the views bound here, such as messageButton, so this method
        // must run before it.
        mContext = this;
        mDataBase = MyDataBase.getInstance(mContext);
        mInflater = LayoutInflater.from(mContext);
        
        contactUserHead = (CircleImageView) rootView
                .findViewById(R.id.contact_user_head);
        contactText = (TextView) rootView.findViewById(R.id.contact);
        contactName = (TextView) rootView.findViewById(R.id.contact_name);
        contactSex = (ImageView) rootView.findViewById(R.id.contact_sex);
        phoneNum = (TextView) rootView.findViewById(R.id.mobile_num);
        titleBackLayout = (LinearLayout) rootView.findViewById(R.id.back_layout);
        contactFavorite = (CheckBox) rootView.findViewById(R.id.contact_favorite);
        contactMobileLayout = (RelativeLayout) rootView
                .findViewById(R.id.contact_mobile_layout);
        contactEmailLayout = (RelativeLayout) rootView
                .findViewById(R.id.contact_email_layout);
        eMail = (TextView) rootView.findViewById(R.id.email_account);
        extendinfoLayout = (LinearLayout) rootView
                .findViewById(R.id.extendinfo_layout);
        messageButton = (Button) rootView.findViewById(R.id.send_msg_btn);
        
        // All buttons share one listener, which dispatches on the clicked view's id.
        titleBackLayout.setOnClickListener(onClickListener);
        rootView.findViewById(R.id.mobile_icon).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.sms_icon).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.mail_icon).setOnClickListener(onClickListener);
        contactText.setOnClickListener(onClickListener);
        messageButton.setOnClickListener(onClickListener);
        contactFavorite.setOnClickListener(onClickListener);
    }
    
    @Override
    public void initData(Bundle savedInstanceState) {
        // The managers must exist before setContactDetailData or setLocalContactDetailData runs,
        // since both set the avatar through avastarManager.
        avastarManager = new AvastarManager();
        favoriteManager = new FavoriteManager(this, favoriteHandler);
        Map<String, String> intentData = (Map<String, String>) IntentUtil.getData(getIntent());
        String memberId = MapUtil.getString(intentData, "memberId");
        // 获取联系人ID
        contactId = MapUtil.getString(intentData, "contactId");

        String isFrom = MapUtil.getString(intentData, "enterdetail");
        
        if (ContactDetailFrom.CONTACT.getValue().equals(isFrom)) {
            // Without a memberId there is no one to open a chat with, so the send button is
            // disabled while the rest of the screen still fills.
            if ("".equals(memberId)) {
                messageButton.setEnabled(false);
            }
            // Contact path: the row for contactId is read from the local ContactsDB and rendered
            // at once.
            contactData = ContactsDB.getInstance(mContext).selectContactById(contactId);
            setContactDetailData();
        } else if (ContactDetailFrom.LOCALCONTACT.getValue().equals(isFrom)) {
            messageButton.setEnabled(false);
            // Local-contact path: the whole intent map serves as the contact data, so its "name"
            // and "mobile" entries are the ones shown.
            contactData = (Map<String, String>) IntentUtil.getData(getIntent());
            setLocalContactDetailData();
        } else {
            // Remote path: the favorite checkbox is hidden if the contact has no local row, and
            // the details come from the member-info request's handler.
            hideFavorite();
            refreshUserInfo();
        }                
    }
    
    private void hideFavorite() {
        // The lookup runs on a background thread; onPostExecute runs on the UI thread, where the
        // checkbox may be changed.
        new AsyncTask<Void, Void, Map<String, String>>() {
            @Override
            protected Map<String, String> doInBackground(Void... params) {
                return ContactsDB.getInstance(mContext).selectContactById(contactId);
            }
            
            @Override
            protected void onPostExecute(Map<String, String> result) {
                // Starring works on local ContactsDB rows, so a contact with no local row gets no
                // favorite checkbox.
                if (result.isEmpty()) {
                    contactFavorite.setVisibility(View.GONE);
                }
            }
        }.execute();
    }
    
    private void refreshUserInfo() {
        // API调用
        Map<String, String> mData = (Map<String, String>) IntentUtil.getData(getIntent());
        String memberId = MapUtil.getString(mData, "memberId");
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("memberId", memberId);
        // 获取API地址
        String getMemberInfoURL = (String) UrlData.getUrlData().get("api_0016");
        HttpAsyncTask task = TaskFactory.createTask(memberInfoHandle,
                getMemberInfoURL, paramsMap);
        HttpController.getInstance().execute(task);
    }
    
    /**
     * 发送联系人头像广播
     */
    public void sendAvatar() {
        // The broadcast carries only its action string and no extras.
        Intent intent = new Intent();
        intent.setAction("com.fragment.ContactDetailActivity");
        sendBroadcast(intent);
    }
    
    private AvastarManager avastarManager;
    
    private FavoriteManager favoriteManager;
    
    /**
     * 单击处理
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.back_layout:
                finish();
                break;
            case R.id.contact:
                // 返回联系人画面
                Map<String, String> mContactMap = ObjectFactory.newHashMap();
                // HomeActivity receives menu_index "2" in its intent data when the title is
                // tapped.
                mContactMap.put("menu_index", "2");
                IntentUtil.startActivity(mContext, HomeActivity.class, mContactMap);
                break;
            case R.id.mobile_icon:
                // ACTION_CALL places the call directly instead of opening the dialer, which on
                // Android needs the CALL_PHONE permission.
                Intent phoneIntent = new Intent("android.intent.action.CALL",
                        Uri.parse("tel:" + MapUtil.getString(contactData, "mobile")));
                startActivity(phoneIntent);
                break;
            case R.id.sms_icon:
                // The "address" extra pre-fills the recipient with the contact's mobile, and the
                // body starts empty.
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                smsIntent.putExtra("address", MapUtil.getString(contactData, "mobile"));
                smsIntent.putExtra("sms_body", "");
                smsIntent.setType("vnd.android-dir/mms-sms");
                startActivity(smsIntent);
                break;
            case R.id.mail_icon:
                sendEmail();
                break;
            case R.id.send_msg_btn:
                // 查询聊天室信息
                createSingleRoom();
                break;
            case R.id.contact_favorite:
                // 恢复点击前的勾选状态，由收藏结果决定
                contactFavorite.setChecked(contactIsCollect);
                contactCollect(contactIsCollect);                
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * 查询联系人
     */
    private BaseHttpHandler memberInfoHandle = new BaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            // The response replaces contactData even when errcode is not "0"; the views are filled
            // only on "0", but the call, SMS, email and chat actions read whatever map is stored.
            contactData = (Map<String, String>) msg.obj;
            String returnCode = MapUtil.getString(contactData, "errcode");
            if ("0".equals(returnCode)) {
                setContactDetailData();
            }
        }
    };
    
    /**
     * 设置联系人数据
     */
    private void setContactDetailData() {
        // 获取姓名
        String userName = MapUtil.getString(contactData, "name");
        // 获取邮箱
        String strEmail = MapUtil.getString(contactData, "email");
        // 获取电话
        String telPhoneNum = MapUtil.getString(contactData, "mobile");
        // 获取性别
        String sex = MapUtil.getString(contactData, "gender");
        // 获取扩展属性
        String extendInfo = MapUtil.getString(contactData, "ext");
        // 转换JSON数据
        List<Map<String, String>> extendList = (List<Map<String, String>>) JSON
                .parse(extendInfo);
        // 获取联系人的memberID
        String memberId = MapUtil.getString(contactData, "memberId");
        // The contact's memberId is compared with the logged-in user's so the chat button is
        // hidden on the user's own profile.
        Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
        String myMemId = MapUtil.getString(userInfo, "memberId");
        // 填入当事人名
        contactName.setText(userName);
        
        // Any gender other than "F", including an empty value, shows the male icon.
        if ("F".equals(sex)) {
            contactSex.setBackgroundResource(R.drawable.female);
        } else {
            contactSex.setBackgroundResource(R.drawable.male);
        }
        
        if ("".equals(strEmail)) {
            contactEmailLayout.setVisibility(View.GONE);
        } else {
            contactEmailLayout.setVisibility(View.VISIBLE);
            eMail.setText(strEmail);
        }
        
        if ("".equals(telPhoneNum)) {
            contactMobileLayout.setVisibility(View.GONE);
        } else {
            contactMobileLayout.setVisibility(View.VISIBLE);
            phoneNum.setText(telPhoneNum);
        }
        
        // If the contact map has no memberId entry, this comparison depends on what
        // MapUtil.getString returns for a missing key.
        if (memberId.equals(myMemId)) {
            messageButton.setVisibility(View.GONE);
        } else {
            messageButton.setVisibility(View.VISIBLE);
        }
        // 设置头像
        avastarManager.setPersonAvastar(contactUserHead, contactData);
        // The star state is read from the database rather than from contactData, and
        // contactIsCollect keeps it for the click handler.
        contactIsCollect = ContactsDB.getInstance(this).isCollect(contactId);// 判断是否收藏
        if (contactIsCollect) {
            contactFavorite.setChecked(true);
        } else {
            contactFavorite.setChecked(false);
        }
        // 添加当事人扩展信息
        if (extendList != null) {
            // The position row gets its own inflated item; the loop below inflates a new one for
            // each entry because a view can have only one parent.
            View mView = mInflater.inflate(R.layout.l_contact_item, null);
            TextView mPropertyName = (TextView) mView.findViewById(R.id.property_name);
            TextView mPropertyValue = (TextView) mView.findViewById(R.id.property_value);
            // 添加岗位信息
            String postValue = MapUtil.getString(contactData, "post");
            if (!postValue.equals("")) {
                mPropertyName.setText(R.string.contact_position);
                mPropertyValue.setText(postValue);
                extendinfoLayout.addView(mView);
            }
            // 添加详细信息
            for (Map<String, String> mProperty : extendList) {
                mView = mInflater.inflate(R.layout.l_contact_item, null);
                TextView mPropertyName1 = (TextView) mView
                        .findViewById(R.id.property_name);
                TextView mPropertyValue1 = (TextView) mView
                        .findViewById(R.id.property_value);
                
                String mName = MapUtil.getString(mProperty, "label");
                // Declared final so the call listener below can capture it.
                final String mValue = MapUtil.getString(mProperty, "value");
                
                if (!mName.equals("") && !mValue.equals("")) {
                    mPropertyName1.setText(mName);
                    mPropertyValue1.setText(mValue);
                    ImageView mobileIcon = (ImageView) mView
                            .findViewById(R.id.mobile_icon);
                    // Only rows whose label starts with "固定电话" get a visible call icon, which
                    // dials that row's value with ACTION_CALL; other rows hide the icon.
                    if (mName.startsWith("固定电话")) {
                        mobileIcon.setVisibility(View.VISIBLE);
                        mobileIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent phoneIntent = new Intent(
                                        "android.intent.action.CALL", Uri.parse("tel:"
                                                + mValue));
                                startActivity(phoneIntent);
                            }
                        });
                    } else {
                        mobileIcon.setVisibility(View.GONE);
                    }
                    
                    extendinfoLayout.addView(mView);
                }
            }
        }
    }
    
    // 设置本地联系人数据
    private void setLocalContactDetailData() {
        // 获取姓名
        String userName = MapUtil.getString(contactData, "name");
        // 获取电话
        String telPhoneNum = MapUtil.getString(contactData, "mobile");
        
        // 填入当事人名
        contactName.setText(userName);
        // Local contacts show only name, avatar and phone; sex, email and favorite are hidden
        // because this path never looks them up.
        contactSex.setVisibility(View.GONE);
        contactEmailLayout.setVisibility(View.GONE);
        contactFavorite.setVisibility(View.GONE);
        
        // 设置头像
        avastarManager.setPersonAvastar(contactUserHead, contactData);
        
        if ("".equals(telPhoneNum)) {
            contactMobileLayout.setVisibility(View.GONE);
        } else {
            contactMobileLayout.setVisibility(View.VISIBLE);
            phoneNum.setText(telPhoneNum);
        }
    }
    
    /**
     * 发送邮件
     */
    private void sendEmail() {
        // 邮箱地址
        String emailAddress = MapUtil.getString(contactData, "email");
        
        // ACTION_SEND carries the single address in the EXTRA_EMAIL array with an empty subject
        // and body, and the chooser lets the user pick the app that sends it.
        Intent email = new Intent(android.content.Intent.ACTION_SEND);
        // 设置邮件格式
        email.setType("plain/text");
        // 设置邮件地址
        String[] emailReciver = { emailAddress };
        // 邮件标题
        String emailSubject = "";
        // 邮件内容
        String emailBody = "";
        email.putExtra(android.content.Intent.EXTRA_EMAIL, emailReciver);
        email.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
        email.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
        // 调用系统的邮件系统
        String choiseSoft = getResources().getString(R.string.choose_emailsend_soft);
        startActivity(Intent.createChooser(email, choiseSoft));
    }
    
    /**
     * 单聊聊天
     */
    private void createSingleRoom() {
        // 查询聊天室信息
        String memberId = MapUtil.getString(contactData, "memberId");
        // 查询聊天房间ID
        String roomId = mDataBase.getRoomId(memberId);
        // An empty room id means no single chat with this member is stored yet, so one is
        // requested from the server; otherwise the stored room details open the chat and this
        // screen closes.
        if ("".equals(roomId)) {
            // 房间不存在，创建房间
            sendCreateRoom();
        } else {
            // 根据房间ID查询房间信息
            Map<String, String> roomDetailMap = mDataBase.getRoomDetail(roomId);
            IntentUtil.startActivity(mContext, SingleChatActivity.class,
                    roomDetailMap);
            finish();
        }
    }
    
    /**
     * 创建聊天室
     */
    private void sendCreateRoom() {
        // 获取聊天室人员列表
        List<Object> userIds = ObjectFactory.newArrayList();
        // The member list holds only the contact's memberId, sent as a JSON array string; for
        // example memberId m1 becomes the "members" parameter ["m1"].
        userIds.add(MapUtil.getString(contactData, "memberId"));
        JSONArray userJson = new JSONArray(userIds);
        Map<String, String> paramsMap = ObjectFactory.newHashMap();
        paramsMap.put("members", userJson.toJSONString());
        // 创建聊天室API
        String createURL = (String) UrlData.getUrlData().get("api_0025");
        HttpAsyncTask task = TaskFactory.createTask(createRoomHandler, createURL, paramsMap);
        HttpController.getInstance().execute(task);
    }
    
    /**
     * 创建聊天室响应
     */
    private MyBaseHttpHandler createRoomHandler = new MyBaseHttpHandler() {
        @Override
        protected void onMessageHandle(Message msg) {
            // The response map is both saved in the background and passed as intent data to
            // SingleChatActivity, so the chat screen may open before the save finishes.
            Map<String, String> roomDetailMap = (Map<String, String>) msg.obj;
            String errorCode = MapUtil.getString(roomDetailMap, "errcode");
            if ("0".equals(errorCode)) {
                // 保存房间信息
                new SaveRoomDetailTask(roomDetailMap).execute();
                // 创建成功跳转到聊天室
                IntentUtil.startActivity(mContext, SingleChatActivity.class,
                        roomDetailMap);
                finish();
            } else {
                // 创建失败
                String errorMsg = MapUtil.getString(roomDetailMap, "errmsg");
                // On any errcode other than "0", the server's errmsg is shown and the user stays
                // on this screen.
                UIUtils.showToast(mContext, errorMsg);
            }
        }
        
        @Override
        protected void onExceptionHandle(Message msg) {
            // Exceptions get only the base handler's behaviour.
            super.onExceptionHandle(msg);
        }
    };
    
    @Override
    protected void dismissLoadingDialog() {
        // The reference is cleared after dismissing, so a later call does nothing.
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }
    
    private ProgressDialog mWaitDialog;
    
    /**
     * Writes a newly created room and one room-contact row per member to mDataBase on a background
     * thread; nothing runs after it completes.
     */
    private class SaveRoomDetailTask extends AsyncTask<Void, Void, Void> {
        private Map<String, String> roomDetail;
        
        public SaveRoomDetailTask(Map<String, String> roomDetail) {
            this.roomDetail = roomDetail;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            mDataBase.saveRoomDetail(roomDetail);
            // 保存房间联系人
            String roomId = MapUtil.getString(roomDetail, "roomId");
            // Each member in the response's "members" list is reduced to roomId, memberId, name
            // and icon before being stored.
            List<Map<String, String>> memberList = MapUtil.getList(roomDetail,
                    "members");
            for (Map<String, String> mMemberData : memberList) {
                Map<String, String> roomContact = ObjectFactory.newHashMap();
                roomContact.put("roomId", roomId);
                roomContact.put("memberId",
                        MapUtil.getString(mMemberData, "memberId"));
                roomContact.put("name", MapUtil.getString(mMemberData, "name"));
                roomContact.put("icon", MapUtil.getString(mMemberData, "icon"));
                mDataBase.saveRoomContact(roomContact);
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }
    
    /**
     * 收藏、取消收藏事件
     */
    private void contactCollect(boolean collectFlg) {
        // collectFlg is the current state, so true removes the star and false adds it.
        if (collectFlg) {
            // 进行取消收藏
            delCollect();
        } else {
            // 直接收藏
            addCollect();
        }
    }
    
    /**
     * 添加收藏
     */
    private void addCollect() {
        // ID
        String id = contactId;
        // 收藏
        boolean successFlag = ContactsDB.getInstance(mContext).setStart(id);

        // Only a successful database update changes contactIsCollect, the checkbox, the
        // FavoriteManager record and the change flag; a failure shows a toast and leaves the
        // restored checkbox state as it was.
        if (successFlag) {
            String collectSuccess = mContext.getResources().getString(
                    R.string.collect_success);
            UIUtils.showToast(mContext, collectSuccess);
            
            // 用户
            String favId = id;
            contactIsCollect = true;
            contactFavorite.setChecked(contactIsCollect);
            favoriteManager.addContact(FavoriteManager.CollectEnum.USER.getValue(), favId);
            // The shared "contactChangeFlag" preference is set to true after both adding and
            // removing a star.
            MyManager.getMyPreference().write(FLAG, true);
        } else {
            String collectFalse = mContext.getResources().getString(
                    R.string.collect_fail);
            UIUtils.showToast(mContext, collectFalse);
        }
    }

    /**
     * 取消收藏
     */
    private void delCollect() {
        // Mirrors addCollect: unsetStart clears the star for contactId, and the same state,
        // checkbox, FavoriteManager and flag updates follow only on success.
        boolean successFlag = ContactsDB.getInstance(mContext).unsetStart(contactId);
        // 取消收藏
        if (successFlag) {
            String cancelCollectSuccess = mContext.getResources().getString(
                    R.string.cancel_collect_success);
            UIUtils.showToast(mContext, cancelCollectSuccess);
            // 用户
            String favId = contactId;
            contactIsCollect = false;
            contactFavorite.setChecked(contactIsCollect);
            favoriteManager.deleteConllect(FavoriteManager.CollectEnum.USER.getValue(), favId);
            MyManager.getMyPreference().write(FLAG, true);
        } else {
            String delCollectFalse = mContext.getResources().getString(
                    R.string.cancel_collect_fail);
            UIUtils.showToast(mContext, delCollectFalse);
        }
    }
    
    /**
     * Passed to FavoriteManager in initData; its messages get only the default Handler handling.
     */
    private Handler favoriteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
