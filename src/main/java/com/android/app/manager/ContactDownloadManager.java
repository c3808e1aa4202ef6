/*
 * Keeps a member's contact database archive in step with the server. It first asks for the latest
 * contact version and compares it with the version saved in the user info under a corpId_memberId
 * key. Only when the two differ does it download and extract a zip. downloadContact builds the
 * POST parameters and starts the version request. contactHandler handles the reply and either
 * reports success or starts downloadContactThread, which streams the zip to disk with writeFile,
 * extracts it with UnZipFolder and then stores the new version. Results reach the caller through
 * DownContactCallBack as downSuccess or downException.
 */
package com.android.app.manager;

import android.os.Message;

import com.android.app.global.UrlData;
import com.android.common.http.HttpConfig;
import com.android.common.http.HttpController;
import com.android.common.http.TaskFactory;
import com.android.common.http.task.HttpAsyncTask;
import com.android.custom.MainApp;
import com.android.custom.http.BaseHttpHandler;
import com.android.util.IoUtil;
import com.android.util.MapUtil;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class ContactDownloadManager {

    private DownContactCallBack downCallBack;
    /**
     * The errcode value that the version response uses to signal success; any other code is
     * treated as failure.
     */
    private final String HTTP_OK = "0";

    /**
     * The same key also names the subfolder of the files directory that receives the zip and its
     * extracted contents, for example corpId 12 and memberId 7 give 12_7.
     */
    private String contactVersionKey;//拼成 corpId_memberId 做在UserInfo的联系人版本号的key

    private String contactVersionOld;//保存起来的旧联系人版本号
    private String contactVersionNew;//服务器上的最新联系人版本号
    private Map<String, String> userInfo; //用户信息

    /**
     * Stays -1 unless the zip response carries a non-empty Content-Length; writeFile refuses to
     * write while it is -1.
     */
    private long contactLength = -1;//联系人zip文件的长度

    private String requestContactUrl; //联系人压缩文件的url
    /**
     * Filled by downloadContact with memberId and corpId, then sent as the form body of the zip
     * request, so downloadContact must run before the thread starts.
     */
    private List<NameValuePair> params;

    private DefaultHttpClient httpClient;//HTTP客户端
    private HttpPost httpPost;

    /**
     * 参数初始化
     *
     * @param userInfo     用户信息
     * @param downCallBack 下载完成回调函数
     */
    public ContactDownloadManager(Map<String, String> userInfo, DownContactCallBack downCallBack) {

        httpClient = getClient();
        // Adds every entry of HttpConfig.clientHeaderMap to each request as it is sent, so the map
        // is read at send time rather than copied at construction.
        httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
            @Override
            public void process(HttpRequest request, HttpContext context) {
                for (String key : HttpConfig.clientHeaderMap.keySet()) {
                    request.addHeader(key, HttpConfig.clientHeaderMap.get(key));
                }
            }
        });

        this.userInfo = userInfo;

        contactVersionKey = MapUtil.getString(userInfo, "corpId") + "_" + MapUtil.getString(userInfo, "memberId");

        // The stored version is read once here, so the comparison in contactHandler uses this
        // snapshot even if the user info changes later.
        contactVersionOld = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), contactVersionKey);

        requestContactUrl = (String) UrlData.getUrlData().get("api_0014");

        this.downCallBack = downCallBack;
    }

    /**
     * 对外提供的接口，触发联系人下载逻辑
     */
    public void downloadContact() {
        // A new HttpPost and parameter list are built on each call, but downloadContactThread is a
        // single Thread, and starting it a second time throws IllegalThreadStateException, so each
        // instance downloads at most once.
        httpPost = new HttpPost(requestContactUrl);
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("memberId", MapUtil.getString(userInfo, "memberId")));
        params.add(new BasicNameValuePair("corpId", MapUtil.getString(userInfo, "corpId")));

        //先请求最新的联系人版本号
        requestContactVersion();
    }

    /**
     * 下载联系人压缩文件
     */
    Thread downloadContactThread = new Thread(new Runnable() {
        @Override
        public void run() {

            try {

                //设置请求参数
                httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                // Runs on downloadContactThread, not the caller's thread, because
                // HttpClient.execute blocks until the response headers arrive.
                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity entity = response.getEntity();// 获取到服务器端的实际内容
                Header typeHeard = response.getFirstHeader("Content-Type");
                String type = typeHeard.getValue();
                // Only a zip content type is treated as the archive; a response of any other type,
                // such as an error body, is reported as a failure.
                if (type.contains("application/zip")) {
                    //如果返回的是zip文件
                    Header contactHead[] = response.getAllHeaders();
                    // Scans every header for Content-Length, so the expected size is known before
                    // writing; if that header is missing, contactLength stays -1 and the write is
                    // rejected.
                    for (Header h : contactHead) {
                        if ("Content-Length".equals(h.getName())) {
                            String value = h.getValue();
                            if (value != null && !"".equals(value)) {
                                contactLength = Long.parseLong(value);
                            }
                        }

                    }

                    String zipPath = MainApp.getApp().getApplicationContext().getFilesDir().getAbsolutePath() + contactVersionKey + "/contactsSqlite.zip";
                    // writeFile consumes and closes the entity stream, so the zip is fully on disk
                    // before extraction begins.
                    boolean createfile = writeFile(zipPath, entity.getContent(), contactLength);
                    if (createfile) {
                        try {
                            //解压Zip文件
                            UnZipFolder(zipPath, MainApp.getApp().getApplicationContext().getFilesDir().getAbsolutePath() + contactVersionKey + "/");

                            //保存最新的联系人版本号到用户信息中（下载解压成功后才保存，失败时下次检查仍会下载）
                            Map<String, String> userInfo = UserInfoManager.getInstance().getUserInfo();
                            // The version is saved only after extraction succeeds, so any earlier
                            // failure leaves the old version in place and the next check downloads
                            // again.
                            userInfo.put(contactVersionKey, contactVersionNew);
                            UserInfoManager.getInstance().reSetUserInfo(MainApp.getApp(), userInfo);

                            //下载成功
                            downCallBack.downSuccess();
                        } catch (Exception e) {
                            // Extraction and save errors are reported by their exception message,
                            // which may be null.
                            downCallBack.downException(e.getMessage());
                        }
                    } else {
                        //创建文件失败
                        String createFileFalse = MainApp.getApp().getResources().getString(R.string.create_file_fail);
                        downCallBack.downException(createFileFalse);
                    }

                } else {
                    //创建文件失败
                    String createFileFalse = MainApp.getApp().getResources().getString(R.string.create_file_fail);
                    downCallBack.downException(createFileFalse);
                }

            } catch (ClientProtocolException e) {
                downCallBack.downException(e.getMessage());
            } catch (IOException e) {
                downCallBack.downException(e.getMessage());
            } catch (Exception e) {
                downCallBack.downException(e.getMessage());
            }
        }
    });
    /**
     * 解压缩一个文件  （解压zip文件）
     *
     * @param zipFileString 压缩文件的路径
     * @param outPathString 解压缩的目标目录
     * @throws Exception    当解压缩未完成的情况下
     */
    private void UnZipFolder(String zipFileString, String outPathString) throws Exception {
        // Reads entries in order. For a directory entry it drops the trailing slash and creates
        // the folder. For a file entry it copies 1024 bytes at a time until read returns -1, which
        // marks the end of the current entry, not of the archive. Folders for a file exist only if
        // a directory entry for them came earlier in the archive.
        java.util.zip.ZipInputStream inZip = new java.util.zip.ZipInputStream(new FileInputStream(zipFileString));
        ZipEntry zipEntry;
        String szName = "";

        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();

            if (zipEntry.isDirectory()) {

                //获取部件的文件夹名
                szName = szName.substring(0, szName.length() - 1);
                // Each entry name goes through resolveEntry, so an entry that would land outside
                // outPathString aborts the extraction with an IOException.
                File folder = resolveEntry(outPathString, szName);
                folder.mkdirs();
            } else {

                File file = resolveEntry(outPathString, szName);
                file.createNewFile();
                // 获取文件的输出流
                FileOutputStream out = new FileOutputStream(file);
                int len;
                byte[] buffer = new byte[1024];
                // 读取（字节）字节到缓冲区
                while ((len = inZip.read(buffer)) != -1) {
                    // 从缓冲区（0）位置写入（字节）字节
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        inZip.close();
    }

    /**
     * 获取压缩条目在目标目录下对应的文件，条目必须位于目标目录之内
     *
     * @param outPathString 解压缩的目标目录
     * @param szName        压缩条目名
     * @return 目标文件
     * @throws IOException 当条目位于目标目录之外时
     */
    private File resolveEntry(String outPathString, String szName) throws IOException {
        // Canonical paths resolve ".." parts and symbolic links before the check. With target
        // /data/files/12_7 and entry ../x, the file resolves to /data/files/x, which does not
        // start with /data/files/12_7 plus a separator, so an IOException is thrown. Appending the
        // separator also stops a sibling such as /data/files/12_7x from passing the prefix test.
        File file = new File(outPathString + File.separator + szName);
        String basePath = new File(outPathString).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid zip entry: " + szName);
        }
        return file;
    }

    /**
     * 文件写入（true:写入成功，false:写入失败）
     *
     * @param path     文件路径
     * @param inStream 文件流
     * @param fileLen  期望的文件长度
     * @return
     */
    private boolean writeFile(String path, InputStream inStream, long fileLen) {
        // A -1 length means the server sent no Content-Length, so the data cannot be checked for
        // completeness and nothing is written.
        if (fileLen == -1) {
            return false;
        }
        long readFileCount = 0;
        FileOutputStream fos = null;
        try {
            // An existing file is first moved to path.tmp, and each failure path renames path.tmp
            // back onto path to restore the previous copy.
            if (IoUtil.isFileExist(path)) {

                String tempPath = path + ".tmp";
                IoUtil.renameFile(path, tempPath);//重命名文件

                IoUtil.deleteFile(path);//删除文件
            }
            if (IoUtil.createFile(path)) {

                fos = new FileOutputStream(path);
            } else {

                IoUtil.renameFile(path + ".tmp", path);
                return false;
            }
            byte[] buf = new byte[1024];
            int num = 0;
            while ((num = inStream.read(buf)) != -1) {
                fos.write(buf, 0, num);
                readFileCount += num;
            }
            fos.flush();
            // A short stream counts as a failed download. For example, with fileLen 2048 and a
            // stream that ends after 1500 bytes, the earlier copy is restored and false is
            // returned. More bytes than fileLen are still accepted.
            if (readFileCount < fileLen) {
                IoUtil.renameFile(path + ".tmp", path);
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The finally block closes both streams on every path, including the early returns, so
            // the caller's entity stream is always released here.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached only after an IOException, which restores the earlier file just like the other
        // failure paths.
        IoUtil.renameFile(path + ".tmp", path);

        return false;
    }

    /**
     * 获取HttpClient
     *
     * @return
     */
    private DefaultHttpClient getClient() {

        HttpParams httpParameters = new BasicHttpParams();
        // Allows 10 seconds to connect and 15 seconds between reads on the socket.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, 15000);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe connection manager, because the client is built on the constructing thread
        // but used from downloadContactThread.
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(httpParameters, schReg);
        return new DefaultHttpClient(conMgr, httpParameters);
    }


    /**
     * 请求最新的联系人版本号
     */
    private void requestContactVersion() {
        // The version query sends only corpId, while the zip request sends corpId and memberId.
        String authUrl = (String) UrlData.getUrlData().get("api_0013");
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("corpId", userInfo.get("corpId"));
        HttpAsyncTask task = TaskFactory.createTask(contactHandler, authUrl, paramsMap);
        HttpController.getInstance().execute(task);
    }


    private BaseHttpHandler contactHandler = new BaseHttpHandler() {

        @Override
        protected void onMessageHandle(Message msg) {
            // msg.obj carries the parsed response map, from which errcode and version are read.
            @SuppressWarnings("unchecked")
            Map<String, Object> contactVersionResult = (Map<String, Object>) msg.obj;
            String returnCode = MapUtil.getString(contactVersionResult, "errcode");
            if (HTTP_OK.equals(returnCode)) { //请求成功

                contactVersionNew = MapUtil.getString(contactVersionResult, "version");
                //关系最新的联系人版本号和本地联系人版本号是否一致
                if (contactVersionNew.equals(contactVersionOld)) {
                    downCallBack.downSuccess();
                } else {
                    //启动一个下载联系人zip的线程
                    downloadContactThread.start();
                }
            } else { //请求失败
                //创建文件失败
                String createFileFalse = MainApp.getApp().getResources().getString(R.string.create_file_fail);
                downCallBack.downException(createFileFalse);
            }
        }

        @Override
        protected void onExceptionHandle(Message msg) {
            // A failed version request is reported with the same create_file_fail text as a failed
            // file write, so the caller cannot tell the two apart.
            super.onExceptionHandle(msg);

            //创建文件失败
            String createFileFalse = MainApp.getApp().getResources().getString(R.string.create_file_fail);
            downCallBack.downException(createFileFalse);

        }
    };

    /**
     * 下载完成后的CallBack函数接口
     */
    public static interface DownContactCallBack {

        /**
         * Called from the handler when the versions match, or from downloadContactThread after a
         * successful extraction, so implementations may run on either thread.
         */
        public void downSuccess();

        public void downException(String errorMsg);
    }

}
