/*
 * Gives subclass fragments shared helpers: hiding the soft keyboard, showing the logged-in user's
 * corporation logo, tinting a title bar from the configured header color, and an HTTP handler that
 * drives the host activity's loading state. The handler casts mActivity to MyBaseActivity, so
 * fragments using it must be hosted by that activity. Every handler callback except onHttpRequest
 * sends the finished message, and failures also show a toast.
 */
package com.android.app.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.app.global.UrlData;
import com.android.app.manager.CorpManager;
import com.android.app.manager.UserInfoManager;
import com.android.app.ui.activity.MyBaseActivity;
import com.android.common.http.BaseUserTask;
import com.android.custom.MainApp;
import com.android.custom.MyManager;
import com.android.custom.http.BaseHttpHandler;
import com.android.framework.ui.BaseFragment;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.List;
import java.util.Map;

public abstract class MyBaseFragment extends BaseFragment {
	protected final String HTTP_OK = "0";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	protected void keyBoardCancle() {
		// peekDecorView returns null before the window's decor view exists; then there is no
		// window token and nothing to hide.
		View view = getActivity().getWindow().peekDecorView();
		if (view != null) {
			InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	protected void initCorpLogo(ImageView corpLogo) {
		// Only the first entry whose corpId matches gets its icon loaded; with no match the
		// ImageView keeps its current image.
		String corpId = MapUtil.getString(UserInfoManager.getInstance().getUserInfo(), "corpId");
		List<Map<String, String>> corpsList = MapUtil.getList(CorpManager.getInstance().getCorpInfo(), "corps");
		for (Map<String, String> corpMap : corpsList) {
			String mCorpId = MapUtil.getString(corpMap, "corpId");
			if (corpId.equals(mCorpId)) {
				String corpIcon = MapUtil.getString(corpMap, "icon");
				MyManager.getAsyncImageManager().loadImage(corpIcon, corpLogo);
				break;
			}
		}
	}

	protected void setBackColor(ViewGroup titleLayout) {
		@SuppressWarnings("unchecked")
		Map<String, String> titleColor = (Map<String, String>) UrlData.getUrlData().get("headerColor");
		// A value of -1 in any channel is treated as unset, and the background is then left
		// unchanged.
		int a = MapUtil.getInt(titleColor, "a");
		int r = MapUtil.getInt(titleColor, "r");
		int g = MapUtil.getInt(titleColor, "g");
		int b = MapUtil.getInt(titleColor, "b");
		if (a != -1 && r != -1 && g != -1 && b != -1) {
			// Alpha is scaled by 255, so a is used as 0 or 1: a=1, r=10, g=20, b=30 gives
			// argb(255, 10, 20, 30), fully opaque.
			titleLayout.setBackgroundColor(Color.argb(a * 255, r, g, b));
		}
	}

	// Message 17 is sent when a request starts, 18 when it has finished.
	@SuppressLint("HandlerLeak")
	public class MyBaseHttpHandler extends BaseHttpHandler {
		@Override
		protected void onMessageHandle(Message msg) {
			((MyBaseActivity) MyBaseFragment.this.mActivity).showLoadingHandler.sendEmptyMessage(18);
		}

		@Override
		protected void onExceptionHandle(Message msg) {
			((MyBaseActivity) MyBaseFragment.this.mActivity).showLoadingHandler.sendEmptyMessage(18);
			// The failure payload is read as a map; an empty resultMsg falls back to the generic
			// http_exception string.
			Map resultMap = (Map) msg.obj;
			String resultMsg = MapUtil.getString(resultMap, "resultMsg");
			if (Utils.isEmpty(resultMsg)) {
				resultMsg = MainApp.getApp().getString(R.string.http_exception);
			}
			UIUtils.showToast(MainApp.getApp(), resultMsg);
		}

		@Override
		public void onHttpRequest() {
			((MyBaseActivity) MyBaseFragment.this.mActivity).showLoadingHandler.sendEmptyMessage(17);
		}

		@Override
		public void onHttpResponse(BaseUserTask task) {
			((MyBaseActivity) MyBaseFragment.this.mActivity).showLoadingHandler.sendEmptyMessage(18);
		}
	}
}
