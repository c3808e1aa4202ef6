/*
 * Shows the user's contact book in three views that swap inside one screen: organization contacts
 * read from the local ContactsDB (favorites first, then sorted), a department group list, and the
 * phone's own address book read through the contacts content provider. Loading runs off the UI
 * thread in AsyncTasks or an AsyncQueryHandler, and results reach the views through two Handlers,
 * refreshContacts and refreshHandler, which build an adapter and count footer on first use and
 * only update them afterwards. Pull-to-refresh clears the contact table and downloads it again;
 * the download callback posts back to refreshHandler, which reloads from the database.
 * Organization search runs a database cursor query on every keystroke, while local search filters
 * the in-memory phone list by number, name or pinyin sort key. getRootViewId assigns mContext, and
 * initView must run before initData, because initData and every listener use the views and context
 * those steps store.
 */
package com.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.db.ContactsDB;
import com.android.app.manager.ContactDownloadManager;
import com.android.app.manager.CorpManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.activity.ContactDetailActivity;
import com.android.app.ui.activity.CreateGroupChatActivity;
import com.android.app.ui.activity.GroupDetailActivity;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.adapter.ContactGroupAdapter;
import com.android.app.ui.adapter.ContactSortAdapter;
import com.android.app.ui.adapter.ContactSortLocalAdapter;
import com.android.app.ui.adapter.ContactsAdapter;
import com.android.app.ui.adapter.SearchSqlAdapter;
import com.android.app.ui.fragment.dialog.ProgressDialog;
import com.android.app.ui.view.CircleImageView;
import com.android.app.ui.view.pxlist.IndexableXListView;
import com.android.custom.MyManager;
import com.android.custom.util.SortClass;
import com.android.custom.util.SortClassgroup;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.baidu.mobstat.StatService;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;

/**
 * 通讯录
 */

public class ContactsFragment extends MyBaseFragment {
    /**
     * Message codes are unique only within one handler: refreshContacts uses 2 for groups, while
     * refreshHandler treats 2 (TYPE_DISMISS_DIALOG) as download failure.
     */
    private final int TYPE_GROUP_REF = 2;
    /**
     * Posted by produceContactsData from the background thread so that showContacts runs on
     * refreshContacts' thread.
     */
    private final int TYPE_CONTACT_REF = 3;
    /**
     * Posted to refreshHandler 100ms after an adapter update; scrolls the organization list to
     * position 1.
     */
    private final int TYPE_SELECT_REF = 4;
    /**
     * Sent by onResume when the change flag is set and by a successful download; both lead to a
     * full reload from the database.
     */
    private final int REF_CONTACT_SUCCESS = 1;
    /**
     * Sent only by a failed download; stops the pull indicator, closes the wait dialog and shows
     * an error toast.
     */
    private final int TYPE_DISMISS_DIALOG = 2;

    /**
     * Visible only while the department group list is shown.
     */
    private View contactDivideView;
    /**
     * Organization list; fast scroll is on and only pull-to-refresh is enabled, which triggers a
     * fresh download.
     */
    private IndexableXListView contactsList;
    /**
     * Filled in initView and read by setSearchHintCenter for the screen width.
     */
    private DisplayMetrics displayMetrics;

    // 搜索
    private ListView contactsSearchList;
    /**
     * Organization search box; its text drives a database query and its focus drives the title
     * animations.
     */
    private EditText searchInput;
    private EditText localSearchInput;
    /**
     * Shown only while searchInput has focus; being focusable in touch mode, a tap on it can take
     * focus away from the input.
     */
    private TextView cancelSearch;
    private TextView localCancelSearch;
    /**
     * Title bar that slides out when either search box gains focus and back in when it loses it; a
     * click on it also clears organization search focus.
     */
    private RelativeLayout contactsTitleLayout;
    /**
     * Overlay shown while the search box is focused and empty; a click on it clears focus and
     * scrolls the list to the top.
     */
    private View searchBackground;
    private View localSearchBackground;
    /**
     * Main organization view; hidden when the group or local view is opened and restored by the
     * back or title clicks.
     */
    private RelativeLayout contactsLayout;
    private RelativeLayout localContactsLayout;
    /**
     * Assigned in getRootViewId, not in initView; code below uses it before any other assignment.
     */
    private Context mContext;
    /**
     * Back bar shown only in the group and local sub-views.
     */
    private LinearLayout backTitleLayout;
    private LinearLayout contactGroupBack;
    /**
     * Null until the first showContacts; a null value means the adapter and count footer are not
     * yet on the list.
     */
    private ContactSortAdapter contactAdapter;
    /**
     * Created on the first TYPE_GROUP_REF message and only updated afterwards.
     */
    private ContactGroupAdapter groupAdapter;

    /**
     * Replaced by a new adapter on every keystroke in searchInput.
     */
    private SearchSqlAdapter mSqlAdapter;
    /**
     * A quarter of the search box width, set by setSearchHintCenter and restored as left padding
     * when search focus is lost.
     */
    private int searchPaddingLeft = 0;
    /**
     * Title slide animations; out moves up by the view's full height over 2000ms, in moves back
     * down over 500ms.
     */
    private TranslateAnimation mTitleAniOut;
    private TranslateAnimation mTitleAniIn;
    /**
     * Content slide animations that move the list by a tenth of its height over 500ms.
     */
    private TranslateAnimation mContactAniOut;
    private TranslateAnimation mContactAniIn;

