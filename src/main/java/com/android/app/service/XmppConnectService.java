/*
 * Keeps an XMPP connection alive in the background for the logged-in user. Credentials and server
 * settings come from the JSON file "login.txt", which initUserInfo reads once into a read-only
 * map. onCreate builds a TLS-required connection from host, port and domain, and registers
 * phone-state and connectivity listeners that are handed this service. onStartCommand sets up
 * MyDataBase for the user's memberId and corpId and runs the first connect and login on a daemon
 * thread; maybeReconnection resumes the session later, once that first attempt has ended. Failures
 * go out through a throttled "com.xmpp.connect.state" broadcast, and onDestroy clears the
 * database, drops the credentials, unregisters the listeners and disconnects.
 */
package com.android.app.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.android.app.db.MyDataBase;
import com.android.app.manager.IncomePhoneListener;
import com.android.app.manager.xmpp.ConnectivityReceiver;
import com.android.app.manager.xmpp.MessagePackageFilter;
import com.android.app.manager.xmpp.MessagePacketListener;
import com.android.app.manager.xmpp.XMPPUtil;
import com.android.app.manager.xmpp.XmppConnectInterface;
import com.android.app.ui.activity.HomeActivity;
import com.android.util.IoUtil;
import com.android.util.MapUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import wd.android.framework.R;

public class XmppConnectService extends Service {
    private Context mContext;
    private XMPPTCPConnection xmppConnection;
    private TelephonyManager telephonyManager;
    private PhoneStateListener phoneStateListener;
    private BroadcastReceiver connectivityReceiver;
    private MessagePackageFilter mMessagePackageFilter;
    private MessagePacketListener messageListeners;
    /**
     * Cached credentials and settings; null until the file has been read successfully, and reset
     * to null in onDestroy so a new service instance reads the file again.
     */
    private Map<String, String> userInfo = null;
    /**
     * Lock for initUserInfo, which onCreate, onStartCommand and the connect threads can all call
     * at the same time.
     */
    private Object mutex = new Object();

    public enum XmppConnectState {
        /**
         * Receivers get the int value, not the name, in the "state" extra of the state broadcast.
         */
        DISCONNECTED(1), CONNECTING(2), CONNECTED(3);

        XmppConnectState(int value) {
            this.value = value;
        }

        private final int value;

        public int getValue() {
            return value;
        }
    }

    /**
     * Static, and used only to number reconnect attempts in the log output.
     */
    private static AtomicInteger connectionRunCounter = new AtomicInteger();// 重连计数

    /**
     * The last state actually broadcast, and how many repeats of it have been dropped since; both
     * are static, so the throttling carries over across service instances in the process.
     */
    private static volatile int lastConnectState = -1;
    private static volatile int lastConnectDropCount = 0;

