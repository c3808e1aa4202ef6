/*
 * Drives the app from a cold launch through Robolectric. The first test walks the guide screen,
 * logs in with a phone number and password, then launches again and expects HomeActivity directly.
 * There it clicks each of the five radio tabs and checks which fragment fills the centre
 * container. The second test builds the splash and guide screens on their own, backs out of each
 * and destroys it, then lets the main looper run twenty seconds. Any start those screens had
 * queued would then show up as a started activity.
 */
package com.android.app.ui.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.AppDriver;
import com.android.app.ui.fragment.ContactsFragment;
import com.android.app.ui.fragment.MessageFragment;
import com.android.app.ui.fragment.MyFragment;
import com.android.app.ui.fragment.RemindFragment;
import com.android.app.ui.fragment.WorkbenchListGridlayoutFragment;
import com.jalravel.umsapp.aphone.appid1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: guide pages on a first start, HomeActivity and its tabs with a stored login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartGoesThroughGuideAndLoginThenNextStartShowsHomeTabs() throws Exception {
        AppDriver driver = new AppDriver();
        driver.launch();
        driver.followTo(DemonstrateActivity.class, 10000).findViewById(R.id.enter_btn).performClick();
        LoginActivity login = driver.followTo(LoginActivity.class, 10000);
        ((EditText) login.findViewById(R.id.login_phone_num)).setText("13800000004");
        ((EditText) login.findViewById(R.id.login_password)).setText("444444");
        login.findViewById(R.id.login_btn).performClick();
        // The 30-second bound covers the login round trip before the home screen is expected.
        driver.followTo(HomeActivity.class, 30000);

        // the next start finds the stored, checked login
        driver.launch();
        HomeActivity home = driver.followTo(HomeActivity.class, 20000);
        ViewGroup tabs = (ViewGroup) home.findViewById(R.id.Radio);
        Class<?>[] expected = {MessageFragment.class, WorkbenchListGridlayoutFragment.class,
                ContactsFragment.class, RemindFragment.class, MyFragment.class};
        assertEquals(expected.length, tabs.getChildCount());
        // Tabs are clicked from last to first, so the first click moves away from whatever tab the
        // home screen opened on. Child i of the Radio group must match expected[i], so a
        // reordering of either breaks the assertion.
        for (int i = expected.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            // The half second of driver time lets the tab's fragment transaction run before the
            // container is queried; otherwise the previous tab's fragment could still be found.
            driver.run(500);
            Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.f_center_content);
            assertEquals(expected[i], shown.getClass());
        }
    }

    @Test
    public void leavingTheSplashOrTheGuidePagesWithBackOpensNothingLater() throws Exception {
        new AppDriver();
        for (Class<? extends Activity> screen : List.of(InitActivity.class, DemonstrateActivity.class)) {
            ActivityController<? extends Activity> shown = Robolectric.buildActivity(screen).setup();
            shown.get().onBackPressed();
            // The screen is taken through pause, stop and destroy, as the system does after back,
            // so work it left scheduled must not outlive it.
            shown.pause().stop().destroy();
            // the splash's wait, the guide pages' turns to their end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            // getNextStartedActivity removes what it returns, so a null here means nothing was
            // started since the last check, neither by the back press nor by the 20 seconds of
            // queued work.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
