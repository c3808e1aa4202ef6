/*
 * Drives the logged-in app against a live XMPP server and checks that what a second member does
 * through the server's HTTP api (via Peer) reaches the app. It must show up in the room list and
 * open chat, as a scheduled alarm and notification for reminders, and as a background notification
 * with a raised unread count after a reconnect. Each test clears app singletons before it runs,
 * logs in through MeJobsTest.login, and builds by hand every service the home screen started. It
 * keeps their controllers so they can be restarted and are destroyed after the test. The public
 * static helpers (newProcess, onTop, waitFor, rowShowing, clickRow, Peer) are shared with
 * ChatJobsTest.
 */
package com.android.app.manager;

import android.app.*;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.AppDriver;
import com.android.app.db.MyDataBase;
import com.android.app.service.XmppConnectService;
import com.android.app.ui.activity.*;
import com.android.app.ui.fragment.MeJobsTest;
import com.jalravel.umsapp.aphone.appid1.R;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.function.BooleanSupplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notices over XMPP: the service that home starts logs in to prosody with the login answer's
 * account, and what another member does through the server reaches the screens.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppNoticeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Logged in when the test instance is built. JUnit makes a new instance per test, so each test
     * gets a fresh token that is reused for all its calls.
     */
    private final Peer peer = Peer.login("13800000003", "333333");
    /**
     * Filled by loginAndConnect from the XMPP service's private field; it stays null until a test
     * logs in through that method.
     */
    private XMPPTCPConnection connection;

    @Before
    public void freshProcess() {
        newProcess();
    }

    /** A new process has none of the singletons that the app of an earlier test left behind. */
    public static void newProcess() {
        // Static fields survive between tests in the same JVM. Setting them to null makes the app
        // create both objects again for this test's application.
        ReflectionHelpers.setStaticField(MessageManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MyDataBase.class, "myDataBase", null);
    }

    @After
    public void stopServices() {
        // Every controller built in loginAndConnect is destroyed, so no service of this test keeps
        // running into the next.
        services.forEach(ServiceController::destroy);
    }

    @Test
    public void messageFromAnotherMemberRefreshesRoomListAndOpenChat() throws Exception {
        HomeActivity home = loginAndConnect();
        onTop(home);
        // home opened again (after a corporation change, say) starts the running service once more
        services.forEach(s -> s.startCommand(0, 2));
        // api_0025 with the logged-in member's id answers with the room the messages below are
        // posted to.
        String roomId = peer.call("api_0025", "members", "[\"m102\"]").getString("roomId");
        String first = say(roomId, "xmpp-1 ");
        // The first message must reach the home list over XMPP before its row can be found and
        // clicked.
        waitFor(driver, () -> AppDriver.texts(home).contains(first));

        clickRow((ListView) home.findViewById(R.id.message_list), first);
        SingleChatActivity chat = driver.followTo(SingleChatActivity.class, 5000);
        // The faked task list is moved to the chat, as the system would report once it opened.
        onTop(chat);
        waitFor(driver, () -> AppDriver.texts(chat).contains(first));
        String second = say(roomId, "xmpp-2 ");
        waitFor(driver, () -> AppDriver.texts(chat).contains(second));
    }

    @Test
    public void reminderNoticeReachesAlertServiceWhichSchedulesTheAlarm() throws Exception {
        onTop(loginAndConnect());
        // The nanoTime suffix makes the title unique, so an alarm or notification from another
        // test cannot satisfy the waits.
        String title = "xmpp-alert " + System.nanoTime();
        // The alert date is 3600000 ms (one hour) ahead, so the alarm lies in the future.
        peer.call("api_0039", "receivers", "[\"m102\"]", "dateAlert", String.valueOf(System.currentTimeMillis() + 3600000),
                "title", title, "content", "c");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Each scheduled alarm's PendingIntent is unwrapped to the intent it would fire.
        // String.valueOf turns a missing alertMsg extra into "null" instead of throwing.
        waitFor(driver, () -> alarms.getScheduledAlarms().stream().anyMatch(a -> String.valueOf(
                shadowOf(a.operation).getSavedIntent().getStringExtra("alertMsg")).contains(title)));
        // the reminder tab is not open: a notification tells of it
        waitFor(driver, () -> notifications().stream().anyMatch(n -> text(n).endsWith(title)));
    }

    @Test
    public void afterTheNetworkReturnsAMessageInTheBackgroundPostsANotificationAndCountsUnread() throws Exception {
        // The room and a message exist before the app logs in, so home's first load already has
        // this room with history.
        String roomId = peer.call("api_0025", "members", "[\"m102\"]").getString("roomId");
        say(roomId, "before ");
        loginAndConnect();
        // the network drops and comes back: the service logs in again
        connection.disconnect();
        // Sent to the app as the system does when connectivity changes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(driver, connection::isAuthenticated);
        // once the room list that home stores holds the room
        waitFor(driver, () -> unread(roomId) >= 0);
        driver.run(1500);
        // After a 1500 ms settle the current count is the baseline; the background message must
        // raise it by exactly one.
        int unread = unread(roomId);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        // Reporting the app's only process as IMPORTANCE_BACKGROUND makes the app see itself as
        // not in the foreground when the message comes.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

        String text = say(roomId, "xmpp-bg ");
        // reminders that other members send may come too; each notification replaces the one before
        waitFor(driver, () -> notifications().stream().anyMatch(n -> text(n).equals("王芳: " + text)));
        // get(0) relies on each notification replacing the one before, so the list holds only the
        // latest.
        Intent open = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MessageManager.SINGLECHATACTION, open.getAction());
        assertEquals(unread + 1, unread(roomId));
    }

    /** 李娜 logs in; the services home started are created, as the system would, until XMPP is logged in. */
    private HomeActivity loginAndConnect() throws Exception {
        HomeActivity home = MeJobsTest.login(driver, "13800000002", "222222", 0);
        Intent intent;
        // Robolectric only records startService intents and creates nothing. Each recorded intent
        // is turned into a real service here, in the order started, until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // startCommand(0, 1) is the first start, with start id 1. The controller is kept for
            // the repeated start and for destroy.
            services.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
        }
        for (ServiceController<? extends Service> s : services) {
            if (s.get() instanceof XmppConnectService) {
                // Only the XMPP service holds a connection. Its private field is read by
                // reflection, and the wait lasts until the login over it completes, up to 15 s.
                connection = ReflectionHelpers.getField(s.get(), "xmppConnection");
                waitFor(driver, connection::isAuthenticated);
            }
        }
        return home;
    }

    private String say(String roomId, String prefix) {
        // The nanoTime suffix makes the text unique, so a text check never matches an older
        // message.
        String text = prefix + System.nanoTime();
        peer.call("api_0024", "roomId", roomId, "messageType", "text", "content", text);
        return text;
    }

    private int unread(String roomId) {
        // Reads the app's stored room list, not the server. parseInt throws if a matching room has
        // no unread value.
        for (Map<String, String> room : MyDataBase.getInstance(app).getChatRoomList()) {
            if (roomId.equals(room.get("roomId"))) {
                return Integer.parseInt(room.get("unread"));
            }
        }
        return -1;
    }

    private List<Notification> notifications() {
        // All notifications the app has posted, as recorded by the NotificationManager shadow.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        // String.valueOf yields "null" when the text extra is absent, so the comparisons never
        // throw.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The device's task list shows this screen on top. */
    public static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(activity, activity.getClass());
        // Replaces the whole faked task list with this one task; any screen set on top earlier is
        // dropped.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    }

    /** Lets the app run until the condition holds (15 s at most), then lets the screens settle. */
    public static void waitFor(AppDriver driver, BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of 100 ms make the 15 s limit. The condition is tested before each round, so
        // one already true costs no app time.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            driver.run(100);
        }
        // Checked again so a timeout fails here, at the step that waited, rather than later.
        assertTrue(condition.getAsBoolean());
        // The extra 300 ms lets work started by the change, such as redraws, finish before the
        // caller goes on.
        driver.run(300);
    }

    /** The shown list row with a text view showing exactly the text, or null. */
    public static View rowShowing(ListView list, String text) {
        // Only rows currently laid out as children are searched, not the adapter's data, so a row
        // scrolled out of view gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts wraps each text view in newlines, so this matches a whole text view equal to
            // text. For "ab", a view showing "abc" gives "\nabc\n", which does not match.
            if (texts(list.getChildAt(i)).contains("\n" + text + "\n")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    public static void clickRow(ListView list, String text) {
        View row = rowShowing(list, text);
        assertTrue("no row shows " + text, row != null);
        // Fires the list's item click listener with the row's adapter position, as a tap would;
        // the id passed is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    private static String texts(View v) {
        // A hidden view adds nothing, and neither does any view inside it.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return "\n" + ((TextView) v).getText() + "\n";
        }
        StringBuilder out = new StringBuilder();
        // For a view that is neither a text view nor a group, the loop condition fails at once and
        // the result is empty.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            out.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return out.toString();
    }

    /** Another member using the server through its api, as a second client would. */
    public static final class Peer {
        /** The stubs' api address, as their api-config gives it */
        private static final String API = "http://api.example/echat-system/api/";
        /**
         * The ACCESSTOKEN header of the login answer. If that answer had none it is null, and post
         * then sends no token.
         */
        private final String token;

        private Peer(String token) {
            this.token = token;
        }

        public static Peer login(String mobile, String password) {
            // The token comes from the response header; the login body is never read.
            return new Peer(post("api_0002", null, "application/x-www-form-urlencoded",
                    form("loginId", mobile, "password", password)).getHeaderField("ACCESSTOKEN"));
        }

        public JSONObject call(String key, String... pairs) {
            // pairs alternate name and value, so their count must be even.
            return read(post(key, token, "application/x-www-form-urlencoded", form(pairs)));
        }

        /** Uploads a file as api_0023 takes it; returns its address. */
        public String upload(String name, byte[] data) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // A single-part multipart body is built by hand. Its boundary b0 must match the one in
            // the Content-Type below, and "--b0--" closes it.
            body.writeBytes(("--b0\r\nContent-Disposition: form-data; name=\"uploadfile\"; filename=\"" + name + "\"\r\n\r\n").getBytes(UTF_8));
            body.writeBytes(data);
            body.writeBytes("\r\n--b0--\r\n".getBytes(UTF_8));
            // The url field of the answer is the address the tests put into image and voice
            // message content.
            return read(post("api_0023", token, "multipart/form-data; boundary=b0", body.toByteArray())).getString("url");
        }

        private static byte[] form(String... pairs) {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < pairs.length; i += 2) {
                // Values are URL-encoded as UTF-8 but names are not. For
                // ("limit","100","members","[\"m102\"]") this gives
                // limit=100&members=%5B%22m102%22%5D.
                form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], UTF_8));
            }
            return form.toString().getBytes(UTF_8);
        }

        private static HttpURLConnection post(String key, String token, String type, byte[] body) {
            try {
                // Every api key is a path under the same base address.
                HttpURLConnection c = (HttpURLConnection) new URL(API + key).openConnection();
                // Writing a body through getOutputStream makes HttpURLConnection send a POST.
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                if (token != null) {
                    c.setRequestProperty("ACCESSTOKEN", token);
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
                // getResponseCode makes the request complete here. The status is not checked; an
                // error status shows up later, when getInputStream throws in read.
                c.getResponseCode();
                return c;
            } catch (Exception e) {
                // Checked exceptions are wrapped so that callers, often lambdas inside waits, need
                // no throws clause.
                throw new IllegalStateException(e);
            }
        }

        private static JSONObject read(HttpURLConnection c) {
            try (InputStream in = c.getInputStream()) {
                // The whole body is parsed as a single JSON object.
                return JSON.parseObject(new String(in.readAllBytes(), UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
