package com.android.common.http;

import android.os.Looper;
import android.os.Message;

import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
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
    private final Map<String, String> received = new ConcurrentHashMap<>();

    @Before
    public void startPeer() throws Exception {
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
        server.start();
    }

    @After
    public void stopPeer() {
        server.stop(0);
    }

    @Test
    public void requestCarriesConfigHeadersAndAnswerReachesHandlerAsMap() throws Exception {
        MyManager.getMyPreference().write("ACCESSTOKEN", "token-stored");
        MainApp.getApp().initApp();

        final List<Message> messages = new ArrayList<>();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        Map<String, String> params = new HashMap<>();
        params.put("corpId", "c1");
        TaskFactory.createTask(handler, "http://127.0.0.1:" + server.getAddress().getPort() + "/api", params)
                .execute();
        long end = System.currentTimeMillis() + 15000;
        while (messages.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(messages.isEmpty());
        assertEquals(1, messages.get(0).what);
        Map<?, ?> answer = (Map<?, ?>) messages.get(0).obj;
        assertEquals(0, answer.get("errcode"));
        assertEquals("c1", ((Map<?, ?>) ((List<?>) answer.get("corps")).get(0)).get("corpId"));
        assertEquals("PHONE", received.get("DEVICE_TYPE"));
        assertEquals("ANDROID", received.get("OS"));
        assertEquals("1", received.get("APP_ID"));
        assertEquals("token-stored", received.get("ACCESSTOKEN"));
    }
}
