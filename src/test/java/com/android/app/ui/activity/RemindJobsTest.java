/*
 * Tests the reminders feature under Robolectric. Each test logs in through the shared driver and
 * creates reminders directly on the backend with the static send helper. It then checks the
 * reminders tab, its paging, filter and slide buttons, the detail screen, and the alarms
 * AlertService schedules against the server's own lists. The tag built from the clock makes each
 * run's titles different from reminders that earlier runs left on the backend. The helpers share
 * the driver and the shadow alarm manager. remindTab has to run before titles or reminder are
 * used, and alertService only works after a login has started the service.
 */
package com.android.app.ui.activity;

import android.app.*;
import android.content.*;
import android.media.*;
import android.view.*;
import android.widget.*;

import com.alibaba.fastjson.*;
import com.android.AppDriver;
import com.android.app.service.*;
import com.android.app.ui.fragment.WorkbenchJobsTest;
import com.android.app.ui.view.RemindSlideView;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.*;

import static org.junit.Assert.*;
import static com.android.app.ui.fragment.WorkbenchJobsTest.call;
import static com.android.app.ui.fragment.WorkbenchJobsTest.session;
import static org.robolectric.Shadows.shadowOf;

/** Reminders (李娜 m102 in the app; 张伟 m101 and 李娜 through their own sessions on the backend). */
@RunWith(RobolectricTestRunner.class)
public class RemindJobsTest {

    /**
     * Each test instance gets its own driver, so screens and queued work do not carry over between
     * tests.
     */
    private final AppDriver driver = new AppDriver();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The clock in milliseconds modulo 1000000, for example 1234567890123 gives "t567890123" cut
     * to "t890123". It repeats every 1000 seconds.
     */
    private final String tag = "t" + System.currentTimeMillis() % 1000000;
    /**
     * Shadow of the application's AlarmManager. alarm() and the alarm test read the scheduled
     * alarms from it.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Posts a reminder through api_0039. receivers is a JSON array string of member ids, dateAlert
     * is epoch milliseconds sent as text, and the content is derived from the title. Returns the
     * server's alertId.
     */
    private static String send(String token, String receivers, long dateAlert, String title) throws Exception {
        JSONObject a = call(token, "api_0039", "receivers", receivers, "dateAlert", String.valueOf(dateAlert),
                "title", title, "content", "内容 " + title);
        // The whole response is the failure message, so a refused send shows the server's answer
        // rather than only the wrong errcode.
        assertEquals(a.toJSONString(), "0", a.getString("errcode"));
        return a.getString("alertId");
    }

    /** Opens the reminders tab and waits for the server's list, which has the reminder with the title. */
    private ListView remindTab(HomeActivity home, String title) throws Exception {
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(3).performClick();
        // Lets the tab switch and fragment creation run before the list view is looked up.
        driver.run(500);
        ListView list = home.findViewById(R.id.remind_list);
        // With a null title this only waits for the tab; otherwise it polls until a row with that
        // title is among the adapter's rows.
        WorkbenchJobsTest.until(driver, () -> title == null || titles(list).contains(title));
        // Gives work queued after the matching row appeared time to finish before the caller reads
        // the list.
        driver.run(500);
        return list;
    }

