/*
 * Tests the "me" tab. Each test logs in from a fresh launch through the static login helper, which
 * other test classes also call, and then selects the fifth tab with meTab. The tests drive real
 * screens against the app's server. They check its side effects either through direct API calls
 * (helpers from DeviceJobsTest) or through serverLogCount, which counts matching lines in the
 * server's request log. Tests that change server state, such as stars, passwords or URL settings,
 * set it up or restore it themselves, so the tests can run in any order.
 */
package com.android.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.AppDriver;
import com.android.app.db.ContactsDB;
import com.android.app.global.UrlData;
import com.android.app.manager.UrlDataManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.service.AlertService;
import com.android.app.service.XmppConnectService;
import com.android.app.ui.activity.ChangePasswordActivity;
import com.android.app.ui.activity.CheckUpgradeActivity;
import com.android.app.ui.activity.CropImageActivity;
import com.android.app.ui.activity.HomeActivity;
import com.android.app.ui.activity.LoginActivity;
import com.android.app.ui.activity.SelectCorporationActivity;
import com.android.app.ui.activity.WorkDeskItemActivity;
import com.android.common.http.HttpConfig;
import com.android.custom.MyManager;
import com.android.framework.ui.view.pulltorefresh.PullToRefreshListView;
import com.android.util.MapUtil;
import com.android.util.MyPreference;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.android.app.ui.activity.DeviceJobsTest.api;
import static com.android.app.ui.activity.DeviceJobsTest.smsCode;
import static com.android.app.ui.activity.DeviceJobsTest.zipText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "me" tab: name and avatar, avatar change, password, update check, contacts, corporation, share, logout. */
@RunWith(RobolectricTestRunner.class)
public class MeJobsTest {

    /** The gallery, asked for a picture no longer there: its query finds no row. */
    public static class NoPicture extends ContactsJobsTest.PhoneBook {
        /**
         * Inherits PhoneBook's other methods; only the query changes, to a cursor with the
         * requested columns and no rows.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return new MatrixCursor(projection);
        }
    }

    /** From the app's start: password login, the corporation at corpIndex when there are several, home. */
    public static HomeActivity login(AppDriver driver, String mobile, String password, int corpIndex) throws Exception {
        // These preferences are written before launch, and LoginActivity is then expected rather
        // than the guide screens that StartTest's first start goes through.
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        pref.write("isAccess", true);
        pref.write("versionName", Utils.getVersionName(RuntimeEnvironment.getApplication()));
        driver.launch();
        Activity login = driver.followTo(LoginActivity.class, 15000);
        ((EditText) login.findViewById(R.id.login_phone_num)).setText(mobile);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_btn).performClick();
        // follow takes whatever screen comes next: HomeActivity when the account has a single
        // corporation, the selector when it has several.
        Activity next = driver.follow(15000);
        if (next instanceof SelectCorporationActivity) {
            driver.run(500);
            ListView corps = ((PullToRefreshListView) next.findViewById(R.id.corporation_list)).getRefreshableView();
            // The pull-to-refresh list has a header at position 0, so corporation n sits at
            // position n + 1. For example, corpIndex 0 clicks position 1, and the later click at
            // position 2 selects c2.
            corps.performItemClick(null, corpIndex + 1, 0);
            next = driver.followTo(HomeActivity.class, 15000);
        }
        // Throws ClassCastException if login led anywhere other than HomeActivity.
        return (HomeActivity) next;
    }

    static MyFragment meTab(AppDriver driver, HomeActivity home) throws Exception {
        ((ViewGroup) home.findViewById(R.id.Radio)).getChildAt(4).performClick();
        driver.run(1500);
        return (MyFragment) home.getSupportFragmentManager().findFragmentById(R.id.f_center_content);
    }

    /** How many lines of the stubs' log (one a request) hold a text. */
    public static long serverLogCount(String text) throws Exception {
        // Every line containing the text is counted, so callers end it with a space; a longer path
        // with the same prefix then does not count. The path is relative to the working directory.
        return Files.readAllLines(Paths.get("stubs/run/server.log")).stream().filter(l -> l.contains(text)).count();
    }

    @Test
    public void meTabShowsNameAndUploadsAPictureAsAvatar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver driver = new AppDriver();
        HomeActivity home = login(driver, "13800000001", "111111", 0);
        MyFragment me = meTab(driver, home);
        assertEquals("张伟", ((TextView) me.getView().findViewById(R.id.user_name)).getText().toString());

