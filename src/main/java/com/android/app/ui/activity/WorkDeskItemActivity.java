/*
 * Shows one workbench item's web page in a WebView, taking the title and address from a map passed
 * in the launching intent. initView binds the views and the "more" dialog, then initData reads the
 * map and, if it holds an address, configures the WebView and installs mWebViewClient. That client
 * hands tel: and sms: links to other apps and loads every other link in place. On a load error it
 * records the failing address in failUrl and shows a local asset page, and page script can then
 * call reloadURL to request failUrl again. Back presses walk the page history before the activity
 * closes.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.ui.fragment.dialog.DetailWebviewDialog;
import com.android.framework.util.IntentUtil;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;

public class WorkDeskItemActivity extends MyBaseActivity {

    private Context mContext;

    private TextView workbenchDetailTitle;

    private WebView deskItemWebView;

    private RelativeLayout relativeLayout;

    private ProgressBar workbenchProgress;

    private Map<String, String> item;

    /**
     * Written by onReceivedError and read by reloadURL, so a retry loads the last address that
     * failed.
     */
    private String failUrl = "";

    private String workbenchDetailUrl;

    /**
     * Title shown in the header; it stays empty when the intent map has neither a "name" nor a
     * "title" key.
     */
    private String name = "";

    // 更多操作的弹框
    private DetailWebviewDialog webviewDialog;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // The header back button steps back through the page history first, and closes the
            // activity only when there is no earlier page; the keyboard is hidden in both cases.
            case R.id.back_layout:
                if (deskItemWebView.canGoBack()) {
                    hideKeyBoard();
                    deskItemWebView.goBack();
                } else {
                    hideKeyBoard();
                    finish();
                }
                break;

            case R.id.title_more:
                showDetailWebviewDialog();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public int getRootViewId() {
        return R.layout.p_work_desk_webview;
    }

    @Override
    public void initView(View view, Bundle savedInstanceState) {
        mContext = this;
        workbenchDetailTitle = (TextView) view.findViewById(R.id.workbench_detail_title);

        deskItemWebView = (WebView) view.findViewById(R.id.webView);

        relativeLayout = (RelativeLayout) view.findViewById(R.id.relativeLayout);

        workbenchProgress = (ProgressBar) view.findViewById(R.id.workbench_progress);

        view.findViewById(R.id.back_layout).setOnClickListener(onClickListener);
        view.findViewById(R.id.title_more).setOnClickListener(onClickListener);

        webviewDialog = new DetailWebviewDialog();
        webviewDialog.onCallBackListener(onButtonClick);
        setBackColor((RelativeLayout) view.findViewById(R.id.top_layout));
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // getItem writes to workbenchDetailTitle, so it relies on initView having run before this.
        getItem();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void getItem() {
        Intent intent = getIntent();
        item = (Map<String, String>) IntentUtil.getData(intent);

        // "name" takes priority over "title": a map with name=A and title=B shows A.
        if (item.containsKey("name")) {
            name = MapUtil.getString(item, "name");

        } else if (item.containsKey("title")) {
            name = MapUtil.getString(item, "title");
        }

        workbenchDetailUrl = MapUtil.getString(item, "url");

        // With an empty address the title is left unset and the WebView never gets its settings or
        // client, so nothing is loaded.
        if (!"".equals(workbenchDetailUrl)) {
            workbenchDetailTitle.setText(name);
            initWebView();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void initWebView() {

        // The field is replaced by whatever getSettingWebView returns, so all later calls work on
        // that instance.
        deskItemWebView = getSettingWebView(deskItemWebView, workbenchDetailUrl, workbenchProgress);

        // 4.2 以下的系统会把整个对象的方法（含反射）交给网页脚本，只在 4.2 及以上提供重新加载
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Page scripts see this activity under the name reload, and on these versions only
            // @JavascriptInterface methods, here reloadURL, are reachable from them.
            deskItemWebView.addJavascriptInterface(this, "reload");
        }

        deskItemWebView.setWebViewClient(mWebViewClient);

    }

    @JavascriptInterface
    public void reloadURL() {
        // WebView calls interface methods on its own background thread, while WebView methods must
        // run on the UI thread, hence the hop.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Going back first leaves the local error page before the failed address is
                // requested again.
                deskItemWebView.goBack();
                deskItemWebView.loadUrl(failUrl, addHttpHeader);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is removed from its parent layout before it is destroyed, so no destroyed
        // view stays attached.
        if (deskItemWebView != null) {
            relativeLayout.removeView(deskItemWebView);
            deskItemWebView.removeAllViews();
            deskItemWebView.destroy();
        }
    }

    private WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("tel:")) {
                // Both prefixes are four characters long, so substring(4) strips them: "tel:12345"
                // gives "12345", and ACTION_DIAL opens the dialer with that number without placing
                // a call.
                String phoneNumber = url.substring(4);
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            } else if (url.startsWith("sms:")) {
                // For "sms:12345" the address extra is "12345" with an empty body, and the intent
                // is aimed at the SMS composer by its MIME type.
                String phoneNumber = url.substring(4);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.putExtra("address", phoneNumber);
                intent.putExtra("sms_body", "");
                intent.setType("vnd.android-dir/mms-sms");
                startActivity(intent);
            } else {
                // Every other link loads inside this WebView with the extra headers; returning
                // true in all three cases stops the WebView from loading the URL itself.
                view.loadUrl(url, addHttpHeader);
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The failing address is kept before the asset page replaces the content, so reloadURL
            // can request it again.
            WorkDeskItemActivity.this.failUrl = failingUrl;
            view.loadUrl("file:///android_asset/web_delay.html");
        };

    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isConsume = true;
        // The hardware back key pops page history and consumes the event; any other key, or back
        // with no history, gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && deskItemWebView.canGoBack()) {
            deskItemWebView.goBack(); // goBack()表示返回WebView的上一页面
            isConsume = true;
        } else {
            isConsume = super.onKeyDown(keyCode, event);
        }

        return isConsume;
    }

    /**
     * 显示更多操作界面
     */
    private void showDetailWebviewDialog() {
        if (webviewDialog == null) {
            webviewDialog = new DetailWebviewDialog();
        }

        // Reuses the instance built in initView, which already carries the refresh and copy
        // callbacks.
        mFragmentHelper.showDialog(null, webviewDialog);
    }

    private DetailWebviewDialog.OnButtonClickListener onButtonClick = new DetailWebviewDialog.OnButtonClickListener() {

        @Override
        public void onRefresh() {
            // Refresh always loads the address from the intent, not the page the user has
            // navigated to since.
            deskItemWebView.loadUrl(workbenchDetailUrl, addHttpHeader);
        }

        @Override
        public void onCopyLink() {
            // Uses the older android.text.ClipboardManager; the copied text is also the starting
            // address from the intent, not the current page.
            ClipboardManager cmb = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setText(workbenchDetailUrl);
            String copyLinkSuccess = mContext.getResources().getString(R.string.copy_link_success);
            UIUtils.showToast(mContext, copyLinkSuccess);
        }

    };

}
