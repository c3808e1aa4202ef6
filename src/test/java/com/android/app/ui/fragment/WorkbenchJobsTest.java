/*
 * Drives the whole app through login and the home screen's second tab, then checks the workbench.
 * It checks which apps show, their order and icons, deleting and re-adding apps, and pulling down
 * to refresh with and without a reachable network. A second test opens one app and checks its web
 * page, the headers sent with it, how links, load errors and the reload bridge are handled, and
 * the page menu's copy and refresh. Every screen step goes through one AppDriver, and every wait
 * is a bounded loop of driver.run. The shared helpers are public and static and take the driver as
 * an argument, so they need no instance of this class.
 */
package com.android.app.ui.fragment;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.AppDriver;
import com.android.app.db.MyDataBase;
import com.android.app.global.UrlData;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.activity.LoginActivity;
import com.android.app.ui.activity.WorkDeskItemActivity;
import com.android.app.ui.activity.WorkbenchMoreItem;
import com.android.app.ui.view.RoundRectImageView;
import com.android.common.http.HttpConnection;
import com.android.util.MyPreference;
import com.jalravel.umsapp.aphone.appid1.R;

import org.apache.http.HttpHost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The workbench tab (李娜, corporation c1): apps by group, pull-down refresh, opening an app, adding and removing apps. */
@RunWith(RobolectricTestRunner.class)
public class WorkbenchJobsTest {

    /**
     * JUnit creates a new test-class instance for every test method, so each test starts its own
     * driver and its own app run.
     */
    private final AppDriver driver = new AppDriver();

