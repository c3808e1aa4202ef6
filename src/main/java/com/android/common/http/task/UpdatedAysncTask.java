/*
 * Downloads the file at url into apkPath in 40,960-byte chunks and reports to an optional UI
 * Handler. run() opens the connection and gets the input stream from HttpConnection. It writes and
 * flushes each chunk, then posts a progress map with what 10. On success the File goes out with
 * what 1 after a 300 ms delay. A missing stream sends null instead, and caught exceptions send
 * empty message 2. set_uiHandler must be called before the task runs, or every notification is
 * dropped.
 */
package com.android.common.http.task;

import android.os.Handler;

import com.android.common.http.BaseUserTask;
import com.android.common.http.HttpConnection;
import com.android.common.http.HttpController;
import com.android.util.IoUtil;
import com.android.util.MyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class UpdatedAysncTask extends BaseUserTask implements Runnable{
	public final static String PROGRESS = "progress";
	public final static String TOTALLENGTH = "totalLength";
	private Handler _uiHandler = null;
	/**
	 * Default denominator of 2,097,152 bytes, kept until setTotalLength or a positive
	 * Content-Length replaces it.
	 */
	private long totalLength = 2 * 1024 * 1024;
	/**
	 * Set only by setTotalLength, so an explicit length wins over the server's Content-Length.
	 */
	private boolean isSetLength = false;
	public String url = "";
	private String apkPath = "";
	
	public UpdatedAysncTask(String url, String apkPath){
		this.url = url;
		this.apkPath = apkPath;
	}
	
	/**
	 * 设置ui handler
	 * @param _uiHandler
	 */
	public void set_uiHandler(Handler _uiHandler) {
		this._uiHandler = _uiHandler;
	}
	
	/**
	 * 设置总长度
	 * @param totalLength
	 */
	public void setTotalLength(long totalLength) {
		this.totalLength = totalLength;
		isSetLength = true;
	}

	@Override
	public void notifyUIObject(int what, Object obj) {
		if(this._uiHandler != null){
			this._uiHandler.sendMessage(this._uiHandler.obtainMessage(what, obj));
		}
	}

	@Override
	protected void onReturnData(Object result) {
		// Success goes through notifyUIObjectDelay, so it reaches the handler 300 ms after the
		// last progress message was queued.
		this.notifyUIObjectDelay(1, result);
	}
	
	/**
	 * 检测异常并通知用户
	 */
	@SuppressWarnings("unused")
	public void run() {
		boolean getUrlSucc = false;
		HttpURLConnection connection = null;
		FileOutputStream fos = null;
		InputStream in = null;
		MyLog.d("::::::::range:"+url);
		try {
			if(url != null && !"".equals(url)){
				long total = 0;
				// The download runs only when IoUtil.createFile returns true; otherwise run ends
				// without notifying the UI.
				if(IoUtil.createFile(apkPath)){//下载
					File file = new File(apkPath);
					file.createNewFile();
					fos =new FileOutputStream(file);
					// 未取得输入流时通知空结果并结束
					while(true){
						URL downloadUrl = new URL(url);
						connection = (HttpURLConnection) downloadUrl.openConnection();
						in = HttpConnection.getHttpConnection().getInputStream(connection, total);
						if(in != null){
							// 未设置总长度时用服务器返回的长度
							if(!isSetLength && connection.getContentLength() > 0){
								totalLength = connection.getContentLength();
							}
							int BUFFER_SIZE = 20 * 2 * 1024;
							byte[] buffer = new byte[BUFFER_SIZE];
							while(true){
								
								final int size = in.read(buffer);// 用read返回值判断读取与文件写入动作
								if(size == -1){
									break;
								}
								
								// Only size bytes are written, because the last read may fill the
								// buffer only partly.
								fos.write(buffer, 0, size);
								fos.flush();
								
								total += size;
								
								// Progress stops once total reaches totalLength. For example, a 3
								// MB file against the default 2,097,152 stops updating after 2 MB,
								// but the call after the loop still reports the real total.
								if(total >= totalLength){//下载完成不显示
								}else{
									publishProgress(total);
								}
							}
							this.publishProgress(total);
							MyLog.i("update is completed!");
							this.onReturnData(file);
							break;
						}else{
							this.onReturnData(null);
							break;
						}
					}
				}
			}
		} catch (HttpResponseException e) {
			exceptionHandle("HttpResponseException", e);
		}
		catch (ClientProtocolException e) {
			exceptionHandle("ClientProtocolException", e);
		}
		catch (IOException e) {
			exceptionHandle("IOException", e);
		}catch (NullPointerException e) {
			exceptionHandle("NullPointerException", e);
		} finally{
			// getUrlSucc is never set in run, so disconnect is not reached; only the streams are
			// closed below.
			if(getUrlSucc){
				connection.disconnect();
			}
			try {
				if(fos != null){
					fos.close();
				}
				if(in != null){
					in.close();
				}
			} catch (IOException e) {
				MyLog.e(e);
			}
		}
	}
	
	/**
	 * 更新大小
	 * @param total
	 */
	private void publishProgress(final long total){
		// Both values are sent as strings under PROGRESS and TOTALLENGTH, and nothing is built
		// when no handler is set.
		if(this._uiHandler != null){
			Map<String, String> progressMap = new HashMap<String, String>();
			progressMap.put(PROGRESS, total+"");
			progressMap.put(TOTALLENGTH, this.totalLength+"");
			this.notifyUIObject(10, progressMap);
		}
	} 
	
	@Override
	protected boolean onPreExecuteCheckCache() {
		return false;
	}

	@Override
	protected void onSaveCacheAndReturnData(Object result) {
		
	}

	@Override
	protected void onUpdateCache(Object result) {
		
	}

	@Override
	public void execute() {
		HttpController.getInstance().executeTask(this);
	} 
	
	@Override
	public void notifyUIObjectDelay(int what, Object obj) {
		if(this._uiHandler != null){
			this._uiHandler.sendMessageDelayed(this._uiHandler.obtainMessage(what, obj), 300);
		}
	} 

	public void notifyUIStatus(int taskState) {
		MyLog.d("Task END...----....---....---->>>>notifyUI Status"
				+ taskState);
		// An empty message is skipped when one with the same what is already queued, so repeated
		// errors collapse into one.
		if (this._uiHandler != null && !this._uiHandler.hasMessages(taskState)) {
			this._uiHandler.sendEmptyMessage(taskState);

		}
	}
	@Override
	protected void exceptionHandle(String what, Exception e) {
		MyLog.e("...---...--->>>>EXCEPTION catch : " + "what = " + what);
		// The UI gets only status 2; the exception's name is logged and the exception itself is
		// dropped.
		this.notifyUIStatus(2);
		return;

	}
}
