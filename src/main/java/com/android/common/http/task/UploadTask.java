/*
 * Uploads the file at imgPath to uploadUri as a multipart FileBody and reports the parsed JSON
 * reply to an HttpHandler. run() calls upload(), which sends the body through
 * HttpConnection.doUpload. A non-empty reply is parsed into a Map and posted as
 * MSG_TASK_EXECUTE_SUCCESS. Failures go to exceptionHandle, which pauses after IOException and
 * maps status codes 700 and 402 to their own messages. Otherwise it either resubmits the task
 * through HttpController or posts an error code. execute() is empty, so run() is the entry point.
 */
package com.android.common.http.task;

import com.alibaba.fastjson.JSON;
import com.android.common.http.BaseUserTask;
import com.android.common.http.HttpConnection;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.util.MyLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.mime.content.FileBody;

public class UploadTask extends BaseUserTask implements Runnable{
	private HttpHandler httpHandler = null;
	private String imgPath = "";
	private String uploadUri = "";
	/**
	 * Counts resubmissions made from exceptionHandle.
	 */
	private int retryTimes = 0;
	private boolean isShow = true;
	/**
	 * Private monitor used only for the timed pause in exceptionHandle.
	 */
	private Object lock = new Object();
	
	public UploadTask(HttpHandler httpHandler, String imgPath, String uploadUri) {
		super();
		this.httpHandler = httpHandler;
		this.imgPath = imgPath;
		this.uploadUri = uploadUri;
	}
	
	@Override
	public void run() {
		try {
			this.upload();
		} catch (HttpResponseException e) {
			exceptionHandle("HttpResponseException", e);
		}catch (ClientProtocolException e) {
			exceptionHandle("ClientProtocolException", e);
		} catch (IOException e) {
			exceptionHandle("IOException", e);
		} 
	}
	
	@SuppressWarnings("unchecked")
	private void upload() throws HttpResponseException, ClientProtocolException, IOException{
		MyLog.i("=======upload file========");
		Map<String, Object> returnMap = null;
		File file = new File(imgPath); 
		FileBody body = new FileBody(file);
		byte[] bytes = HttpConnection.getHttpConnection().doUpload(uploadUri, body);
		if(bytes != null && bytes.length > 0){
			// A null or empty reply leaves returnMap null, so success is still posted, with a null
			// object.
			returnMap = JSON.parseObject(bytes, Map.class);
		}
		onReturnData(returnMap);
	}
	
	@Override
	public void notifyUIObject(int what, Object obj) {
		// hasMessages(what, obj) skips a message already queued with the same what and the same
		// object.
		if(this.httpHandler != null && !this.httpHandler.hasMessages(what, obj)){
			this.httpHandler.sendMessage(this.httpHandler.obtainMessage(what, obj));
		}
	}

	@Override
	protected void exceptionHandle(String what, Exception e) {
		MyLog.e("EXCEPTION catch : " + what + ","
				+ e.getLocalizedMessage());
		MyLog.e(e);
		MyLog.e("EXCEPTION url : " + this.uploadUri);
		if(what.equals("IOException")){
			synchronized (lock) {
				try {
					// Nothing in this class notifies lock, so the wait ends after about 1000 ms
					// and holds the worker thread before the error is handled.
					lock.wait(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}									
		}
		if ("HttpResponseException".equals(what)
				&& e instanceof HttpResponseException) {
			HttpResponseException responseException = (HttpResponseException) e;
			// Status 700 posts MSG_USER_NOT_LOGIN and 402 posts 0; both return before the retry
			// logic.
			if (responseException.getStatusCode() == 700) {
				this.notifyUIObject(HttpController.MSG_USER_NOT_LOGIN, null);
				return;
			} else if (responseException.getStatusCode() == 402) {
				this.notifyUIObject(0, null);
				return;
			}
		}
		 //如果网络出现异常则重试
		if(retryTimes < 0){
			retryTimes++;
			MyLog.e("[*retry task , submit to controller");
			HttpController.getInstance().processErrorTaskRetry(this);
		}
		else{
			// Other HTTP status errors call httpResponseError and then post 11; every other
			// exception posts 5.
			if ("HttpResponseException".equals(what)
					&& e instanceof HttpResponseException) {
				this.httpResponseError();
				this.notifyUIObject(11, null);
			}else{
				MyLog.e("TASK_NOTIFY_TASK_ERROR_FAIL");
				this.notifyUIObject(5, null);
			}
		}
	}

	@Override
	public void notifyUIObjectDelay(int what, Object obj) {
	}

	@Override
	protected void onReturnData(Object result) {
		this.notifyUIObject(HttpController.MSG_TASK_EXECUTE_SUCCESS, result);
	}

	@Override
	protected void onSaveCacheAndReturnData(Object result) {
	}

	@Override
	protected void onUpdateCache(Object result) {
	}

	@Override
	protected boolean onPreExecuteCheckCache() {
		return false;
	}

	@Override
	public void execute() {
	}
	
	public void httpResponseError(){
		if(this.httpHandler != null){
			// Empty message 16 is sent before the handler's onHttpResponse callback receives this
			// task.
			this.httpHandler.sendEmptyMessage(16);
			this.httpHandler.onHttpResponse(this);
		}
	}
	
	public void notifyHttpReqestingListener(){
		// onHttpRequest fires only while isShow is true, which is the default until
		// setProcessDialogShow(false).
		if(this.isProcessDialogShow()){
			if(this.httpHandler != null){
				this.httpHandler.onHttpRequest();
			}
		}
	}
	public void setProcessDialogShow(boolean isShow){
		this.isShow = isShow;
	}
	
	public boolean isProcessDialogShow(){
		return this.isShow;
	}
}