    // 联系人列表
    private List<Map<String, String>> contactData;
    /**
     * Its size is subtracted from contactData.size() so the footer counts only the non-favorite
     * rows.
     */
    private List<Map<String, String>> contactFavoriteList;
    /**
     * Phone address book rows appended by MyAsyncQueryHandler; each row holds name, mobile and the
     * provider's sort key under pinyin.
     */
    private List<Map<String, String>> localContactData;
    /**
     * Rebuilt as a new list on every keystroke in localSearchInput.
     */
    private List<Map<String, String>> localSearchContactData;
    private IndexableXListView localContactsList;
    private ListView localContactsSearchList;
    private ContactSortLocalAdapter localContactAdapter;
    private ContactsAdapter localSearchContactAdapter;
    //组织列表
    private List<Map<String, String>> groupList;
    /**
     * The current member's department row, opened in GroupDetailActivity by the my_dept click.
     */
    private Map<String, String> deptMap;
    /**
     * Static, so it is shared across instances; initData replaces it with a fresh map that holds
     * only fullName and name.
     */
    public static Map<String, String> deptMapFirst;
    //公司logo
    private CircleImageView corporationLogo;
    //通讯录标题
    private TextView centertitleContact;
    /**
     * Title-bar view shown only in a sub-view; a click on it returns to the main organization
     * view.
     */
    private TextView contact;
    /**
     * Department list; positions map straight to groupList indices because no header or footer is
     * added to it.
     */
    private ListView contactGroupList;
    /**
     * Count footer for contactsList, created once in showContacts.
     */
    private TextView contactsCount;
    /**
     * Count footer for localContactsList, created on the first non-empty query result.
     */
    private TextView localContactsCount;


    /**
     * Binds the views, wires shared listeners and builds the four slide animations; it uses no
     * data, so it can run before initData.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        // 初始化控件信息
        displayMetrics = new DisplayMetrics();
        // Must run before setSearchHintCenter below, which reads widthPixels from these metrics.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        corporationLogo = (CircleImageView) rootView.findViewById(R.id.corporation_logo);

        centertitleContact=(TextView)rootView.findViewById(R.id.centertitle_contact);
        contact = (TextView)rootView.findViewById(R.id.contact);

        // 联系人信息
        contactsTitleLayout = (RelativeLayout) rootView.findViewById(R.id.contacts_title);
        // 联系人分组的返回
        backTitleLayout = (LinearLayout) rootView.findViewById(R.id.title_back);
        contactGroupBack=(LinearLayout)rootView.findViewById(R.id.back_layout);

        // 搜索联系人背景信息
        searchBackground = rootView.findViewById(R.id.search_background);
        // Both backgrounds go to onClickListener, which clears focus from the matching search box.
        searchBackground.setOnClickListener(onClickListener);
        localSearchBackground = rootView.findViewById(R.id.local_search_background);
        localSearchBackground.setOnClickListener(onClickListener);

        cancelSearch = (TextView) rootView.findViewById(R.id.cancel_search);
        localCancelSearch = (TextView) rootView.findViewById(R.id.local_cancel_search);
        searchInput = (EditText) rootView.findViewById(R.id.et_search_keyword);
        localSearchInput = (EditText) rootView.findViewById(R.id.local_search_keyword);
        // Sets the resting left padding of the organization search box to a quarter of its width.
        setSearchHintCenter();

        // 联系人主界面
        contactsLayout = (RelativeLayout) rootView.findViewById(R.id.main_tab_contacts);
        localContactsLayout = (RelativeLayout)rootView.findViewById(R.id.local_contact_layout);
        contactDivideView = rootView.findViewById(R.id.contact_divide_top);
        contactGroupList = (ListView) rootView.findViewById(R.id.contact_group_list);
        // Row separation is left to the row layouts; the same zero height is applied to every list
        // here.
        contactGroupList.setDividerHeight(0);
        contactsList = (IndexableXListView) rootView.findViewById(R.id.contacts_listview);
        localContactsList = (IndexableXListView)rootView.findViewById(R.id.local_contacts_listview);

        contactsList.setFastScrollEnabled(true);
        contactsList.setPullLoadEnable(false);

        localContactsList.setFastScrollEnabled(true);
        localContactsList.setPullLoadEnable(false);

        // 联系人模糊搜索
        contactsSearchList = (ListView) rootView.findViewById(R.id.myListView_contactSearch);
        localContactsSearchList = (ListView) rootView.findViewById(R.id.local_MyListView_contactSearch);

        // 设置监听
        contactsList.setOnTouchListener(onTouchListener);
        // Pull-to-refresh on the organization list downloads contacts again; the local list's
        // listener only stops the indicator.
        contactsList.setXListViewListener(xlistListener);

        localContactsList.setOnTouchListener(onTouchListener);
        localContactsList.setXListViewListener(localxlistListener);

        contactsSearchList.setOnTouchListener(onTouchListener);
        localContactsSearchList.setOnTouchListener(onTouchListener);

        searchInput.addTextChangedListener(searchTextWatcher);

        searchInput.setOnFocusChangeListener(onFocusChangeListener);

        localSearchInput.addTextChangedListener(localSearchTextWatcher);
        localSearchInput.setOnFocusChangeListener(localOnFocusChangeListener);

        // Lets a tap on the cancel label take focus from the search box, which runs the focus-lost
        // branch that clears the text and restores the title.
        cancelSearch.setFocusableInTouchMode(true);
        localCancelSearch.setFocusableInTouchMode(true);

        // 标题栏及返回点击监听
        contactsTitleLayout.setOnClickListener(onClickListener);
        contact.setOnClickListener(onClickListener);
        contactGroupBack.setOnClickListener(onClickListener);

        // 获取标题动画
        mTitleAniOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f);
        // In: the Y delta moves from -1 back to 0, the reverse of mTitleAniOut.
        mTitleAniIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        mTitleAniOut.setDuration(2000);
        mTitleAniIn.setDuration(500);

        // 获取联系人列表动画
        mContactAniOut = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.1f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        // In: the list starts a tenth of its height higher and slides down into place as the title
        // returns.
        mContactAniIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -0.1f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        mContactAniOut.setDuration(500);
        mContactAniIn.setDuration(500);
        setBackColor((RelativeLayout) rootView.findViewById(R.id.contacts_title));
    }

    private AsyncQueryHandler asyncQuery;

    /**
     * Besides returning the layout id, stores the activity in mContext; initData and the listeners
     * depend on this having happened.
     */
    @Override
    public int getRootViewId() {
        mContext = getActivity();
        return R.layout.f_contact_layout;
    }

