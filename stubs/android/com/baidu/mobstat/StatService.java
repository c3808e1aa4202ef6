package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the usage-statistics SDK (no statistics service can be had here): only the members
 * the app calls, recording nothing.
 */
public class StatService {

    /**
     * Empty; Baidu's version starts page-duration timing.
     */
    public static void onResume(Context context) {
    }

    public static void onResume(Fragment fragment) {
    }
}
