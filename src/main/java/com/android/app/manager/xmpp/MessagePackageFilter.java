/*
 * Passes only Message packets whose body is non-null; MessagePacketListener casts every packet to
 * Message and reads that body.
 */
package com.android.app.manager.xmpp;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * 只接收带消息体的消息包（推送的 JSON 在 body 中）
 */
public class MessagePackageFilter implements PacketFilter {

    @Override
    public boolean accept(Packet packet) {
        return packet instanceof Message && ((Message) packet).getBody() != null;
    }
}
