/*
 * Builds the home screen's bottom tab bar from the "footer" list in UrlData, or from five built-in
 * tabs when that list is empty, and switches screens by passing the chosen tab's url to
 * EventProcessor. initView creates the tabs, and initData starts the two services and picks the
 * first tab from the intent's menu_index, falling back to tab 0. Each tab first gets built-in
 * icons. A worker thread then downloads any configured icons and posts them to iconHandler, which
 * swaps them in on the main thread. Per-tab state lives in parallel arrays indexed by footer
 * position, with currentIndex marking the active tab. onNewIntent repeats menu selection and
 * notification handling when the activity is reused.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.app.db.MyDataBase;
import com.android.app.event.EventProcessor;
import com.android.app.global.UrlData;
import com.android.app.manager.MessageManager;
import com.android.app.manager.image.AsyncImageLoaderUpload;
import com.android.app.service.AlertService;
import com.android.app.service.XmppConnectService;
import com.android.custom.MainApp;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.ObjectFactory;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 主页：底部菜单来自api-config的footer，每个菜单向EventProcessor发送view://协议，
 * 对应的Fragment被替换进R.id.f_center_content。
 */
public class HomeActivity extends MyBaseActivity {

    /**
     * 服务端没有footer时的默认菜单，顺序决定menu_index（"2" = 通讯录）
     */
    private static final String[][] DEFAULT_FOOTER = {
            {"btnMessage", "view://room-list"},
            {"btnWorkbench", "view://workbench"},
            {"btnContact", "view://contacts"},
            {"btnAlert", "view://alert"},
            {"btnMe", "view://me"}};

    /**
     * Paired with DEFAULT_FOOTER by array index, so both arrays must keep the same length and
     * order.
     */
    private static final int[] DEFAULT_LABEL = {R.string.message, R.string.work_desk,
            R.string.contacts, R.string.remind, R.string.my};

    /**
     * The only message code iconHandler handles; sent once per footer item that has at least one
     * icon URL.
     */
    private final int TYPE_ICON_LOADED = 1;

    private LinearLayout menuLayout;

    /**
     * Each item holds String values under name, url, label and index, plus optional icon URLs and
     * colour maps; the three arrays below are indexed by position in this list.
     */
    private List<Map<String, Object>> footerList;// 底部菜单
    private TextView[] tabTexts;
    private Drawable[] normalIcons;
    private Drawable[] activeIcons;
    private TextView messageUnreadText;// 消息菜单的未读数
    /**
     * -1 means no tab is selected yet, which lets selectTab skip deactivating a previous tab on
     * the first call.
     */
    private int currentIndex = -1;
    /**
     * Starts at 0, so the first back press is always more than 2000 ms after it and only shows the
     * toast.
     */
    private long exitTime = 0;

    private List<Map<String, String>> messageList;
    private Map<String, String> unReadMap;
    private List<Map<String, String>> contactData;

