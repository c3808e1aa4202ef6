/*
 * Wraps one shared Apache DefaultHttpClient and a few HttpURLConnection helpers for GET, form
 * POST, image fetch, ranged download and multipart upload requests. doHttpRequest routes to doGet
 * or a doPost overload. Each of those builds a request and hands it to getHttpResponse, which runs
 * it on a cached thread pool through timedCall with a 15 second wait and turns the status into an
 * HttpData or an HttpResponseException. The client is built lazily in getClient and dropped when a
 * timed call fails, so the next call rebuilds it, while the cookie store is kept in a field and
 * reapplied to whichever client is current. doGetImge, doAPPUpdatePost and doUpload call the
 * client directly on the caller's thread, and getFileHeader and getInputStream work on plain
 * HttpURLConnection objects instead.
 */
package com.android.common.http;

import android.util.Log;

import com.android.util.MyLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpConnection {
    /**
     * Built on demand by getClient and set to null by executeTimedHttpMethod after a failed or
     * timed-out call. The timed callable reads this field directly, so getClient must run before
     * it.
     */
    private DefaultHttpClient client;
    /**
     * Created by the first getHttpConnection call and returned by every later one.
     */
    private static HttpConnection _httpInstance = null;
    /**
     * Runs the timed requests. A cached pool starts a new thread whenever none is idle, so a
     * request that outlives its 15 second wait still occupies a thread until execute returns.
     */
    private static final ExecutorService THREAD_POOL = Executors.newCachedThreadPool();
    /**
     * Cookies of the last session, saved after each request and set on the client by every
     * getClient call, so they survive a client rebuild; setCookieStore can also preset it.
     */
    private CookieStore cookieStore = null;
    

    private HttpConnection() {
    	
    }


    /**
     * On first use, builds the client with a 5 second connect timeout, a 20 second socket read
     * timeout, and plain and SSL schemes on ports 80 and 443. It uses a thread-safe connection
     * manager because requests are executed from pool threads. Every call, not only the first,
     * sets the saved cookie store on the client.
     */
    private DefaultHttpClient getClient() {

    	if (client == null) {

            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
            HttpConnectionParams.setSoTimeout(httpParameters, 20000);
            final SchemeRegistry schemeRegistry = new SchemeRegistry();
            SocketFactory sf =  PlainSocketFactory.getSocketFactory();

            schemeRegistry.register(new Scheme("http", sf, 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
            // The retry handler set next, DefaultHttpRequestRetryHandler(2, false), retries a
            // failed request up to two more times, but not once the request has been fully sent.
            client = new DefaultHttpClient(ccm, httpParameters);

            // 设置重试机制
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(2, false));

            // 为每个请求添加HttpConfig中配置的公共请求头
            client.addRequestInterceptor(new HttpRequestInterceptor() {
            // Runs for each request the client sends and adds every entry of
            // HttpConfig.clientHeaderMap as a header, reading the map at send time so later
            // changes reach later requests. addHeader appends, so a name the request already
            // carries is sent twice.
            public void process(
                            final HttpRequest request,
                            final HttpContext context) {
                    MyLog.d("=======clientHeaderMap==========" + HttpConfig.clientHeaderMap);
                    Set<String> clientHeaderKeySet = HttpConfig.clientHeaderMap.keySet();
                    Iterator<String> it = clientHeaderKeySet.iterator();
                    while (it.hasNext()) {
                            String headerKey = it.next();
                            request.addHeader(headerKey, HttpConfig.clientHeaderMap.get(headerKey));
                    }
            }
            });
    	}
         
        if (cookieStore != null) {
            client.setCookieStore(cookieStore);
        }
        
        return client;
    }
    
    
    public static HttpConnection getHttpConnection() {
        if (_httpInstance == null) {
            _httpInstance = new HttpConnection();
        }

        return _httpInstance;
    }

    /**
     * 类型为0时发送GET请求，否则以表单参数发送POST请求
     * */
    public HttpData doHttpRequest(int type, String httpUri, Map<String, String> paramMap) throws HttpResponseException,
            ClientProtocolException, IOException {
        // A GET ignores the map, so any query parameters must already be in httpUri; any nonzero
        // type, for example 1, posts the map as a UTF-8 form.
        if (type == 0) {
            return doGet(httpUri);
        }else{
            return doPost(httpUri, paramMap);
        }
    }

    /**
     * Same routing as the map overload, but a POST sends jsonStr as the single form field json,
     * and a GET ignores jsonStr.
     */
    public HttpData doHttpRequest(int type, String httpUri, String jsonStr) throws HttpResponseException,
            ClientProtocolException, IOException {
        if (type == 0) {
            return doGet(httpUri);
        } else {
            return doPost(httpUri, jsonStr);
        }
    }

    /**
     * Sends through the timed path, then maps the status. A send that failed or timed out throws
     * code 11. 200 fills responseData and headers, 700 throws, and any other status returns an
     * HttpData with both fields null, its body consumed so the pooled connection is released.
     */
    private HttpData getHttpResponse(HttpUriRequest httpUriRequest) throws ClientProtocolException,
            IOException, HttpResponseException {
        int responseCode = 0;


        // Must come before executeTimedHttpMethod, whose callable reads the client field; the
        // local reference keeps this client even if a failure nulls the field.
        DefaultHttpClient client = getClient();
        HttpResponse response = executeTimedHttpMethod(httpUriRequest);

        // Closing connections idle for more than 500 ms, and expired ones, after each call keeps
        // the pool from holding stale sockets between requests.
        client.getConnectionManager().closeIdleConnections(500, TimeUnit.MILLISECONDS);
        client.getConnectionManager().closeExpiredConnections();

        // 保存该会话的cookies
        if (client.getCookieStore() != null) {
            // Saved before the null check, so cookies from this client are kept even when the
            // field has just been cleared for a rebuild.
            this.cookieStore = client.getCookieStore();
        }

        if (response == null) {
            throw new HttpResponseException(11, "the http request failed or timed out");
        }

        responseCode = response.getStatusLine().getStatusCode();
        MyLog.d("http response code : " + responseCode);
        if (responseCode != HttpStatus.SC_OK) {
            EntityUtils.consume(response.getEntity());
        }

        /* 返回的消息体 */
        HttpData httpData = new HttpData();

        switch (responseCode) {
            case HttpStatus.SC_OK:
                try {
                    // A read failure is only printed, so responseData stays null and the check
                    // below throws with code 200, exactly as for a 200 with an empty body.
                    httpData.responseData = EntityUtils.toByteArray(response.getEntity());
                } catch (Exception entityToStrEx){
                        entityToStrEx.printStackTrace();
                }

                if (httpData.responseData == null || httpData.responseData.length == 0) {
                    throw new HttpResponseException(responseCode,
                        "the content of http response is error , unprocessable entity : wml or empty");
                }

                // 保存响应头
                httpData.headers = response.getAllHeaders();

                break;
            case 700:
                throw new HttpResponseException(responseCode, "user is not login");

        }

        return httpData;
    }

    /**
     * Returns null instead of throwing for any failure: a timeout after 15 seconds, an
     * interruption, or an exception from execute wrapped in ExecutionException. getHttpResponse
     * maps that null to code 11.
     */
    private HttpResponse executeTimedHttpMethod(final HttpUriRequest request) {
        HttpResponse response = null;
        try{

            response = timedCall(new Callable<HttpResponse>(){

                @Override
                public HttpResponse call() throws Exception {
                    return client.execute(request);
                }


            }, 15000, TimeUnit.MILLISECONDS);

        } catch (Exception checkException){
            // 超时或出错时置空，下次重新创建client
            client = null;
            // Because client is now null, the next getClient call builds a new client and
            // connection manager.
            MyLog.d("----------------executeTimedHttpMethod-----------------------222:" + checkException.getMessage());
        }

        return response;
    }

    /**
     * Submits the callable to THREAD_POOL and blocks the caller for at most the timeout. On
     * TimeoutException only the wait ends, because the task is not cancelled here.
     */
    private static <T> T timedCall(Callable<T> c, long timeout, TimeUnit timeUnit) throws InterruptedException,
            ExecutionException, TimeoutException{
        FutureTask<T> task = new FutureTask<T>(c);

        THREAD_POOL.execute(task);

        return task.get(timeout, timeUnit);
    }

    private HttpData doPost(String url, Map<String, String> paramterMap) throws ClientProtocolException, IOException,
            HttpResponseException {

        MyLog.d("url : " + url);

        // A null or empty map sends the POST with no entity.
        HttpPost _httpPost = new HttpPost(url);

        // 发送上行数据
        if (null != paramterMap && paramterMap.size() > 0) {
            // Each map entry becomes one form pair in the map's iteration order; for example {a=1,
            // b=x y} is sent as a=1&b=x+y.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                Set<String> paramIDSet = paramterMap.keySet();

                for (String paramKey : paramIDSet) {
                    nameValuePairs.add(new BasicNameValuePair(paramKey, paramterMap.get(paramKey)));
                }

                // UTF-8 is a standard charset, so the UnsupportedEncodingException branch below
                // only logs.
                _httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                MyLog.e(e);
            }
        }

        return getHttpResponse(_httpPost);
    }

    private HttpData doPost(String url, String jsonStr) throws ClientProtocolException, IOException,
            HttpResponseException {

        MyLog.d("url : " + url);
        HttpPost _httpPost = new HttpPost(url);


        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // The whole JSON string travels URL-encoded as the value of one field named json; for
        // example {"k":1} becomes json=%7B%22k%22%3A1%7D.
        nameValuePairs.add(new BasicNameValuePair("json", jsonStr));
        MyLog.d("jsonObject : " + jsonStr);
        _httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));


        return getHttpResponse(_httpPost);
    }

    private HttpData doGet(String url) throws ClientProtocolException, IOException, HttpResponseException {

        HttpData ret = null;
        // startsWith("http") accepts both http and https URLs; anything else, including null,
        // returns null and sends nothing.
        if (url != null && url.startsWith("http")) {
            HttpGet _httpGet = new HttpGet(url);
             getClient();
            ret = getHttpResponse(_httpGet);
        }


        return ret;
    }

    /**
     * Sends a GET directly on the caller's thread, bypassing the 15 second timed path, and returns
     * the raw response, so the caller reads the entity and releases its connection.
     */
    public HttpResponse doGetImge(String url, String ifModifiedSince) throws ClientProtocolException, IOException,
            HttpResponseException {
        HttpResponse response = null;
        int responseCode = 0;

        // A null or empty URL returns null rather than throwing.
        if (url == null || "".equals(url)) {
            return response;
        }

        HttpGet _httpGet = new HttpGet(url);

        if (ifModifiedSince != null && !"".equals(ifModifiedSince)) {
            _httpGet.addHeader("If-Modified-since", ifModifiedSince);
        }

        DefaultHttpClient client = getClient();
        try {
            response = client.execute(_httpGet);

            // 保存该会话的cookies
            if (client.getCookieStore() != null) {
                this.cookieStore = client.getCookieStore();
            }

        } catch (Exception e) {
            // Execution errors are logged and leave response null, which is reported below as code
            // 11.
            MyLog.e(e);
        }



        if (response == null) {
            throw new HttpResponseException(11,
                    "the content of http response is error , unprocessable entity : wml or empty");
        }

        responseCode = response.getStatusLine().getStatusCode();

        // Only 200 and 700 are checked; any other status, such as 304 after an If-Modified-Since
        // header, is returned for the caller to handle.
        switch (responseCode) {
            case HttpStatus.SC_OK:

                // A 200 whose body is empty or wml/html is rejected: with 402 when the content
                // type mentions html, otherwise with 422.
                if (!checkResponseEntity(response)) {
                    if (checkResponseEntityHtml(response)) {
                        throw new HttpResponseException(402,
                                "the content of http response is error ,cmcc: html");
                    } else {
                        throw new HttpResponseException(422,
                                "the content of http response is error , unprocessable entity : wml or empty");
                    }

                }

                break;
            case 700:
                throw new HttpResponseException(700,
                        "the User is not logged");


        }

        return response;
    }

    /**
     * Asks for an inclusive byte range from start to start + currentDownPosition; for example
     * start 1000 and currentDownPosition 500 send bytes=1000-1500, which is 501 bytes.
     */
    public HttpResponse doAPPUpdatePost(long start, long currentDownPosition, String posturl)
            throws ClientProtocolException, IOException, HttpResponseException {
        HttpResponse response = null;
        int responseCode = 0;

        HttpPost _httpPost = new HttpPost(posturl);
        if (_httpPost == null) {
            MyLog.e("======_httpPost====null=====");
        }

        long post_end = start + currentDownPosition;
        String range = "bytes=" + start + "-" + post_end;

        _httpPost.addHeader("Range", range);


        DefaultHttpClient client = getClient();
        // Unlike the other request methods, exceptions from execute propagate to the caller here.
        response = client.execute(_httpPost);

        // 保存该会话的cookies
        if (client.getCookieStore() != null) {
            this.cookieStore = client.getCookieStore();
        }


        responseCode = response.getStatusLine().getStatusCode();

        MyLog.d("url : " + posturl);
        MyLog.d("http response code : " + responseCode);

        // 200, 304 and 206 return the response for the caller to read; any other status returns
        // null without consuming the entity.
        switch (responseCode) {
            case HttpStatus.SC_OK:
                break;
            case HttpStatus.SC_NOT_MODIFIED:
                break;
            case HttpStatus.SC_PARTIAL_CONTENT:
                break;
            default:
                response = null;
                break;
        }

        return response;
    }



    /**
     * Posts the file as a multipart part named uploadfile. It returns the body bytes only for a
     * 200 that passes the entity checks; a null or empty url returns null, and other statuses
     * except 700 also return null.
     */
    public byte[] doUpload(String url, FileBody picEntity) throws HttpResponseException, ClientProtocolException,
            IOException {
        HttpResponse response = null;

        byte[] responseData = null;
        int responseCode = 0;

        if (url == null || "".equals(url)) {
            return responseData;
        }

        HttpPost _httpPost = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("uploadfile", picEntity);
        _httpPost.setEntity(reqEntity);
        DefaultHttpClient client = getClient();
        try {
            // Protocol and I/O failures are logged, so they surface below as code 11 instead.
            response = client.execute(_httpPost);
        } catch (ClientProtocolException e) {
            MyLog.e(e);
        } catch (IOException e) {
            MyLog.e(e);
        }


        if (response == null) {
            throw new HttpResponseException(11,
                    "the content of http response is error , unprocessable entity : wml or empty");
        }

        HttpEntity resEntity = response.getEntity();
        if (resEntity != null) {
            MyLog.d("Response content length: " + resEntity.getContentLength());
        }

        responseCode = response.getStatusLine().getStatusCode();

        MyLog.i("url : " + url);
        MyLog.i("http response code : " + responseCode);

        switch (responseCode) {
            case HttpStatus.SC_OK:

                if (!checkResponseEntity(response)) {
                    if (checkResponseEntityHtml(response)) {
                        throw new HttpResponseException(402,
                                "the content of http response is error ,cmcc: html");
                    } else {
                        throw new HttpResponseException(422,
                                "the content of http response is error , unprocessable entity : wml or empty");
                    }

                }

                // Reads the whole body into memory, which leaves the entity stream at its end.
                responseData = EntityUtils.toByteArray(response.getEntity());

                break;
            case 700:
                throw new HttpResponseException(700,
                        "the User is not logged");

            default:
                responseData = null;
                break;
        }

        // For statuses whose body was not read, closing the content stream of a streaming entity
        // lets the connection go back to the pool.
        if (resEntity != null) {
            if (resEntity.isStreaming()) {
                InputStream instream = resEntity.getContent();
                if (instream != null) {
                    instream.close();
                }
            }
        }

        return responseData;
    }

    /**
     * Expects the response to carry an entity. A length of 0 fails while an unknown length of -1
     * passes, a missing Content-Type passes, and a type containing wml or html fails, for example
     * text/html; charset=utf-8.
     */
    private boolean checkResponseEntity(HttpResponse response) {
        /*
         * responseEntityIsRight ： 返回内容非空且不是wml或html类型
		 */
        boolean responseEntityIsRight = false;

        if (response != null) {
            if (0 == response.getEntity().getContentLength()) {
                responseEntityIsRight = false;
            } else if (response.getEntity().getContentType() == null) {
                responseEntityIsRight = true;
            } else if (response.getEntity().getContentType().getValue().contains("wml")
                    || response.getEntity().getContentType().getValue().contains("html")) {
                responseEntityIsRight = false;
            } else {
                responseEntityIsRight = true;
            }
        }

        return responseEntityIsRight;
    }

    /**
     * True only when a Content-Type header is present and contains html; this chooses code 402
     * over 422.
     */
    private boolean checkResponseEntityHtml(HttpResponse response) {
        /*
         * responseEntityIsHtml ： 返回内容是否为html类型
		 */
        boolean responseEntityIsHtml = false;

        if (response != null) {
            if (response.getEntity().getContentType() != null) {

                if (response.getEntity().getContentType().getValue().contains("html")) {
                    responseEntityIsHtml = true;
                } else {
                    responseEntityIsHtml = false;
                }

            }
        }

        return responseEntityIsHtml;
    }


    /**
     * Takes effect at the next getClient call, that is with the next request. It is replaced after
     * each request by the client's own store.
     */
    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /**
     * Reads headers by index until getHeaderField returns null. A repeated name keeps only its
     * last value, at the position of its first occurrence, since LinkedHashMap keeps insertion
     * order on overwrite.
     */
    public Map<String, String> getHttpResponseHeader(HttpURLConnection http) {
        Map<String, String> header = new LinkedHashMap<String, String>();

        for (int i = 0;; i++) {
            String headerValue = http.getHeaderField(i);
            if (headerValue == null) {
                break;
            }
            header.put(http.getHeaderFieldKey(i), headerValue);
        }
        return header;
    }

    public Map<String, String> getFileHeader(HttpURLConnection httpConnection, String mFileurl) throws Exception {
        URL url = new URL(mFileurl);
        Log.i("url = ", "url = " + url);
        Map<String, String> responseHeaders = new HashMap<String, String>();
        // The passed connection is replaced by a fresh one opened from mFileurl, so the argument's
        // value is never used and the caller's reference is not changed.
        httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setReadTimeout(30 * 1000);
        httpConnection.setConnectTimeout(30 * 1000);
        httpConnection.setRequestProperty("Charset", "UTF-8");
        // getResponseCode connects and sends a GET, the default method. 200 and 206 return the
        // headers; 400, 404, 408 and 999 throw an IOException with an empty message; any other
        // status returns an empty map.
        int status = httpConnection.getResponseCode();
        Log.d("oncreate getFilesize----", status + "");
        //判断响应是否正常
        if (status == 206 || status == 200) {
            responseHeaders = getHttpResponseHeader(httpConnection);
        } else if (status == 404 || status == 400) {
            throw new IOException("");
        } else if (status == 408) {
            throw new IOException("");
        } else if (status == 999) {
            throw new IOException("");
        }
        return responseHeaders;

    }

    /**
     * Needs a connection that is not yet connected, because request properties cannot be set after
     * connecting. That failure, like every other exception here, is printed and rethrown as an
     * IOException with an empty message.
     */
    public InputStream getInputStream(HttpURLConnection httpURLConnection, long mDownloadedSize) throws IOException {
        try {
            httpURLConnection.setReadTimeout(30 * 1000);
            httpURLConnection.setConnectTimeout(30 * 1000);
            // 从已下载位置继续请求
            String range = "bytes=" + mDownloadedSize + "-";
            httpURLConnection.setRequestProperty("Range", range);
            InputStream inputStream = null;
            int status = httpURLConnection.getResponseCode();

            //判断响应是否正常
            if (status == 206 || status == 200) {
                // A 200 means the server ignored the range, so this stream starts at byte 0.
                // Statuses other than 200, 206 and 999 return null.
                inputStream = new BufferedInputStream(httpURLConnection.getInputStream());
            } else if (status == 999) {
                throw new IOException("");
            }
            return inputStream;
        } catch (Exception e) {
             e.printStackTrace();
            throw new IOException("");
        }
    }
    

    /*
        * 定义一个扩展包装类用于gzip压缩后数据自动解压缩
        */
    private static class InflatingEntity extends HttpEntityWrapper{
	    public InflatingEntity(HttpEntity wrapped) {
	        super(wrapped);
	    }
	
	    @Override
	    public InputStream getContent() throws IOException {
	        // Each call wraps a new GZIPInputStream around the wrapped entity's content, so
	        // readers receive decompressed bytes.
	        return new GZIPInputStream(wrappedEntity.getContent());
	    }
	
	    @Override
		public long getContentLength() {
	        // -1 marks the length as unknown, because the decompressed size differs from the
	        // compressed Content-Length.
	        return -1;
	    }
    }

    /**
     * Result of getHttpResponse: both fields are set for a 200 with a non-empty body, and both are
     * null for other statuses that do not throw. As a non-static inner class, each instance holds
     * a reference to its HttpConnection.
     */
    public class HttpData{
        public byte[] responseData;
        public Header[] headers;
    }
}