    /** The titles of the reminder list's rows. */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        // Builds every row through the adapter with no recycled view, so rows scrolled out of
        // sight count too. With no adapter set yet, the result is an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.add(((TextView) row.findViewById(R.id.remind_content_title)).getText().toString());
        }
        return out;
    }

    /** Scrolls the reminder list to the row with the title; slid left, it shows its revoke and hide buttons. */
    private View reminder(ListView list, String title, boolean slide) throws Exception {
        // The title must already be in the adapter, because indexOf would otherwise give -1.
        list.setSelection(titles(list).indexOf(title));
        driver.run(100);
        // After the scroll, shownRow returns the visible row view with that title, which is what a
        // drag must hit.
        View row = WorkbenchJobsTest.shownRow(list, R.id.remind_content_title, title);
        if (slide) {
            // A right-to-left swipe across the row, from 20 px inside its right edge to x = 20, 30
            // px below the row's top.
            WorkbenchJobsTest.drag(list, list.getWidth() - 20, row.getTop() + 30, 20, row.getTop() + 30);
        }
        return row;
    }

    /** The reminder with the title in the member's list on the server, or null. */
    private static JSONObject listed(String token, String memberId, String type, String title) throws Exception {
        // Reads only the first response of api_0040 for that type and member and returns the first
        // alert whose title matches exactly.
        for (Object a : call(token, "api_0040", "type", type, "memberId", memberId).getJSONArray("alerts")) {
            if (title.equals(((JSONObject) a).getString("title"))) {
                return (JSONObject) a;
            }
        }
        return null;
    }

    /** Builds the AlertService that HomeActivity has started. */
    private void alertService() {
        // getNextStartedService consumes started intents in order. The loop skips other services
        // until the one for AlertService, so HomeActivity must have started it.
        Intent i = shadowOf(app).getNextStartedService();
        while (!i.getComponent().getClassName().equals(AlertService.class.getName())) {
            i = shadowOf(app).getNextStartedService();
        }
        // Creates the service with the intent HomeActivity used and delivers one start command, as
        // the system would.
        Robolectric.buildService(AlertService.class, i).create().startCommand(0, 1);
    }

    /** The alarm set for the reminder with the title, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String title) {
        // Matches each alarm by the title inside the JSON "alertMsg" extra of the intent its
        // PendingIntent carries, and returns the first match.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (title.equals(JSON.parseObject(shadowOf(a.operation).getSavedIntent().getStringExtra("alertMsg")).getString("title"))) {
                return a;
            }
        }
        return null;
    }

    /**
     * Sends a reminder through the form as member m102. It checks the empty-field toasts in order,
     * a receiver taken from the contact picker, and a time from the date and time dialog. It then
     * finds the reminder in the receiver's server list.
     */
    @Test
    public void sendingAReminderTellsEmptyFieldsAndPostsItToThePickedReceivers() throws Exception {
        HomeActivity home = WorkbenchJobsTest.login(driver, "13800000002", "222222");
        // A null title only waits for the tab, since this member may have no reminders yet.
        remindTab(home, null);
        home.findViewById(R.id.add_remind).performClick();
        SendRemindActivity send = driver.followTo(SendRemindActivity.class, 5000);
        // With nothing filled in, the title check comes first.
        send.findViewById(R.id.txt_send).performClick();
        assertEquals("提醒主题不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.theme_input)).setText(tag + "-send");
        // With a title but no content, the content check is the one reported.
        send.findViewById(R.id.txt_send).performClick();
        assertEquals("提醒内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) send.findViewById(R.id.remind_input)).setText("带上材料");
        // receivers come from the contact picker
        send.findViewById(R.id.receive_input).performClick();
        CreateGroupChatActivity picker = driver.followTo(CreateGroupChatActivity.class, 5000);
        driver.run(1500);
        ListView contacts = picker.findViewById(R.id.create_group_list);
        View zhang = WorkbenchJobsTest.shownRow(contacts, R.id.account_name, "张伟");
        contacts.performItemClick(zhang, contacts.getPositionForView(zhang), 0);
        picker.findViewById(R.id.finish).performClick();
        assertEquals(send, driver.back());
        driver.run(200);
        // Picked names are shown each followed by a comma, so one receiver ends in ",".
        assertEquals("张伟,", ((EditText) send.findViewById(R.id.receive_input)).getText().toString());
        // the time: tomorrow at 09:30, from the picker
        send.findViewById(R.id.remind_time_input).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow at 09:30:00 in local time. For example, a run on the 31st rolls over to the 1st
        // of the next month through Calendar.add.
        when.set(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH), 9, 30, 0);
        // Milliseconds are zeroed so that when equals the server's dateAlert exactly.
        when.set(Calendar.MILLISECOND, 0);
        DatePicker date = dialog.findViewById(R.id.datepicker);
        date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
        TimePicker time = dialog.findViewById(R.id.timepicker);
        time.setCurrentHour(9);
        time.setCurrentMinute(30);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.run(100);
        // The field shows the picked time as yyyy-MM-dd HH:mm, without seconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(when.getTime()),
                ((EditText) send.findViewById(R.id.remind_time_input)).getText().toString());
        send.findViewById(R.id.txt_send).performClick();
        driver.run(2000);
        // The screen finishing is the sign the server accepted the send.
        assertTrue(send.isFinishing()); // sent: 张伟 has it from 李娜, for that time
        // Read through the receiver m101's own session, in the list of type "R".
        JSONObject got = listed(session("13800000001", "111111"), "m101", "R", tag + "-send");
        assertEquals("m102", got.getString("senderId"));
        assertEquals("带上材料", got.getString("content"));
        assertEquals(when.getTimeInMillis(), got.getLongValue("dateAlert"));
    }

    /**
     * Member m102 receives 21 reminders and sends one. The test checks the 20-row first page,
     * loading the next page, the received and sent filters, and what revoke and hide do on a
     * received reminder and on one's own.
     */
    @Test
    public void remindersTabPagesFiltersAndSlidesRowsToHideOrRevoke() throws Exception {
        HomeActivity home = WorkbenchJobsTest.login(driver, "13800000002", "222222");
        // Started before any reminders exist, so the alarms asserted later come from the list the
        // tab loads.
        alertService();
        String zhang = session("13800000001", "111111");
        String li = session("13800000002", "222222");
        // One day ahead, so every reminder here is still to come and gets an alarm.
        long tomorrow = System.currentTimeMillis() + 86400000L;
        // i runs from 0 to 20, which makes 21 reminders. R0 is the first created.
        for (int i = 0; i <= 20; i++) {
            send(zhang, "[\"m102\"]", tomorrow, tag + "-R" + i);
        }
        // Created last, so waiting for its row means the first page has loaded.
        send(li, "[\"m101\"]", tomorrow, tag + "-S");
        ListView list = remindTab(home, tag + "-S");
        List<String> titles = titles(list);
        // 22 reminders exist but only 20 rows show, and R0 is not among them.
        assertEquals(20, titles.size());
        assertFalse(titles.contains(tag + "-R0"));
        // at the end of the list the next page comes
        list.setSelection(19);
        driver.run(200);
        // Pulls the list up by 200 px from near its bottom after scrolling to its last row. This
        // loads the next page, and the 2500 ms run waits for it.
        WorkbenchJobsTest.drag(list, 100, list.getHeight() - 20, 100, list.getHeight() - 220);
        driver.run(2500);
        assertTrue(titles(list).contains(tag + "-R0"));
        // the filter: received and sent, over all loaded pages
        home.findViewById(R.id.select_remind).performClick();
        // The filter options act on gaining focus, so requestFocus selects one. The filter applies
        // over every page loaded so far.
        home.findViewById(R.id.my_receive).requestFocus();
        driver.run(500);
        titles = titles(list);
        assertTrue(titles.toString(), titles.contains(tag + "-R0") && titles.contains(tag + "-R20") && !titles.contains(tag + "-S"));
        home.findViewById(R.id.my_send).requestFocus();
        driver.run(500);
        titles = titles(list);
        assertTrue(titles.contains(tag + "-S") && !titles.contains(tag + "-R20"));
        home.findViewById(R.id.display_all).requestFocus();
        // All is chosen again and the panel's background tapped, so every loaded row shows before
        // the row actions.
        home.findViewById(R.id.remind_select_background).performClick();
        driver.run(500);
        // a received reminder: revoking is the sender's, hiding drops it from my list only
        assertTrue(alarm(tag + "-R20") != null && alarm(tag + "-S") != null);
        View row = reminder(list, tag + "-R20", true);
        assertEquals(RemindSlideView.SLIDE_STATUS_ON, ((RemindSlideView) row).getSlideState());
        // Revoking a reminder another member sent leaves it in the list.
        row.findViewById(R.id.holder_revoke).performClick();
        driver.run(500);
        assertTrue(titles(list).contains(tag + "-R20"));
        // Hiding removes it from this list and cancels its alarm. The sender's "S" list on the
        // server still has it.
        row.findViewById(R.id.holder_hide).performClick();
        driver.run(1000);
        assertFalse(titles(list).contains(tag + "-R20"));
        assertEquals(null, alarm(tag + "-R20"));
        assertEquals(null, listed(li, "m102", "A", tag + "-R20"));
        assertTrue(listed(zhang, "m101", "S", tag + "-R20") != null);
        // my own reminder: revoked for its receivers too
        row = reminder(list, tag + "-S", true);
        // Revoking one's own reminder removes the row, the alarm, and the receiver's "R" entry.
        row.findViewById(R.id.holder_revoke).performClick();
        driver.run(1000);
        assertFalse(titles(list).contains(tag + "-S"));
        assertEquals(null, alarm(tag + "-S"));
        assertEquals(null, listed(zhang, "m101", "R", tag + "-S"));
    }

    /**
     * A member who only receives reminders chooses the sent filter, which is empty. A reminder
     * notice then reloads that empty list, and the received reminder must still show under all.
     */
    @Test
    public void aFilterWithoutRemindersShowsNoneAndItsRefreshKeepsTheOthers() throws Exception {
        // 刘洋 (m104) receives a reminder and sends none
        HomeActivity home = WorkbenchJobsTest.login(driver, "13800000004", "444444");
        // Sent by m101's session to m104, one day ahead.
        send(session("13800000001", "111111"), "[\"m104\"]", System.currentTimeMillis() + 86400000L, tag + "-L");
        remindTab(home, tag + "-L");
        // the tab shown again (a new fragment) listens once for reminder notices
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(1).performClick();
        ListView list = remindTab(home, tag + "-L");
        Intent notice = new Intent("com.android.app.ui.fragment.RemindFragment");
        // Exactly one receiver for the notice action, so the replaced fragment's registration is
        // gone and the new one registered once.
        assertEquals(1, shadowOf(app).getReceiversForIntent(notice).size());
        home.findViewById(R.id.select_remind).performClick();
        home.findViewById(R.id.my_send).requestFocus();
        driver.run(500);
        assertEquals(List.of(), titles(list));
        // a notice reloads the (empty) sent list from the server: the received one stays stored
        app.sendBroadcast(notice);
        driver.run(1500);
        home.findViewById(R.id.display_all).requestFocus();
        driver.run(500);
        // Back under all, the stored received reminder is still shown after the empty reload.
        assertTrue(titles(list).contains(tag + "-L"));
    }

    /**
     * A reminder to two members, one of whom has fetched and confirmed it. Its detail screen must
     * show one member not received and one confirmed.
     */
    @Test
    public void reminderDetailShowsWhoHasReceivedAndConfirmed() throws Exception {
        HomeActivity home = WorkbenchJobsTest.login(driver, "13800000002", "222222");
        String li = session("13800000002", "222222");
        String zhang = session("13800000001", "111111");
        String alertId = send(li, "[\"m101\",\"m103\"]", System.currentTimeMillis() + 86400000L, tag + "-D");
        // The return value is ignored. The list request itself is what matters here, so that this
        // member no longer counts as not received.
        listed(zhang, "m101", "R", ""); // 张伟 has it
        // api_0042 with the alertId confirms it as m101.
        call(zhang, "api_0042", "alertId", alertId); // and confirms it
        ListView list = remindTab(home, tag + "-D");
        View row = reminder(list, tag + "-D", false);
        // A plain tap on the row, without sliding, opens the detail.
        list.performItemClick(row, list.getPositionForView(row), 0);
        RemindDetail detail = driver.followTo(RemindDetail.class, 5000);
        driver.run(1500);
        List<String> texts = AppDriver.texts(detail);
        // The detail lists the title, a not-received count of 1 with that member's name, a
        // confirmed count of 1 with that member's name, and the revoke button.
        assertTrue(texts.toString(), texts.containsAll(List.of(tag + "-D", "未收到1人", "王芳", "已确认1人", "张伟", "撤销提醒")));
        // The not-received section comes before the confirmed heading on screen.
        assertTrue(texts.indexOf("王芳") < texts.indexOf("已确认1人"));
    }

    /**
     * Checks that the service sets an RTC_WAKEUP alarm at each coming reminder's time and none for
     * an expired one. After a reload there is still one alarm per reminder. Firing an alarm shows
     * the dialog and plays the alarm sound, and its negative button stops the music and confirms
     * the reminder on the server.
     */
    @Test
    public void alertServiceSetsOneAlarmForEachComingReminderAndTheAlarmIsConfirmed() throws Exception {
        HomeActivity home = WorkbenchJobsTest.login(driver, "13800000002", "222222");
        alertService();
        String zhang = session("13800000001", "111111");
        String li = session("13800000002", "222222");
        // a short list: 李娜 hides her earlier reminders
        for (JSONArray page; !(page = call(li, "api_0040", "type", "A", "memberId", "m102").getJSONArray("alerts")).isEmpty(); ) {
            for (Object a : page) {
                call(li, "api_0044", "alertId", ((JSONObject) a).getString("alertId"));
            }
        }
        long inAnHour = System.currentTimeMillis() + 3600000L;
        // A, B and C fall one minute apart, starting an hour from now. The fourth reminder was due
        // an hour ago.
        String coming = send(zhang, "[\"m102\"]", inAnHour, tag + "-A");
        send(zhang, "[\"m102\"]", inAnHour + 60000L, tag + "-B");
        String revoked = send(zhang, "[\"m102\"]", inAnHour + 120000L, tag + "-C");
        send(zhang, "[\"m102\"]", System.currentTimeMillis() - 3600000L, tag + "-old");
        remindTab(home, tag + "-C");
        // the coming reminders are set to ring at their time, the expired one is not
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(tag + "-A");
        // The trigger time is exactly the reminder's dateAlert.
        assertEquals(inAnHour, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(null, alarm(tag + "-old"));
        // the list changes (its sender revokes C); once reloaded, each reminder still has one alarm
        call(zhang, "api_0043", "alertId", revoked);
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(1).performClick();
        ListView list = remindTab(home, null);
        WorkbenchJobsTest.until(driver, () -> !titles(list).contains(tag + "-C"));
        driver.run(500);
        Set<String> alertIds = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            String alertMsg = shadowOf(a.operation).getSavedIntent().getStringExtra("alertMsg");
            // HashSet.add returns false on a second alarm for the same alertId, with the alarm's
            // JSON as the failure message.
            assertTrue(alertMsg, alertIds.add(JSON.parseObject(alertMsg).getString("alertId")));
        }
        // at its time: the dialog with the ringtone
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Delivers A's pending intent as the system would at its time.
        alarms.fireAlarm(alarm(tag + "-A"));
        driver.followTo(AlertDlg.class, 5000);
        Intent music = shadowOf(app).getNextStartedService();
        assertEquals(PlayAlertMusic.class.getName(), music.getComponent().getClassName());
        PlayAlertMusic player = Robolectric.buildService(PlayAlertMusic.class, music).create().startCommand(0, 1).get();
        // The service's private player is read by reflection to check that it plays.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "myMediaPlayer");
        assertTrue(mediaPlayer.isPlaying());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(tag + "-A", shadowOf(dialog).getTitle().toString());
        // The negative button stops the music service and then confirms. The 1000 ms run lets the
        // confirmation reach the server before the detail check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        driver.run(100);
        assertEquals(PlayAlertMusic.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        driver.run(1000);
        JSONObject detail = call(zhang, "api_0041", "alertId", coming, "memberId", "m101");
        assertTrue(detail.toJSONString(), detail.getJSONArray("confirmedMembers").toJSONString().contains("\"m102\""));
    }

    /**
     * The test passes only if create, start and destroy make no player call in a state that does
     * not allow it.
     */
    @Test
    public void withoutAnAlarmRingtoneTheAlarmMusicNeitherStartsNorStops() {
        // no alarm ringtone on the device: the player is never prepared; a call in the wrong state throws, as on a device
        var music = Robolectric.buildService(PlayAlertMusic.class).create();
        // Set before the start command, so it covers both start and destroy.
        shadowOf((MediaPlayer) ReflectionHelpers.getField(music.get(), "myMediaPlayer")).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        music.startCommand(0, 1).destroy();
    }

    /**
     * A cancel broadcast reaching a fresh AlertService with nothing scheduled must be handled
     * without an exception.
     */
    @Test
    public void aCancelBeforeAnyReminderWasScheduledSinceTheServiceStartedIsTaken() {
        Robolectric.buildService(AlertService.class).create();
        app.sendBroadcast(new Intent("com.service.AlertService.cancle").putExtra("Msg", "{\"alertId\":\"" + tag + "\"}"));
        // Idling the main looper delivers the broadcast to the service's receiver inside this
        // test.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
