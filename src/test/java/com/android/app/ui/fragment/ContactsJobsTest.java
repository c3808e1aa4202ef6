/*
 * Tests the contacts tab of one logged-in member against the app's server and against PhoneBook, a
 * provider registered under the ContactsContract authority. contactsTab logs in once per test
 * instance, then selects the third tab and stores the fragment's view and list in fields that the
 * test bodies read. The static helpers rows, footer, row, text, type, back and data read adapters,
 * rows and intents, and other test classes reuse them. Tests that star a contact on the server
 * remove the star in a finally block, so later tests find the same contact list.
 */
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.android.AppDriver;
import com.android.app.manager.XmppNoticeTest.Peer;
import com.android.app.ui.activity.ContactDetailActivity;
import com.android.app.ui.activity.GroupDetailActivity;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.activity.SingleChatActivity;
import com.android.framework.util.IntentUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The contacts tab of the member 13800000003 (王芳, c1): the list, search, phone book, departments, cards. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    /** The phone's own contacts, as the contacts provider gives them (ordered by sort key). */
    public static class PhoneBook extends ContentProvider {
        /**
         * Selection, arguments and sort order are ignored: every query gets the same two rows,
         * already in sort-key order. The app's own filtering by initials or number prefix is
         * therefore what the local-search steps exercise. Values are set by column name, so a
         * column the query's projection does not ask for is left out of the row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.newRow().add(Phone.DISPLAY_NAME, "马丽").add(Phone.NUMBER, "13911112222").add(Phone.SORT_KEY_PRIMARY, "MA 马 LI 丽");
            cursor.newRow().add(Phone.DISPLAY_NAME, "赵六").add(Phone.NUMBER, "13900003333").add(Phone.SORT_KEY_PRIMARY, "ZHAO 赵 LIU 六");
            return cursor;
        }

        /**
         * onCreate reports success so the provider counts as loaded; the write methods change
         * nothing and report no rows.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh driver and with
     * home still null.
     */
    private final AppDriver driver = new AppDriver();
    private HomeActivity home;
    private View tab;
    private ListView list;

    /** From the app's start (the phone holding PhoneBook's contacts): login, then the contacts tab. */
    private void contactsTab() throws Exception {
        // Only the first call logs in; later calls reuse home and just select the tab again.
        if (home == null) {
            // The provider is registered before login, so it is already there when the app first
            // reads the phone's contacts.
            Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
            home = MeJobsTest.login(driver, "13800000003", "333333", 0);
        }
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(2).performClick();
        driver.run(2000);
        // tab and list are read again on every call, so they always point at the fragment now in
        // the centre container and not at one from an earlier selection.
        tab = home.getSupportFragmentManager().findFragmentById(R.id.f_center_content).getView();
        list = tab.findViewById(R.id.contacts_listview);
    }

    /** The text of the view with the given id in each row the list's adapter gives (headers and footers skipped). */
    public static List<String> rows(AdapterView<?> list, int id) {
        List<String> out = new ArrayList<>();
        ListView l = list instanceof ListView ? (ListView) list : null;
        // Adapter positions run from the header count to the count minus the footer count; a plain
        // AdapterView has neither. For example, with 1 header, 5 contacts and 1 footer the count
        // is 7 and i runs from 1 to 5.
        for (int i = l == null ? 0 : l.getHeaderViewsCount(); i < list.getCount() - (l == null ? 0 : l.getFooterViewsCount()); i++) {
            // getView with no view to recycle builds a fresh row for each position, so every
            // adapter row is read, including rows scrolled off screen.
            out.add(text(((Adapter) list.getAdapter()).getView(i, null, list).findViewById(id)));
        }
        return out;
    }

    /** The count under the list (its last footer). */
    static String footer(ListView list) {
        // A HeaderViewListAdapter places footers after all items, so the last position is the last
        // footer; that footer view must itself be a TextView.
        return text(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list));
    }

    /** The row view the list shows for an adapter position, laid out as on the screen. */
    public static View row(AppDriver driver, AdapterView<?> list, int position) throws Exception {
        // setSelection scrolls the position into view and the short run lets layout happen. A
        // ListView only holds its visible rows as children, so the child index is the position
        // minus the first visible position.
        list.setSelection(position);
        driver.run(300);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    static void type(View root, int id, String text) {
        // The field gets focus first, as it would when a user taps it; setText alone leaves focus
        // where it was.
        root.findViewById(id).requestFocus();
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The finished top screen closes and the one below comes back with its result, as the system does. */
    public static void back(AppDriver driver) throws Exception {
        driver.back();
        // 1.5 seconds lets the screen below receive the result and reload.
        driver.run(1500);
    }

    /** The screen the app opens next, once it has loaded. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // followTo allows 5 seconds for the screen to appear; the extra second lets data loaded
        // after its creation reach its views.
        T shown = driver.followTo(screen, 5000);
        driver.run(1000);
        return shown;
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> data(Activity a) {
        // The cast is unchecked: IntentUtil.getData gives untyped intent data, and callers only
        // read string values from it.
        return (Map<String, String>) IntentUtil.getData(a.getIntent());
    }

    @Test
    public void contactsTabListsMembersSearchesThemAndThePhoneBookAndReloadsOnPullDown() throws Exception {
        contactsTab();
        assertEquals(List.of("李娜", "刘洋", "前台", "王芳", "张伟"), rows(list, R.id.account_name));
        // The footer counts the five members shown above it.
        assertEquals("共5位联系人", footer(list));
        // the tab opened again counts the same people
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(0).performClick();
        driver.run(500);
        contactsTab();
        assertEquals("共5位联系人", footer(list));

        // search by pinyin and by number (each keystroke's query closes the one before)
        ListView found = tab.findViewById(R.id.myListView_contactSearch);
        type(tab, R.id.et_search_keyword, "liuyang");
        assertEquals(List.of("刘洋"), rows(found, R.id.account_name));
        // The search list's cursor is taken from the adapter inside the HeaderViewListAdapter
        // before the second search, so the test can then check that the second query closed it.
        Cursor before = ((CursorAdapter) ((HeaderViewListAdapter) found.getAdapter()).getWrappedAdapter()).getCursor();
        type(tab, R.id.et_search_keyword, "13800000002");
        assertEquals(List.of("李娜"), rows(found, R.id.account_name));
        assertTrue(before.isClosed());
        row(driver, found, 0).findViewById(R.id.rl_main_cons).performClick();
        ContactDetailActivity card = open(ContactDetailActivity.class);
        assertEquals("李娜", text(card.findViewById(R.id.contact_name)));
        card.findViewById(R.id.back_layout).performClick();
        back(driver);
        // Tapping the background closes the search view and returns to the full list.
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
        // The item click goes through the list's listener without a row view, as the listener
        // looks the contact up by position.
        localFound.performItemClick(null, 0, 0);
        card = open(ContactDetailActivity.class);
        assertEquals("13900003333", text(card.findViewById(R.id.mobile_num)));
        // A contact from the phone book has no member behind it, so its card's message button is
        // disabled.
        assertFalse(card.findViewById(R.id.send_msg_btn).isEnabled());
        card.findViewById(R.id.back_layout).performClick();
        back(driver);
        tab.findViewById(R.id.back_layout).performClick();

        // another client of this member stars 李娜: pulling the list down downloads the book again
        Peer me = Peer.login("13800000003", "333333");
        // api_0017 stars a contact and api_0018 removes the star, both made here from a second
        // login of the same member.
        me.call("api_0017", "contactId", "k-m102");
        try {
            list.setSelection(0);
            driver.run(300);
            long t = SystemClock.uptimeMillis();
            // All events share one timestamp: DOWN at y 10, then MOVE every 50 pixels through y
            // 760 (15 moves), then UP at 760. That 750-pixel drag from the top is what triggers
            // the pull-to-refresh.
            for (int y = 10; y <= 760; y += 50) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 760, 0));
            // 4 seconds lets the contact download finish and the list redraw.
            driver.run(4000);
            // The starred contact appears twice, once at the top and once in its place by name,
            // yet the footer still counts five people.
            assertEquals(List.of("李娜", "李娜", "刘洋", "前台", "王芳", "张伟"), rows(list, R.id.account_name));
            assertEquals("共5位联系人", footer(list));
            // The reload must not add another footer to the search list.
            assertEquals(1, found.getFooterViewsCount());
        } finally {
            // The star is removed even when an assertion above fails, so other tests see the
            // original list.
            me.call("api_0018", "contactId", "k-m102");
        }
    }

    @Test
    public void departmentsLeadToSubDepartmentsAndMembersCards() throws Exception {
        contactsTab();
        View entries = row(driver, list, 1);
        assertEquals("星河科技有限公司", text(entries.findViewById(R.id.corp_contact_text)));
        assertEquals("移动组", text(entries.findViewById(R.id.my_dept_text)));

        entries.findViewById(R.id.group_click_layout).performClick();
        driver.run(1000);
        ListView depts = tab.findViewById(R.id.contact_group_list);
        assertEquals(List.of("总经办", "研发部", "市场部"), rows(depts, R.id.account_name));
        // Position 1 is the second department in the list, whose screen is checked just below.
        depts.performItemClick(null, 1, 1);
        GroupDetailActivity rd = open(GroupDetailActivity.class);
        List<String> shown = AppDriver.texts(rd);
        assertTrue(shown.toString(), shown.containsAll(List.of("研发部", "移动组(1)", "李娜", "研发经理")));

        ExpandableListView tree = rd.findViewById(R.id.list);
        // performItemClick takes a flat position, so the packed position of group 0's first child
        // is converted first; group headers come before their children in the flat list.
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
        GroupDetailActivity mobile = open(GroupDetailActivity.class);
        tree = mobile.findViewById(R.id.list);
        tree.performItemClick(null, tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        ContactDetailActivity card = open(ContactDetailActivity.class);
        assertEquals("王芳", text(card.findViewById(R.id.contact_name)));
        // The card shown is the logged-in member's own, and it hides the message button.
        assertFalse(card.findViewById(R.id.send_msg_btn).isShown());

        // The entries row kept from the start of the test still opens the member's own department.
        entries.findViewById(R.id.my_dept).performClick();
        GroupDetailActivity mine = open(GroupDetailActivity.class);
        assertEquals("移动组", text(mine.findViewById(R.id.centertitle_gdetails)));
    }

    @Test
    public void contactCardCallsTextsMailsStarsAndOpensAChat() throws Exception {
        contactsTab();
        list.performItemClick(row(driver, list, 2), 2, 2);
        ContactDetailActivity card = open(ContactDetailActivity.class);
        List<String> shown = AppDriver.texts(card);
        assertTrue(shown.toString(), shown.containsAll(List.of("刘洋", "13800000004", "市场专员", "工号", "X0104")));
        // This contact has no e-mail address, so the e-mail row is hidden.
        assertFalse(card.findViewById(R.id.contact_email_layout).isShown());

        card.findViewById(R.id.mobile_icon).performClick();
        // Each check takes the started intent off the queue, so the next getNextStartedActivity
        // sees the SMS intent.
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13800000004", call.getAction() + " " + call.getDataString());
        card.findViewById(R.id.sms_icon).performClick();
        assertEquals("13800000004", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("address"));

        // The log count is taken before the click, so the +1 below proves that exactly one star
        // request was sent.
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
            card = open(ContactDetailActivity.class);
            long unstarred = MeJobsTest.serverLogCount("/api/api_0018 ");
            card.findViewById(R.id.contact_favorite).performClick();
            driver.run(1500);
            assertEquals(card.getString(R.string.cancel_collect_success), ShadowToast.getTextOfLatestToast());
            assertEquals(unstarred + 1, MeJobsTest.serverLogCount("/api/api_0018 "));
        } finally {
            // A separate login removes the star in any case, restoring the server even if the
            // card's own removal failed or never ran.
            Peer.login("13800000003", "333333").call("api_0018", "contactId", "k-m104");
        }

        // card here is the card reopened from the list, after its star was removed.
        card.findViewById(R.id.send_msg_btn).performClick();
        SingleChatActivity chat = open(SingleChatActivity.class);
        assertEquals("single", data(chat).get("roomType"));
        assertEquals("刘洋", data(chat).get("name"));

        // a member known only by id (a chat's sender) is fetched from the server: 李娜, who has an e-mail address
        Intent intent = new Intent(home, ContactDetailActivity.class);
        // The intent carries only a memberId, so the card has to fetch the name, e-mail and phone
        // from the server.
        IntentUtil.setData(intent, new HashMap<>(Map.of("memberId", "m102")));
        // The card is opened directly with the driver, not through a click in the app.
        card = (ContactDetailActivity) driver.show(intent);
        driver.run(2000);
        shown = AppDriver.texts(card);
        assertTrue(shown.toString(), shown.containsAll(List.of("李娜", "lina@xinghe.example", "固定电话", "010-62000002")));
        card.findViewById(R.id.mail_icon).performClick();
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The mail icon opens a chooser; the actual send intent is inside it under EXTRA_INTENT,
        // with the address as the first entry of EXTRA_EMAIL.
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("lina@xinghe.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
