package com.android.app.ui.activity;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.android.AppDriver;
import com.android.app.global.UrlData;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.fragment.ContactsFragment;
import com.android.app.ui.fragment.MessageFragment;
import com.android.app.ui.fragment.MyFragment;
import com.android.app.ui.fragment.RemindFragment;
import com.android.app.ui.fragment.WorkbenchListGridlayoutFragment;
import com.android.util.MyPreference;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app's start: guide pages on a first start, HomeActivity and its tabs with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesThroughGuidePagesToLogin() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        Activity guide = driver.followTo(DemonstrateActivity.class, 10000);
        guide.findViewById(R.id.enter_btn).performClick();
        Activity login = driver.followTo(LoginActivity.class, 10000);
        assertTrue(login.findViewById(R.id.login_btn).isShown());
    }

    @Test
    public void storedLoginReachesHomeAndEachTabShowsItsFragment() throws Exception {
        MyPreference pref = new MyPreference(RuntimeEnvironment.getApplication());
        pref.write("isAccess", true);
        pref.write("versionName", Utils.getVersionName(RuntimeEnvironment.getApplication()));
        Map<String, String> user = new HashMap<>();
        user.put("userId", "u-1001");
        user.put("memberId", "m101");
        user.put("corpId", "c1");
        user.put("check", "true");
        UserInfoManager.getInstance().reSetUserInfo(RuntimeEnvironment.getApplication(), user);

        AppDriver driver = new AppDriver();
        // an earlier run of the app has fetched the api-config
        while (UrlData.getUrlData().isEmpty()) {
            driver.run(200);
        }
        driver.launch();
        HomeActivity home = driver.followTo(HomeActivity.class, 20000);
        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.Radio);
        Class<?>[] expected = {MessageFragment.class, WorkbenchListGridlayoutFragment.class,
                ContactsFragment.class, RemindFragment.class, MyFragment.class};
        assertEquals(expected.length, tabs.getChildCount());
        for (int i = expected.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            driver.run(500);
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.f_center_content);
            assertEquals(expected[i], shown.getClass());
        }
    }
}