    /** Logs in through the login screen from the app's start (guide pages seen before). */
    public static HomeActivity login(AppDriver driver, String mobile, String password) throws Exception {
        // This is written to preferences before launch() so the start already finds it. followTo
        // then waits up to 20 s for the login screen to come to the front.
        new MyPreference(RuntimeEnvironment.getApplication()).write("isAccess", true);
        driver.launch();
        LoginActivity login = driver.followTo(LoginActivity.class, 20000);
        ((EditText) login.findViewById(R.id.login_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The click logs in against the backend, so the wait for HomeActivity gets a longer limit,
        // 30 s, than the wait after launch.
        login.findViewById(R.id.login_btn).performClick();
        return driver.followTo(HomeActivity.class, 30000);
    }

    private HomeActivity openWorkbench() throws Exception {
        // On the next line, the second child of the Radio group is clicked to switch tabs.
        HomeActivity home = login(driver, "13800000002", "222222");
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(1).performClick();
        // The wait is for one app label, not for the tab itself, so the list has arrived from the
        // server before any test reads it.
        waitFor(home, "客户管理");
        return home;
    }

    /** Lets the app run until the condition holds, 10 s at most. */
    public static void until(AppDriver driver, BooleanSupplier condition) throws Exception {
        // Each pass runs the app for 100 ms, for at most 100 passes, so the limit is 10 s. The
        // loop stops early as soon as the condition holds, and returns silently if it never does,
        // which leaves the check to the caller.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            driver.run(100);
        }
    }

    /**
     * If the text has not appeared within until's 10 s, this fails and puts the screen's whole
     * text list in the message.
     */
    private void waitFor(Activity activity, String text) throws Exception {
        until(driver, () -> AppDriver.texts(activity).contains(text));
        assertTrue(text + " in " + AppDriver.texts(activity), AppDriver.texts(activity).contains(text));
    }

    /** The app cell showing the name, in the list's grids. */
    private static View cell(ListView list, String name) {
        // getChildCount covers only the rows currently laid out, so an app in a group scrolled out
        // of view is not found. Rows without a work_gridlayout are skipped by the grid != null
        // test.
        for (int i = 0; i < list.getChildCount(); i++) {
            GridLayout grid = list.getChildAt(i).findViewById(R.id.work_gridlayout);
            for (int j = 0; grid != null && j < grid.getChildCount(); j++) {
                TextView label = grid.getChildAt(j).findViewById(R.id.work_item_name);
                if (name.equals(label.getText().toString())) {
                    return grid.getChildAt(j);
                }
            }
        }
        // Returns null when no cell shows the name. Callers that chain findViewById on the result
        // then fail with a NullPointerException.
        return null;
    }

    /** The shown row of the list whose view id holds the text. */
    public static View shownRow(ListView list, int id, String text) {
        // Unlike cell, a missing row raises an AssertionError that names the text, so the failure
        // is readable.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(id);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not shown");
    }

    private static ListView list(Activity activity, int id) {
        // The id may name either a plain ListView or a PullToRefreshListView wrapper. For the
        // wrapper, the inner list from getRefreshableView is returned, because that list holds the
        // rows. Any other view type fails the cast.
        View v = activity.findViewById(id);
        return v instanceof ListView ? (ListView) v
                : ((com.android.framework.ui.view.pulltorefresh.PullToRefreshListView) v).getRefreshableView();
    }

    /** A backend call as a member's own client (token null: login, whose answer carries the token). */
    public static JSONObject call(String token, String key, String... params) throws Exception {
        // The URL is looked up under the key in the same UrlData table the app reads, so tests
        // reach the same backend.
        HttpURLConnection c = (HttpURLConnection) new URL((String) UrlData.getUrlData().get(key)).openConnection();
        // With output enabled, HttpURLConnection sends a POST once the body is written.
        c.setDoOutput(true);
        if (token != null) {
            c.setRequestProperty("ACCESSTOKEN", token);
        }
        StringBuilder body = new StringBuilder();
        // Parameters come as name/value pairs. For example, "loginId","a","password","b" becomes
        // loginId=a&password=b. Only the values are URL-encoded, in UTF-8. An odd count reads past
        // the end of the array and throws.
        for (int i = 0; i < params.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        // Reading the input stream sends the request and waits for the answer. A non-2xx status
        // throws an IOException here instead of giving a body to parse.
        JSONObject answer = JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // The ACCESSTOKEN response header goes into the answer under "token", or null when the
        // server sent none. session reads the token from there.
        answer.put("token", c.getHeaderField("ACCESSTOKEN"));
        return answer;
    }

    public static String session(String mobile, String password) throws Exception {
        // session logs in without a token and returns the token the answer carried. That token can
        // then be passed to call for later requests.
        return call(null, "api_0002", "loginId", mobile, "password", password).getString("token");
    }

    /** A finger drag across the view, in its coordinates, slow enough not to fling. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All event times are counted from one down time, so the gesture's speed comes from these
        // synthetic times, not from real time passing.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten moves, 100 ms apart, split the distance evenly. Dragging from y 50 to y 450 moves 40
        // px per step, about 400 px per second.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        // The up event lands on the end point, 1100 ms after the down event.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1100, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void workbenchShowsTheShownAppsByGroupAndKeepsLocalChoicesOnPullDown() throws Exception {
        HomeActivity home = openWorkbench();
        // texts lists the screen's texts in layout order, so comparing indexes checks the order
        // they are displayed in.
        List<String> texts = AppDriver.texts(home);
        // groups in the server's order, only the apps with status Y
        assertTrue(texts.toString(), texts.indexOf("日常办公") < texts.indexOf("公告"));
        assertTrue(texts.toString(), texts.indexOf("请假") < texts.indexOf("业务"));
        assertTrue(texts.toString(), texts.indexOf("业务") < texts.indexOf("客户管理"));
        // 报销 stays off the workbench here, yet it is listed later on the "more" screen.
        assertFalse(texts.contains("报销"));
        // each app shows its icon, loaded from the server in place of the placeholder, in a RoundRectImageView
        driver.run(1000);
        ListView list = list(home, R.id.workbench_list);
        ImageView icon = cell(list, "公告").findViewById(R.id.work_item_image);
        // The placeholder's intrinsic width is the reference: a drawable of a different width
        // shows the placeholder was replaced.
        int placeholderWidth = home.getResources().getDrawable(R.drawable.img_default).getIntrinsicWidth();
        assertTrue(icon instanceof RoundRectImageView && icon.getDrawable() instanceof BitmapDrawable
                && icon.getDrawable().getIntrinsicWidth() != placeholderWidth);

        // long press shows the delete badge; deleting hides the app here and moves it to "more"
        cell(list, "请假").performLongClick();
        // The long press on the line above reveals del_item. cell is looked up afresh, so the
        // click reaches the view shown after the press.
        cell(list, "请假").findViewById(R.id.del_item).performClick();
        assertEquals("请假已删除", ShadowToast.getTextOfLatestToast());
        // The app runs 300 ms after the toast so the list has dropped the app before the texts are
        // read again.
        driver.run(300);
        assertFalse(AppDriver.texts(home).contains("请假"));

        // pull-down asks the server again: its status Y does not bring the removed app back
        drag(home.findViewById(R.id.workbench_list), 100, 50, 100, 450);
        // The refresh header text must appear right after the drag, before the app runs. It must
        // be gone once the server's answer has been handled within 2 s.
        assertTrue(AppDriver.texts(home).contains("正在刷新…"));
        driver.run(2000);
        assertFalse(AppDriver.texts(home).contains("正在刷新…"));
        assertTrue(AppDriver.texts(home).contains("公告"));
        assertFalse(AppDriver.texts(home).contains("请假"));
        // with no network (the app's requests reach nothing) the pull-down ends as well, and the apps stay
        HttpParams net = ((DefaultHttpClient) ReflectionHelpers.getField(HttpConnection.getHttpConnection(), "client")).getParams();
        net.setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", 9));
        try {
            drag(home.findViewById(R.id.workbench_list), 100, 50, 100, 450);
            driver.run(3000);
            assertFalse(AppDriver.texts(home).contains("正在刷新…"));
            assertTrue(AppDriver.texts(home).contains("公告"));
        } finally {
            // Removing the proxy in finally lets the rest of the test reach the server again, even
            // when an assertion above fails.
            net.removeParameter(ConnRoutePNames.DEFAULT_PROXY);
        }

        // "more" lists the hidden apps; adding one brings it back on the workbench
        home.findViewById(R.id.add_work_item).performClick();
        WorkbenchMoreItem more = driver.followTo(WorkbenchMoreItem.class, 5000);
        waitFor(more, "请假");
        assertTrue(AppDriver.texts(more).contains("报销"));
        ListView moreList = list(more, R.id.workbench_morelist);
        // As on the workbench, a long press first reveals the cell's button, here add_item.
        cell(moreList, "报销").performLongClick();
        cell(moreList, "报销").findViewById(R.id.add_item).performClick();
        assertEquals("报销已添加", ShadowToast.getTextOfLatestToast());
        driver.run(300);
        // The added app leaves this list straight away.
        assertFalse(AppDriver.texts(more).contains("报销"));
        // the list is read again each time the screen comes back: 请假, meanwhile shown again, leaves it
        MyDataBase.getInstance(more).updateWorkbenchItemToY("b102");
        // Opening an app and then finishing its page makes the "more" screen stop and later
        // resume.
        cell(moreList, "请假").performClick();
        driver.followTo(WorkDeskItemActivity.class, 5000).finish();
        // back() returns the activity in front after the finish. The 500 ms run gives the resumed
        // screen time to read the list again.
        assertEquals(more, driver.back());
        driver.run(500);
        assertFalse(AppDriver.texts(more).contains("请假"));
        // Leaving "more" must bring back the workbench showing 报销, so the workbench also picks up
        // a choice made on the other screen.
        more.findViewById(R.id.title_back).performClick();
        assertEquals(home, driver.back());
        waitFor(home, "报销");
    }

    @Test
    public void openingAnAppLoadsItsPageWithTheAppHeadersAndHandlesLinks() throws Exception {
        HomeActivity home = openWorkbench();
        cell(list(home, R.id.workbench_list), "公告").performClick();
        // The detail screen's title must show the app name that was clicked.
        WorkDeskItemActivity desk = driver.followTo(WorkDeskItemActivity.class, 5000);
        assertEquals("公告", ((TextView) desk.findViewById(R.id.workbench_detail_title)).getText().toString());
        WebView web = desk.findViewById(R.id.webView);
        ShadowWebView shadowWeb = shadowOf(web);
        String url = shadowWeb.getLastLoadedUrl();
        Map<String, String> headers = shadowWeb.getLastAdditionalHttpHeaders();
        // Only the end of the URL is checked, so the test does not depend on the server's host.
        assertTrue(url, url.endsWith("/page/app/b101"));
        // the server serves the app's page to these headers: it knows the member
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            page.setRequestProperty(h.getKey(), h.getValue());
        }
        try (InputStream in = page.getInputStream()) {
            String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html, html.contains("<h1>公告</h1>") && html.contains("李娜"));
        }

        // tel: dials, sms: opens the messaging screen, other links load with the headers
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "tel:13800000003");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000003", dial.getDataString());
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "sms:13800000004");
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("13800000004", sms.getStringExtra("address"));
        // An ordinary link is loaded by the client itself, with the same ACCESSTOKEN header,
        // instead of being left to the WebView.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, url + "?page=2");
        assertEquals(url + "?page=2", shadowWeb.getLastLoadedUrl());
        assertEquals(headers.get("ACCESSTOKEN"), shadowWeb.getLastAdditionalHttpHeaders().get("ACCESSTOKEN"));

        // a failed load shows the delay page, whose button (JavaScript, on its own thread) reloads
        // the page with the headers, on the main thread
        shadowWeb.getWebViewClient().onReceivedError(web, -2, "net", url);
        String delay = "file:///android_asset/web_delay.html";
        assertEquals(delay, shadowWeb.getLastLoadedUrl());
        // The object registered as "reload" is the WorkDeskItemActivity itself, which the cast on
        // the thread below relies on. Its reloadURL needs @JavascriptInterface, because the
        // WebView lets pages call only annotated methods.
        Object bridge = shadowWeb.getJavascriptInterface("reload");
        assertTrue(bridge.getClass().getMethod("reloadURL").isAnnotationPresent(JavascriptInterface.class));
        // A separate thread calls reloadURL, the way the JavaScript bridge does.
        Thread js = new Thread(() -> ((WorkDeskItemActivity) bridge).reloadURL());
        js.start();
        js.join();
        // Right after join, the delay page is still the last load, so the reload was queued rather
        // than done on the calling thread. Running the main looper for 200 ms then performs it.
        assertEquals(delay, shadowWeb.getLastLoadedUrl());
        driver.run(200);
        assertEquals(url, shadowWeb.getLastLoadedUrl());
        assertEquals(headers.get("ACCESSTOKEN"), shadowWeb.getLastAdditionalHttpHeaders().get("ACCESSTOKEN"));

        // "more": copy the link, refresh
        desk.findViewById(R.id.title_more).performClick();
        driver.run(300);
        // title_more opens a dialog with copy and refresh buttons. Copying puts the current URL on
        // the clipboard.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_browser_link).performClick();
        ClipboardManager clipboard = (ClipboardManager) desk.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("链接已复制", ShadowToast.getTextOfLatestToast());
        // A blank page is loaded first so the check has meaning: the refresh must load the app's
        // URL again, not whatever page is current.
        web.loadUrl("about:blank");
        desk.findViewById(R.id.title_more).performClick();
        driver.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_browser_refresh).performClick();
        assertEquals(url, shadowWeb.getLastLoadedUrl());
    }
}