    /**
     * Reads the user's department, fills deptMapFirst, then starts two loads in parallel:
     * organization contacts in initContactTask and phone contacts through asyncQuery.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        // This empty map is replaced at once by the database result below.
        deptMap= ObjectFactory.newHashMap();
        deptMapFirst= ObjectFactory.newHashMap();
        String memberId=UserInfoManager.getInstance().getUserInfo().get("memberId");
        deptMap= ContactsDB.getInstance(mContext).selectDeptBymemberId(memberId);

        contactData = ObjectFactory.newArrayList();
        localContactData=ObjectFactory.newArrayList();
        initCorpLogo(corporationLogo);
        initContactLayout();

        groupList=ObjectFactory.newArrayList();
        // The dialog is closed by showContacts once initContactTask has posted TYPE_CONTACT_REF.
        showWaitDialog();
        new initContactTask().execute();

        // Created here on the UI thread, so onQueryComplete is delivered on this thread too.
        asyncQuery = new MyAsyncQueryHandler(mContext.getContentResolver());
        initQuery();
    }

    /**
     * Looks up the full company name whose corpId matches the user's; fullName stays "" if no
     * entry matches, and the department name comes from deptMap.
     */
    private void initContactLayout(){
        String corpId= MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "corpId");
        String fullName="";
        List<Map<String,String>> corpsList=MapUtil.getList(CorpManager.getInstance().getCorpInfo(), "corps");
        for (Map<String, String> corpMap : corpsList) {
            String mCorpId = MapUtil.getString(corpMap, "corpId");
            // The loop stops at the first match, so a duplicate corpId later in the list is
            // ignored.
            if (corpId.equals(mCorpId)) {
                fullName = MapUtil.getString(corpMap, "fullName");
                break;
            }
        }

