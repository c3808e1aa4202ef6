package com.android.custom.util;

import android.os.Handler;
import android.os.Message;

import com.android.common.http.HttpConfig;
import com.android.custom.MainApp;
import com.android.util.MyLog;
import com.jalravel.umsapp.aphone.appid1.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 上传文件：以multipart/form-data POST到服务器，在后台线程中进行。
 * 结果以what=UPLOAD_FILE_DONE发给setHandler设置的Handler（共用一个实例，每次上传的结果发给开始上传时设置的Handler）：
 * arg1=UPLOAD_SUCCESS_CODE时obj为服务器返回的文字；arg1为2或3时obj为给用户看的失败提示。
 */
public class UploadUtil
{
    private static UploadUtil uploadUtil;

    /** 上传结束 */
    public static final int UPLOAD_FILE_DONE = 2;
    /** 上传成功 */
    public static final int UPLOAD_SUCCESS_CODE = 1;
    /** 文件不存在 */
    public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
    /** 服务器出错或网络失败 */
    public static final int UPLOAD_SERVER_ERROR_CODE = 3;

    /** 文件内容的表单字段名 */
    private static final String FILE_KEY = "uploadfile";
    private static final String CHARSET = "UTF-8";
    private static final String LINE_END = "\r\n";
    private static final int CONNECT_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private Handler handler;

    private UploadUtil()
    {
    }

    public static synchronized UploadUtil getInstance()
    {
        if (uploadUtil == null)
        {
            uploadUtil = new UploadUtil();
        }
        return uploadUtil;
    }

    public void setHandler(Handler handler)
    {
        this.handler = handler;
    }

    /**
     * Posts params as text parts and the file as the part "uploadfile" to url, on a new thread.
     */
    public void uploadFile(String filePath, final String url, final Map<String, String> params)
    {
        final Handler replyTo = handler;
        final File file = new File(filePath);
        if (!file.exists())
        {
            sendMessage(replyTo, UPLOAD_FILE_NOT_EXISTS_CODE, MainApp.getApp().getString(R.string.file_not_exist));
            return;
        }
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                toUploadFile(replyTo, file, url, params);
            }
        }).start();
    }

    private void toUploadFile(Handler replyTo, File file, String url, Map<String, String> params)
    {
        String boundary = UUID.randomUUID().toString();
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // 与其他请求一样带上公共头部（ACCESSTOKEN等）
            for (Map.Entry<String, String> header : HttpConfig.getHeaderMap().entrySet())
            {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }

            StringBuilder head = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet())
            {
                head.append("--").append(boundary).append(LINE_END);
                head.append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"")
                        .append(LINE_END);
                head.append("Content-Type: text/plain; charset=").append(CHARSET).append(LINE_END);
                head.append(LINE_END).append(param.getValue()).append(LINE_END);
            }
            head.append("--").append(boundary).append(LINE_END);
            head.append("Content-Disposition: form-data; name=\"").append(FILE_KEY).append("\"; filename=\"")
                    .append(file.getName()).append("\"").append(LINE_END);
            head.append("Content-Type: application/octet-stream").append(LINE_END);
            head.append(LINE_END);

            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            out.write(head.toString().getBytes(CHARSET));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            in.close();
            out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes(CHARSET));
            out.flush();
            out.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                sendMessage(replyTo, UPLOAD_SUCCESS_CODE, readBody(conn.getInputStream()));
            }
            else
            {
                MyLog.e("upload failed, response code " + responseCode + " : " + url);
                sendMessage(replyTo, UPLOAD_SERVER_ERROR_CODE, MainApp.getApp().getString(R.string.upload_fail));
            }
            conn.disconnect();
        }
        catch (IOException e)
        {
            MyLog.e(e);
            sendMessage(replyTo, UPLOAD_SERVER_ERROR_CODE, MainApp.getApp().getString(R.string.upload_fail));
        }
    }

    private String readBody(InputStream in) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = in.read(buffer)) != -1)
        {
            body.write(buffer, 0, len);
        }
        in.close();
        return body.toString(CHARSET);
    }

    /**
     * Sends the result to the handler that was set when this upload started.
     */
    private void sendMessage(Handler replyTo, int resultCode, String obj)
    {
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = resultCode;
        msg.obj = obj;
        replyTo.sendMessage(msg);
    }
}