    @Override
    public int getRootViewId() {
        return R.layout.p_home;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        menuLayout = (LinearLayout) rootView.findViewById(R.id.Radio);
        // 处理器的Handler绑定在首次创建它的线程上，这里是主线程
        EventProcessor.getInstance(this);
        initFooter();
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // Both services are started on every initData; startService on a running service only
        // delivers another start request.
        startService(new Intent(this, XmppConnectService.class));
        startService(new Intent(this, AlertService.class));
        // selectMenuIndex returns false when the intent carries no map, no menu_index, or an index
        // matching no tab.
        if (!selectMenuIndex(getIntent())) {
            selectTab(0);
        }
        // Runs after tab selection, so a reminder notification can still move the selection to the
        // alert tab.
        dealNotification(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it, including the one whose
        // action dealNotification clears.
        setIntent(intent);
        selectMenuIndex(intent);
        dealNotification(intent);
    }

    /**
     * 按footer生成底部菜单，图标先用内置图标，网络图标加载后替换
     */
    @SuppressWarnings("unchecked")
    private void initFooter() {
        footerList = MapUtil.getList(UrlData.getUrlData(), "footer");
        if (footerList.isEmpty()) {
            // Each default item gets its position as "index", so menu_index "2" selects the third
            // default tab.
            for (int i = 0; i < DEFAULT_FOOTER.length; i++) {
                Map<String, Object> footerItem = ObjectFactory.newHashMap();
                footerItem.put("name", DEFAULT_FOOTER[i][0]);
                footerItem.put("url", DEFAULT_FOOTER[i][1]);
                footerItem.put("label", getString(DEFAULT_LABEL[i]));
                footerItem.put("index", String.valueOf(i));
                footerList.add(footerItem);
            }
        }
        // The arrays are sized once here, so footerList must not grow or shrink later, because the
        // worker thread and iconHandler index these arrays by position.
        int size = footerList.size();
        tabTexts = new TextView[size];
        normalIcons = new Drawable[size];
        activeIcons = new Drawable[size];
        // getDefaultDrawable读取构造时传入的context
        new AsyncImageLoaderUpload(this);
        for (int i = 0; i < size; i++) {
            Map<String, Object> footerItem = footerList.get(i);
            String name = MapUtil.getString(footerItem, "name");
            normalIcons[i] = AsyncImageLoaderUpload.getDefaultDrawable(name, "iconNormal");
            activeIcons[i] = AsyncImageLoaderUpload.getDefaultDrawable(name, "iconActive");
            // Icons for position i are filled before createTab runs, because createTab calls
            // setTabState, which reads them.
            menuLayout.addView(createTab(footerItem, i));
        }
        // Icon downloads stay off the main thread; results return only through iconHandler.
        new Thread() {
            @Override
            public void run() {
                loadFooterIcons();
            }
        }.start();
    }

    /**
     * Width 0 with weight 1 splits the row equally, so with five tabs each takes one fifth of the
     * bar.
     */
    private View createTab(Map<String, Object> footerItem, final int position) {
        FrameLayout tabLayout = new FrameLayout(this);
        tabLayout.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1));
        TextView tabText = new TextView(this);
        tabText.setGravity(Gravity.CENTER);
        tabText.setText(MapUtil.getString(footerItem, "label"));
        tabText.setTextSize(12);
        // Converts dp to pixels: at density 2.0 the padding between icon and label is 4 px.
        tabText.setCompoundDrawablePadding((int) (2 * displayMetrics.density));
        tabLayout.addView(tabText, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tabTexts[position] = tabText;
        // Only a tab named btnMessage gets the unread badge; without one, messageUnreadText stays
        // null and setMessageUnreadCount does nothing.
        if ("btnMessage".equals(MapUtil.getString(footerItem, "name"))) {
            messageUnreadText = new TextView(this);
            messageUnreadText.setTextColor(Color.WHITE);
            messageUnreadText.setTextSize(10);
            messageUnreadText.setGravity(Gravity.CENTER);
            int padding = (int) (4 * displayMetrics.density);
            messageUnreadText.setPadding(padding, 0, padding, 0);
            GradientDrawable unreadBg = new GradientDrawable();
            unreadBg.setColor(Color.RED);
            unreadBg.setCornerRadius(8 * displayMetrics.density);
            messageUnreadText.setBackgroundDrawable(unreadBg);
            // Hidden until setMessageUnreadCount receives a count other than "" or "0".
            messageUnreadText.setVisibility(View.GONE);
            FrameLayout.LayoutParams unreadParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // The gravity centres the badge at the top, and this left margin pushes it right
            // toward the icon's corner: 16 dp is 48 px at density 3.0.
            unreadParams.leftMargin = (int) (16 * displayMetrics.density);
            unreadParams.topMargin = (int) (2 * displayMetrics.density);
            tabLayout.addView(messageUnreadText, unreadParams);
        }
        // Every tab starts inactive; selectTab later applies the active look.
        setTabState(position, false);
        tabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(position);
            }
        });
        return tabLayout;
    }

    /**
     * 在工作线程中加载footer里的图标，无法连接时用内置图标
     */
    private void loadFooterIcons() {
        // Runs on the worker thread and only reads footerList; UI arrays are changed later, in
        // iconHandler.
        for (int i = 0; i < footerList.size(); i++) {
            Map<String, Object> footerItem = footerList.get(i);
            String name = MapUtil.getString(footerItem, "name");
            String iconNormal = MapUtil.getString(footerItem, "iconNormal");
            String iconActive = MapUtil.getString(footerItem, "iconActive");
            // An item with neither URL sends no message and keeps its built-in icons.
            if ("".equals(iconNormal) && "".equals(iconActive)) {
                continue;
            }
            // Slot 0 holds the normal icon and slot 1 the active icon; a slot left null keeps the
            // current drawable.
            Drawable[] icons = new Drawable[2];
            if (!"".equals(iconNormal)) {
                icons[0] = AsyncImageLoaderUpload.GetDrawableByUrl(iconNormal, name, "iconNormal");
            }
            if (!"".equals(iconActive)) {
                icons[1] = AsyncImageLoaderUpload.GetDrawableByUrl(iconActive, name, "iconActive");
            }
            // arg1 carries the tab position so the handler knows which array entries to replace.
            iconHandler.sendMessage(iconHandler.obtainMessage(TYPE_ICON_LOADED, i, 0, icons));
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler iconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TYPE_ICON_LOADED:
                    Drawable[] icons = (Drawable[]) msg.obj;
                    if (icons[0] != null) {
                        normalIcons[msg.arg1] = icons[0];
                    }
                    if (icons[1] != null) {
                        activeIcons[msg.arg1] = icons[1];
                    }
                    // Re-applies the tab's current state, so a newly loaded icon for the selected
                    // tab is shown in its active form at once.
                    setTabState(msg.arg1, msg.arg1 == currentIndex);
                    break;
            }
        }
    };

    /**
     * Chooses the icon and text colour by the active flag and applies them to the tab's label.
     */
    private void setTabState(int position, boolean active) {
        Map<String, Object> footerItem = footerList.get(position);
        Drawable icon = active ? activeIcons[position] : normalIcons[position];
        int iconSize = (int) (26 * displayMetrics.density);
        // setCompoundDrawables draws with the drawable's existing bounds, so they are set here to
        // a 26 dp square (78 px at density 3.0).
        icon.setBounds(0, 0, iconSize, iconSize);
        tabTexts[position].setCompoundDrawables(null, icon, null, null);
        if (active) {
            tabTexts[position].setTextColor(getFooterColor(footerItem, "textActiveColor",
                    R.color.maintab_text_blue));
        } else {
            tabTexts[position].setTextColor(getFooterColor(footerItem, "textNormalColor",
                    R.color.maintab_text_gray));
        }
    }

    /**
     * footer的文字颜色与headerColor同格式{a,r,g,b}，缺少时用默认颜色
     */
    private int getFooterColor(Map<String, Object> footerItem, String colorKey, int defaultColor) {
        // A -1 in any component makes the tab use the default colour resource. Example: {a:1, r:0,
        // g:122, b:255} gives argb(255, 0, 122, 255).
        Map<String, Object> colorMap = MapUtil.getMap(footerItem, colorKey);
        int a = MapUtil.getInt(colorMap, "a");
        int r = MapUtil.getInt(colorMap, "r");
        int g = MapUtil.getInt(colorMap, "g");
        int b = MapUtil.getInt(colorMap, "b");
        if (a == -1 || r == -1 || g == -1 || b == -1) {
            return getResources().getColor(defaultColor);
        }
        return Color.argb(a * 255, r, g, b);
    }

    /**
     * 切换菜单：向事件处理器发送该菜单的view://协议
     */
    private void selectTab(int position) {
        // Tapping the tab that is already selected sends no second url.
        if (position == currentIndex) {
            return;
        }
        if (currentIndex != -1) {
            setTabState(currentIndex, false);
        }
        currentIndex = position;
        setTabState(position, true);
        String url = MapUtil.getString(footerList.get(position), "url");
        // Uses the same processor instance that initView created on the main thread.
        EventProcessor.getInstance(this).addAction(url, this);
    }

    /**
     * menu_index对应footer的index，没有index时对应菜单位置
     */
    @SuppressWarnings("unchecked")
    private boolean selectMenuIndex(Intent intent) {
        // IntentUtil data must be a Map holding menu_index; anything else is ignored.
        Object data = IntentUtil.getData(intent);
        if (!(data instanceof Map)) {
            return false;
        }
        String menuIndex = MapUtil.getString((Map<String, Object>) data, "menu_index");
        if ("".equals(menuIndex)) {
            return false;
        }
        for (int i = 0; i < footerList.size(); i++) {
            // menu_index is compared as a string with the item's "index", or with its position
            // when that is empty. Example: "3" matches the fourth item when server items have no
            // index.
            String index = MapUtil.getString(footerList.get(i), "index");
            if ("".equals(index)) {
                index = String.valueOf(i);
            }
            if (menuIndex.equals(index)) {
                selectTab(i);
                // The first match wins, so a later item with a duplicate index is never chosen.
                return true;
            }
        }
        return false;
    }

    /**
     * 通知栏点击：action为目标界面的类名，数据为推送的消息
     */
    @SuppressWarnings("unchecked")
    private void dealNotification(Intent intent) {
        String action = intent.getAction();
        if (MessageManager.REMINDTACTION.equals(action)) {
            // Clearing the action keeps the same intent from selecting the tab again when it is
            // handled a second time.
            intent.setAction(null);
            for (int i = 0; i < footerList.size(); i++) {
                if ("view://alert".equals(MapUtil.getString(footerList.get(i), "url"))) {
                    selectTab(i);
                }
            }
            return;
        }
        // Any other action falls through and returns below without touching the intent.
        Class<?> chatClass = null;
        if (MessageManager.SINGLECHATACTION.equals(action)) {
            chatClass = SingleChatActivity.class;
        } else if (MessageManager.GROUPCHATACTION.equals(action)) {
            chatClass = GroupChatActivity.class;
        } else if (MessageManager.WEIXINMESSAGEACTION.equals(action)) {
            chatClass = NewsMessageActivity.class;
        }
        if (chatClass == null) {
            return;
        }
        // 只处理一次，界面重建时不再打开
        intent.setAction(null);
        // The push data is a map; each value is turned into a string for the chat screen.
        Map<String, Object> messageMap = (Map<String, Object>) IntentUtil.getData(intent);
        Map<String, String> roomMap = ObjectFactory.newHashMap();
        for (String key : messageMap.keySet()) {
            roomMap.put(key, MapUtil.getString(messageMap, key));
        }
        String roomId = MapUtil.getString(messageMap, "roomId");
        // putAll runs after the loop, so room details from the local database replace push fields
        // with the same key.
        roomMap.putAll(MyDataBase.getInstance(this).getRoomDetail(roomId));
        IntentUtil.startActivity(this, chatClass, roomMap);
    }

    /**
     * 消息菜单的未读数，"0"或空时隐藏
     */
    public void setMessageUnreadCount(String count) {
        // Stays null when the footer has no btnMessage tab.
        if (messageUnreadText == null) {
            return;
        }
        if ("".equals(count) || "0".equals(count)) {
            messageUnreadText.setVisibility(View.GONE);
        } else {
            messageUnreadText.setText(count);
            messageUnreadText.setVisibility(View.VISIBLE);
        }
    }

    public void setMessageList(List<Map<String, String>> messageList) {
        this.messageList = messageList;
    }

    public void setUnReadMap(Map<String, String> unReadMap) {
        this.unReadMap = unReadMap;
    }

    public void setContactData(List<Map<String, String>> contactList) {
        this.contactData = contactList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 两秒内再按一次退出程序
            if (System.currentTimeMillis() - exitTime > 2000) {
                UIUtils.showToast(this, getString(R.string.press_again_exit));
                exitTime = System.currentTimeMillis();
            } else {
                MainApp.getApp().exitApp();
            }
            // Consuming the back key keeps the default behaviour from finishing this activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