        String deptName=MapUtil.getString(deptMap, "name");
        deptMapFirst.put("fullName",fullName);
        deptMapFirst.put("name", deptName);
    }

    //查询本地手机通讯录联系人数据
    Cursor mCursor;

    /**
     * Starts one asynchronous query of the phone-number rows in the system contacts provider,
     * sorted by sort key with localized collation.
     */
    private void initQuery(){
        // 获得通讯录信息 ，URI是ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // The column order matters: onQueryComplete reads name, number and sort key by indexes 1,
        // 2 and 3.
        String[] projection = { ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
                ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,};
        // 按照sort_key升序查詢
        asyncQuery.startQuery(0, null, uri, projection, null, null,
                "sort_key COLLATE LOCALIZED asc");
    }

    /**
     * Turns provider rows into maps in localContactData and shows them in the local list.
     */
    private class MyAsyncQueryHandler extends AsyncQueryHandler{

        public MyAsyncQueryHandler(ContentResolver cr) {
            super(cr);
        }

        /**
         * Each provider row is one phone number, so a contact with two numbers yields two entries
         * with the same name.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie,
                                       Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            // A null or empty cursor leaves the local list untouched, with no adapter and no
            // footer.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    String name = cursor.getString(1);
                    String number = cursor.getString(2);
                    String sortKey = cursor.getString(3);
                    Map<String, String> contactItem = new HashMap<String, String>();
                    contactItem.put("name", name);
                    contactItem.put("mobile", number);
                    contactItem.put("pinyin", sortKey);
                    localContactData.add(contactItem);
                }
                // The first result builds the adapter and count footer; later results reuse them
                // and only refresh the text and data.
                if(localContactAdapter==null){
                    // When the fragment is detached, the rows are still collected but no adapter
                    // is created, so a later result takes this branch again.
                    if (isAdded()) {
                        localContactAdapter = new ContactSortLocalAdapter(mContext, localContactData);

                        int mCount = localContactData.size();
                        // Example: 40 phone rows make the footer show contacts_count formatted
                        // with 40.
                        String contactCount = getActivity().getResources().getString(R.string.contacts_count, mCount);

                        localContactsCount=new TextView(getActivity());
                        localContactsCount.setText(contactCount);
                        // The footer is attached before setAdapter is called on the list.
                        localContactsList.addFooterView(localContactsCount);
                        ListView.LayoutParams layoutParams = new ListView.LayoutParams(
                                ListView.LayoutParams.FILL_PARENT,
                                ListView.LayoutParams.WRAP_CONTENT);
                        localContactsCount.setGravity(Gravity.CENTER);
                        localContactsCount.setLayoutParams(layoutParams);

                        localContactsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                        localContactsList.setAdapter(localContactAdapter);

                        localContactsList.setDividerHeight(0);
                        localContactsList.setOnItemClickListener(onItemClickListener);
                    }
                }else {
                    if (isAdded()) {
                        int mCount = localContactData.size();
                        String contactCount = getResources().getString(R.string.contacts_count, mCount);
                        localContactsCount.setText(contactCount);
                        localContactAdapter.setContactData(localContactData);
                        localContactAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // 隐藏软键盘
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // 点击搜索显示软键盘
    public static void showKeyboard(Context context, View view) {
        ((InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .showSoftInput(view, 0);
    }

    /*
     *
     * 查询联系人信息并排序 所有数据 移动加入收藏夹数据*
     */
    private void produceContactsData() {
        // Replaces the list reference with a fresh one from the database, so earlier references
        // keep the old data.
        contactData = ContactsDB.getInstance(getActivity()).getAllContact();
        int contactsCount = contactData.size();
        for (int i = 0; i < contactsCount; i++) {
            Map<String, String> contactMap = contactData.get(i);
            // Each map gets back a pinyin entry holding whatever MapUtil.getString returns for it,
            // before SortClass compares the maps.
            contactMap.put("pinyin", MapUtil.getString(contactMap, "pinyin"));
            contactData.set(i, contactMap);
        }
        // Sorting is skipped for an empty list.
        if (contactsCount > 0) {
            SortClass sort = new SortClass();
            Collections.sort(contactData, sort);
        }
        // Each favorite is inserted at index 0, so favorites end up in reverse order: [A, B, C]
        // from the database gives C, B, A at the top.
        contactFavoriteList = ContactsDB.getInstance(getActivity()).getCollectList();
        for (Map<String, String> favoriteMap:contactFavoriteList){
            // The "*" pinyin groups the favorites under their own index entry ahead of the sorted
            // contacts.
            favoriteMap.put("pinyin", "*");
            contactData.add(0,favoriteMap);
        }
        refreshContacts.sendEmptyMessage(TYPE_CONTACT_REF);
    }

    /**
     * Its only work is produceContactsData; the UI update comes from the message that method
     * posts, not from onPostExecute.
     */
    private class initContactTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            produceContactsData();
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Null until the first TYPE_CONTACT_REF; while null, search results are queried but never
     * attached to contactsSearchList.
     */
    private TextView tvContactsCount;
    private void initSearchListFootView() {
        // The count footer is added once; later contact reloads only reuse it.
        if (isAdded() && tvContactsCount == null) {
            tvContactsCount = new TextView(getActivity());
            ListView.LayoutParams layoutParams = new ListView.LayoutParams(
                    ListView.LayoutParams.FILL_PARENT,
                    ListView.LayoutParams.WRAP_CONTENT);
            tvContactsCount.setGravity(Gravity.CENTER);
            tvContactsCount.setLayoutParams(layoutParams);
            tvContactsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            contactsSearchList.addFooterView(tvContactsCount);
        }
    }

    // 联系人列表触摸监听
    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (v.getId()) {
                case R.id.contacts_listview:
                    keyBoardCancle();
                    break;
                case R.id.myListView_contactSearch:
                    keyBoardCancle();
                    break;
                case R.id.local_MyListView_contactSearch:
                    keyBoardCancle();
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    //联系人选择跳转到联系人详情界面
    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {

                //选择通讯录第一行显示的根部门
                case R.id.contact_group_list:
                    // The group list has no header, so position is used as the index directly.
                    IntentUtil.startActivity(mContext, GroupDetailActivity.class, groupList.get(position));
                    break;

                //选择通讯录组织人员
                case R.id.contacts_listview:
                    // Tapping position 1 does not open a detail screen; it wires that row's group,
                    // my-department and local-contacts views to onClickListener.
                    if (position == 1) {
                        view.findViewById(R.id.group_click_layout).setOnClickListener(onClickListener);
                        view.findViewById(R.id.my_dept).setOnClickListener(onClickListener);
                        view.findViewById(R.id.local_contact_click).setOnClickListener(onClickListener);

                    } else {
                        int contactDataSize = contactData.size();
                        // Positions are shifted by one to skip the row before the data; with 10
                        // maps, positions 2 to 10 open indexes 1 to 9 and the footer at 11 is
                        // skipped.
                        if (position <= contactDataSize) {
                            Map<String, String> paraseMap = contactData.get(position - 1);
                            // Marks the shared map itself, so the key stays on that entry in
                            // contactData afterwards.
                            paraseMap.put("enterdetail", "contact");
                            IntentUtil.startActivity(mActivity, ContactDetailActivity.class, paraseMap);
                        }
                    }
                    break;

                //选择通讯录本地联系人
                case R.id.local_contacts_listview:
                    int localDataSize=localContactData.size();
                    // Same one-row shift as the organization list; position 1 opens
                    // localContactData index 0.
                    if(position<=localDataSize){
                        Map<String,String> paraseMap=localContactData.get(position - 1);
                        paraseMap.put("enterdetail", "localContact");
                        IntentUtil.startActivity(mActivity, ContactDetailActivity.class,paraseMap);
                    }
                    break;

                //选择通讯录本地联系人的搜索联系人
                case R.id.local_MyListView_contactSearch:
                    int localSearchDataSize=localSearchContactData.size();
                    if(position<=localSearchDataSize){
                        // This plain ListView has no header, so the position is used as the index
                        // directly.
                        Map<String,String> paraseMap=localSearchContactData.get(position);
                        paraseMap.put("enterdetail", "localContact");
                        IntentUtil.startActivity(mActivity, ContactDetailActivity.class,paraseMap);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    // 顶部搜索列表
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // A new cursor is queried on every keystroke and replaces mCursor, which is closed
            // first; the list gets the new one below before it draws again.
            if (mCursor != null) {
                mCursor.close();
            }
            // Runs for every change, including the empty text set when focus is lost.
            mCursor = ContactsDB.getInstance(mContext).selectContactByCursor(s.toString());
            if (mCursor != null) {
                // afterTextChanged, which TextWatcher calls after this method, sets the list's
                // visibility again from the text length alone.
                if (mCursor.getCount() == 0) {
                    contactsSearchList.setVisibility(View.GONE);
                } else {
                    contactsSearchList.setVisibility(View.VISIBLE);
                }
                mSqlAdapter = new SearchSqlAdapter(getActivity(),
                        mCursor, R.layout.a_contacts_sort);
                // 刷新适配器
                String contactCount = getResources().getString(R.string.contacts_count, mCursor.getCount());
                // The adapter is attached only once the footer exists; example: a 3-row cursor
                // makes the footer show contacts_count formatted with 3.
                if (tvContactsCount != null) {
                    tvContactsCount.setText(contactCount);
                    contactsSearchList.setAdapter(mSqlAdapter);
                    contactsSearchList.setDividerHeight(0);
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Non-empty text shows the results list in place of the full list; empty text brings
            // the full list back.
            if (s.length() > 0) {
                searchBackground.setVisibility(View.GONE);
                contactsSearchList.setVisibility(View.VISIBLE);
                contactsSearchList.setFocusableInTouchMode(true);
                contactsList.setVisibility(View.GONE);
            } else {
                searchBackground.setVisibility(View.VISIBLE);
                contactsSearchList.setVisibility(View.INVISIBLE);
                contactsList.setVisibility(View.VISIBLE);
                contactsList.setFocusableInTouchMode(true);
            }

        }

    };

    //本地通讯录搜索
    private TextWatcher localSearchTextWatcher = new TextWatcher(){
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Searches localContactData in memory; nothing is read from the provider here.
            String searchStr = s.toString();
            localSearchContactData = new ArrayList<Map<String, String>>();
            // 以数字或+、/开头时按号码搜索
            if (searchStr.matches("^([0-9]|[/+]).*")) {
                String simpleStr = searchStr.replaceAll("\\-|\\s", "");
                for (Map<String, String> contact : localContactData) {
                    if (MapUtil.getString(contact, "mobile").contains(simpleStr)
                            || MapUtil.getString(contact, "name").contains(searchStr)) {
                        // Map equality is by content, so two entries with identical name, mobile
                        // and pinyin show only once.
                        if (!localSearchContactData.contains(contact)) {
                            localSearchContactData.add(contact);
                        }
                    }
                }
            } else {
                // Otherwise a contact matches on its name, its sort key without spaces, its
                // initials or its whole spelling, all lowercased in the Chinese locale.
                for (Map<String, String> contact : localContactData) {
                    if (MapUtil.getString(contact, "name").toLowerCase(Locale.CHINESE)
                            .contains(searchStr.toLowerCase(Locale.CHINESE))
                            || MapUtil.getString(contact, "pinyin").toLowerCase(Locale.CHINESE)
                            .replace(" ", "").contains(searchStr.toLowerCase(Locale.CHINESE))
                            || getSimpleSpell(
                            MapUtil.getString(contact, "pinyin")).toLowerCase(Locale.CHINESE)
                            .contains(searchStr.toLowerCase(Locale.CHINESE))
                            || getWholeSpell(
                            MapUtil.getString(contact, "pinyin")).toLowerCase(Locale.CHINESE)
                            .contains(searchStr.toLowerCase(Locale.CHINESE))) {
                        if (!localSearchContactData.contains(contact)) {
                            localSearchContactData.add(contact);
                        }
                    }
                }
            }
            // A new adapter and listener are set each keystroke, so the result list always
            // reflects the latest text.
            localSearchContactAdapter = new ContactsAdapter(mContext,localSearchContactData);
            localContactsSearchList.setAdapter(localSearchContactAdapter);
            localContactsSearchList.setDividerHeight(0);
            localContactsSearchList.setOnItemClickListener(onItemClickListener);
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() > 0) {
                localSearchBackground.setVisibility(View.GONE);
                localContactsSearchList.setVisibility(View.VISIBLE);
                localContactsSearchList.setFocusableInTouchMode(true);
                localContactsList.setVisibility(View.GONE);
            } else {
                localSearchBackground.setVisibility(View.VISIBLE);
                localContactsSearchList.setVisibility(View.INVISIBLE);
                contactsList.setVisibility(View.VISIBLE);
                localContactsList.setVisibility(View.VISIBLE);
                localContactsList.setFocusableInTouchMode(true);
            }
        }
    };

    /**
     * Focus gained: moves the hint left, slides the title out and raises the keyboard; focus lost:
     * reverses that, clears the text and hides the keyboard.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View editView, boolean focusFlag) {
            if (focusFlag) {
                cancelSearch.setVisibility(View.VISIBLE);
                searchInput.setPadding(15, searchInput.getPaddingTop(),
                        searchInput.getPaddingRight(), searchInput.getPaddingTop());
                // 加载标题头部
                contactsTitleLayout.startAnimation(mTitleAniOut);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        contactsTitleLayout.setVisibility(View.GONE);
                        contactsLayout.setAnimation(mContactAniOut);
                        searchBackground.setVisibility(View.VISIBLE);
                    }
                };
                // run() is called directly, so its body executes at once on this thread and no
                // Timer is involved.
                timerTask.run();
                showKeyboard(mContext, editView);
            } else {
                cancelSearch.setVisibility(View.GONE);
                // Restores the centered-hint padding computed by setSearchHintCenter.
                searchInput.setPadding(searchPaddingLeft,
                        searchInput.getPaddingTop(),
                        searchInput.getPaddingRight(), searchInput.getPaddingTop());
                contactsTitleLayout.startAnimation(mTitleAniIn);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        contactsLayout.setAnimation(mContactAniIn);
                        contactsTitleLayout.setVisibility(View.VISIBLE);
                        searchBackground.setVisibility(View.VISIBLE);
                    }
                };
                timerTask.run();
                // Clearing the text fires searchTextWatcher, which runs an empty query and
                // switches back to the full list.
                searchInput.setText("");
                hideKeyboard(mContext, editView);
                // Set after timerTask made it visible, so the background ends up hidden once focus
                // is lost.
                searchBackground.setVisibility(View.GONE);
                // With no contacts loaded the organization list is hidden instead of showing only
                // its header and footer.
                if (contactData.size() == 0 || contactData.isEmpty()) {
                    contactsList.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Same behavior as onFocusChangeListener, applied to the local search box and local list.
     */
    private View.OnFocusChangeListener localOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View editView, boolean focusFlag) {
            if (focusFlag) {
                localCancelSearch.setVisibility(View.VISIBLE);
                localSearchInput.setPadding(15, localSearchInput.getPaddingTop(),
                        localSearchInput.getPaddingRight(), localSearchInput.getPaddingTop());
                // 加载标题头部
                contactsTitleLayout.startAnimation(mTitleAniOut);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        contactsTitleLayout.setVisibility(View.GONE);
                        localContactsLayout.setAnimation(mContactAniOut);
                        localSearchBackground.setVisibility(View.VISIBLE);
                    }
                };
                timerTask.run();
                showKeyboard(mContext, editView);
            } else {
                localCancelSearch.setVisibility(View.GONE);
                localSearchInput.setPadding(searchPaddingLeft,
                        localSearchInput.getPaddingTop(),
                        localSearchInput.getPaddingRight(), localSearchInput.getPaddingTop());
                contactsTitleLayout.startAnimation(mTitleAniIn);
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        localContactsLayout.setAnimation(mContactAniIn);
                        contactsTitleLayout.setVisibility(View.VISIBLE);
                        localSearchBackground.setVisibility(View.VISIBLE);
                    }
                };
                timerTask.run();
                localSearchInput.setText("");
                hideKeyboard(mContext, editView);
                localSearchBackground.setVisibility(View.GONE);
                // With no phone contacts the local list is hidden when search focus is lost.
                if (localContactData.size() == 0 || localContactData.isEmpty()) {
                    localContactsList.setVisibility(View.GONE);
                }
            }
        }
    };



    /**
     * A missing preference reads as true, so a reload runs on the first resume; the flag is then
     * written false so later resumes skip it until set again elsewhere.
     */
    @Override
    public void onResume() {
        //百度统计
        StatService.onResume(this);
        boolean contactChangeFlag = MyManager.getMyPreference().read(
                "contactChangeFlag", true);
        if (contactChangeFlag) {
            // Goes through refreshHandler, which clears contactData and starts initContactTask
            // again.
            refreshHandler.sendEmptyMessage(REF_CONTACT_SUCCESS);
            MyManager.getMyPreference().write("contactChangeFlag", false);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    // 联系人下载回调
    private ContactDownloadManager.DownContactCallBack downCallBack = new ContactDownloadManager.DownContactCallBack() {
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
     * Builds a new download manager for each refresh, using the current user info and
     * downCallBack.
     */
    private void downContact() {
        Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
        ContactDownloadManager downManager = new ContactDownloadManager(userInfo, downCallBack);
        downManager.downloadContact();
    }

    /**
     * Public, so code outside this fragment can also post REF_CONTACT_SUCCESS to force a reload.
     */
    @SuppressLint("HandlerLeak")
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REF_CONTACT_SUCCESS:
                    // Ends the pull-to-refresh state before reloading; the wait dialog is closed
                    // later by showContacts.
                    contactsList.stopRefresh();
                    contactData.clear();
                    new initContactTask().execute();
                    break;
                case TYPE_DISMISS_DIALOG:
                    contactsList.stopRefresh();
                    dismissLoadingDialog();
                    String downContactFail = getResources().getString(R.string.http_contact_exception);
                    UIUtils.showToast(mContext, downContactFail);
                    break;
                case TYPE_SELECT_REF:
                    contactsList.setSelection(1);
                    break;
            }
        }
    };

    // 显示联系人信息
    @SuppressLint("HandlerLeak")
    private Handler refreshContacts = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_GROUP_REF:
                    if (groupAdapter == null) {
                        // The item listener is set again on every group refresh, whether the
                        // adapter is new or reused.
                        groupAdapter = new ContactGroupAdapter(mContext, groupList);
                        contactGroupList.setAdapter(groupAdapter);
                    } else {
                        groupAdapter.setContactData(groupList);
                        groupAdapter.notifyDataSetChanged();
                    }
                    contactGroupList.setOnItemClickListener(onItemClickListener);
                    break;

                case TYPE_CONTACT_REF:
                    // The search footer is created after the first contact render; until then
                    // search results are not attached.
                    showContacts();
                    initSearchListFootView();
                    break;
            }

        }
    };

    //组织分组\添加圈子\本地联系人
    private View.OnClickListener onClickListener =new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.group_click_layout:
                    contactsLayout.setVisibility(View.GONE);
                    corporationLogo.setVisibility(View.GONE);
                    backTitleLayout.setVisibility(View.VISIBLE);
                    contactDivideView.setVisibility(View.VISIBLE);
                    contactGroupList.setVisibility(View.VISIBLE);
                    String depart=mContext.getResources().getString(R.string.contacts_group);
                    centertitleContact.setText(depart);
                    contact.setVisibility(View.VISIBLE);
                    // Groups load in the background on the first open; later opens re-post the
                    // existing list. An empty database result runs the task again on each open.
                    if(groupList.isEmpty()){
                        new InitGroupTask().execute();
                    }else{
                        refreshContacts.sendEmptyMessage(TYPE_GROUP_REF);
                    }
                    break;

                case R.id.my_dept:
                    IntentUtil.startActivity(mContext, GroupDetailActivity.class,deptMap);
                    break;

                case R.id.local_contact_click:
                    contactsLayout.setVisibility(View.GONE);
                    corporationLogo.setVisibility(View.GONE);
                    backTitleLayout.setVisibility(View.VISIBLE);
                    String localContact=mContext.getResources().getString(R.string.local_contact);
                    centertitleContact.setText(localContact);
                    contact.setVisibility(View.VISIBLE);
                    localContactsLayout.setVisibility(View.VISIBLE);
                    break;
                // Opens the group-chat creation screen with the CREATE edit type.
                case R.id.add_group_contact:
                    Map<String, Object> propertyMap = ObjectFactory.newHashMap();
                    propertyMap.put("createGroupType", CreateGroupChatActivity.GroupEditType.CREATE.getValue());
                    IntentUtil.startActivity(mContext, CreateGroupChatActivity.class, propertyMap);
                    break;
                case R.id.back_layout:
                    String contactGroup=mContext.getResources().getString(R.string.contact);
                    centertitleContact.setText(contactGroup);
                    contactsLayout.setVisibility(View.VISIBLE);
                    corporationLogo.setVisibility(View.VISIBLE);
                    backTitleLayout.setVisibility(View.GONE);
                    contactDivideView.setVisibility(View.GONE);
                    contactGroupList.setVisibility(View.GONE);
                    localContactsLayout.setVisibility(View.GONE);
                    contact.setVisibility(View.GONE);
                    break;
                case R.id.contact:
                    String contactStr=mContext.getResources().getString(R.string.contact);
                    centertitleContact.setText(contactStr);
                    contactsLayout.setVisibility(View.VISIBLE);
                    corporationLogo.setVisibility(View.VISIBLE);
                    backTitleLayout.setVisibility(View.GONE);
                    contactDivideView.setVisibility(View.GONE);
                    contactGroupList.setVisibility(View.GONE);
                    localContactsLayout.setVisibility(View.GONE);
                    contact.setVisibility(View.GONE);
                    break;
                // Clearing focus runs the focus-lost branch, which hides the keyboard and clears
                // the text; the list is then scrolled to its first row.
                case R.id.search_background:
                case R.id.contacts_title:
                    keyBoardCancle();
                    searchInput.clearFocus();
                    contactsList.setSelection(0);
                    break;
                case R.id.local_search_background:
                    keyBoardCancle();
                    localSearchInput.clearFocus();
                    localContactsList.setSelection(0);
                    break;
            }
        }
    };

    //初始化ContacData选择显示每一条数据
    private void showContacts() {
        if (contactAdapter == null) {
            contactAdapter = new ContactSortAdapter(mContext, contactData,onClickListener);
            // On first build the count excludes the favorites prepended to contactData.
            int mCount = contactData.size()-contactFavoriteList.size();
            // Example: 120 maps including 5 favorites give a footer showing contacts_count
            // formatted with 115.
            if (isAdded()) {
                String contactCount = getResources().getString(
                        R.string.contacts_count, mCount);

                contactsCount = new TextView(getActivity());
                contactsCount.setText(contactCount);
                contactsList.addFooterView(contactsCount);
                ListView.LayoutParams layoutParams = new ListView.LayoutParams(
                        ListView.LayoutParams.FILL_PARENT,
                        ListView.LayoutParams.WRAP_CONTENT);
                contactsCount.setGravity(Gravity.CENTER);
                contactsCount.setLayoutParams(layoutParams);

                contactsCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);

                contactsList.setAdapter(contactAdapter);

                contactsList.setDividerHeight(0);
                contactsList.setOnItemClickListener(onItemClickListener);
            }
            // The dialog is closed even when the fragment is detached and no adapter was attached.
            dismissLoadingDialog();
        } else {
            if (isAdded()) {
                int mCount = contactData.size()-contactFavoriteList.size();
                String contactCount = getResources().getString(
                        R.string.contacts_count, mCount);
                contactsCount.setText(contactCount);

                // The adapter gets the new list reference that produceContactsData created.
                contactAdapter.setContactData(contactData);
                contactAdapter.notifyDataSetChanged();
                // Posted with a 100ms delay rather than called here, so the selection happens
                // after this data change has been handled.
                refreshHandler.sendEmptyMessageDelayed(TYPE_SELECT_REF, 100);
            }
            dismissLoadingDialog();
        }
    }

    /**
     * Clears the contact table before the download starts, so until downSuccess arrives the
     * database holds no contacts.
     */
    private IndexableXListView.IXListViewListener xlistListener =new IndexableXListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            showWaitDialog();
            ContactsDB.getInstance(mContext).clearContactDb();
            downContact();
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Phone contacts are not queried again here; the indicator is only stopped.
     */
    private IndexableXListView.IXListViewListener localxlistListener = new IndexableXListView.IXListViewListener() {
        @Override
        public void onRefresh() {
            localContactsList.stopRefresh();
        }

        @Override
        public void onLoadMore() {
        }
    };

    /**
     * Only one dialog is tracked; showing a second replaces the reference to the first.
     */
    private ProgressDialog mWaitDialog;
    /**
     * Requires the host activity to be HomeActivity; does nothing when the fragment has no
     * activity.
     */
    private void showWaitDialog() {
        if (getActivity()!=null) {
            String updateContactMsg = getActivity().getResources().getString(R.string.is_uolaod_contact);
            mWaitDialog = new ProgressDialog(updateContactMsg);
            ((HomeActivity) getActivity()).showDialog(null, mWaitDialog);
        }
    }
    /**
     * Any exception from dismiss is swallowed, and clearing the reference makes a second call a
     * no-op.
     */
    protected void dismissLoadingDialog() {
        try {
            if (mWaitDialog != null) {
                mWaitDialog.dismiss();
                mWaitDialog = null;
            }
        }catch(Exception e){}
    }

    //获取汉字的首字母
    String chReg = "[\\u4E00-\\u9FA5]+";
    /**
     * Joins the first letter of each Latin run: "Zhang 张 San 三" loses its spaces, splits into
     * "Zhang" and "San", and gives "ZS"; null or empty input gives "".
     */
    private String getSimpleSpell(String sortKey) {
        String simpleSpell = "";
        String[] enStrs;
        if (sortKey != null && sortKey.length() > 0) {
            enStrs = sortKey.replace(" ", "").split(chReg);
            for (int i = 0, length = enStrs.length; i < length; i++) {
                if (enStrs[i].length() > 0) {
                    simpleSpell += enStrs[i].charAt(0);
                }
            }
            return simpleSpell;
        } else {
            return simpleSpell;
        }
    }

    //获取汉字的全拼
    private String getWholeSpell(String sortKey) {
        String wholeSpell = "";
        String[] enStrs;
        if (sortKey != null && sortKey.length() > 0) {
            enStrs = sortKey.replace(" ", "").split(chReg);
            for (int i = 0, length = enStrs.length; i < length; i++) {
                if (enStrs[i].length() > 0) {
                    wholeSpell += enStrs[i];
                }
            }
            return wholeSpell;
        } else {
            return wholeSpell;
        }
    }

    /**
     * Pads the search box so its hint sits near the center: a 1080-pixel screen with 30-pixel
     * margins on each side gives (1080 - 60) / 4 = 255.
     */
    private void setSearchHintCenter() {
        RelativeLayout.LayoutParams layoutParmas = (RelativeLayout.LayoutParams) searchInput
                .getLayoutParams();
        int marginLeft = layoutParmas.leftMargin;
        int marginRight = layoutParmas.rightMargin;
        // Uses the full screen width, so displayMetrics must already be filled and the box's
        // layout params must be RelativeLayout params.
        int searchInputWidth = displayMetrics.widthPixels - marginLeft
                - marginRight;
        searchPaddingLeft = searchInputWidth / 4;
        searchInput.setPadding(searchPaddingLeft, searchInput.getPaddingTop(),
                searchInput.getPaddingRight(), searchInput.getPaddingTop());
    }

    //初始化根部门信息
    private class  InitGroupTask extends AsyncTask<Void,Void,Void>{
        @Override
        protected Void doInBackground(Void... params) {
            groupList=ContactsDB.getInstance(mContext).getAllGroups();
            SortClassgroup sort = new SortClassgroup();
            Collections.sort(groupList, sort);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            refreshContacts.sendEmptyMessage(TYPE_GROUP_REF);
        }
    }
}
