package wd.android.framework;

/**
 * The framework library's R class: its resources were merged into the app's, so its only field
 * used here names the app's own string.
 */
public final class R {
    public static final class string {
        public static final int app_name = com.jalravel.umsapp.aphone.appid1.R.string.app_name;
    }
}
