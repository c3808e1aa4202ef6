package cn.jpush.android.api;

import android.content.Context;

/**
 * Stand-in for the push service's client (no push service can be had here): only the members the
 * app calls, and none of them does anything. Pushes reach the app over XMPP instead.
 */
public class JPushInterface {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /**
     * Empty; JPush's version restarts a push service stopped by stopPush.
     */
    public static void resumePush(Context context) {
    }

    public static void stopPush(Context context) {
    }

    /** The service would bind the alias to this device; the stand-in binds nothing and does not answer. */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
    }
}
