/*
 * A lazily created process-wide singleton keeps the list of live activities. Activities add and
 * remove themselves, and finishAll closes them all at once.
 */
package com.android.util;

import android.app.Activity;

import java.util.Stack;

/**
 * 运行中的Activity。BaseActivity在onCreate中加入、在onDestroy中移除。
 */
public class ActivityStack
{
    private static ActivityStack instance;

    private Stack<Activity> activityStack = new Stack<Activity>();

    private ActivityStack()
    {
    }

    /**
     * synchronized so that two first calls cannot create two instances.
     */
    public static synchronized ActivityStack getInstance()
    {
        if (instance == null)
        {
            instance = new ActivityStack();
        }
        return instance;
    }

    public void addActivity(Activity activity)
    {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity)
    {
        // Removes the first equal entry; an activity that is not in the list is ignored.
        activityStack.remove(activity);
    }

    /**
     * The stack itself; callers iterate over a clone when they remove entries.
     */
    public Stack<Activity> getAllActivity()
    {
        return activityStack;
    }

    /**
     * Finishes every activity and empties the stack.
     */
    public void finishAll()
    {
        // Activities already finishing are skipped so finish is not called on them twice. The list
        // is cleared right away rather than waiting for each removeActivity.
        for (Activity activity : activityStack)
        {
            if (!activity.isFinishing())
            {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
