/*
 * Takes each incoming XMPP message body, logs it and hands it to MessageManager.addMessage on the
 * main thread. getInstantce builds a fresh listener on every call, and each listener keeps only
 * the application context.
 */
package com.android.app.manager.xmpp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.app.manager.MessageManager;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 推送消息监听：把消息体交给 MessageManager 处理
 */
public class MessagePacketListener implements PacketListener {

    private Context mContext;
    /**
     * smack 在自己的线程回调 processPacket；MessageManager 的 Handler 绑定在首次 getInstance 的线程上，
     * 所以统一转到主线程处理。
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private MessagePacketListener(Context context) {
        // MessageManager 保留第一次传入的 Context，用应用的 Context 以免持有服务
        mContext = context.getApplicationContext();
    }

    public static MessagePacketListener getInstantce(Context context) {
        return new MessagePacketListener(context);
    }

    @Override
    public void processPacket(Packet packet) {
        // Read on the smack callback thread; only this final string is carried into the posted
        // Runnable.
        final String body = ((Message) packet).getBody();
        XMPPUtil.print("receive message " + body);
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                MessageManager.getInstance(mContext).addMessage(body);
            }
        });
    }
}
