/*
 * Binder contract for the XMPP connection service, with two calls: login and sendMessage. Stub is
 * the receiving side. A service subclasses it, implements both methods and returns the Stub as its
 * binder. onTransact then turns each incoming Parcel into a direct call.
 */
package com.android.app.manager.xmpp;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * xmpp 连接服务的绑定接口（按 AIDL 生成代码的形式手写）
 */
public interface XmppConnectInterface extends IInterface {

    void login(String xmppUser, String xmppPassword) throws RemoteException;

    boolean sendMessage(String from, String to, String content, String uuid) throws RemoteException;

    public static abstract class Stub extends Binder implements XmppConnectInterface {
        private static final String DESCRIPTOR = "com.android.app.manager.xmpp.XmppConnectInterface";
        /**
         * login uses the first user transaction code and sendMessage the next one; callers must
         * send these same codes.
         */
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_login:
                    // enforceInterface rejects a Parcel whose interface token is not DESCRIPTOR;
                    // the two strings are then read in the order user, password.
                    data.enforceInterface(DESCRIPTOR);
                    login(data.readString(), data.readString());
                    reply.writeNoException();
                    return true;
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    // The four strings are read as from, to, content, uuid, so a caller must write
                    // them in that order.
                    boolean result = sendMessage(data.readString(), data.readString(), data.readString(),
                            data.readString());
                    reply.writeNoException();
                    // The boolean is sent as an int after the no-exception header: 1 for true, 0
                    // for false.
                    reply.writeInt(result ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
