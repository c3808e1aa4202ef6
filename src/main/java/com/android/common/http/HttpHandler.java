/*
 * Android Handler that also implements IHttpListener, leaving both listener callbacks empty and
 * passing messages to the default Handler behaviour.
 */
package com.android.common.http;

import android.os.Handler;
import android.os.Message;

public class HttpHandler extends Handler implements IHttpListener {

    @Override
    public void onHttpRequest() {
    }

    @Override
    public void handleMessage(Message localMessage) {
        super.handleMessage(localMessage);
    }

    @Override
    public void onHttpResponse(BaseUserTask task) {
    }
}