    /**
     * Set once the first connect attempt ends, whether it succeeded or failed; it stays false when
     * the account is empty, because that return skips the assignment, and maybeReconnection does
     * nothing until it is true.
     */
    private static volatile boolean wasLogin = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        this.messageListeners = MessagePacketListener.getInstantce(this);
        this.mMessagePackageFilter = new MessagePackageFilter();
        Map<String, String> userMap = initUserInfo();
        String host = MapUtil.getString(userMap, "host");
        int port = MapUtil.getInt(userMap, "port");
        String domain = MapUtil.getString(userMap, "domain");
        // With an empty host no connection object is created, and xmppConnection stays null.
        if (!"".equals(host)) {
            ConnectionConfiguration connConfig = new ConnectionConfiguration(host, port, domain);
            // With required security mode the connection fails unless TLS can be negotiated.
            connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
            xmppConnection = new XMPPTCPConnection(connConfig);
        }
        addRegisterBordcast();
    }

    // 连接xmpp
    private synchronized void xmppConnect() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // Connect and login are network calls, so they run on a daemon thread; the
                // synchronized method guards only the starting of the thread.
                try {
                    Map<String, String> userMap = initUserInfo();
                    String username = MapUtil.getString(userMap, "account");
                    String password = MapUtil.getString(userMap, "password");
                    if ("".equals(username))
                        return;
                    // 服务再次启动（主页重新打开）时已登录，不再重复连接
                    if (xmppConnection.isAuthenticated())
                        return;
                    // The listener is added before connect, so it is already in place when stanzas
                    // start arriving after login.
                    xmppConnection.addPacketListener(messageListeners, mMessagePackageFilter);
                    xmppConnection.connect();
                    xmppConnection.login(username, password);
                } catch (Exception e) {
                    // Any failure in connect or login is reported as DISCONNECTED, subject to the
                    // throttling in sendConnectStateBordcast.
                    sendConnectStateBordcast(XmppConnectState.DISCONNECTED.getValue());
                }
                wasLogin = true;
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    private void setPingManager(XMPPConnection connection) {
    }

    /**
     * 网络恢复时调用：未登录则重新连接并登录（登录过的连接在 connect 时 smack 会自动重新登录）
     */
    public void maybeReconnection() {
        // 首次连接（onStartCommand）还没结束时不重连
        if (xmppConnection == null || !wasLogin || xmppConnection.isAuthenticated())
            return;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Map<String, String> userMap = initUserInfo();
                    String username = MapUtil.getString(userMap, "account");
                    String password = MapUtil.getString(userMap, "password");
                    if ("".equals(username))
                        return;
                    XMPPUtil.print("reconnect " + connectionRunCounter.incrementAndGet());
                    xmppConnection.addPacketListener(messageListeners, mMessagePackageFilter);
                    // Each step is checked separately, so a connection that is still open but not
                    // logged in only repeats the login.
                    if (!xmppConnection.isConnected())
                        xmppConnection.connect();
                    if (!xmppConnection.isAuthenticated())
                        xmppConnection.login(username, password);
                } catch (Exception e) {
                    sendConnectStateBordcast(XmppConnectState.DISCONNECTED.getValue());
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    public void xmppDisConnect() {
        if (xmppConnection == null)
            return;
        // The listener is removed on the calling thread so no further packets reach it; the
        // disconnect runs on a daemon thread, and any error it throws is ignored.
        xmppConnection.removePacketListener(messageListeners);
        // 断开时要发送下线状态，不在主线程做网络操作
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    xmppConnection.disconnect();
                } catch (Exception e) {
                }
            }
        });

        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void onDestroy() {
        // The database is cleared first, then the credentials are dropped, the listeners removed
        // and the connection closed.
        MyDataBase.getInstance(mContext).clearMyDataBase();
        userInfo = null;
        unregisterConnectivityReceiver();
        xmppDisConnect();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get mBinder, the stub generated for XmppConnectInterface.
        return mBinder;
    }

    public void xmppLogin(String xmppUser, String xmppPassword) {
    }

    private void addRegisterBordcast() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneStateListener = new IncomePhoneListener(this);
        connectivityReceiver = new ConnectivityReceiver(this);
        registerConnectivityReceiver();
        registerNotificationReceiver();
    }

    /**
     * 注册网络状态广播亦电话状态广播
     */
    private void registerConnectivityReceiver() {
        // Call-state and data-connection changes go to IncomePhoneListener, and
        // CONNECTIVITY_ACTION broadcasts go to ConnectivityReceiver.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, filter);
    }

    /**
     * 注销网络状态的广播亦电话状态的广播
     */
    private void unregisterConnectivityReceiver() {
        // LISTEN_NONE stops all callbacks to this listener before the receiver is unregistered.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(connectivityReceiver);
    }

    /**
     * 构建推送广播的过滤器（未注册）
     */
    private void registerNotificationReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.androidpn.client.SHOW_NOTIFICATION");
        filter.addAction("org.androidpn.client.NOTIFICATION_CLICKED");
        filter.addAction("org.androidpn.client.NOTIFICATION_CLEARED");
    }

    public void sendConnectStateBordcast(int state) {
        // Trace, starting from -1 and broadcasting state 1 four times: the first is sent; the
        // second and third are dropped, with the count going to 1 and then 2; the fourth is sent
        // and resets the count to 0. A different state is always sent at once.
        if (lastConnectState == state && lastConnectDropCount <= 1) {// 同一状态连续最多丢弃两次
            lastConnectDropCount++;
            XMPPUtil.print("drop stateBordcast " + state);
        } else {
            lastConnectDropCount = 0;
            lastConnectState = state;
            XMPPUtil.print("send stateBordcast " + state);
            Intent intent = new Intent();
            intent.setAction("com.xmpp.connect.state");
            intent.putExtra("state", state);
            mContext.sendBroadcast(intent);
        }
    }

    private final XmppConnectInterface.Stub mBinder = new XmppConnectInterface.Stub() {

        @Override
        public void login(String xmppUser, String xmppPassowrd) throws RemoteException {
            xmppLogin(xmppUser, xmppPassowrd);
        }

        @Override
        public boolean sendMessage(String from, String to, String content, String uuid) throws RemoteException {
    		return false;
        }
    };

    private Map<String, String> initUserInfo() {
        if (this.userInfo == null) {
            // Double-checked: the unlocked check skips the lock once the map is loaded, and the
            // locked check stops two threads from both reading the file.
            synchronized (mutex) {
                if (this.userInfo == null) {
                    FileInputStream inStream = null;
                    try {
                    	String filePath = getFileStreamPath("login.txt").getPath();
						// A missing file, or any error while reading or parsing, leaves userInfo
						// null, so the next call tries again.
						if (IoUtil.isFileExist(filePath)) {
							inStream = new FileInputStream(filePath);
							// The whole file is read with a single read call into a buffer sized
							// by available(), then parsed as a JSON object.
							int length = inStream.available();
							byte[] readByte = new byte[length];
							inStream.read(readByte);
							userInfo = JSON.parseObject(readByte, Map.class);
							// The map is wrapped read-only, so callers sharing it can't modify it.
							userInfo = Collections.unmodifiableMap(userInfo);
						}
					} catch (Exception e) {
					} finally {
						try {
							if(inStream != null){
								inStream.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
                }
            }
        }
        // May return null, and callers pass the result straight to MapUtil.
        return this.userInfo;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Map<String, String> mUserInfo = initUserInfo();
        String memberId = MapUtil.getString(mUserInfo, "memberId");
        String corpId = MapUtil.getString(mUserInfo, "corpId");
        MyDataBase.getInstance(mContext, memberId, corpId);
        // Every start request starts a new connect thread; that thread returns early when the
        // connection is already authenticated.
        xmppConnect();
        CharSequence contentTitle = getResources().getString(R.string.app_name);
        String title = getResources().getString(R.string.app_name);
        Notification notification = new Notification(com.jalravel.umsapp.aphone.appid1.R.drawable.app_icon, title,
                System.currentTimeMillis());
        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notification.setLatestEventInfo(this, contentTitle, title, pendingIntent);
        // START_STICKY lets the system restart the service after it is killed, and the restart
        // runs onStartCommand again, which reconnects.
        return START_STICKY;
    }
}
