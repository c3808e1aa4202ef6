/*
 * Checks small helpers the app relies on, each only through its public calls, and each test stands
 * alone. The MapUtil and IntentUtil tests check defaults and data surviving a Parcel. The sorting
 * tests check pinyin keys and the contact comparator. The time test checks text round trips and
 * per-minute grouping, the IoUtil test checks folder handling, and the last test checks
 * UploadUtil's multipart post to a local server. The two helpers at the end build the maps that
 * the comparator and the grouping read.
 */
package com.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.alibaba.fastjson.JSON;
import com.android.custom.util.ChineseSpelling;
import com.android.custom.util.SortContactBeanClass;
import com.android.custom.util.StringUtil;
import com.android.custom.util.TimeUtil;
import com.android.custom.util.UploadUtil;
import com.android.framework.util.IntentUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest
{
    @Test
    public void mapUtilGivesUsableDefaultsAndText()
    {
        Map<String, Object> reply = JSON.parseObject("{\"errcode\":0,\"unread\":\"7\",\"members\":[{\"memberId\":\"m1\"}]}");
        // getString gives the value as text, and "" for a missing key or a null map, so callers
        // need no null checks.
        assertEquals("0", MapUtil.getString(reply, "errcode"));
        assertEquals("", MapUtil.getString(reply, "missing"));
        assertEquals("", MapUtil.getString(null, "errcode"));
        // a list stored as text must parse back (rooms keep "members" this way)
        List<?> members = (List<?>) JSON.parse(MapUtil.getString(reply, "members"));
        assertEquals("m1", ((Map<?, ?>) members.get(0)).get("memberId"));
        // getInt parses the string "7" to 7, and gives -1 for a missing key.
        assertEquals(7, MapUtil.getInt(reply, "unread"));
        assertEquals(-1, MapUtil.getInt(reply, "missing"));
        // getList and getMap must hand back collections that accept add and put, even for keys the
        // map lacks.
        MapUtil.<Map<String, String>>getList(reply, "rooms").add(new HashMap<String, String>());
        MapUtil.<String, Object>getMap(reply, "api").put("api_0001", "x");
    }

    @Test
    public void intentDataSurvivesParcellingAndAppContextStartsNewTask()
    {
        HashMap<String, String> room = new HashMap<String, String>();
        room.put("roomId", "r1");
        Intent intent = new Intent();
        IntentUtil.setData(intent, room);
        // Writing the intent to a Parcel and reading it back forces the data through
        // serialisation, not just through the object held in memory.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("r1", ((Map<?, ?>) IntentUtil.getData(Intent.CREATOR.createFromParcel(parcel))).get("roomId"));
        assertNull(IntentUtil.getData(new Intent()));
        // Starting an activity from the application context, not from an activity, needs
        // FLAG_ACTIVITY_NEW_TASK, which startActivity must add on its own.
        IntentUtil.startActivity(RuntimeEnvironment.getApplication(), Activity.class, null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pinyinSortKeyOrdersChineseNames()
    {
        ChineseSpelling spelling = ChineseSpelling.getInstance();
        // Chinese characters become lower-case pinyin with no spaces. A character with no pinyin,
        // such as the Latin A, is kept as it is.
        assertEquals("zhangsan", spelling.getHanYuPinYin("张三"));
        assertEquals("Ali", spelling.getHanYuPinYin("A李"));
        // Because the keys are plain strings, ordinary string comparison sorts the names by their
        // pinyin.
        assertTrue(spelling.getHanYuPinYin("李四").compareTo(spelling.getHanYuPinYin("王五")) < 0);
    }

    @Test
    public void contactSortPutsToppedFirstAndAgreesBothWays()
    {
        SortContactBeanClass sort = new SortContactBeanClass();
        // When both contacts are topped, pinyin decides: wang sorts before zhao, and swapping the
        // arguments flips the sign.
        assertTrue(sort.compare(contact("wang", "Y"), contact("zhao", "Y")) < 0);
        assertTrue(sort.compare(contact("zhao", "Y"), contact("wang", "Y")) > 0);
        // A topped contact comes before an untopped one, even though zhao would sort after li.
        assertTrue(sort.compare(contact("zhao", "Y"), contact("li", "N")) < 0);
        // a name kept in characters compares by its pinyin from either side
        assertTrue(sort.compare(contact("王", "N"), contact("zhang", "N")) < 0);
        assertTrue(sort.compare(contact("zhang", "N"), contact("王", "N")) > 0);
    }

    @Test
    public void timeRulesRoundTripAndMinuteBursts()
    {
        // Rounding down to a whole minute means any finer part of the time that the text form
        // leaves out is already zero, so the round trip must return now exactly.
        long now = (System.currentTimeMillis() / 60000L) * 60000L;
        assertEquals(now, TimeUtil.getCalendarByInintData(TimeUtil.getDateTime(new Date(now))).getTimeInMillis());
        // The messages are sent at 0 s, 30 s and 150 s. The second is within a minute of the
        // first, so index 1 is true. The third is 120 s after the second, so index 2 is false. The
        // first has no earlier message, so index 0 is false.
        List<Map<String, Object>> chat = Arrays.asList(sent(now), sent(now + 30000L), sent(now + 150000L));
        assertFalse(StringUtil.isInPreMinute(chat, 0));
        assertTrue(StringUtil.isInPreMinute(chat, 1));
        assertFalse(StringUtil.isInPreMinute(chat, 2));
    }

    @Test
    public void ioUtilNeverDeletesAFolderAndListsMissingFolderAsEmpty() throws Exception
    {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "downloads");
        dir.mkdirs();
        // Passing a folder to deleteFile must leave the folder in place.
        IoUtil.deleteFile(dir.getPath());
        assertTrue(dir.isDirectory());
        // A missing folder gives an empty array, not null, so callers can loop over the result
        // directly.
        assertEquals(0, IoUtil.getAllFiles(dir.getPath() + "/none/").length);
    }

    @Test
    public void uploadPostsMultipartAndReportsBodyToHandler() throws Exception
    {
        // One-element arrays let the server thread and the handler lambda store values the test
        // reads afterwards.
        final String[] received = new String[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // The whole request body is kept as text so the multipart parts can be searched for
            // below.
            received[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            byte[] reply = "{\"errcode\":\"0\",\"url\":\"http://f/1\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "a.png");
        Files.write(file.toPath(), "PNGDATA".getBytes("UTF-8"));
        final Message[] result = new Message[1];
        // The handler is bound to the main looper, so results posted from the upload thread arrive
        // only when the loop below idles it.
        UploadUtil.getInstance().setHandler(new Handler(Looper.getMainLooper(), msg -> {
            result[0] = Message.obtain(msg);
            return true;
        }));
        Map<String, String> params = new HashMap<String, String>();
        params.put("memberId", "m1");
        UploadUtil.getInstance().uploadFile(file.getPath(),
                "http://127.0.0.1:" + server.getAddress().getPort() + "/upload", params);
        // 250 rounds of 20 ms give the upload about 5 s to report.
        for (int i = 0; i < 250 && result[0] == null; i++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle(); // the result comes from the upload thread
        }
        server.stop(0);
        // The test expects the message with what 2 and arg1 1, with obj holding the server's reply
        // as text.
        assertEquals(2, result[0].what);
        assertEquals(1, result[0].arg1);
        assertEquals("0", MapUtil.getString(JSON.parseObject((String) result[0].obj), "errcode"));
        assertTrue(received[0].contains("name=\"uploadfile\"; filename=\"a.png\""));
        assertTrue(received[0].contains("PNGDATA"));
        // Each extra parameter becomes its own text part: a UTF-8 content type, a blank line, then
        // the value.
        assertTrue(received[0].contains("name=\"memberId\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\nm1\r\n"));
    }

    /**
     * Every contact gets the same sort value, "0", so only topped and pinyin can decide the order.
     */
    private static HashMap<String, Object> contact(String pinyin, String topped)
    {
        HashMap<String, Object> contact = new HashMap<String, Object>();
        contact.put("sort", "0");
        contact.put("pinyin", pinyin);
        contact.put("topped", topped);
        return contact;
    }

    private static Map<String, Object> sent(long time)
    {
        Map<String, Object> message = new HashMap<String, Object>();
        // sentTime is stored as the millisecond count in text form, the way the message maps
        // passed to isInPreMinute hold it.
        message.put("sentTime", String.valueOf(time));
        return message;
    }
}
