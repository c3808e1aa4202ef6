/*
 * Exercises sign-in through Robolectric and an AppDriver against the app's HTTP server: password
 * login with one or several corporations, SMS login chosen by the server's config, registration
 * and password reset, and an expired token sending the user back to login. Tests type into
 * EditTexts and click, then let the app run with waitUntil or driver.followTo until a toast, a
 * state change or the next screen appears. SMS codes come from the server's log file, reading only
 * lines written after the request so an older code for the same mobile is never picked up. click
 * clears ShadowToast first, so each toast check sees only what the latest action showed.
 */
package com.android.app.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppDriver;
import com.android.app.global.UrlData;
import com.android.app.manager.CorpManager;
import com.android.app.manager.UrlDataManager;
import com.android.app.manager.UserInfoManager;
import com.android.common.http.HttpConfig;
import com.android.custom.MyManager;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.util.MapUtil;
import com.android.util.MyPreference;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in: password and SMS login, register, forgotten password, corporation choice, expired session. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void passwordLoginWithOneCorporationDownloadsContactsAndOpensHome() throws Exception {
        AppDriver driver = new AppDriver();
        LoginActivity login = startToLogin(driver);
        click(login, R.id.login_btn);
        // An empty phone is refused without a request, so the toast is checked at once, without
        // waiting.
        assertEquals(app.getString(R.string.input_phone_hint), ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_phone_num, "13800000003");
        type(login, R.id.login_password, "wrong1");
        click(login, R.id.login_btn);
        waitForToast(driver, "手机号或密码错误");
        // A wrong password must start nothing and leave the login screen open.
        assertTrue(shadowOf(app).peekNextStartedActivity() == null && !login.isFinishing());

        type(login, R.id.login_password, "333333");
        click(login, R.id.login_btn);
        // Up to 30 s, covering the login answer, the contact download and the start of home.
        driver.followTo(HomeActivity.class, 30000);
        Map<String, String> user = UserInfoManager.getInstance().getUserInfo();
        assertEquals("u-1003 m103 c1 true 13800000003", user.get("userId") + " " + user.get("memberId") + " "
                + user.get("corpId") + " " + user.get("check") + " " + user.get("user_count"));
        assertXmppInfo(user);
        assertEquals("c1", MapUtil.getString((Map<String, ?>) MapUtil.getList(CorpManager.getInstance().getCorpInfo(), "corps").get(0), "corpId"));
        // The contact database is kept under a folder named by corpId and memberId, here c1_m103.
        assertTrue(new File(app.getFilesDir().getAbsolutePath() + "c1_m103/contacts.sqlite").length() > 0);
        // the token of the login answer is what the later requests (contact download) carried
        String token = MyManager.getMyPreference().read("ACCESSTOKEN", "");
        assertFalse(token.isEmpty());
        // The saved token and the header the HTTP layer sends must match, which shows the later
        // requests carried the token from the login answer.
        assertEquals(token, HttpConfig.getHeaderMap().get("ACCESSTOKEN"));
    }

    @Test
    public void severalCorporationsArePickedOnceThenTheLastOneIsReused() throws Exception {
        AppDriver driver = new AppDriver();
        LoginActivity login = startToLogin(driver);
        type(login, R.id.login_phone_num, "13800000001");
        type(login, R.id.login_password, "111111");
        click(login, R.id.login_btn);
        SelectCorporationActivity select = driver.followTo(SelectCorporationActivity.class, 20000);
        assertTrue(AppDriver.texts(select).containsAll(List.of("星河科技有限公司", "蓝海贸易有限公司")));

        // pull-down refresh asks the server (api_0008) and rewrites the cached list
        CorpManager.getInstance().resetCorpInfo(app, "{\"corps\":[]}");
        PullToRefreshListView pull = (PullToRefreshListView) select.findViewById(R.id.corporation_list);
        pullDown(pull);
        waitUntil(driver, () -> !MapUtil.getList(CorpManager.getInstance().getCorpInfo(), "corps").isEmpty());
        assertEquals(2, MapUtil.getList(CorpManager.getInstance().getCorpInfo(), "corps").size());

        ListView list = pull.getRefreshableView();
        // Position 0 is skipped, and every row whose item has corpId c2 is clicked;
        // getChildAt(position) matches the item only while the list is unscrolled.
        for (int position = 1; position < list.getCount(); position++) {
            if ("c2".equals(((Map<String, String>) list.getItemAtPosition(position)).get("corpId"))) {
                list.performItemClick(list.getChildAt(position), position, position);
            }
        }
        driver.followTo(HomeActivity.class, 30000);
        Map<String, String> user = UserInfoManager.getInstance().getUserInfo();
        assertEquals("u-1001 m201 c2 true", user.get("userId") + " " + user.get("memberId") + " "
                + user.get("corpId") + " " + user.get("check"));
        assertXmppInfo(user);
        assertTrue(new File(app.getFilesDir().getAbsolutePath() + "c2_m201/contacts.sqlite").exists());

        // the next login of the same user goes straight to the last corporation
        login = (LoginActivity) driver.show(new android.content.Intent(app, LoginActivity.class));
        // Only the password is typed, so this relies on the screen restoring the last mobile.
        type(login, R.id.login_password, "111111");
        click(login, R.id.login_btn);
        Activity next = driver.follow(30000);
        // Any screen may follow; if it is not home, the failure message shows the latest toast.
        assertTrue("toast " + ShadowToast.getTextOfLatestToast(), next instanceof HomeActivity);
        assertEquals("c2", UserInfoManager.getInstance().getUserInfo().get("corpId"));
    }

    @Test
    public void smsLoginOpensWhenTheConfigAsksForItAndLogsInWithTheCode() throws Exception {
        AppDriver driver = new AppDriver();
        MyManager.getMyPreference().write("isAccess", true);
        Activity init = driver.launch();
        driver.followTo(LoginActivity.class, 20000);
        // the api-config answer names the login type; with AUTH_CODE the start opens the SMS login
        Map<String, Object> urlData = UrlData.getUrlData();
        urlData.put("loginType", "AUTH_CODE");
        UrlDataManager.getInstance().reSetUrlInfo(app, urlData);
        ReflectionHelpers.callInstanceMethod(init, "startLoginActivity");
        LoginSmsActivity sms = driver.followTo(LoginSmsActivity.class, 5000);

        type(sms, R.id.login_phone_num, "13800000004");
        // The log length before sending marks where the new code may appear.
        int logged = serverLog().size();
        click(sms, R.id.send_verify_code);
        TextView send = (TextView) sms.findViewById(R.id.send_verify_code);
        // The button disables when the countdown starts, and its first text shows 59 seconds.
        waitUntil(driver, () -> !send.isEnabled());
        assertEquals(app.getString(R.string.show_step_code_time, 59), send.getText().toString());
        // Idling the main looper for 60 s of fake time runs the whole countdown, after which the
        // button is enabled with the re-send text.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        assertEquals(app.getString(R.string.show_step_re_get_code), send.getText().toString());

        type(sms, R.id.login_password, "0");
        click(sms, R.id.login_btn);
        waitForToast(driver, "验证码错误");
        type(sms, R.id.login_password, smsCode("13800000004", logged));
        click(sms, R.id.login_btn);
        driver.followTo(HomeActivity.class, 30000);
        Map<String, String> user = UserInfoManager.getInstance().getUserInfo();
        assertEquals("m104 c1 true", user.get("memberId") + " " + user.get("corpId") + " " + user.get("check"));
        assertTrue(user.get("userId").startsWith("u-"));
        assertXmppInfo(user);
    }

    @Test
    public void registerAndForgottenPasswordEndBackOnTheLoginScreen() throws Exception {
        AppDriver driver = new AppDriver();
        LoginActivity login = startToLogin(driver);
        // "139" plus the last eight digits of the clock makes a fresh 11-digit mobile per run,
        // e.g. 1234567890123 gives 13967890123, so registering never meets an existing user.
        String mobile = "139" + String.valueOf(System.currentTimeMillis()).substring(5);

        click(login, R.id.register);
        RegisterActivity register = driver.followTo(RegisterActivity.class, 5000);
        checkCodeAndSetPassword(driver, register, mobile, "pw1234");
        // Back on the login screen, the phone and password fields hold what was just registered.
        driver.back();
        assertEquals(mobile, text(login, R.id.login_phone_num));
        assertEquals("pw1234", text(login, R.id.login_password));
        // a new user belongs to no corporation: the screen says so and stays
        click(login, R.id.login_btn);
        waitForToast(driver, app.getString(R.string.have_no_corp));

        click(login, R.id.forget_password);
        ForgetPasswordActivity forget = driver.followTo(ForgetPasswordActivity.class, 5000);
        checkCodeAndSetPassword(driver, forget, mobile, "pw5678");
        assertEquals(app.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        driver.back();
        // After the reset the old password must fail and the new one must get as far as the
        // corporation check.
        click(login, R.id.login_btn);
        waitForToast(driver, "手机号或密码错误");
        type(login, R.id.login_password, "pw5678");
        click(login, R.id.login_btn);
        waitForToast(driver, app.getString(R.string.have_no_corp));
    }

    @Test
    public void expiredSessionBringsTheLoginScreenBack() throws Exception {
        AppDriver driver = new AppDriver();
        MyPreference pref = MyManager.getMyPreference();
        pref.write("isAccess", true);
        pref.write("versionName", Utils.getVersionName(app));
        pref.write("ACCESSTOKEN", "expired-token");
        // A saved token, version and user make the start skip the login screen and use the token
        // at once.
        UserInfoManager.getInstance().reSetUserInfo(app, Map.of("userId", "u-1001", "memberId", "m101", "corpId", "c1", "check", "true"));
        // Waits with no limit until the api config has loaded, so the launch uses it.
        while (UrlData.getUrlData().isEmpty()) {
            driver.run(200);
        }
        driver.launch();
        // the start's daily contact refresh meets errcode 4011
        driver.followTo(LoginActivity.class, 20000);
        assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** The app's start after the guide pages were seen once: the login screen. */
    private LoginActivity startToLogin(AppDriver driver) throws Exception {
        MyManager.getMyPreference().write("isAccess", true);
        driver.launch();
        return driver.followTo(LoginActivity.class, 20000);
    }

    /** Register and forgotten password share their steps: SMS code, check, new password. */
    private void checkCodeAndSetPassword(AppDriver driver, Activity screen, String mobile, String password) throws Exception {
        type(screen, R.id.userphone, mobile);
        // Lines already in the log are skipped when the code is looked for.
        int logged = serverLog().size();
        click(screen, R.id.get_sms_code);
        type(screen, R.id.sms_code, smsCode(mobile, logged));
        click(screen, R.id.next_step);
        View passwordLayout = screen.findViewById(R.id.set_password_layout);
        // The password layout shows only after the server accepts the code.
        waitUntil(driver, () -> passwordLayout.getVisibility() == View.VISIBLE);
        type(screen, R.id.input_password, password);
        click(screen, R.id.next_step);
        waitUntil(driver, screen::isFinishing);
        // waitUntil returns silently on timeout, so this assertion is what fails when the screen
        // stays open.
        assertTrue(screen.isFinishing());
    }

    private static void assertXmppInfo(Map<String, String> user) {
        // Every login must store the chat host, port and domain, an account and password, and a
        // file gateway URL.
        assertEquals("chat.example 5222 chat.example", user.get("host") + " " + user.get("port") + " " + user.get("domain"));
        assertNotEquals("", MapUtil.getString(user, "account"));
        assertNotEquals("", MapUtil.getString(user, "password"));
        assertTrue(MapUtil.getString(user, "filegw_url").startsWith("http"));
    }

    private static void pullDown(View view) {
        // A drag from y=10 to y=400 over 150 ms, long enough for the list's pull-to-refresh to
        // start a refresh.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, 400, 0));
    }

    private static List<String> serverLog() throws Exception {
        return Files.readAllLines(Paths.get("stubs/run/server.log"));
    }

    /** The code the stand-in server logged for the mobile after the given line of its log. */
    private static String smsCode(String mobile, int from) throws Exception {
        // Polls the log at most 100 times, 100 ms apart (about 10 s of real time), reading only
        // lines from index from on; the code is everything after the line's last space. A log
        // shorter than from makes subList throw.
        for (int i = 0; i < 100; i++) {
            List<String> lines = serverLog();
            for (String line : lines.subList(from, lines.size())) {
                if (line.contains("SMS code for " + mobile + ": ")) {
                    return line.substring(line.lastIndexOf(' ') + 1);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no SMS code for " + mobile);
    }

    private static void waitForToast(AppDriver driver, String text) throws InterruptedException {
        waitUntil(driver, () -> text.equals(ShadowToast.getTextOfLatestToast()));
        // waitUntil never fails by itself, so this assertion reports a wrong or missing toast.
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Lets the app run until the condition holds, 10 s at most. */
    private static void waitUntil(AppDriver driver, BooleanSupplier condition) throws InterruptedException {
        // At most 100 runs of 100 ms, 10 s of app time; it returns without failing if the
        // condition never holds.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            driver.run(100);
        }
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        // Clearing toasts first means any toast seen after the click came from it.
        ShadowToast.reset();
        a.findViewById(id).performClick();
    }
}
