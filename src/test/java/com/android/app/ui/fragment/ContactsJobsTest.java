package com.android.app.ui.fragment;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppDriver;
import com.android.app.db.ContactsDB;
import com.android.app.manager.XmppNoticeTest.Peer;
import com.android.app.ui.activity.ContactDetailActivity;
import com.android.app.ui.activity.GroupDetailActivity;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.activity.SingleChatActivity;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab of the member 13800000003 (王芳, c1): the list, search, phone book, departments, cards. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** The phone's own contacts, as the contacts provider gives them (ordered by sort key). */
    public static class PhoneBook extends ContentProvider {
        static final String[][] ROWS = {{"马丽", "13911112222", "MA 马 LI 丽"}, {"赵六", "13900003333", "ZHAO 赵 LIU 六"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < ROWS.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    String column = projection[c];
                    row[c] = column.equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? ROWS[i][0]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? ROWS[i][1]
                            : column.equals(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY) ? ROWS[i][2] : i + 1;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final AppDriver driver = new AppDriver();

    @Before
    public void phoneBook() {
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    static ContactsFragment contactsTab(AppDriver driver, HomeActivity home) throws Exception {
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(2).performClick();
        driver.run(2000);
        return (ContactsFragment) home.getSupportFragmentManager().findFragmentById(R.id.f_center_content);
    }

    /** The text of the view with the given id in each row the list's adapter gives (headers and footers skipped). */
    public static List<String> rows(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        }
        return out;
    }

    /** The text of the list's last footer (the count under the list). */
    public static String footer(ListView list) {
        return ((TextView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getText().toString();
    }

    /** The row view the list shows for an adapter position, laid out as on the screen. */
    public static View row(AppDriver driver, AdapterView<?> list, int position) throws Exception {
        list.setSelection(position);
        driver.run(300);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 760; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 760, 0));
    }

    public static void type(View root, int id, String text) {
        EditText input = root.findViewById(id);
        input.requestFocus();
        input.setText(text);
    }

    /** The finished top screen closes and the one below comes back with its result, as the system does. */
    @SuppressWarnings("unchecked")
    public static void back(AppDriver driver) throws Exception {
        List<ActivityController<? extends Activity>> stack = ReflectionHelpers.getField(driver, "stack");
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        top.pause().stop().destroy();
        below.restart();
        if (shadowOf(top.get()).getResultIntent() != null || shadowOf(top.get()).getResultCode() != 0) {
            shadowOf(below.get()).receiveResult(top.get().getIntent(), shadowOf(top.get()).getResultCode(),
                    shadowOf(top.get()).getResultIntent());
        }
        below.resume();
        driver.run(1500);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> data(android.app.Activity a) {
        return (Map<String, String>) IntentUtil.getData(a.getIntent());
    }

    @Test
    public void contactsTabListsMembersSearchesThemAndThePhoneBookAndReloadsOnPullDown() throws Exception {
        HomeActivity home = MeJobsTest.login(driver, "13800000003", "333333", 0);
        View tab = contactsTab(driver, home).getView();
        ListView list = tab.findViewById(R.id.contacts_listview);
        assertEquals(List.of("李娜", "刘洋", "前台", "王芳", "张伟"), rows(list, R.id.account_name));
        assertEquals("共5位联系人", footer(list));
        // the tab opened again counts the same people
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(0).performClick();
        driver.run(500);
        tab = contactsTab(driver, home).getView();
        list = tab.findViewById(R.id.contacts_listview);
        assertEquals("共5位联系人", footer(list));

        // search by pinyin, number and name
        ListView found = tab.findViewById(R.id.myListView_contactSearch);
        type(tab, R.id.et_search_keyword, "liuyang");
        assertEquals(List.of("刘洋"), rows(found, R.id.account_name));
        type(tab, R.id.et_search_keyword, "13800000002");
        assertEquals(List.of("李娜"), rows(found, R.id.account_name));
        type(tab, R.id.et_search_keyword, "张");
        assertEquals(List.of("张伟"), rows(found, R.id.account_name));
        row(driver, found, 0).findViewById(R.id.rl_main_cons).performClick();
        ContactDetailActivity card = driver.followTo(ContactDetailActivity.class, 5000);
        assertEquals("张伟", ((TextView) card.findViewById(R.id.contact_name)).getText().toString());
        card.findViewById(R.id.back_layout).performClick();
        back(driver);
        tab.findViewById(R.id.search_background).performClick();

        // the phone's own contacts, searched by initials and by number
        row(driver, list, 1).findViewById(R.id.local_contact_click).performClick();
        ListView local = tab.findViewById(R.id.local_contacts_listview);
        assertEquals(List.of("马丽", "赵六"), rows(local, R.id.account_name));
        assertEquals("共2位联系人", footer(local));
        ListView localFound = tab.findViewById(R.id.local_MyListView_contactSearch);
        type(tab, R.id.local_search_keyword, "ml");
        assertEquals(List.of("马丽"), rows(localFound, R.id.account_name));
        type(tab, R.id.local_search_keyword, "1390000");
        assertEquals(List.of("赵六"), rows(localFound, R.id.account_name));
        localFound.performItemClick(null, 0, 0);
        card = driver.followTo(ContactDetailActivity.class, 5000);
        assertEquals("13900003333", ((TextView) card.findViewById(R.id.mobile_num)).getText().toString());
        assertFalse(card.findViewById(R.id.send_msg_btn).isEnabled());
        card.findViewById(R.id.back_layout).performClick();
        back(driver);
        tab.findViewById(R.id.back_layout).performClick();

        // another client of this member stars 李娜: pulling the list down downloads the book again
        String lina = MapUtil.getString(ContactsDB.getInstance(home).selectContactBymemberId("m102"), "contactId");
        Peer me = Peer.login("13800000003", "333333");
        me.call("api_0017", "contactId", lina);
        try {
            list.setSelection(0);
            driver.run(300);
            pullDown(list);
            driver.run(4000);
            assertEquals(List.of("李娜", "李娜", "刘洋", "前台", "王芳", "张伟"), rows(list, R.id.account_name));
            assertEquals("共5位联系人", footer(list));
        } finally {
            me.call("api_0018", "contactId", lina);
        }
    }

    @Test
    public void departmentsLeadToSubDepartmentsAndMembersCards() throws Exception {
        HomeActivity home = MeJobsTest.login(driver, "13800000003", "333333", 0);
        View tab = contactsTab(driver, home).getView();
        ListView list = tab.findViewById(R.id.contacts_listview);
        View entries = row(driver, list, 1);
        assertEquals("星河科技有限公司", ((TextView) entries.findViewById(R.id.corp_contact_text)).getText().toString());
        assertEquals("移动组", ((TextView) entries.findViewById(R.id.my_dept_text)).getText().toString());

        entries.findViewById(R.id.group_click_layout).performClick();
        driver.run(1000);
        ListView depts = tab.findViewById(R.id.contact_group_list);
        assertEquals(List.of("总经办", "研发部", "市场部"), rows(depts, R.id.account_name));
        depts.performItemClick(null, 1, 1);
        GroupDetailActivity rd = driver.followTo(GroupDetailActivity.class, 5000);
        driver.run(1000);
        List<String> shown = AppDriver.texts(rd);
        assertTrue(shown.toString(), shown.containsAll(List.of("研发部", "移动组(1)", "李娜", "研发经理")));

        ExpandableListView tree = rd.findViewById(R.id.list);
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        GroupDetailActivity mobile = driver.followTo(GroupDetailActivity.class, 5000);
        driver.run(1000);
        tree = mobile.findViewById(R.id.list);
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        ContactDetailActivity card = driver.followTo(ContactDetailActivity.class, 5000);
        assertEquals("王芳", ((TextView) card.findViewById(R.id.contact_name)).getText().toString());
        // my own card offers no message to myself
        assertFalse(card.findViewById(R.id.send_msg_btn).isShown());

        entries.findViewById(R.id.my_dept).performClick();
        GroupDetailActivity mine = driver.followTo(GroupDetailActivity.class, 5000);
        assertEquals("移动组", ((TextView) mine.findViewById(R.id.centertitle_gdetails)).getText().toString());
    }

    @Test
    public void contactCardCallsTextsMailsStarsAndOpensAChat() throws Exception {
        HomeActivity home = MeJobsTest.login(driver, "13800000003", "333333", 0);
        View tab = contactsTab(driver, home).getView();
        ListView list = tab.findViewById(R.id.contacts_listview);
        list.performItemClick(row(driver, list, 2), 2, 2);
        ContactDetailActivity card = driver.followTo(ContactDetailActivity.class, 5000);
        List<String> shown = AppDriver.texts(card);
        assertTrue(shown.toString(), shown.containsAll(List.of("刘洋", "13800000004", "市场专员", "工号", "X0104")));
        assertFalse(card.findViewById(R.id.contact_email_layout).isShown());

        card.findViewById(R.id.mobile_icon).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13800000004", call.getDataString());
        card.findViewById(R.id.sms_icon).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("13800000004", sms.getStringExtra("address"));

        long starred = MeJobsTest.serverLogCount("/api/api_0017 ");
        card.findViewById(R.id.contact_favorite).performClick();
        driver.run(1500);
        try {
            assertEquals(card.getString(R.string.collect_success), ShadowToast.getTextOfLatestToast());
            assertEquals(starred + 1, MeJobsTest.serverLogCount("/api/api_0017 "));
            card.findViewById(R.id.back_layout).performClick();
            back(driver);
            // back on the list the starred contact comes first
            assertEquals(List.of("刘洋", "李娜", "刘洋"), rows(list, R.id.account_name).subList(0, 3));
            list.performItemClick(row(driver, list, 3), 3, 3);
            card = driver.followTo(ContactDetailActivity.class, 5000);
            long unstarred = MeJobsTest.serverLogCount("/api/api_0018 ");
            card.findViewById(R.id.contact_favorite).performClick();
            driver.run(1500);
            assertEquals(card.getString(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
            assertEquals(unstarred + 1, MeJobsTest.serverLogCount("/api/api_0018 "));
        } finally {
            Peer.login("13800000003", "333333").call("api_0018", "contactId", "k-m104");
        }

        card.findViewById(R.id.send_msg_btn).performClick();
        SingleChatActivity chat = driver.followTo(SingleChatActivity.class, 5000);
        assertEquals("single", data(chat).get("roomType"));
        assertEquals("刘洋", data(chat).get("name"));
    }

    @Test
    public void aMemberKnownOnlyByIdIsFetchedFromTheServer() throws Exception {
        HomeActivity home = MeJobsTest.login(driver, "13800000003", "333333", 0);
        Intent intent = new Intent(home, ContactDetailActivity.class);
        IntentUtil.setData(intent, new java.util.HashMap<>(Map.of("memberId", "m102")));
        ContactDetailActivity card = (ContactDetailActivity) driver.show(intent);
        driver.run(2000);
        List<String> shown = AppDriver.texts(card);
        assertTrue(shown.toString(), shown.containsAll(List.of("李娜", "lina@xinghe.example", "固定电话", "010-62000002")));
        card.findViewById(R.id.mail_icon).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lina@xinghe.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
