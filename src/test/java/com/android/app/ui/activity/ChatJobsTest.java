/*
 * Exercises the chat screens end to end against the live server. It covers the home room list
 * (unread counts, badge, popup items, paging to the business room, sliding a row to hide it) and
 * single and group chats. In the chats it checks older-message pulls, sending text, pictures and
 * voice, refused sends with copy, delete and resend, and @-mentions, plus a picture save whose
 * download cannot connect. A second member acts through Peer, and results are checked on screen
 * and through the server's api, using the waits and row lookups from XMPPNoticeTest. Touches are
 * synthesized as MotionEvent sequences, gallery picks are answered through shadow activity
 * results, and voice recording is driven by writing the screen's recording file and setting its
 * private timer field.
 */
package com.android.app.ui.activity;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.android.AppDriver;
import com.android.app.db.MyDataBase;
import com.android.app.manager.XmppNoticeTest.Peer;
import com.android.app.ui.view.SlideView;
import com.android.common.http.HttpConfig;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.framework.util.IntentUtil;
import com.android.util.Md5Util;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import static com.android.app.manager.XmppNoticeTest.*;
import static com.android.app.ui.fragment.MeJobsTest.login;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Conversations of 李娜 (13800000002) with 王芳 (13800000003, another client): room list, single, group, business. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private final Peer peer = Peer.login("13800000003", "333333");
    /**
     * Member-id lists for api_0025: the single list makes the one-to-one room with the peer, and
     * adding the second id makes a group.
     */
    private static final String SINGLE = "[\"m102\"]";
    private static final String GROUP = "[\"m102\",\"m101\"]";

    @Before
    public void freshProcess() {
        // Clears the app's singletons as in XmppNoticeTest, so each test starts without objects
        // left by an earlier one.
        newProcess();
        // a device with its storage card in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void roomListShowsUnreadsPagesToTheBusinessRoomOffersNewChatsAndHidesASlidRow() throws Exception {
        Peer me = Peer.login("13800000002", "222222");
        // Adds groups until the member has over 30 rooms, so the list's first page of 30 cannot
        // hold them all. With 25 rooms to start, n runs 25 to 30, adding six rooms for 31.
        for (int n = me.call("api_0019", "limit", "100").getJSONArray("rooms").size(); n <= 30; n++) {
            room(GROUP);
        }
        String roomId = room(SINGLE);
        // A fresh message from the peer gives the single room an unread count above zero.
        String single = say(roomId);
        HomeActivity home = login(driver, "13800000002", "222222", 0);
        ListView list = (ListView) home.findViewById(R.id.message_list);
        waitFor(driver, () -> AppDriver.texts(home).contains(single));
        assertTrue(Integer.parseInt(((TextView) rowShowing(list, single).findViewById(R.id.conversation_unread)).getText().toString()) > 0);
        // The badge must equal the server's unread total over the first 30 rooms, capped as "99+":
        // a total of 120 shows "99+", a total of 42 shows "42".
        int unread = me.call("api_0019", "limit", "30").getJSONArray("rooms").stream().mapToInt(r -> ((JSONObject) r).getIntValue("unread")).sum();
        TextView badge = ReflectionHelpers.getField(home, "messageUnreadText");
        assertEquals(unread > 99 ? "99+" : String.valueOf(unread), badge.getText().toString());
        // (the single and group rooms open from here in the tests below)
        for (int item : new int[] {R.id.create_notice_layout, R.id.scan_qrcode_layout}) {
            home.findViewById(R.id.add_group_contact).performClick();
            shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        }
        driver.followTo(CreateGroupChatActivity.class, 5000);
        // The scan item starts its screen for a result, so that screen is found in the
        // started-for-result queue, by the end of its class name.
        assertTrue(shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName().endsWith(".CaptureActivity"));

        // the business room is on the second page, loaded when the list is scrolled to its end
        assertEquals(30, list.getCount());
        // Direction -1 drags upward to reach the end of the list, which loads the next page.
        swipe(list, -1, () -> rowShowing(list, "星河资讯") != null);
        assertTrue(list.getCount() > 30);
        // the stored list keeps the first page along with the second
        waitFor(driver, () -> MyDataBase.getInstance(app).getChatRoomList().size() >= list.getCount());
        clickRow(list, "星河资讯");
        NewsMessageActivity news = driver.followTo(NewsMessageActivity.class, 5000);
        waitFor(driver, () -> AppDriver.texts(news).containsAll(List.of("公司年会通知", "新员工手册")));
        // An unresolvable picture must only raise a toast and leave the screen usable for the taps
        // below.
        pickUnknownPicture(news);
        rowShowing(conversation(news), "新员工手册").findViewById(R.id.msg_link_text).performClick();
        // The link text and, below, the big icon must each open WorkDeskItemActivity with an http
        // url in its intent data.
        assertTrue(pageUrl().startsWith("http"));
        rowShowing(conversation(news), "公司年会通知").findViewById(R.id.msg_big_icon).performClick();
        assertTrue(pageUrl().startsWith("http"));

        // Direction 1 drags downward, back to the start where the single room's row is.
        swipe(list, 1, () -> rowShowing(list, single) != null);
        SlideView row = (SlideView) rowShowing(list, single);
        int y = row.getTop() + row.getHeight() / 2;
        // A horizontal drag from x 300 to x 20 at the row's vertical centre, in list coordinates,
        // slides the row open.
        drag(list, 300, y, 20, y);
        assertEquals(SlideView.SLIDE_STATUS_ON, row.getSlideState());
        // holder is the control the slide reveals. The server's room list must then lack the room
        // id, and the row must leave the screen.
        row.findViewById(R.id.holder).performClick();
        waitFor(driver, () -> !me.call("api_0019", "limit", "100").toJSONString().contains(roomId));
        assertFalse(AppDriver.texts(home).contains(single));
    }

    @Test
    public void roomListRefreshedToNoRoomsDropsTheRowsItShowed() throws Exception {
        Peer liu = Peer.login("13800000004", "444444");
        String text = say(room("[\"m104\"]"));
        HomeActivity home = login(driver, "13800000004", "444444", 0);
        ListView list = (ListView) home.findViewById(R.id.message_list);
        waitFor(driver, () -> AppDriver.texts(home).contains(text));
        // another client of 刘洋 hides all his rooms: the next refresh (as a message notice starts it) brings none
        for (JSONArray rooms; !(rooms = liu.call("api_0019", "limit", "100").getJSONArray("rooms")).isEmpty(); ) {
            rooms.forEach(r -> liu.call("api_0029", "roomId", ((JSONObject) r).getString("roomId")));
        }
        // Sent directly, so home refreshes without a real message arriving.
        app.sendBroadcast(new Intent("com.fragment.homeMessageService"));
        waitFor(driver, () -> list.getCount() == 0);
        // With no rows left, the empty-state layout must show.
        assertTrue(home.findViewById(R.id.message_ll_boxselect).isShown());
    }

    @Test
    public void singleChatLoadsOlderMessagesSendsTextImageAndVoiceAndPlaysShowsAndSavesWhatComes() throws Exception {
        String roomId = room(SINGLE);
        String oldest = say(roomId);
        // Twenty newer messages push the oldest past what the chat loads first, so it appears only
        // after a pull.
        for (int i = 0; i < 20; i++) {
            say(roomId);
        }
        // A 40x30 PNG is uploaded, and its url is posted as an image message with the same width
        // and height.
        String image = peer.upload("p.png", Files.readAllBytes(png().toPath()));
        peer.call("api_0024", "roomId", roomId, "messageType", "image", "content", "{\"url\":\"" + image + "\",\"width\":\"40\",\"height\":\"30\"}");
        String voice = peer.upload("v.amr", "#!AMR".getBytes());
        // The duration is 10 to 59 s (nanoTime % 50 gives 0 to 49). It varies per run, so the row
        // text seconds+″ is unique to this test.
        String seconds = String.valueOf(10 + System.nanoTime() % 50);
        peer.call("api_0024", "roomId", roomId, "messageType", "voice", "content", "{\"url\":\"" + voice + "\",\"duration\":\"" + seconds + "\"}");
        // The cache path the app is expected to store the voice download at, named by the url's
        // hashCode. Its existence below shows the download finished.
        String local = new File(Environment.getExternalStorageDirectory(), "/Government/voice/" + voice.hashCode() + ".amr").getPath();
        // Registers that file with ShadowMediaPlayer as 3000 ms long, so playing it later finds
        // known media.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local), new ShadowMediaPlayer.MediaInfo(3000, 0));
        SingleChatActivity chat = openChat(SingleChatActivity.class, "王芳");
        ListView rows = conversation(chat);
        waitFor(driver, () -> AppDriver.texts(chat).contains(seconds + "″") && new File(local).exists());
        assertFalse(AppDriver.texts(chat).contains(oldest));
        // the user scrolls to the top and pulls on: api_0021 brings the older messages
        swipe(chat.findViewById(R.id.pull_refresh_list_notice), 1,
                () -> IntStream.range(0, rows.getCount()).anyMatch(i -> String.valueOf(rows.getItemAtPosition(i)).contains(oldest)));

        // Whitespace alone counts as empty: only a toast appears and nothing is sent.
        send(chat, "  ");
        assertEquals(app.getString(R.string.send_msg_empty), ShadowToast.getTextOfLatestToast());
        String text = "from 李娜 " + System.nanoTime();
        send(chat, text);
        sent(roomId, "text", text);
        pickUnknownPicture(chat);
        File png = png();
        byte[] original = Files.readAllBytes(png.toPath());
        sendPicture(chat, png);
        // the list binds the new row again while its picture uploads: it is sent once, with the uploaded url
        rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        rows.getAdapter().getView(rows.getCount() - 1, null, rows);
        sent(roomId, "image", "\"url\":\"http");
        // Sending must not change the user's file or leave a .tmp copy beside it.
        assertAsPicked(png, original);
        // held for less than a second: a tip and nothing sent; held longer: the recording is sent
        chat.findViewById(R.id.chat_text_voice).performClick();
        View record = chat.findViewById(R.id.voice_record_btn);
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        TextView tip = ShadowToast.getLatestToast().getView().findViewById(R.id.tips_msg);
        assertEquals(app.getString(R.string.tip_timeshort), tip.getText().toString());
        touch(record, MotionEvent.ACTION_DOWN);
        // The test writes bytes to the file at the screen's voicePath, so the send has a file to
        // upload.
        Files.write(new File((String) ReflectionHelpers.getField(chat, "voicePath")).toPath(), "#!AMR".getBytes());
        // 1500 ms of app time between down and up passes the one-second minimum.
        driver.run(1500);
        touch(record, MotionEvent.ACTION_UP);
        sent(roomId, "voice", ".amr\"");
        // recordToTheLimit returns the number of bytes it wrote, which must equal the size field
        // of the sent voice message.
        sent(roomId, "voice", "\"size\":\"" + recordToTheLimit(chat) + "\"");

        // what 王芳 sent: the voice plays (and is heard: api_0022), the picture opens and is saved, her card opens
        swipe(rows, 1, () -> rows.indexOfChild(rowShowing(rows, seconds + "″")) > 0);
        View voiceRow = rowShowing(rows, seconds + "″");
        assertTrue(voiceRow.findViewById(R.id.voice_noread_tips).isShown());
        voiceRow.findViewById(R.id.message_content_layout).performClick();
        Peer me = Peer.login("13800000002", "222222");
        // Once the voice is played, the app reports it through api_0022, and the server's copy of
        // that message must then show visited as true.
        waitFor(driver, () -> me.call("api_0020", "roomId", roomId).getJSONArray("messages").stream().anyMatch(m ->
                ((JSONObject) m).getString("content").contains(voice) && ((JSONObject) m).getString("content").contains("\"visited\":\"true\"")));
        assertFalse(rowShowing(rows, seconds + "″").findViewById(R.id.voice_noread_tips).isShown());
        // The image row is the child directly above the voice row, because the peer posted the
        // image just before the voice.
        View imageRow = rows.getChildAt(rows.indexOfChild(rowShowing(rows, seconds + "″")) - 1);
        imageRow.findViewById(R.id.image_display).performClick();
        ShowChatPictureActivity picture = driver.followTo(ShowChatPictureActivity.class, 5000);
        picture.findViewById(R.id.chat_pic_save).performClick();
        picture.findViewById(R.id.btn_setFav).performClick();
        // The saved copy is named by the MD5 of the image url, under the external storage
        // directory.
        String saved = "CorpUMSApp/image/" + new Md5Util().md5CodeCommon(image) + ".png";
        waitFor(driver, new File(Environment.getExternalStorageDirectory(), saved)::exists);
        imageRow.findViewById(R.id.user_avastar).performClick();
        ContactDetailActivity card = driver.followTo(ContactDetailActivity.class, 5000);
        // The card must open for the sender, whose member id is carried in the intent data.
        assertEquals("m103", ((Map<?, ?>) IntentUtil.getData(card.getIntent())).get("memberId"));

        // once her session has ended, a picture's upload is refused; a picture left with the back key is not sent
        driver.back();
        driver.back();
        // A Peer holding the app's own token is built through the private constructor and calls
        // api_0004 with it, ending the app's session on the server.
        ReflectionHelpers.callConstructor(Peer.class, ReflectionHelpers.ClassParameter.from(String.class,
                HttpConfig.getHeaderMap().get("ACCESSTOKEN"))).call("api_0004");
        sendPicture(chat, png);
        // The newest row shows the failure marker once the upload is refused.
        waitFor(driver, () -> rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.send_fail_info).isShown());
        assertAsPicked(png, original);
        pick(chat, Uri.fromFile(png));
        chat.onBackPressed();
        // Picked again but left with back: nothing is sent, and the file stays unchanged.
        driver.back();
        assertAsPicked(png, original);
    }

    @Test
    public void groupChatMarksARefusedSendForResendCopyOrDeleteAndMentionsAMember() throws Exception {
        String roomId = room(GROUP);
        String first = say(roomId);
        GroupChatActivity chat = openChat(GroupChatActivity.class, "王芳: " + first);
        ListView rows = conversation(chat);
        waitFor(driver, () -> AppDriver.texts(chat).contains(first));
        // 王芳 takes 李娜 out of the room: the server refuses her sends
        peer.call("api_0032", "roomId", roomId, "members", "[\"m102\"]");
        for (String text : new String[] {"refused A", "refused B"}) {
            send(chat, text);
            // Each refused text stays in the list with its failure marker showing.
            waitFor(driver, () -> rowShowing(rows, text) != null && rowShowing(rows, text).findViewById(R.id.send_fail_info).isShown());
        }
        // so are her pulls for older messages: the pull ends
        String refreshing = app.getString(R.string.pull_to_refresh_refreshing_label);
        View pull = chat.findViewById(R.id.pull_refresh_list_notice);
        for (int i = 0; i < 2; i++) {
            // Two downward drags on the pull view make the header show the refreshing label, which
            // must clear once the refused pull ends.
            drag(pull, 10, 20, 10, pull.getHeight() - 20);
        }
        assertTrue(AppDriver.texts(chat).contains(refreshing));
        waitFor(driver, () -> !AppDriver.texts(chat).contains(refreshing));
        // Item 0 of the text's long-press menu copies the message to the clipboard.
        longPress(rowShowing(rows, "refused A"), 0);
        assertEquals("refused A", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        // Item 1 removes the message from the list.
        longPress(rowShowing(rows, "refused B"), 1);
        driver.run(200);
        assertFalse(AppDriver.texts(chat).contains("refused B"));
        // a picture sent then is refused too; resent, and once sent, its delete item deletes it
        String size = sendPicture(chat, png());
        waitFor(driver, () -> rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.image_display).isShown()
                && rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.send_fail_info).isShown());
        View picture = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.image_display);
        // api_0031 puts the member back in the room, so the resend that follows is accepted.
        peer.call("api_0031", "roomId", roomId, "members", "[\"m102\"]");
        picture.performLongClick();
        // Item 1 of the picture's menu resends it; the server must then hold an image with the
        // same size field.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        sent(roomId, "image", size);
        int count = rows.getCount();
        picture.performLongClick();
        ShadowAlertDialog items = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The delete item is found by its label rather than by a fixed index.
        items.clickOnItem(Arrays.asList(items.getItems()).indexOf(app.getString(R.string.del)));
        // Deleting removes exactly one row.
        assertEquals(count - 1, rows.getCount());
        // Item 2 on the still-failed text resends it. The server must then hold it, and the
        // failure marker must clear.
        longPress(rowShowing(rows, "refused A"), 2);
        waitFor(driver, () -> peer.call("api_0020", "roomId", roomId).toJSONString().contains("refused A"));
        assertFalse(rowShowing(rows, "refused A").findViewById(R.id.send_fail_info).isShown());

        // a picture picked and not sent stays as it was; a recording stopped at the limit is sent
        pickUnknownPicture(chat);
        File png = png();
        byte[] original = Files.readAllBytes(png.toPath());
        pick(chat, Uri.fromFile(png));
        // show_image_back leaves the preview without sending.
        chat.findViewById(R.id.show_image_back).performClick();
        assertAsPicked(png, original);
        chat.findViewById(R.id.chat_text_voice).performClick();
        sent(roomId, "voice", "\"size\":\"" + recordToTheLimit(chat) + "\"");

        // typing "@" picks a member of the room (api_0033 stored them)
        waitFor(driver, () -> MyDataBase.getInstance(app).getRoomContacts(roomId).size() == 3);
        EditText input = (EditText) chat.findViewById(R.id.msg_input);
        // Typing "@" alone opens the member picker.
        input.setText("@");
        AtMemberActivity at = driver.followTo(AtMemberActivity.class, 5000);
        driver.run(500);
        clickRow((ListView) at.findViewById(R.id.at_member_list), "王芳");
        assertTrue(at.isFinishing());
        driver.back();
        // The picked name is inserted after the @, followed by a space.
        assertEquals("@王芳 ", input.getText().toString());

        chat.findViewById(R.id.add_group_contact).performClick();
        driver.followTo(EditGroupActivity.class, 5000);
    }

    @Test
    public void savingAPictureFromAFileServerThatCannotBeReachedLeavesTheAppRunning() throws Exception {
        String roomId = room(GROUP);
        // nothing answers on port 81 of the file server
        peer.call("api_0024", "roomId", roomId, "messageType", "image", "content", "{\"url\":\"http://api.example:81/echat-system/files/p.png\",\"width\":\"40\",\"height\":\"30\"}");
        // A text after the image lets the image row be found as the one just above it.
        String text = say(roomId);
        GroupChatActivity chat = openChat(GroupChatActivity.class, "王芳: " + text);
        ListView rows = conversation(chat);
        waitFor(driver, () -> rowShowing(rows, text) != null);
        // on a device an exception that ends a thread ends the app
        List<Throwable> crashes = new Vector<>();
        // Any exception that escapes a thread is collected here instead, so the assertion below
        // can require that none occurred.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        rows.getChildAt(rows.indexOfChild(rowShowing(rows, text)) - 1).findViewById(R.id.image_display).performClick();
        ShowChatPictureActivity picture = driver.followTo(ShowChatPictureActivity.class, 5000);
        picture.findViewById(R.id.chat_pic_save).performClick();
        picture.findViewById(R.id.btn_setFav).performClick();
        // One second of app time for the save attempt to reach the unreachable port and fail.
        driver.run(1000);
        assertEquals(List.of(), crashes);
    }

    /** Sends the picture from the gallery; returns its size as the message states it. */
    private String sendPicture(Activity chat, File png) throws Exception {
        // The size is taken from the file's length before the pick. assertAsPicked shows elsewhere
        // that picking leaves the file unchanged.
        String size = "\"size\":\"" + png.length() + "\"";
        pick(chat, Uri.fromFile(png));
        chat.findViewById(R.id.show_image_send).performClick();
        return size;
    }

    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.msg_input)).setText(text);
        chat.findViewById(R.id.btn_send_msg).performClick();
    }

    /** The single room of 王芳 and 李娜, or a new group with 张伟. */
    private String room(String members) {
        // api_0025 answers with the room for these members.
        return peer.call("api_0025", "members", members).getString("roomId");
    }

    private String say(String roomId) {
        String text = "chat " + System.nanoTime();
        peer.call("api_0024", "roomId", roomId, "messageType", "text", "content", text);
        return text;
    }

    /** Waits for the room's last message on the server to be one of 李娜 of the type, with the content. */
    private void sent(String roomId, String type, String content) throws InterruptedException {
        waitFor(driver, () -> {
            JSONArray messages = peer.call("api_0020", "roomId", roomId).getJSONArray("messages");
            JSONObject m = messages.getJSONObject(messages.size() - 1);
            // Only the newest message on the server counts. Sender and type are compared joined,
            // so senderId m102 with type image must give "m102image".
            return ("m102" + type).equals(m.getString("senderId") + m.getString("messageType")) && m.getString("content").contains(content);
        });
    }

    private <T extends Activity> T openChat(Class<T> cls, String rowText) throws Exception {
        HomeActivity home = login(driver, "13800000002", "222222", 0);
        // Group rows show sender name, colon and text, which is why callers pass that form.
        waitFor(driver, () -> AppDriver.texts(home).contains(rowText));
        clickRow((ListView) home.findViewById(R.id.message_list), rowText);
        return driver.followTo(cls, 5000);
    }

    private String pageUrl() throws Exception {
        WorkDeskItemActivity page = driver.followTo(WorkDeskItemActivity.class, 5000);
        // The opened page's url is read from the intent data map, through IntentUtil.
        return String.valueOf(((Map<?, ?>) IntentUtil.getData(page.getIntent())).get("url"));
    }

    private static ListView conversation(Activity chat) {
        // The message rows live in the inner ListView of the pull-to-refresh wrapper.
        return ((PullToRefreshListView) chat.findViewById(R.id.pull_refresh_list_notice)).getRefreshableView();
    }

    private static void longPress(View row, int item) {
        row.findViewById(R.id.message_content_layout).performLongClick();
        // Chooses the item at the given index in the dialog that the long press opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Picks a picture through the "+" panel's photo button. */
    private void pick(Activity chat, Uri picture) throws InterruptedException {
        chat.findViewById(R.id.chat_more_style).performClick();
        ((GridView) chat.findViewById(R.id.chat_style_grid)).performItemClick(null, 0, 0);
        driver.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers as a gallery would: RESULT_OK, with the picture's uri as the data.
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    /** A picked picture whose provider has no row for it: the screen tells it is not found. */
    private void pickUnknownPicture(Activity chat) throws InterruptedException {
        Uri gone = Uri.parse("content://pictures.example/gone");
        RoboCursor none = new RoboCursor();
        none.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        none.setResults(new Object[0][]);
        // A cursor with only the DATA column and no rows is registered for this uri, so the app's
        // lookup of a file path finds nothing.
        shadowOf(app.getContentResolver()).setCursor(gone, none);
        pick(chat, gone);
        assertEquals(app.getString(R.string.not_found_pic), ShadowToast.getTextOfLatestToast());
        // The app must close the cursor even though it held no rows.
        assertTrue(none.getCloseWasCalled());
    }

    /**
     * Holds the record button until the 60 s limit (the recording's clock set near it) stops the
     * recording; the recording thread tells the screen once and ends. Returns the recording's size.
     */
    private int recordToTheLimit(Activity chat) throws InterruptedException, java.io.IOException {
        touch(chat.findViewById(R.id.voice_record_btn), MotionEvent.ACTION_DOWN);
        byte[] voice = ("#!AMR " + System.nanoTime()).getBytes();
        Files.write(new File((String) ReflectionHelpers.getField(chat, "voicePath")).toPath(), voice);
        driver.run(300);
        // Setting recodeTime to 59.9 s puts the counter just under the 60 s limit, so the
        // recording thread reaches the limit and stops by itself.
        ReflectionHelpers.setField(chat, "recodeTime", 59.9f);
        // A real sleep, because the recording thread runs in real time and not on the app's driven
        // clock.
        Thread.sleep(400);
        // The thread must have ended by itself, without a release of the button.
        assertFalse(ReflectionHelpers.<Thread>getField(chat, "recordThread").isAlive());
        driver.run(300);
        return voice.length;
    }

    /** The picked file holds what it held when picked, and no copy of it is left beside it. */
    private static void assertAsPicked(File picked, byte[] original) throws Exception {
        assertArrayEquals(original, Files.readAllBytes(picked.toPath()));
        assertFalse(new File(picked + ".tmp").exists());
    }

    private static File png() throws Exception {
        // The nanoTime name gives each call its own file in the cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick-" + System.nanoTime() + ".png");
        // A 40x30 RGB image; a new BufferedImage holds all-black pixels.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A touch low on the screen, away from where a move would cancel the recording. */
    private static void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // Down and up both land at (10, 400) in the view's coordinates, so no move occurs between
        // them.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 400, 0));
    }

    /** Swipes over the view towards the list's end (-1) or start (1) until the condition holds. */
    private void swipe(View view, int direction, BooleanSupplier until) throws InterruptedException {
        // At most 15 drags, each followed by 1 s of app time for loading and layout.
        for (int i = 0; i < 15 && !until.getAsBoolean(); i++) {
            // Drags run between 20 px from the top and 20 px from the bottom. On a 500 px view,
            // direction -1 goes from y 480 to y 20.
            drag(view, 10, direction < 0 ? view.getHeight() - 20 : 20, 10, direction < 0 ? 20 : view.getHeight() - 20);
            driver.run(1000);
        }
        assertTrue(until.getAsBoolean());
    }

    /** A finger drag that rests at its end before lifting, so the list does not fling on. */
    private static void drag(View v, int x0, int y0, int x1, int y1) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            // Five moves, 20 ms apart, reach the end point by t+100. At x0=300 and x1=20 the first
            // move is at 300-280/5=244.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        // The finger then rests at the end until t+400, so the speed measured at lift is near
        // zero.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 420, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