        // the gallery: the app asks for a picture, the picker answers with the picture's file
        me.getView().findViewById(R.id.user_head).performClick();
        driver.run(300);
        // The latest dialog is the avatar chooser opened by the tap above.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
        driver.run(300);
        ShadowActivity shadowHome = shadowOf(home);
        // The recorded start carries the request code, and handing the same intent back to
        // receiveResult delivers the result under that code.
        Intent pick = shadowHome.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // (first with a picture the gallery no longer has: its query finds no row, nothing is cropped)
        Robolectric.setupContentProvider(NoPicture.class, "media");
        shadowHome.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertEquals(home.getString(R.string.not_found_pic), ShadowToast.getTextOfLatestToast());
        File picture = new File(home.getCacheDir(), "picture.png");
        // A 360 x 240 picture, so the square crop described below is 240 x 240.
        Bitmap bitmap = Bitmap.createBitmap(360, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowHome.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        CropImageActivity crop = driver.followTo(CropImageActivity.class, 5000);
        crop.findViewById(R.id.gl_modify_avatar_save).performClick();
        assertTrue(crop.isFinishing());
        // driver.back closes the finished crop screen and returns the screen below, which must be
        // home.
        assertEquals(home, driver.back());
        // 3 seconds covers the upload and the toast that confirms it.
        driver.run(3000);
        assertEquals(home.getString(R.string.submit_succeed), ShadowToast.getTextOfLatestToast());
        // the app keeps the avatar URL the server now gives for this member
        String avatar = MapUtil.getString(ContactsDB.getInstance(home).selectContactBymemberId("m101"), "avatar");
        assertTrue(avatar, avatar.startsWith("http://api.example/echat-system/files/"));
        // the 240 x 240 crop is decoded for the upload at no more than 128 x 128 pixels
        assertEquals(120, ImageIO.read(new URL(avatar)).getWidth());
    }

