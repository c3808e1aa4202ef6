/*
 * Downloads a file from a URL to a fixed local path and reports the result to an Android Handler.
 * run() creates the file and streams the response body into it in 1 MB chunks. It then posts
 * message 1 with the File after 300 ms; on any exception it posts message 1 with null instead, so
 * the receiver tells success from failure by the object. saveUrlAs is a separate blocking copy
 * that returns a success flag. The handler must be set with set_uiHandler before run, or every
 * notification is dropped.
 */
package com.android.common.http.task;

import android.os.Handler;

import com.android.common.http.BaseUserTask;
import com.android.common.http.HttpController;
import com.android.util.MyLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class SoftDownTask extends BaseUserTask implements Runnable {
	
	private HttpURLConnection httpConn;
	private Handler _uiHandler = null;
	//将要下载的文件的总大小
	private long totalLength=1024*1024*2;
	/**
	 * These are the keys of the progress map; both values are stored as decimal strings.
	 */
	public static final String PROGRESS="progress";
	public static final String TOTALLENGTH="totalLength";
	public String url = "";
	private String apkPath = "";
	public SoftDownTask(String url, String apkPath) {
		this.url = url;
		this.apkPath=apkPath;
	}
	
	public void set_uiHandler(Handler handler) {
		this._uiHandler = handler;
	}
	

	public void notifyUIObject(int what, Object obj) {
		if (_uiHandler != null) {
			_uiHandler.sendMessage(_uiHandler.obtainMessage(what, obj));
		}
	}
	
	protected void onReturnData(Object _returnData) {
		notifyUIObjectDelay(1, _returnData);
	}
	protected void onSaveCacheAndReturnData(Object _returnData) {
	}
	protected void onUpdateCache(Object _returnData) {
	}
	/**
	 * Always false: this task has no cache, so it always downloads.
	 */
	protected boolean onPreExecuteCheckCache() {
		return false;
	}

	public void notifyUIObjectDelay(int what, Object obj) {
		if (_uiHandler != null) {
			_uiHandler.sendMessageDelayed(_uiHandler.obtainMessage(what, obj),300);
		}
	}

	protected void exceptionHandle(String what, Exception e) {

		MyLog.e("...---...--->>>>EXCEPTION catch : what = " + what);
		notifyUIStatus(2);
	
	}
	
	public void notifyUIStatus(int what) {
		MyLog.d("Task END...----....---....---->>>>notifyUI Status" + what);
		if (_uiHandler != null) {
			// Empty status messages are deduplicated by what alone; a pending message 2 suppresses
			// another.
			if(!_uiHandler.hasMessages(what)){
				_uiHandler.sendEmptyMessage(what);
			}
		}
	}
	
	
	@Override
	public void run() {
		FileOutputStream fos = null;
		InputStream inputStream = null;
		MyLog.d("::::::::range:" + url);
		File apkFile=null;
		try {
			// A null or empty url does nothing and posts no message at all.
			if (url != null && !"".equals(url)) {
				  apkFile = new File(apkPath);
				// createNewFile returns false for an existing file, and the FileOutputStream then
				// truncates that file, so an old download is overwritten.
				apkFile.createNewFile();
				fos = new FileOutputStream(apkFile);
				URL downloadUrl = new URL(url);
				URLConnection connection = downloadUrl.openConnection();
			
				inputStream = connection.getInputStream();
				
				byte[] buffer = new byte[1024*1024];
				int readCount;
				// read returns -1 at end of stream; the loop also stops on a zero-length read.
				while ((readCount = inputStream.read(buffer,0,buffer.length)) >0) {
					fos.write(buffer,0,readCount);
					fos.flush();
				}
				onReturnData(apkFile);
			}
		} catch (Exception e) {
			// Any failure, including one after some bytes were written, posts null and leaves the
			// partial file on disk.
			onReturnData(null);
			return;
		} finally {
			// The finally block also runs after the early return in the catch, so the streams are
			// closed on both paths.
			try {
				if (fos != null)
					fos.close();
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				MyLog.e(e);
			}
		}

	}
	
	
	/**
	 * 实现了文件的保存功能
	 * 
	 * @param urlStr
	 *            需要下载的路径
	 * @param path
	 *            保存该文件的路径
	 * @return 是否保存成功
	 */
	public boolean saveUrlAs(String urlStr, String path) {
		boolean isSuccess = false;
		URL url;
		try {// 尝试要下载的路径url
			url = new URL(urlStr);
			HttpURLConnection con = (HttpURLConnection) url
					.openConnection();
			
			DataInputStream in = new DataInputStream(con.getInputStream());
			
			DataOutputStream out = new DataOutputStream(new FileOutputStream(
					path));
			byte[] buf = new byte[4096];
			int count = 0;
			// This is the same copy loop as run() but with a 4 KB buffer. It blocks the calling
			// thread until the stream ends.
			while ((count = in.read(buf)) > 0) {
				out.write(buf, 0, count);
			}
			out.close();
			in.close();
			// The flag is set only after the whole copy and both closes succeed; any exception is
			// printed and false is returned.
			isSuccess = true;
		} catch (Exception e) {
			System.out.println(e);
		}

		return isSuccess;
	}
	
	private void publishProgress(long progress) {
		if (_uiHandler != null) {
			Map<String, String> mapData = new HashMap<String, String>();
			mapData.put(PROGRESS, "" + progress);
			// Message 10 carries the bytes received so far and the 2 MB total, both as strings.
			mapData.put(TOTALLENGTH, "" + totalLength);
			notifyUIObject(10, mapData);
		}
		
	}

	@Override
	public void execute() {
		HttpController.getInstance().executeTask(this);
		
	}
}
