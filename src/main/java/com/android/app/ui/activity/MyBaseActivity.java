/*
 * Base class for the app's activities, adding shared behaviour on top of BaseActivity's page
 * template. A main-looper handler shows or closes a single loading dialog, and MyBaseHttpHandler
 * posts to it around each request and shows a toast with the server message on failure. onCreate
 * measures the display before calling super, so subclasses can use displayMetrics from initView
 * on. It also gives helpers for the title bar colour, the last known location, WebView setup,
 * coloured text ranges and closing every screen except the home screen. The loading dialog
 * reference is the only shared state: 17 creates or relabels it, and 18 dismisses and clears it.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.android.app.global.UrlData;
import com.android.app.ui.fragment.dialog.LoadingDialog;
import com.android.common.http.BaseUserTask;
import com.android.common.http.HttpConfig;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.framework.ui.BaseActivity;
import com.android.util.ActivityStack;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

/**
 * 应用Activity基类：加载对话框（showLoadingHandler 17 显示，18 关闭）、网络请求回调、标题栏颜色等公共功能。
 * 页面模板（getRootViewId → initView → initData）由 BaseActivity 的 onCreate 调用。
 */
public abstract class MyBaseActivity extends BaseActivity {

	/** 屏幕信息，initView 之前已取得 **/
	protected DisplayMetrics displayMetrics;

	/** WebView 请求时带的 HTTP 头（与接口请求相同） **/
	protected Map<String, String> addHttpHeader = HttpConfig.getHeaderMap();

