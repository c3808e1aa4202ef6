/*
 * A test harness that acts as the Android system under Robolectric. It keeps its own stack of
 * ActivityControllers, starts the launcher activity, and whenever the app starts another activity
 * it builds that one after pausing and stopping the one it covers. run advances the main looper in
 * step with wall-clock time so results posted from other threads are handled. follow and followTo
 * poll the application's queue of started activities between runs. back pops the top screen and
 * passes its result down.
 */
package com.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.framework.manager.BaseManager;
import com.android.util.MyPreference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a device would: starts the launcher that the manifest names, lets the main
 * looper run in real time (the HTTP answers come from the stubs on other threads), and builds each
 * activity the app starts, pausing the one it covers.
 */
public class AppDriver {

    /**
     * Controllers in start order; the last one is the visible activity.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();

    /**
     * A new process: the service registry is static and outlives Robolectric's application between
     * tests, so the preferences service it caches is made again for this application.
     */
    public AppDriver() {
        BaseManager.addService(new MyPreference(RuntimeEnvironment.getApplication()));
    }

    /** Starts the manifest's launcher activity. */
    public Activity launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The intent for the manifest's MAIN/LAUNCHER activity.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        return show(intent);
    }

    /** Builds and shows the activity an intent names, as the system would after startActivity. */
    @SuppressWarnings("unchecked")
    public Activity show(Intent intent) throws Exception {
        // The class is loaded from the intent's explicit component; an intent without a component
        // fails here.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
            // The covered activity is paused and stopped as the system would do. It stays on the
            // stack unless it is finishing; a finishing one is destroyed and dropped so that back
            // never returns to it.
            top.pause().stop();
            if (top.get().isFinishing()) {
                top.destroy();
                stack.remove(top);
            }
        }
        // setup runs create, start, postCreate, resume and visible in order.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(c);
        return c.get();
    }

    /** Closes the finished top screen and brings back the one below with its result, as the system does. */
    public Activity back() {
        // Needs at least two entries, or get(-1) throws.
        ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        ShadowActivity finished = shadowOf(top.get());
        top.pause().stop().destroy();
        below.restart();
        // A result is delivered only if the finished activity set one; its starting intent is
        // passed along to match the request.
        if (finished.getResultIntent() != null || finished.getResultCode() != 0) {
            shadowOf(below.get()).receiveResult(top.get().getIntent(), finished.getResultCode(), finished.getResultIntent());
        }
        // Resumed after the result, in the same order as the system, where onActivityResult comes
        // before onResume.
        below.resume();
        return below.get();
    }

    /** Lets the main looper run in real time for the given milliseconds. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Sleeping gives the stub threads real time. The looper clock then moves by the same
            // 20 ms, so scheduled messages run roughly on time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // A final idle runs anything that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs until the app starts an activity (shown, and returned), or null after the timeout. */
    public Activity follow(long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Robolectric records every startActivity call; each poll takes the next one off that
            // queue.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents without an explicit component are taken off the queue and skipped.
            if (next != null && next.getComponent() != null) {
                return show(next);
            }
            run(20);
        }
        return null;
    }

    /** Runs until the app starts an activity of the given class, showing each one on the way. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T followTo(Class<T> cls, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        Activity a;
        // Each activity passed on the way is shown and stays on the stack. Once the remaining time
        // is used up, follow returns null and the loop ends in the AssertionError.
        while ((a = follow(end - System.currentTimeMillis())) != null) {
            if (cls.isInstance(a)) {
                return (T) a;
            }
        }
        throw new AssertionError("no " + cls.getSimpleName() + " started");
    }

    /** The texts a screen shows, in view order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A hidden view is skipped together with all its children.
        if (!v.isShown()) {
            return;
        }
        // Depth first, with each parent before its children, so the list follows the view tree.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
