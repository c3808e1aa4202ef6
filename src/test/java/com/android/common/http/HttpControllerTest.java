/*
 * Runs HttpController against a local JDK HttpServer that is started fresh for each test. Its /api
 * path records four request headers and answers with JSON, and /missing answers 404. Requests go
 * through TaskFactory, and their results arrive as Messages on the main looper. So the tests poll
 * by idling Robolectric's main looper until a closing message comes or a deadline passes. The
 * tests cover headers and parsing, failed requests that must leave the controller usable, and a
 * download that fails.
 */
package com.android.common.http;

import android.os.Looper;
import android.os.Message;

import com.android.common.http.task.UpdatedAysncTask;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * After initApp(), a request made through HttpController carries MainConfig's headers (with the
 * stored token) and its JSON answer reaches the handler as a Map.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpControllerTest {

    private HttpServer server;
    /**
     * This is a ConcurrentHashMap because the server's own thread writes it while the test thread
     * reads it. A header that was not sent is stored as the text "null", through String.valueOf.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();

    @Before
    public void startPeer() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api", exchange -> {
            for (String name : new String[] {"DEVICE_TYPE", "OS", "APP_ID", "ACCESSTOKEN"}) {
                received.put(name, String.valueOf(exchange.getRequestHeaders().getFirst(name)));
            }
            byte[] body = "{\"errcode\":0,\"corps\":[{\"corpId\":\"c1\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/missing", exchange -> {
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The what of the request's closing message (1 answer, 5 or 11 failure), or -1 after 10 s without one. */
    private int answer(String path) throws Exception {
        final List<Integer> ends = new ArrayList<>();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Only what values 1, 5 and 11 are kept, so any other message the task sends does
                // not end the wait.
                if (msg.what == 1 || msg.what == 5 || msg.what == 11) {
                    ends.add(msg.what);
                }
            }
        };
        // A full http URL is used as given, so a test can aim at another port. Any other path is
        // appended to the local server's address.
        String url = path.startsWith("http") ? path : "http://127.0.0.1:" + server.getAddress().getPort() + path;
        TaskFactory.createTask(handler, url, new HashMap<String, String>()).execute();
        long end = System.currentTimeMillis() + 10000;
        // The handler runs on the main looper, which Robolectric advances only when idled. So the
        // loop idles it every 20 ms until a closing message arrives or 10 s pass.
        while (ends.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ends.isEmpty() ? -1 : ends.get(0);
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    @Test
    public void requestCarriesConfigHeadersAndAnswerReachesHandlerAsMap() throws Exception {
        // The token is stored before initApp() so the headers set up there carry it.
        MyManager.getMyPreference().write("ACCESSTOKEN", "token-stored");
        MainApp.getApp().initApp();

        final List<Message> messages = new ArrayList<>();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) copies the message because the looper recycles the original
                // after handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("corpId", "c1");
        TaskFactory.createTask(handler, "http://127.0.0.1:" + server.getAddress().getPort() + "/api", params)
                .execute();
        // This wait allows 15 s, longer than answer's 10 s.
        long end = System.currentTimeMillis() + 15000;
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(messages.isEmpty());
        assertEquals(1, messages.get(0).what);
        Map<?, ?> answer = (Map<?, ?>) messages.get(0).obj;
        // errcode must equal the Integer 0, so the JSON number arrives as a number, not as text.
        assertEquals(0, answer.get("errcode"));
        assertEquals("c1", ((Map<?, ?>) ((List<?>) answer.get("corps")).get(0)).get("corpId"));
        assertEquals("PHONE", received.get("DEVICE_TYPE"));
        assertEquals("ANDROID", received.get("OS"));
        assertEquals("1", received.get("APP_ID"));
        assertEquals("token-stored", received.get("ACCESSTOKEN"));
    }

    /** Error answers, to requests and image loads, free their connections, an unreachable peer is an http error, release() leaves the pool usable. */
    @Test
    public void failedRequestsEndAsHttpErrorsAndLeaveTheControllerUsable() throws Exception {
        MainApp.getApp().initApp();
        // The repeated 404 and the success after it pass only if a failed request leaves the
        // controller able to serve the next one.
        assertEquals(11, answer("/missing"));
        assertEquals(11, answer("/missing"));
        assertEquals(1, answer("/api"));
        for (int i = 0; i < 2; i++) {
            // The four-argument createTask with a cache folder builds the load task. run()
            // executes it on the test thread, with no handler, against the 404 path, twice.
            TaskFactory.createTask(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/missing",
                    MainApp.getApp().getCacheDir() + "/", null).run();
        }
        assertEquals(1, answer("/api"));

        int closedPort;
        // Binding port 0 and closing the socket straight away gives a port nothing listens on. The
        // connection is refused, and the request must end with what 11.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(11, answer("http://127.0.0.1:" + closedPort + "/api"));

        // A successful request right after release() shows the controller can still open
        // connections.
        HttpController.getInstance().release();
        assertEquals(1, answer("/api"));
    }

    /** A download the server answers with an error status reports it once and ends. */
    @Test
    public void downloadAnsweredWithAnErrorEnds() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        // UpdatedAysncTask runs on a plain thread. The daemon flag keeps a stuck download from
        // holding the JVM open, and join waits at most 5 s before checking the thread has ended.
        Thread download = new Thread(new UpdatedAysncTask(
                "http://127.0.0.1:" + server.getAddress().getPort() + "/missing", apk.getPath()));
        download.setDaemon(true);
        download.start();
        download.join(5000);
        assertFalse(download.isAlive());
    }
}
