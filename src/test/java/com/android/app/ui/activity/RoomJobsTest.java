/*
 * Tests new chats, groups and room settings for member m102. Each result is checked against the
 * server through a separately logged-in Peer, which reads a room's members with api_0033. Chats
 * start from the conversations tab's "+" popup and go through the contact picker, or through the
 * department picker and its department detail. Settings are reached from a group chat opened with
 * the room's JSON, the way the app opens it. That chat is kept in a field so the delete test can
 * see it close. List reading and back navigation reuse the contacts tests' static helpers.
 */
package com.android.app.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.android.AppDriver;
import com.android.app.db.ContactsDB;
import com.android.app.db.MyDataBase;
import com.android.app.manager.XmppNoticeTest.Peer;
import com.android.app.ui.fragment.MeJobsTest;
import com.android.framework.util.IntentUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static com.android.app.ui.fragment.ContactsJobsTest.back;
import static com.android.app.ui.fragment.ContactsJobsTest.data;
import static com.android.app.ui.fragment.ContactsJobsTest.row;
import static com.android.app.ui.fragment.ContactsJobsTest.rows;
import static com.android.app.ui.fragment.ContactsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New chats and groups, members, and room settings of the member 13800000002 (李娜, c1). */
@RunWith(RobolectricTestRunner.class)
public class RoomJobsTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Set by settings(). Only the delete test reads it, to check that the chat finishes with the
     * group.
     */
    private GroupChatActivity chat;

    /** The screen the app opens next, once it has loaded. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // Waits up to 5000 ms for the screen, then 2000 ms more so its loads finish before the
        // test reads it.
        T shown = driver.followTo(screen, 5000);
        driver.run(2000);
        return shown;
    }

    private HomeActivity login() throws Exception {
        return MeJobsTest.login(driver, "13800000002", "222222", 0);
    }

    /** The "+" menu of the conversations tab, "new chat". */
    private CreateGroupChatActivity newChat(HomeActivity home) throws Exception {
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(0).performClick();
        driver.run(1000);
        home.findViewById(R.id.add_group_contact).performClick();
        // The "+" opens a popup window, and its create_notice_layout entry starts the picker.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.create_notice_layout).performClick();
        return open(CreateGroupChatActivity.class);
    }

    /** Ticks the contacts with these names in the picker's list. */
    private void pick(CreateGroupChatActivity pick, String... names) throws Exception {
        ListView list = pick.findViewById(R.id.create_group_list);
        // Names are read once before any tick, so each name's index assumes ticking does not
        // reorder the rows. A missing name would give -1.
        List<String> shown = rows(list, R.id.account_name);
        for (String name : names) {
            int at = shown.indexOf(name);
            // The index serves as both the position and the row id of the click.
            list.performItemClick(row(driver, list, at), at, at);
        }
    }

    private static List<String> memberIds(JSONObject room) {
        // Keeps the server's member order, since the tests compare ordered lists.
        return room.getJSONArray("members").stream().map(m -> ((JSONObject) m).getString("memberId")).collect(Collectors.toList());
    }

    /** The room settings of a room, opened from its group chat as the app does. */
    private EditGroupActivity settings(JSONObject room) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class);
        // Puts the room's JSON on the intent the way the app passes a room to its chat.
        IntentUtil.setData(intent, room);
        chat = (GroupChatActivity) driver.show(intent);
        driver.run(1000);
        chat.findViewById(R.id.add_group_contact).performClick();
        return open(EditGroupActivity.class);
    }

    private static List<String> grid(EditGroupActivity edit) {
        return rows(edit.findViewById(R.id.group_contact_grid), R.id.contact_name);
    }

    /**
     * With only one other contact ticked, the picker opens a single chat. Inviting one more member
     * from that chat's settings turns it into a group of three.
     */
    @Test
    public void oneContactOpensASingleChatWhoseSettingsMakeAGroupWithMore() throws Exception {
        HomeActivity home = login();
        CreateGroupChatActivity pick = newChat(home);
        assertEquals(List.of("李娜", "刘洋", "王芳", "张伟"), rows(pick.findViewById(R.id.create_group_list), R.id.account_name));
        assertEquals("已选择成员0人", text(pick.findViewById(R.id.create_chat_title)));
        assertFalse(pick.findViewById(R.id.finish).isEnabled());
        // The first row is the logged-in member's own entry, and ticking it leaves the count at 0.
        pick(pick, "李娜");
        assertEquals("已选择成员0人", text(pick.findViewById(R.id.create_chat_title)));
        pick(pick, "刘洋");
        assertEquals("已选择成员1人", text(pick.findViewById(R.id.create_chat_title)));
        pick.findViewById(R.id.finish).performClick();
        SingleChatActivity single = driver.followTo(SingleChatActivity.class, 5000);
        assertEquals("single", data(single).get("roomType"));
        Peer me = Peer.login("13800000002", "222222");
        assertEquals(List.of("m102", "m104"), memberIds(me.call("api_0033", "roomId", data(single).get("roomId"))));

        // its settings: no name, no leaving; inviting one more makes a group of three
        driver.run(1500);
        single.findViewById(R.id.add_user).performClick();
        EditGroupActivity edit = open(EditGroupActivity.class);
        // A single chat's settings hide the name row and the leave button.
        assertFalse(edit.findViewById(R.id.group_name_layout).isShown());
        assertFalse(edit.findViewById(R.id.delgroup).isShown());
        GridView grid = edit.findViewById(R.id.group_contact_grid);
        assertEquals(List.of("李娜", "刘洋", "添加"), grid(edit));
        // Position 2 is the add tile after the two members.
        grid.performItemClick(null, 2, 2);
        pick = open(CreateGroupChatActivity.class);
        // The finish button stays disabled until a new contact is ticked.
        assertFalse(pick.findViewById(R.id.finish).isEnabled());
        pick(pick, "王芳");
        pick.findViewById(R.id.finish).performClick();
        GroupChatActivity group = driver.followTo(GroupChatActivity.class, 5000);
        // A group chat opens, and the new member is appended after the two already in the room.
        assertEquals(List.of("m102", "m104", "m103"), memberIds(me.call("api_0033", "roomId", data(group).get("roomId"))));
    }

    /**
     * Builds a group from a whole department plus one member ticked inside a sub-department, then
     * invites one more member from the group's settings.
     */
    @Test
    public void departmentsPickMembersOfANewGroupAndItsSettingsAddMore() throws Exception {
        HomeActivity home = login();
        CreateGroupChatActivity pick = newChat(home);
        pick.findViewById(R.id.group_click_layout).performClick();
        driver.run(1500);
        ListView depts = pick.findViewById(R.id.contact_group_list);
        assertEquals(List.of("总经办", "研发部", "市场部"), rows(depts, R.id.account_name));
        // the whole of 总经办, then 移动组 inside 研发部
        row(driver, depts, 0).findViewById(R.id.lvitem_cb).performClick();
        assertEquals("已选择成员1人", text(pick.findViewById(R.id.create_chat_title)));
        // Tapping the row body, not its checkbox, opens the department's detail.
        row(driver, depts, 1).findViewById(R.id.rl_main_cons).performClick();
        SelectGroupDetailActivity dept = open(SelectGroupDetailActivity.class);
        List<String> shown = AppDriver.texts(dept);
        assertTrue(shown.toString(), shown.containsAll(List.of("研发部", "移动组", "李娜")));
        ExpandableListView tree = dept.findViewById(R.id.list);
        // The flat list position of the first child of the first group in the expandable tree.
        int at = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        row(driver, tree, at).findViewById(R.id.lvitem_cb).performClick();
        dept.findViewById(R.id.back_layout).performClick();
        // Both the detail's back row and a further back are needed to return to the picker.
        back(driver);
        assertEquals("已选择成员2人", text(pick.findViewById(R.id.create_chat_title)));
        pick.findViewById(R.id.finish).performClick();
        GroupChatActivity group = driver.followTo(GroupChatActivity.class, 5000);
        String roomId = data(group).get("roomId");
        Peer me = Peer.login("13800000002", "222222");
        assertEquals(List.of("m102", "m101", "m103"), memberIds(me.call("api_0033", "roomId", roomId)));

        // the group's settings invite 刘洋: members already in stay ticked
        driver.run(1500);
        group.findViewById(R.id.add_group_contact).performClick();
        EditGroupActivity edit = open(EditGroupActivity.class);
        // For a group, the grid ends with an add tile at index 3 and a delete tile at index 4.
        assertEquals(List.of("李娜", "张伟", "王芳", "添加", "删除"), grid(edit));
        ((GridView) edit.findViewById(R.id.group_contact_grid)).performItemClick(null, 3, 3);
        pick = open(CreateGroupChatActivity.class);
        pick(pick, "张伟", "刘洋");
        // Three means the two members already in plus the newly ticked member. Tapping a member
        // already in does not change the count.
        assertEquals("已选择成员3人", text(pick.findViewById(R.id.create_chat_title)));
        pick.findViewById(R.id.finish).performClick();
        driver.followTo(GroupChatActivity.class, 5000);
        // After the invite the settings screen finishes and a group chat opens.
        assertTrue(edit.isFinishing());
        assertEquals(List.of("m102", "m101", "m103", "m104"), memberIds(me.call("api_0033", "roomId", roomId)));
    }

    /**
     * The contact picker fills reminder receivers. It must refuse a department that would go over
     * its size limit, including after a search typed while contacts were still loading.
     */
    @Test
    public void pickerChoosesReminderReceiversAndRefusesTwoHundred() throws Exception {
        HomeActivity home = login();
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(3).performClick();
        driver.run(1000);
        home.findViewById(R.id.add_remind).performClick();
        SendRemindActivity send = driver.followTo(SendRemindActivity.class, 5000);
        send.findViewById(R.id.add_receive).performClick();
        CreateGroupChatActivity pick = open(CreateGroupChatActivity.class);
        pick(pick, "刘洋", "王芳");
        assertEquals("已选择成员2人", text(pick.findViewById(R.id.create_chat_title)));
        pick.findViewById(R.id.finish).performClick();
        back(driver);
        // Each picked name is followed by a comma in the receivers field.
        assertEquals("刘洋,王芳,", text(send.findViewById(R.id.receive_input)));

        // a department of 200 more people (as a large corporation's book holds it) is too many
        ContactsDB book = ContactsDB.getInstance(home);
        for (int i = 0; i < 200; i++) {
            // Adds 200 contacts, k-x0 to k-x199, to the local book and links each to department
            // d14.
            book.getDataBase().execSQL("insert into corp_user (contactId, memberId, name, pinyin, sort) values (?,?,?,?,?)",
                    new Object[] {"k-x" + i, "x" + i, "成员" + i, "chengyuan" + i, "0"});
            book.getDataBase().execSQL("insert into corp_department_user (deptId, contactId) values ('d14', ?)", new Object[] {"k-x" + i});
        }
        // a search typed as soon as the picker shows, while its contacts still load
        List<Runnable> loads = new ArrayList<>();
        // AsyncTasks are held in the list instead of running, so the search text is set and
        // cleared before any contact load has run.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        send.findViewById(R.id.add_receive).performClick();
        pick = driver.followTo(CreateGroupChatActivity.class, 5000);
        ((TextView) pick.findViewById(R.id.et_search_keyword)).setText("成员1");
        ((TextView) pick.findViewById(R.id.et_search_keyword)).setText("");
        // The executor is put back before the held loads run, so tasks they start run normally.
        ShadowPausedAsyncTask.reset();
        loads.forEach(Runnable::run);
        driver.run(2000);
        pick.findViewById(R.id.group_click_layout).performClick();
        driver.run(1500);
        ListView depts = pick.findViewById(R.id.contact_group_list);
        // Ticking the third department shows the too-large toast, and the finish button stays
        // disabled.
        row(driver, depts, 2).findViewById(R.id.lvitem_cb).performClick();
        assertEquals(pick.getString(R.string.group_is_larger), ShadowToast.getTextOfLatestToast());
        assertFalse(pick.findViewById(R.id.finish).isEnabled());
        // back to the contacts: the search results keep one count line under them
        pick.findViewById(R.id.back_layout).performClick();
        driver.run(500);
        // After leaving the department view, the search results have exactly one count footer, not
        // one per search.
        assertEquals(1, ((ListView) pick.findViewById(R.id.myListView_contactSearch)).getFooterViewsCount());
    }

    /**
     * As the group's creator, checks renaming, pinning and muting, removing a member through the
     * delete icons, and deleting the group. The server room and the local room record must both be
     * gone at the end.
     */
    @Test
    public void settingsRenamePinMuteRemoveAMemberAndDeleteTheGroup() throws Exception {
        HomeActivity home = login();
        Peer me = Peer.login("13800000002", "222222");
        // api_0025 creates the room with m103 and m104, with this member as its creator.
        JSONObject room = me.call("api_0025", "members", "[\"m103\",\"m104\"]");
        String roomId = room.getString("roomId");
        EditGroupActivity edit = settings(room);
        assertEquals(List.of("李娜", "王芳", "刘洋", "添加", "删除"), grid(edit));
        assertEquals(edit.getString(R.string.delete_and_exit), text(edit.findViewById(R.id.delgroup)));

        // an empty name is refused before anything is sent
        long renames = MeJobsTest.serverLogCount("/api/api_0026 ");
        edit.findViewById(R.id.group_name_layout).performClick();
        ((TextView) edit.findViewById(R.id.update_group_edit)).setText("");
        edit.findViewById(R.id.change_groupname_btn).performClick();
        driver.run(1000);
        assertEquals(edit.getString(R.string.group_name_null_tip), ShadowToast.getTextOfLatestToast());
        assertEquals(renames, MeJobsTest.serverLogCount("/api/api_0026 "));
        ((TextView) edit.findViewById(R.id.update_group_edit)).setText("项目组");
        edit.findViewById(R.id.change_groupname_btn).performClick();
        driver.run(1500);
        assertEquals(edit.getString(R.string.change_groupname_success), ShadowToast.getTextOfLatestToast());
        assertEquals("项目组", text(edit.findViewById(R.id.group_name)));
        assertEquals("项目组", me.call("api_0033", "roomId", roomId).getString("name"));

        edit.findViewById(R.id.single_top_switch).performClick();
        driver.run(1500);
        // Pinning sets the room's status to "T" on the server, and pinning again sets it back to
        // "Y".
        assertEquals("T", me.call("api_0033", "roomId", roomId).getString("status"));
        edit.findViewById(R.id.single_top_switch).performClick();
        driver.run(1500);
        assertEquals("Y", me.call("api_0033", "roomId", roomId).getString("status"));
        edit.findViewById(R.id.no_disturb_switch).performClick();
        // Muting is checked only in the local room record, right after the tap.
        assertEquals("1", MyDataBase.getInstance(edit).getRoomDetail(roomId).get("no_disturb"));

        // the creator removes 王芳 through the delete icons (a second tap before the answer sends nothing more)
        GridView grid = edit.findViewById(R.id.group_contact_grid);
        // The delete tile at index 4 switches the grid into delete mode, which shows the icons.
        grid.performItemClick(null, 4, 4);
        driver.run(300);
        // Row 1 is the first member after the logged-in one.
        View delete = row(driver, grid, 1).findViewById(R.id.contact_del_icon);
        delete.performClick();
        // Tapped again before the answer arrives. The later member list shows only one member was
        // removed.
        delete.performClick();
        driver.run(1500);
        assertEquals(List.of("李娜", "刘洋", "添加", "删除"), grid(edit));
        assertEquals(List.of("m102", "m104"), memberIds(me.call("api_0033", "roomId", roomId)));

        edit.findViewById(R.id.delgroup).performClick();
        driver.run(1500);
        assertTrue(edit.isFinishing());
        // Going back from the finished settings shows the group chat finishes too.
        back(driver);
        assertTrue(chat.isFinishing());
        // The server then answers api_0033 for the room with its not-found message.
        assertEquals("会话不存在", me.call("api_0033", "roomId", roomId).getString("errmsg"));
        assertEquals(0, MyDataBase.getInstance(home).getRoomDetail(roomId).size());
    }

    /**
     * A member who did not create the group sees the leave label and leaves. The creator then sees
     * only themselves and the remaining member.
     */
    @Test
    public void aMemberLeavesAGroupSomeoneElseMade() throws Exception {
        login();
        Peer other = Peer.login("13800000003", "333333");
        JSONObject room = other.call("api_0025", "members", "[\"m102\",\"m104\"]");
        // The room JSON is fetched through m102's own session, so the settings open with what this
        // member sees.
        EditGroupActivity edit = settings(Peer.login("13800000002", "222222").call("api_0033", "roomId", room.getString("roomId")));
        assertEquals(edit.getString(R.string.update_force_no), text(edit.findViewById(R.id.delgroup)));
        edit.findViewById(R.id.delgroup).performClick();
        driver.run(1500);
        assertTrue(edit.isFinishing());
        assertEquals(List.of("m103", "m104"), memberIds(other.call("api_0033", "roomId", room.getString("roomId"))));
    }
}
