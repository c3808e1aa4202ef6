/*
 * Downloads one image over HTTP into a local cache file and hands that file to an HttpHandler. The
 * constructor fixes the target file from a directory path plus a name taken from the URL.
 * onPreExecuteCheckCache serves that file straight away while it is under a day old, and deletes
 * it otherwise. run() tells the handler a request started, then get() sends the file's
 * modification time with the request. A 200 reply with a non-empty body is written to the file and
 * posted as message 0, and any caught failure posts message 5.
 */
package com.android.common.http.task;

import com.android.common.cache.fi.bean.CacheImageBean;
import com.android.common.cache.fi.dao.CacheImageDao;
import com.android.common.http.BaseUserTask;
import com.android.common.http.HttpConnection;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.util.IoUtil;
import com.android.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

public class GetImageAsyncTask extends BaseUserTask implements Runnable {
	public static final int IMAGE_GET_SUCCESS = 0;
	public String _uri = "";
	private int _retryTimes = 0;
	private HttpHandler httpHandler = null;
	private File imageFile;
	private String responseLastModifed;

	public GetImageAsyncTask(HttpHandler httpHandler, String httpUrl, String path,
			CacheImageDao mCacheImageDao) {
		this.httpHandler = httpHandler;
		_uri = httpUrl;
		String imageName = Utils.getImgName(httpUrl);
		// The path is joined to the name with no separator, so it must already end in one, e.g.
		// "/cache/img/" + "a.png".
		imageFile = new File(path + imageName);

	}

	@Override
	public void run() {
		// This fires before any network work, so onHttpRequest is seen even when the request later
		// fails.
		notifyHttpReqestingListener();
		try {

			get();

		} catch (HttpResponseException e) {
			exceptionHandle("HttpResponseException", e);
		} catch (ClientProtocolException e) {
			exceptionHandle("ClientProtocolException", e);
		} catch (IOException e) {
			exceptionHandle("IOException", e);
		} catch (NullPointerException e) {
			exceptionHandle("NullPointerException", e);
		}
	}

	private void get() throws HttpResponseException, ClientProtocolException, IOException {
		// File.lastModified() gives 0 for a missing file, so the first download of an image sends
		// "0".
		HttpResponse httpResponse = HttpConnection.getHttpConnection().doGetImge(_uri,
				String.valueOf(imageFile.lastModified()));
		if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
			byte[] imageByteArray = EntityUtils.toByteArray(httpResponse.getEntity());
			// The header is read before the body check, but an empty body still ends the call with
			// no handler message.
			if (httpResponse.containsHeader("Last-Modified"))
				responseLastModifed = httpResponse.getFirstHeader("Last-Modified")
						.getValue();
			if (imageByteArray == null || imageByteArray.length == 0)
				return;
			// This goes to the two-argument overload, which also builds cache info and removes the
			// file on failure; the one-argument override does neither.
			onSaveCacheAndReturnData(imageByteArray, null);
		} else if (httpResponse != null) {
			// 其他状态的内容也要读完，连接才会还回连接池
			EntityUtils.consume(httpResponse.getEntity());
		}
	}

	private void notifyHttpReqestingListener() {
		if (httpHandler != null) {
			httpHandler.onHttpRequest();
		}
	}

	public void notifyUIObject(int what, Object obj) {
		if (httpHandler != null) {
			// hasMessages skips queuing an identical what/obj pair that is still pending, but
			// onHttpResponse is called on every invocation.
			if (!httpHandler.hasMessages(what, obj)) {
				httpHandler.sendMessage(httpHandler.obtainMessage(what, obj));
			}
			httpHandler.onHttpResponse(this);
		}
	}

	public void notifyUIObjectDelay(int what, Object obj) {
		if (httpHandler != null) {
			if (!httpHandler.hasMessages(what, obj)) {
				// Same as notifyUIObject, except the message is delivered 200 ms later.
				httpHandler.sendMessageDelayed(httpHandler.obtainMessage(what, obj), 200);
			}
			httpHandler.onHttpResponse(this);
		}
	}

	@Override
	protected void onReturnData(Object _returnData) {

	}

	@Override
	protected void onSaveCacheAndReturnData(Object _returnData) {
		try {
			IoUtil.writeFile((byte[]) _returnData, imageFile);
			notifyUIObject(IMAGE_GET_SUCCESS, imageFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void onSaveCacheAndReturnData(Object _returnData, Date _expiresDate) {
		try {
			IoUtil.writeFile((byte[]) _returnData, imageFile);
			notifyUIObject(IMAGE_GET_SUCCESS, imageFile);
			// After these steps the recorded value is always the local file's modification time in
			// milliseconds, whatever the server's Last-Modified said.
			if (responseLastModifed == null || "".equals(responseLastModifed)) {
				responseLastModifed = String.valueOf(imageFile.lastModified());
			}
			responseLastModifed = String.valueOf(imageFile.lastModified());
			saveCacheImageInfo(responseLastModifed, imageFile.getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			// A write or notify failure deletes the file, so a partly written image is not later
			// taken as a fresh cache hit.
			clearImageRecord();
		}

	}

	private void clearImageRecord() {
		imageFile.delete();
	}

	private void saveCacheImageInfo(String lastModified, String imageName) {
		CacheImageBean bean = new CacheImageBean();
		bean.setCacheDate(System.currentTimeMillis());
		bean.setUrl(_uri);
		bean.setLastModified(lastModified);
		bean.setImageName(imageName);

	}

	@Override
	protected void onUpdateCache(Object _returnData) {

	}

	@Override
	public boolean onPreExecuteCheckCache() {
		boolean returnReslut = false;
		// Stale test example: a file modified 25 hours ago is 90,000,000 ms old, above the
		// 86,400,000 ms limit. It is deleted and false is returned. Deleting a missing file does
		// nothing.
		if (imageFile.exists() && !isOvertime(imageFile.lastModified())) {
			notifyUIObject(IMAGE_GET_SUCCESS, imageFile);
			returnReslut = true;
		} else {
			clearImageRecord();
		}
		return returnReslut;
	}

	private boolean isOvertime(long cacheTime) {
		// 24*60*60*1000 = 86,400,000 fits in an int and is widened when compared with the long
		// difference.
		return System.currentTimeMillis() - cacheTime > 24 * 60 * 60 * 1000;
	}

	protected void exceptionHandle(String what, Exception e) {
		if (httpHandler != null) {
			// Every caught exception, whatever its kind, posts empty message 5 and then ends the
			// request with onHttpResponse.
			httpHandler.sendEmptyMessage(5);
			httpHandler.onHttpResponse(this);
		}
	}

	public void execute() {
		HttpController.getInstance().executeImageTask(this);
	}
}
