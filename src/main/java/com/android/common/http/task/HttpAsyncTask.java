/*
 * Sends a request (method type 1 in both constructors) carrying either a JSON body or form
 * parameters. The reply is parsed into a map and passed through a cache policy.
 * initTaskEndOperationType must run before run(). Cache type 0 selects mode 0, which only returns
 * the data. Otherwise a cache hit (skipped when refreshing) has already posted the cached map and
 * selects mode 2, an update, while a miss selects mode 1, save then return. get() also copies an
 * ACCESSTOKEN response header into HttpConfig. exceptionHandle turns failures into handler message
 * codes.
 */
package com.android.common.http.task;

import com.alibaba.fastjson.JSON;
import com.android.common.cache.fi.CacheManager;
import com.android.common.cache.fi.bean.CacheBean;
import com.android.common.http.BaseUserTask;
import com.android.common.http.HttpConfig;
import com.android.common.http.HttpConnection;
import com.android.common.http.HttpController;
import com.android.common.http.HttpHandler;
import com.android.util.MyLog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class HttpAsyncTask extends BaseUserTask implements Runnable {
	private int _httpMethodType = 0;
	private String _httpUri = "";
	private Map<String, String> _postParas = null;
	private String jsonString = "";
	private int _cacheType = 0;
	private int taskEndOperationType = 0;
	private HttpHandler httpHandler = null;
	private int _retryTimes = 0;
	private Object object;
	/**
	 * Starts true; checkCacheUpdateTime clears it when the cached entry has time 0 or is under a
	 * day old.
	 */
	public boolean isNeedUpadteCache = true;
	/**
	 * Used only as the monitor for the timed one-second wait in exceptionHandle.
	 */
	private Object lock = new Object();
	private boolean isRefresh = false;
	private CacheManager cacheManager;

	public HttpAsyncTask(HttpHandler httpHandler, String requestUrl,
			String jsonString, int cacheType, CacheManager cacheManager ) {
		this._httpMethodType = 1;
		this._httpUri = requestUrl;
		this.jsonString = jsonString;
		this._cacheType = cacheType;
		this.httpHandler = httpHandler;
		this.cacheManager=cacheManager;
	}
	
	public HttpAsyncTask(HttpHandler httpHandler, String requestUrl,
			Map<String, String> paras, int cacheType, CacheManager cacheManager) {
		this._httpMethodType = 1;
		this._httpUri = requestUrl;
		this._postParas = paras;
		this._cacheType = cacheType;
		this.httpHandler = httpHandler;
		this.cacheManager=cacheManager;
	}
	

	public HttpAsyncTask(HttpHandler httpHandler, String requestUrl,
			int cacheType) {
		// Passes an empty JSON string, so get() takes the form-parameter branch with null
		// parameters. It also passes a null cache manager, so onPreExecuteCheckCache never finds
		// cached data.
		this(httpHandler, requestUrl, "", cacheType, null);
	}
	

	public int get_cacheType() {
		return _cacheType;
	}

	public void setRefresh(boolean isRefresh) {
		this.isRefresh = isRefresh;
	}

	public boolean isRefresh() {
		return isRefresh;
	}

	public void notifyHttpReqestingListener() {
		if (httpHandler != null) {
			httpHandler.onHttpRequest();
		}
	}

	public void initTaskEndOperationType() {
		if (get_cacheType() == 0) {
			setTaskEndOperationType(0);
		} else {
			boolean hasCacheData = false;
			// A refresh skips the cache lookup, so with a non-zero cache type it always lands in
			// mode 1 and nothing cached is posted first.
			if(!isRefresh()){
				hasCacheData = onPreExecuteCheckCache();
			}
			if (hasCacheData) {
				setTaskEndOperationType(2);
			} else {
				setTaskEndOperationType(1);
			}
		}
	}

	@Override
	public void run() {
		try {
			get();
		} catch (SecurityException e) {
			exceptionHandle("SecurityException", e);
		} catch (UnknownHostException e) {
			exceptionHandle("UnknownHostException", e);
		} catch (HttpResponseException e) {
			exceptionHandle("HttpResponseException", e);
		} catch (ClientProtocolException e) {
			exceptionHandle("ClientProtocolException", e);
		} catch (NullPointerException e) {
			exceptionHandle("NullPointerException", e);
		} catch (IOException e) {
			e.printStackTrace();
			exceptionHandle("IOException", e);
		} catch (Exception e) {
			e.printStackTrace();
			exceptionHandle("Exception", e);
		}
	}

	public void setTaskEndOperationType(int type) {
		MyLog.d("===setTaskEndOperationType===" + type);
		taskEndOperationType = type;
	}

	public int getTaskEndOperationType() {
		return taskEndOperationType;
	}

	@SuppressWarnings("rawtypes")
	private void get() throws ClientProtocolException, IOException,
			HttpResponseException {
		Map result = null;
		MyLog.d("_httpUri = " + _httpUri + ",_postParas = " + _postParas);
		HttpConnection.HttpData _httpData = null;
		// A non-empty jsonString wins over _postParas; an empty one sends the map, which may be
		// null.
		if(!"".equals(jsonString)){
			_httpData = HttpConnection.getHttpConnection().doHttpRequest(_httpMethodType,
					_httpUri, jsonString);
		} else {
			_httpData = HttpConnection.getHttpConnection().doHttpRequest(_httpMethodType,
					_httpUri, _postParas);
		}
		// A null _httpData throws NullPointerException here, which run() turns into message 5. A
		// null body leaves result null, which produces message 11.
		if (_httpData.responseData != null) {
			if (MyLog.isDebug())
				MyLog.d(">>>>>return data json/xml>>>>" + new String(_httpData.responseData));
			// The later methods cast this result to HashMap, so the parse must yield a HashMap for
			// them to work.
			result = JSON.parseObject(_httpData.responseData, Map.class);
			// Headers are scanned only when a body arrived. An ACCESSTOKEN value is stored in
			// HttpConfig under the same name.
			for (Header header : _httpData.headers) {
				if ("ACCESSTOKEN".equals(header.getName())) {
					String headerValue = header.getValue();
					HttpConfig.addHeader("ACCESSTOKEN", headerValue);
				}
			}
		}
		if (result == null)
			notifyUIObject(11, result);
		else {
			switch (taskEndOperationType) {
			case 0:// don't cache the data, return
				onReturnData(result);
				break;
			case 1:// cache and return the data
				onSaveCacheAndReturnData(result);
				break;
			case 2:// cache data is good
				onUpdateCache(result);
				break;
			default:
				break;
			}
		}
	}

	protected void onReturnData(Object _returnData) {
		notifyUIObject(HttpController.MSG_TASK_EXECUTE_SUCCESS, _returnData);
	}

	@SuppressWarnings("rawtypes")
	protected void onSaveCacheAndReturnData(Object _returnData) {
		// An empty map is reported as success but is not written to the cache.
		if (((HashMap) _returnData).size() == 0 || ((HashMap) _returnData).isEmpty()) {
			notifyUIObject(HttpController.MSG_TASK_EXECUTE_SUCCESS, _returnData);
			return;
		}
		if (cacheManager == null)
			return;
		((Map) _returnData).remove("headers");
		String sessionJson = JSON.toJSONString(_returnData);
		boolean _success = cacheManager.saveCache(_httpUri, _cacheType,
				sessionJson.getBytes());
		if (_success) {
			notifyUIObject(HttpController.MSG_TASK_EXECUTE_SUCCESS, _returnData);
		} else {
			// Message 4 with null tells the handler the cache write failed even though the request
			// itself succeeded.
			notifyUIObject(4, null);
		}
	}

	protected void onUpdateCache(Object _returnData) {
		// In mode 2 the handler already got the cached map, so fresh data is posted a second time
		// before the cache is refreshed. The update result is only logged.
		notifyUIObject(HttpController.MSG_TASK_EXECUTE_SUCCESS, _returnData);
		if (((HashMap) _returnData).size() == 0 || ((HashMap) _returnData).isEmpty())
			return;
		boolean _success = false;
		if (cacheManager != null) {
			_success = cacheManager.updateCache(_httpUri, _cacheType,
					_returnData);
			MyLog.d("_success = " + _success);
		}

	}

	public boolean onPreExecuteCheckCache() {
		MyLog.d("TASK BEGIN...---...--->>>>do onPreExecuteCheckCache....--->");
		Object resultMap = null;
		MyLog.d("*************************** get cache url:  " + _httpUri);
		if (cacheManager != null){
			CacheBean bean = cacheManager.checkCache(_httpUri);
			if (bean != null && bean.getParseResult() != null) {
				resultMap = JSON.parseObject(bean.getParseResult(), Map.class);
				// The cache time must be a numeric millisecond string; anything else throws
				// NumberFormatException out to the caller of this check.
				long cacheTime = Long.parseLong(bean.getCacheTime());
				checkCacheUpdateTime(cacheTime);
			}
		}
		MyLog.d("TASK BEGIN...---...--->>>>GET...cache data...--->"
				+ (resultMap != null));
		boolean returnReslut = true;
		// The result is true only when a cached map was parsed; that choice picks mode 2 over mode
		// 1.
		if (resultMap != null) {
			notifyUIObject(HttpController.MSG_TASK_EXECUTE_SUCCESS, resultMap);
		} else {
			returnReslut = false;
		}
		return returnReslut;
	}

	private void checkCacheUpdateTime(long cacheTime) {
		if (cacheTime == 0) {
			isNeedUpadteCache = false;
		} else {
			long cacheAge = System.currentTimeMillis() - cacheTime;
			// The age is taken as an absolute value, so an entry stamped 2 hours in the future
			// counts as 2 hours old. Example: an entry cached 30 hours ago is 108,000,000 ms old,
			// above 86,400,000, so the flag is left as it was.
			if (cacheAge < 0)
				cacheAge = -cacheAge;
			if (cacheAge < 24 * 60 * 60 * 1000) {
				MyLog.d("...checkCache....---->no updating cache");
				isNeedUpadteCache = false;
			}
		}
	}

	public void notifyUIObject(int what, Object obj) {
		MyLog.d("Task END...----....---....---->>>>notifyUI Object");
		if (httpHandler != null) {
			if (!httpHandler.hasMessages(what, obj)) {
				httpHandler.sendMessage(httpHandler.obtainMessage(what, obj));
			}
			httpHandler.onHttpResponse(this);
		}
	}

	public void notifyUIObjectDelay(int what, Object obj) {
		MyLog.d("Task END...----....---....---->>>>notifyUI Object Delay" + obj);
		if (httpHandler != null) {
			if (!httpHandler.hasMessages(what, obj)) {
				httpHandler.sendMessageDelayed(httpHandler.obtainMessage(what, obj),
						200);
			}
			httpHandler.onHttpResponse(this);
		}
	}

	protected void exceptionHandle(String what, Exception e) {
		MyLog.e("EXCEPTION catch : " + what + "," + e.getLocalizedMessage());
		MyLog.e(e);
		MyLog.e("EXCEPTION url : " + _httpUri);
		// An IOException holds this worker thread for up to one second before reporting. Nothing
		// in this class notifies the lock, so only an interrupt cuts the wait short.
		if (what.equals("IOException")) {
			synchronized (lock) {
				try {
					lock.wait(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
		if ("HttpResponseException".equals(what)
				&& e instanceof HttpResponseException) {
			HttpResponseException responseException = (HttpResponseException) e;
			// Status 700 is reported as MSG_USER_NOT_LOGIN and 402 as message 0. Both return
			// early, skipping the retry and generic error paths.
			if (responseException.getStatusCode() == 700) {
				notifyUIObject(HttpController.MSG_USER_NOT_LOGIN, null);
				return;
			} else if (responseException.getStatusCode() == 402) {
				notifyUIObject(0, null);
				return;
			}
		}
		if (_retryTimes < 0) {
			_retryTimes++;
			MyLog.e("[*retry task , submit to controller");
			HttpController.getInstance().processErrorTaskRetry(HttpAsyncTask.this);
		} else {
			// Other HTTP status failures send empty message 16 and then message 11, so the handler
			// receives onHttpResponse twice. Non-HTTP failures send message 5.
			if ("HttpResponseException".equals(what)
					&& e instanceof HttpResponseException) {
				httpResponseError();
				notifyUIObject(11, null);
			} else {
				MyLog.e("TASK_NOTIFY_TASK_ERROR_FAIL");
				notifyUIObject(5, null);
			}
		}
	}

	public void httpResponseError() {
		if (httpHandler != null) {
			httpHandler.sendEmptyMessage(16);
			httpHandler.onHttpResponse(HttpAsyncTask.this);
		}
	}

	public void httpConnectFail() {
		if (httpHandler != null) {
			httpHandler.sendEmptyMessage(5);
			httpHandler.onHttpResponse(HttpAsyncTask.this);
		}
	}

	@Override
	public String toString() {
		return "http task : _httpUri = " + _httpUri + ", CheckCache = ";
	}

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public void execute() {
		HttpController.getInstance().execute(this);
	}
}
