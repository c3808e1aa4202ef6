/*
 * Listens for connectivity broadcasts and drives one XmppConnectService. When the active network
 * is connected, it asks the service to reconnect if needed. Otherwise it has the service broadcast
 * the disconnected state. The service is fixed at construction, so each receiver serves exactly
 * one service instance.
 */
package com.android.app.manager.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.app.service.XmppConnectService;

/**
 * 网络状态广播：网络恢复时让服务重连，断开时通知连接已断
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private XmppConnectService xmppConnectService;

    public ConnectivityReceiver(XmppConnectService service) {
        this.xmppConnectService = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 注册时收到的粘性广播只是当前状态，不是网络变化；连接由 onStartCommand 发起
        if (isInitialStickyBroadcast()) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network at all (null) is treated the same as an inactive one: as disconnected.
        if (networkInfo != null && networkInfo.isConnected()) {
            XMPPUtil.print("network connected");
            xmppConnectService.maybeReconnection();
        } else {
            XMPPUtil.print("network disconnected");
            xmppConnectService.sendConnectStateBordcast(XmppConnectService.XmppConnectState.DISCONNECTED.getValue());
        }
    }
}