	/**
	 * The dialog now showing, or null; the code keeps at most one.
	 */
	private LoadingDialog mBaseLoadingDialog;
	/**
	 * Text set by setLoadingMsg; while it is null, the first show loads the default string.
	 */
	private String mBaseLoadingMsg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// super runs last so the template methods it starts already see the filled displayMetrics.
		super.onCreate(savedInstanceState);
	}

	/**
	 * 17：显示加载对话框，18：关闭。建在主线程上，工作线程也可以发送。
	 */
	@SuppressLint("HandlerLeak")
	public Handler showLoadingHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Any other message code is ignored.
			switch (msg.what) {
			case 17: /** Loading显示 */
				showBaseLoadingDialog();
				break;
			case 18: /** Loading隐藏 */
				// 子类重写 dismissLoadingDialog 关闭自己的对话框，这里始终关闭基类的对话框
				hideBaseLoadingDialog();
				break;
			default:
				break;
			}
		}
	};

	private void showBaseLoadingDialog() {
		if (mBaseLoadingMsg == null) {
			mBaseLoadingMsg = getString(R.string.http_request_loading);
		}
		// 已经显示时只更新文字，避免叠加多个对话框
		if (mBaseLoadingDialog != null) {
			mBaseLoadingDialog.setLoadingMsg(mBaseLoadingMsg);
			return;
		}
		// 不可取消：只由 18 关闭，这样上面的引用始终对应正在显示的对话框
		mBaseLoadingDialog = new LoadingDialog(mBaseLoadingMsg);
		mBaseLoadingDialog.setCancelAble(false);
		// Shown through the framework's fragment helper as a dialog fragment.
		mFragmentHelper.showDialog(null, mBaseLoadingDialog);
	}

	private void hideBaseLoadingDialog() {
		if (mBaseLoadingDialog != null) {
			mBaseLoadingDialog.dismiss();
			// Cleared so the next 17 builds a new dialog; a repeated 18 finds null and does
			// nothing.
			mBaseLoadingDialog = null;
		}
	}

	/**
	 * 设置加载对话框的文字，对话框正在显示时立即更新
	 */
	public void setLoadingMsg(String msg) {
		// Kept even with no dialog showing, so the next show and every later show use this text.
		mBaseLoadingMsg = msg;
		if (mBaseLoadingDialog != null) {
			mBaseLoadingDialog.setLoadingMsg(msg);
		}
	}

	/**
	 * Subclasses can override this hook; the base version only closes the base dialog.
	 */
	protected void dismissLoadingDialog() {
		hideBaseLoadingDialog();
	}

	protected void hideKeyBoard() {
		// 没有 DecorView 就没有窗口，不需要隐藏
		View view = getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	protected void setBackColor(ViewGroup titleLayout) {
		@SuppressWarnings("unchecked")
		Map<String, String> titleColor = (Map<String, String>) UrlData.getUrlData().get("headerColor");
		int a = MapUtil.getInt(titleColor, "a");
		int r = MapUtil.getInt(titleColor, "r");
		int g = MapUtil.getInt(titleColor, "g");
		int b = MapUtil.getInt(titleColor, "b");
		// 任一分量为 -1 表示没有配置，保持原来的背景
		if (a != -1 && r != -1 && g != -1 && b != -1) {
			// Example: {a:1, r:255, g:0, b:0} gives opaque red.
			titleLayout.setBackgroundColor(Color.argb(a * 255, r, g, b));
		}
	}

	/**
	 * 取最近的定位结果写入 longitude / latitude；没有定位结果时不写
	 */
	protected void getLocationLocal() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = null;
		try {
			// Only enabled providers are asked, and the fix with the newest getTime wins. Example:
			// a GPS fix at 1000 ms beats a network fix at 900 ms.
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (SecurityException e) {
			// 没有定位权限
		}
		// Earlier stored coordinates stay unchanged when no provider has a fix.
		if (location != null) {
			MyManager.getMyPreference().write("longitude", String.valueOf(location.getLongitude()));
			MyManager.getMyPreference().write("latitude", String.valueOf(location.getLatitude()));
		}
	}

	/**
	 * WebView 设置：启用 JS，进度条跟随加载进度，并带 HTTP 头加载 url
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView getSettingWebView(WebView webView, String url, final ProgressBar progressBar) {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar shows progress from 0 to 99 and hides at 100.
				if (newProgress < 100) {
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setProgress(newProgress);
				} else {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
		// The extra headers go with this loadUrl call, the same header map the HTTP tasks use.
		webView.loadUrl(url, addHttpHeader);
		return webView;
	}

	/**
	 * 关闭相关界面：除首页外的界面全部关闭
	 */
	@SuppressWarnings("unchecked")
	protected void backHomeActivity() {
		// Iterates a clone because removeActivity changes the stack's list during the loop.
		List<Activity> activityList = (List<Activity>) ActivityStack.getInstance().getAllActivity().clone();
		for (Activity activity : activityList) {
			// Every HomeActivity instance is kept, not only the top one.
			if (!(activity instanceof HomeActivity)) {
				ActivityStack.getInstance().removeActivity(activity);
				activity.finish();
			}
		}
	}

	/**
	 * 从 start 开始、按 keyword 的长度把 text 中这一段设为 color
	 */
	public CharSequence getSpanhandleMethod(int color, int start, String keyword, String text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		// end is clipped to the text length. Example: start 4, keyword "abc", text "hello" gives
		// end 5, so only index 4 is coloured.
		int end = Math.min(start + keyword.length(), text.length());
		// An empty keyword or a start at or past the end of the text returns the text with no
		// span.
		if (start < end) {
			builder.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}

	/**
	 * 保存房间详情，聊天界面重写
	 */
	protected void saveRoomDetail(Map<String, String> roomDetail) {
	}

	// 请求开始时发送 17，结束时发送 18
	@SuppressLint("HandlerLeak")
	public class MyBaseHttpHandler extends BaseHttpHandler {
		@Override
		protected void onMessageHandle(Message msg) {
			// Default result handling only closes the dialog; subclasses override this to read the
			// result.
			showLoadingHandler.sendEmptyMessage(18);
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			showLoadingHandler.sendEmptyMessage(18);
			// msg.obj must be a Map; resultMsg is read from it.
			Map resultMap = (Map) msg.obj;
			String resultMsg = MapUtil.getString(resultMap, "resultMsg");
			// 服务器没有返回提示时使用通用的网络异常提示
			if (Utils.isEmpty(resultMsg)) {
				resultMsg = MainApp.getApp().getString(R.string.http_exception);
			}
			// The toast uses the application context, so it does not depend on this activity still
			// being shown.
			UIUtils.showToast(MainApp.getApp(), resultMsg);
		}

		@Override
		public void onHttpRequest() {
			showLoadingHandler.sendEmptyMessage(17);
		}

		@Override
		public void onHttpResponse(BaseUserTask task) {
			showLoadingHandler.sendEmptyMessage(18);
		}
	}
}
