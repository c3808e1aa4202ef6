/*
 * Routes XMPP debug text to MyLog.d so that all such output passes through one call.
 */
package com.android.app.manager.xmpp;

import com.android.util.MyLog;

/**
 * xmpp 调试输出
 */
public class XMPPUtil {

    public static void print(String msg) {
        MyLog.d(msg);
    }
}
