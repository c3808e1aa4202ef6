package stub;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HexFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * The stand-in backend's XMPP side (stubs/server): creates an account on the XMPP server
 * (prosody, started by stubs/start.sh) for every user by in-band registration, and sends the
 * JSON notices that the app's MessageManager.addMessage reads as chat message bodies, from
 * its own account.
 */
final class Notifier {
    final String host;
    final int port;
    final String domain;
    private final String secret;
    private final String account;
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private XMPPTCPConnection connection;

    Notifier(JSONObject xmpp) {
        host = xmpp.getString("host");
        port = xmpp.getIntValue("port");
        domain = xmpp.getString("domain");
        secret = xmpp.getString("secret");
        account = xmpp.getString("notifier");
    }

    /** Each account's password, derived from the secret in the data file. */
    String password(String name) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((secret + ":" + name).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash, 0, 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    void start(Collection<String> accounts) throws Exception {
        for (String name : accounts) {
            ensureAccount(name);
        }
        ensureAccount(account);
        connection = new XMPPTCPConnection(configuration());
        connection.connect();
        connection.login(account, password(account), "server");
        StubServer.log("xmpp: logged in as " + account + "@" + domain);
    }

    /** Registers the account; an account that already exists has the same derived password. */
    void ensureAccount(String name) throws Exception {
        XMPPTCPConnection registrar = new XMPPTCPConnection(configuration());
        try {
            registrar.connect();
            AccountManager.getInstance(registrar).createAccount(name, password(name));
            StubServer.log("xmpp: account " + name + "@" + domain + " created");
        } catch (XMPPException.XMPPErrorException e) {
            if (!XMPPError.Condition.conflict.toString().equals(e.getXMPPError().getCondition())) {
                throw e;
            }
        } finally {
            registrar.disconnect();
        }
    }

    /** Sends the notice to the account on a background thread. */
    void send(String to, JSONObject notice) {
        String body = notice.toJSONString();
        sender.execute(() -> {
            try {
                if (!connection.isConnected()) {
                    connection.connect();
                }
                if (!connection.isAuthenticated()) {
                    connection.login(account, password(account), "server");
                }
                Message message = new Message(to + "@" + domain, Message.Type.chat);
                message.setBody(body);
                connection.sendPacket(message);
                StubServer.log("xmpp: to " + to + " " + body);
            } catch (Exception e) {
                StubServer.log("xmpp: sending to " + to + " failed: " + e);
            }
        });
    }

    private ConnectionConfiguration configuration() {
        ConnectionConfiguration configuration = new ConnectionConfiguration(host, port, domain);
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
        return configuration;
    }
}
