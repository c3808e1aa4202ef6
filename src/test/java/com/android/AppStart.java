/*
 * Runs the app end to end as one test. It launches the app, lets each screen settle for 1.5
 * seconds, prints the screen's class and visible texts, then waits for the next started activity
 * until the deadline.
 */
package com.android;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (README): runs the app from its launcher under Robolectric against the stubs,
 * following each activity it starts and printing its name and the texts it shows. Runs for
 * -Drun.seconds (default 30).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        // Long.getLong reads the system property in seconds, 30 if it is not set.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 30);
        Activity a = driver.launch();
        while (a != null) {
            driver.run(1500);
            System.out.println("== " + a.getClass().getName() + "\n" + AppDriver.texts(a));
            // After the deadline the remaining time is negative, so follow returns null at once
            // and the loop ends.
            a = driver.follow(end - System.currentTimeMillis());
        }
    }
}