    @Test
    public void changesPasswordWithAnSmsCode() throws Exception {
        // this test's own account: the member 13800000006 of c2, registered (or reset) to 666666
        String mobile = "13800000006";
        // Requests an SMS code, then tries to register with it. A non-zero errcode, as for an
        // account that already exists, leads to a reset to the same password. A run that left the
        // password at abc12345 is therefore put back to 666666.
        api(null, "api_0006", "mobile", mobile);
        if (!"0".equals(api(null, "api_0001", "mobile", mobile, "password", "666666", "smsCode", smsCode(mobile)).getString("errcode"))) {
            api(null, "api_0011", "mobile", mobile, "password", "666666", "smsCode", smsCode(mobile));
        }
        AppDriver driver = new AppDriver();
        HomeActivity home = login(driver, mobile, "666666", 0);
        meTab(driver, home).getView().findViewById(R.id.reset_password).performClick();
        ChangePasswordActivity change = driver.followTo(ChangePasswordActivity.class, 5000);
        assertEquals(mobile, ((TextView) change.findViewById(R.id.userphone)).getText().toString());
        change.findViewById(R.id.get_sms_code).performClick();
        driver.run(1500);
        ((EditText) change.findViewById(R.id.sms_code)).setText(smsCode(mobile));
        change.findViewById(R.id.next_step).performClick();
        driver.run(1500);
        assertTrue(change.findViewById(R.id.set_password_layout).isShown());

        // the length rule is checked before anything is sent
        ((EditText) change.findViewById(R.id.input_password)).setText("12345");
        change.findViewById(R.id.next_step).performClick();
        // No driver time passes before this check, so the toast comes from the local rule and no
        // request was needed.
        assertEquals(change.getString(R.string.rule_password), ShadowToast.getTextOfLatestToast());
        ((EditText) change.findViewById(R.id.input_password)).setText("abc12345");
        change.findViewById(R.id.next_step).performClick();
        driver.run(1500);
        assertEquals(change.getString(R.string.reset_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());
        // A password login through the API with the new password succeeds, so the change reached
        // the server.
        assertEquals("0", api(null, "api_0002", "loginId", mobile, "password", "abc12345").getString("errcode"));
    }

    @Test
    public void checksForAnUpdateDownloadsItAndAsksToInstall() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppDriver driver = new AppDriver();
        HomeActivity home = login(driver, "13800000001", "111111", 0);
        meTab(driver, home).getView().findViewById(R.id.check_update).performClick();
        CheckUpgradeActivity check = driver.followTo(CheckUpgradeActivity.class, 5000);
        // with the latest version installed there is nothing to offer
        PackageInfo installed = shadowOf(home.getPackageManager()).getInternalMutablePackageInfo(home.getPackageName());
        // 1.1 is the version the server offers, as the downloaded file's name and contents show
        // below.
        installed.versionName = "1.1";
        check.findViewById(R.id.upgrade_check_btn).performClick();
        driver.run(1500);
        assertEquals(check.getString(R.string.is_new_version), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        installed.versionName = "1.0";
        File apkDir = MyManager.getDirData().getDir("update_apk/");
        // Registering statistics for the download directory lets the app's free-space check there
        // succeed.
        ShadowStatFs.registerStats(apkDir, 10000, 9000, 9000);
        check.findViewById(R.id.upgrade_check_btn).performClick();
        driver.run(1500);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(check.getString(R.string.newUpdateAvailable), shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.run(3000);
        // Progress at 100 after 3 seconds means the download completed before the install intent
        // was sent.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(apkDir, "app-1.1.apk").getPath(), install.getData().getPath());
        // zipText reads the version text packed inside the downloaded archive.
        assertEquals("1.1", zipText(new File(install.getData().getPath())));
    }

    @Test
    public void downloadsContactsAgainOpensTheSharePageAndSwitchesCorporation() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = login(driver, "13800000001", "111111", 0);
        MyFragment me = meTab(driver, home);

        // the contacts change on the server: the user stars the front desk on another device
        String token = HttpConfig.getHeaderMap().get("ACCESSTOKEN");
        String before = UserInfoManager.getInstance().getUserInfo().get("c1_m101");
        // Removing and then adding the star changes the server's contacts whatever the star's
        // state was before.
        api(token, "api_0018", "contactId", "k-c1-desk");
        api(token, "api_0017", "contactId", "k-c1-desk");
        // the first download fails (the contacts address answers with an error): the new version is not kept
        Map<String, Object> config = new HashMap<>(UrlData.getUrlData());
        // put returns the old address, kept in contacts so it can be restored after the failing
        // download.
        String contacts = (String) config.put("api_0014", config.get("api_0014") + "-gone");
        // reSetUrlInfo makes the app use the broken address on its next contacts download.
        UrlDataManager.getInstance().reSetUrlInfo(home, config);
        me.getView().findViewById(R.id.contact_upgrade).performClick();
        driver.run(3000);
        // After the failed download the stored contacts version under c1_m101 is unchanged.
        assertEquals(before, UserInfoManager.getInstance().getUserInfo().get("c1_m101"));
        config.put("api_0014", contacts);
        UrlDataManager.getInstance().reSetUrlInfo(home, config);
        me.getView().findViewById(R.id.contact_upgrade).performClick();
        driver.run(3000);
        // The progress dialog of the download is closed once it finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // api_0013 gives the server's current contacts version for c1, which must now be the one
        // the app stored.
        String version = api(token, "api_0013", "corpId", "c1").getString("version");
        assertFalse(version.equals(before));
        assertEquals(version, UserInfoManager.getInstance().getUserInfo().get("c1_m101"));
        assertTrue(ContactsDB.getInstance(home).isCollect("k-c1-desk"));
        // Removes the star again, restoring the server's contacts for other tests.
        api(token, "api_0018", "contactId", "k-c1-desk");

        me.getView().findViewById(R.id.share_qrcode).performClick();
        WorkDeskItemActivity share = driver.followTo(WorkDeskItemActivity.class, 5000);
        assertEquals("http://api.example/echat-system/page/share",
                shadowOf((WebView) share.findViewById(R.id.webView)).getLastLoadedUrl());

        me.getView().findViewById(R.id.change_corporation).performClick();
        SelectCorporationActivity select = driver.followTo(SelectCorporationActivity.class, 5000);
        driver.run(1500);
        ((PullToRefreshListView) select.findViewById(R.id.corporation_list)).getRefreshableView().performItemClick(null, 2, 0);
        HomeActivity home2 = driver.followTo(HomeActivity.class, 15000);
        assertEquals("c2", UserInfoManager.getInstance().getUserInfo().get("corpId"));
        assertEquals("m201", UserInfoManager.getInstance().getUserInfo().get("memberId"));
        // A member of c2 is found in the contacts database, so switching also downloaded c2's
        // contacts.
        assertEquals("陈静", MapUtil.getString(ContactsDB.getInstance(home2).selectContactBymemberId("m202"), "name"));
    }

    @Test
    public void logsOutToTheLoginScreenAndStopsTheServices() throws Exception {
        AppDriver driver = new AppDriver();
        HomeActivity home = login(driver, "13800000001", "111111", 0);
        String token = HttpConfig.getHeaderMap().get("ACCESSTOKEN");
        // The token works before logout, so the 4011 at the end comes from the logout itself.
        assertEquals("0", api(token, "api_0016", "memberId", "m101").getString("errcode"));
        meTab(driver, home).getView().findViewById(R.id.logout_btn).performClick();
        driver.followTo(LoginActivity.class, 5000);
        driver.run(1500);
        assertTrue(home.isFinishing());
        // The stored check flag is set to false, so the next start does not count as a stored,
        // checked login.
        assertEquals("false", UserInfoManager.getInstance().getUserInfo().get("check"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Stopped services are taken off in the order they stopped: AlertService first, then
        // XmppConnectService.
        assertEquals(AlertService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        assertEquals(XmppConnectService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // the server has ended the session: the token no longer works
        assertEquals("4011", api(token, "api_0016", "memberId", "m101").getString("errcode"));
    }
}
