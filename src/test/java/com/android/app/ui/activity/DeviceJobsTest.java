/*
 * Drives the app through Robolectric and an AppDriver to check device-facing jobs: scanning a QR
 * code from the room list, downloading a file and then opening, listing and deleting it,
 * cancelling a download or asking for a missing file, the caller overlay when a known colleague
 * rings, and the forced logout. Each test builds its own AppDriver, usually signs in through
 * MeJobsTest.login, then advances the app with driver.run and follows started screens with
 * followTo or back. The static helpers zipText, api and smsCode reach the server's files, HTTP api
 * and log. qrFrame builds fake camera frames, and overlay picks the caller window out of the
 * shadowed window manager.
 */
package com.android.app.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.AppDriver;
import com.android.app.manager.UserInfoManager;
import com.android.app.service.AlertService;
import com.android.app.service.XmppConnectService;
import com.android.app.ui.fragment.FileHasDownFragment;
import com.android.app.ui.fragment.MeJobsTest;
import com.android.app.zxing.activity.CaptureActivity;
import com.android.custom.util.FileUtil;
import com.android.framework.util.IntentUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scanning a QR code, downloading a file, the caller overlay on an incoming call, the forced logout. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /** The text of the one file in a zip package. */
    public static String zipText(File file) throws Exception {
        // Only the first entry the zip enumerates is read, so an empty archive throws
        // NoSuchElementException; try-with-resources closes the zip either way.
        try (ZipFile zip = new ZipFile(file)) {
            return new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A form POST to the stubs' api, as another client would send it. */
    public static JSONObject api(String token, String key, String... pairs) throws Exception {
        StringBuilder form = new StringBuilder();
        // pairs alternate name, value; an odd count throws on pairs[i + 1]. Every pair, the first
        // too, gets a leading '&' and only values are URL-encoded, e.g. ("a","1","b","x y") gives
        // "&a=1&b=x+y".
        for (int i = 0; i < pairs.length; i += 2) {
            form.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/echat-system/api/" + key).openConnection();
        c.setDoOutput(true);
        // A null token is sent as an empty header rather than left out.
        c.setRequestProperty("ACCESSTOKEN", token == null ? "" : token);
        // setDoOutput(true) makes this a POST, and the body must be written before getInputStream
        // sends the request and reads the answer.
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        return JSON.parseObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The last SMS code the stubs sent to a mobile (they log it instead of sending it). */
    public static String smsCode(String mobile) throws Exception {
        // Keeps the last matching line of the whole log and takes its final six characters as the
        // code, so the code must end the line; with no match the result is null.
        return Files.readAllLines(Paths.get("stubs/run/server.log")).stream().filter(l -> l.contains("SMS code for " + mobile + ": "))
                .reduce((first, last) -> last).map(l -> l.substring(l.length() - 6)).orElse(null);
    }

    @Test
    public void scansAQrCodeFromTheRoomListAndOpensItsPage() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = MeJobsTest.login(driver, "13800000001", "111111", 0);
        // Lets the home screen settle before the add button is used.
        driver.run(1000);
        home.findViewById(R.id.add_group_contact).performClick();
        // The add button opens a popup window; the scan entry sits in its content view.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.scan_qrcode_layout).performClick();
        CaptureActivity capture = driver.followTo(CaptureActivity.class, 5000);

        // the preview surface comes up and the camera shows a frame holding a code
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // The fake surface never calls its callbacks itself; calling surfaceCreated on each one
        // runs the capture screen's surface setup before its camera field is read.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // a frame without a code: the scanner waits for the next one
        byte[] blank = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(blank, (byte) 200);
        // A flat grey frame holds no code, so the screen must stay open.
        shadowOf(camera).invokePreviewCallback(blank);
        driver.run(1000);
        assertFalse(capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(qrFrame("ums://business/b101", size.width, size.height));
        // Polls at most 50 times 100 ms, 5 s of app time, until the decoded frame finishes the
        // capture screen.
        for (int i = 0; i < 50 && !capture.isFinishing(); i++) {
            driver.run(100);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        // The result goes back to home, which is what starts the item page for the scanned
        // business id.
        assertEquals(home, driver.back());

        WorkDeskItemActivity page = driver.followTo(WorkDeskItemActivity.class, 5000);
        assertEquals("http://api.example/echat-system/page/app/b101",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    /** An NV21 camera frame: the code drawn in black on white in the luminance plane. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code is a square of the shorter side so it fits, e.g. 640x480 gives a 480x480 code.
        int side = Math.min(width, height);
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] frame = new byte[width * height * 3 / 2];
        // Filling everything with 128 leaves the chroma neutral; only then is the luminance plane
        // set to white.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, width * height, (byte) 255);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) {
                    // Dark modules become 0, shifted right by (width - side) / 2 to centre the
                    // square horizontally; for 640x480 that is 80 pixels, with the code
                    // top-aligned.
                    frame[y * width + x + (width - side) / 2] = 0;
                }
            }
        }
        return frame;
    }

    /** FileDownLoadActivity's intent: the file's URL as IntentUtil data. */
    private static Intent downloadIntent(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownLoadActivity.class);
        IntentUtil.setData(intent, url);
        return intent;
    }

    @Test
    public void downloadsAFileWithProgressOpensListsAndDeletesIt() throws Exception {
        String url = "http://api.example/echat-system/download/app-1.1.apk";
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.run(500);
        // The download screen starts on show; the 2 s run lets the transfer finish before its
        // views are checked.
        Activity download = driver.show(downloadIntent(url));
        driver.run(2000);
        assertTrue(download.findViewById(R.id.file_has_down).isShown());
        assertEquals(100, ((ProgressBar) download.findViewById(R.id.file_down_progress)).getProgress());
        assertEquals("app-1.1.apk", ((TextView) download.findViewById(R.id.file_name)).getText().toString());
        // The file is saved under FileUtil.CURRENT_PATH, in a folder named after the app, under
        // the name taken from the URL.
        File file = new File(FileUtil.CURRENT_PATH + "/" + download.getString(R.string.app_name) + "/app-1.1.apk");
        assertEquals("1.1", zipText(file));
        download.findViewById(R.id.open_file_btn).performClick();
        // The open button starts an ACTION_VIEW intent whose data path is the saved file.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(file.getPath(), open.getData().getPath());

        // the downloaded files' list, hosted in a screen, opens and deletes them
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FileHasDownFragment()).commit();
        driver.run(500);
        ListView list = (ListView) host.findViewById(R.id.file_down_list);
        // The count is taken before deleting so the drop of one can be checked; other files may be
        // listed, so the row is found by name, and an absent name runs past the end and throws.
        int rows = list.getAdapter().getCount();
        int at = 0;
        while (!"app-1.1.apk".equals(((Map<?, ?>) list.getAdapter().getItem(at)).get("name"))) {
            at++;
        }
        // getView with a null convertView builds a fresh row; the click, long click and delete all
        // act on this row.
        View row = list.getAdapter().getView(at, null, list);
        assertEquals("app-1.1.apk", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        list.performItemClick(row, at, at);
        assertEquals(file.getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getPath());
        // A long click reveals the row's delete button, checked below.
        list.getOnItemLongClickListener().onItemLongClick(list, row, at, at);
        assertEquals(View.VISIBLE, row.findViewById(R.id.file_del).getVisibility());
        row.findViewById(R.id.file_del).performClick();
        // The deletion gets 300 ms to remove the file and refresh the adapter.
        driver.run(300);
        assertFalse(file.exists());
        assertEquals(rows - 1, list.getAdapter().getCount());
    }

    @Test
    public void cancellingADownloadClosesTheScreenAndKeepsNoFile() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.run(500);
        Activity download = driver.show(downloadIntent("http://api.example/echat-system/download/app-1.0.apk"));
        download.findViewById(R.id.cancel_download).performClick();
        // Cancelling finishes the screen at once; the 1.5 s run lets any transfer still under way
        // wind down before the file is looked for.
        assertTrue(download.isFinishing());
        driver.run(1500);
        assertFalse(new File(FileUtil.CURRENT_PATH + "/" + download.getString(R.string.app_name) + "/app-1.0.apk").exists());

        // a file the server does not have: the screen says so and closes
        Activity missing = driver.show(downloadIntent("http://api.example/echat-system/download/none.zip"));
        driver.run(1500);
        // A name the server lacks ends in the http_exception toast and a closed screen.
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.http_exception), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void incomingCallFromAColleagueShowsTheOverlayUntilTheCallEnds() throws Exception {
        AppDriver driver = new AppDriver();
        MeJobsTest.login(driver, "13800000001", "111111", 0);
        // the system creates the service HomeActivity started
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!XmppConnectService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        // The service is built with the same intent and create() runs its onCreate; the call-state
        // checks below depend on that.
        ServiceController<XmppConnectService> service = Robolectric.buildService(XmppConnectService.class, started).create();
        TelephonyManager phone = (TelephonyManager) service.get().getSystemService(Context.TELEPHONY_SERVICE);
        WindowManager windows = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);

        // setCallState notifies registered phone-state listeners; a ringing colleague's number
        // brings up an overlay with name, department and position.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000002");
        View overlay = overlay(windows);
        assertEquals("姓名：李娜", ((TextView) overlay.findViewById(R.id.user_name)).getText().toString());
        assertEquals("部门：研发部", ((TextView) overlay.findViewById(R.id.department)).getText().toString());
        assertEquals("职位：研发经理", ((TextView) overlay.findViewById(R.id.user_position)).getText().toString());

        // Idle removes the overlay, and a number not in the contacts adds none.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(null, overlay(windows));
        // a number outside the contacts book shows nothing
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000000");
        assertEquals(null, overlay(windows));
        service.destroy();
    }

    /** The caller overlay among the windows on screen, or null. */
    private static View overlay(WindowManager windows) {
        View found = null;
        // A window counts as the overlay when it holds a phone_num view; a second such window
        // fails the test, so a duplicate overlay is caught.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.findViewById(R.id.phone_num) != null) {
                assertEquals(null, found);
                found = window;
            }
        }
        return found;
    }

    @Test
    public void forcedLogoutLeadsBackToTheLoginScreen() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = MeJobsTest.login(driver, "13800000001", "111111", 0);
        // setPackage keeps the broadcast inside the app's own package.
        home.sendBroadcast(new Intent("com.activity.forcelogout").setPackage(home.getPackageName()));
        AlertForceLogoutActivity alert = driver.followTo(AlertForceLogoutActivity.class, 5000);
        // The first stopped service must be AlertService.
        assertEquals(AlertService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // the back key does not leave this screen
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isFinishing());

        alert.findViewById(R.id.btn_logout).performClick();
        // Logging out reaches the login screen, finishes home and stores "false" as the check
        // flag.
        driver.followTo(LoginActivity.class, 5000);
        assertTrue(home.isFinishing());
        assertEquals("false", UserInfoManager.getInstance().getUserInfo().get("check"));
    }
}
