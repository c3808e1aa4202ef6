/*
 * Checks how the app obtains and keeps its api configuration. One test launches the app through
 * AppDriver, waits for urldata.txt to appear in app-private storage, then checks the file's raw
 * JSON and what UrlData.getUrlData() serves from it. The other test asks UrlData with nothing
 * stored and records which hosts the app's shared http client contacts. Both tests poll the same
 * file under a 15 s limit, so they fail if the server never answers.
 */
package com.android.app.manager;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.android.AppDriver;
import com.android.app.global.UrlData;
import com.android.common.http.HttpConnection;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The api-config job against the running stubs (stubs/start.sh): the answer of the backend
 * stand-in lands in urldata.txt, and UrlData then serves the addresses it names.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlDataManagerTest {

    /**
     * Resolved from the application's files directory. Its appearance is the only signal both
     * polling loops wait on.
     */
    private final File urlData = RuntimeEnvironment.getApplication().getFileStreamPath("urldata.txt");

    @Test
    public void appStartStoresTheServersApiConfig() throws Exception {
        AppDriver driver = new AppDriver();
        // the launcher screen posts the api-config request to https://api.example
        driver.launch();
        // The 15000 ms deadline with driver.run(100) steps gives about 150 rounds of app time
        // before the assertion below reports that no answer came.
        long end = System.currentTimeMillis() + 15000;
        while (!urlData.exists() && System.currentTimeMillis() < end) {
            driver.run(100);
        }

        assertTrue("no answer from the stubs (stubs/start.sh)", urlData.exists());
        // The stored bytes are parsed straight into a map, so this checks the file's raw content
        // apart from how UrlData reads it back.
        Map<String, Object> stored = JSON.parseObject(Files.readAllBytes(urlData.toPath()), Map.class);
        assertEquals("http://api.example/echat-system/api/api_0002", stored.get("api_0002"));
        Map<String, Object> config = UrlData.getUrlData();
        assertEquals("http://api.example/echat-system/api/api_0014", config.get("api_0014"));
        assertEquals("PASSWORD", config.get("loginType"));
        assertEquals(5, ((List<?>) config.get("footer")).size());
    }

    @Test
    public void missingConfigIsFetchedFromTheConfigHost() throws Exception {
        // the hosts the app's http client sends to
        List<String> hosts = new CopyOnWriteArrayList<>();
        // getClient is not public, so it is reached by reflection on the HttpConnection singleton.
        // The interceptor then sees every request sent through that client.
        DefaultHttpClient client = ReflectionHelpers.callInstanceMethod(HttpConnection.getHttpConnection(), "getClient");
        // http.target_host is the HttpClient context attribute naming the request's target. The
        // list is copy-on-write because requests run on background threads while the test reads
        // it.
        client.addRequestInterceptor((request, context) -> hosts.add(String.valueOf(context.getAttribute("http.target_host"))));
        // nothing stored yet: the empty answer also sends the request to https://config.example
        assertTrue(UrlData.getUrlData().isEmpty());
        // No AppDriver runs here: each round sleeps 50 ms of real time for the background request,
        // then idles the main looper so its posted callbacks run.
        long end = System.currentTimeMillis() + 15000;
        while (!urlData.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("http://api.example/echat-system/api/api_0019", UrlData.getUrlData().get("api_0019"));
        // Exactly one request, to the config host, is expected; a second fetch or a call to
        // another host would change this list.
        assertEquals(List.of("https://config.example"), hosts);
    }
}
