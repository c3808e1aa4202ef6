/*
 * Shows the installed version and runs an update check through SoftUpgradeManager, which reports
 * back only through softUpdateHandler. Any result other than "no need" opens a dialog that cannot
 * be cancelled. Accepting it opens a 0-100 progress dialog and starts the download, and later
 * progress, failure and storage messages update or close that dialog. The manager is created in
 * initData, so it exists only after that call.
 */
package com.android.app.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.app.manager.SoftUpgradeManager;
import com.android.custom.MainApp;
import com.android.util.MapUtil;
import com.android.util.UIUtils;
import com.android.util.Utils;
import com.jalravel.umsapp.aphone.appid1.R;

import java.util.Map;

/**
 * 检测更新：显示当前版本，通过SoftUpgradeManager检查并下载新版本。
 */
public class CheckUpgradeActivity extends MyBaseActivity {
    private Context mContext;
    private SoftUpgradeManager softUpgradeManager;
    private android.app.ProgressDialog downloadDialog;// 下载进度

    @Override
    public int getRootViewId() {
        return R.layout.p_checkupgrade;
    }

    @Override
    public void initView(View rootView, Bundle savedInstanceState) {
        mContext = this;
        TextView version = (TextView) rootView.findViewById(R.id.version);
        // The version name is appended directly to the label string; no separator is added here.
        version.setText(getString(R.string.current_version) + Utils.getVersionName(mContext));
        rootView.findViewById(R.id.back_layout).setOnClickListener(onClickListener);
        rootView.findViewById(R.id.upgrade_check_btn).setOnClickListener(onClickListener);
        setBackColor((RelativeLayout) rootView.findViewById(R.id.top_layout));
    }

    @Override
    public void initData(Bundle savedInstanceState) {
        // The manager receives this screen's handler, so every check and download result comes
        // back through softUpdateHandler on the thread that created it.
        softUpgradeManager = new SoftUpgradeManager(mContext, softUpdateHandler);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_layout:
                    finish();
                    break;
                case R.id.upgrade_check_btn:
                    softUpgradeManager.checkSoftUpadte();
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler softUpdateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SoftUpgradeManager.TYPE_DIALOG_UPDATE:
                    String updateType = (String) msg.obj;
                    // Any value other than UPDATE_NONEED opens the dialog. The update is forced
                    // only when the value equals UPDATE_FORCE; any other value is treated as a
                    // free update.
                    if (SoftUpgradeManager.UPDATE_NONEED.equals(updateType)) {
                        UIUtils.showToast(mContext, getString(R.string.is_new_version));
                    } else {
                        showUpdateDialog(SoftUpgradeManager.UPDATE_FORCE.equals(updateType));
                    }
                    break;
                case SoftUpgradeManager.TYPE_DIALOG_SOFTDOAN:
                    Map<String, Object> percentMap = (Map<String, Object>) msg.obj;
                    // Progress that arrives while no download dialog is open is dropped.
                    if (downloadDialog != null) {
                        // percent is used as is, matching the dialog's maximum of 100; a value of
                        // 50 shows a half-filled bar.
                        downloadDialog.setProgress(MapUtil.getInt(percentMap, "percent"));
                    }
                    break;
                case SoftUpgradeManager.TYPE_DIALOG_FAILED:
                    // The progress dialog cannot be cancelled, so it is closed here before the
                    // toast; otherwise it would stay on screen.
                    dismissDownloadDialog();
                    UIUtils.showToast(mContext, getString(R.string.update_failed));
                    break;
                case SoftUpgradeManager.TYPE_UPDATE_FAILED:
                    // 空间不足的提示已由SoftUpgradeManager显示
                    dismissDownloadDialog();
                    break;
            }
        }
    };

    /**
     * 有新版本：自由升级可以稍后，强制升级不升级则退出程序
     */
    private void showUpdateDialog(final boolean force) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.newUpdateAvailable);
        builder.setMessage(force ? R.string.update_force : R.string.update_free);
        // Cannot be cancelled, so the user must choose a button. For a forced update, the only way
        // out without downloading is quitting.
        builder.setCancelable(false);
        builder.setPositiveButton(force ? R.string.update_force_yes : R.string.update_free_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The progress dialog opens before updateSoft starts, so the first
                        // progress message finds it.
                        showDownloadDialog();
                        softUpgradeManager.updateSoft();
                    }
                });
        builder.setNegativeButton(force ? R.string.update_force_no : R.string.update_free_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A declined free update just closes the dialog; a declined forced update
                        // quits the app.
                        if (force) {
                            MainApp.getApp().exitApp();
                        }
                    }
                });
        builder.show();
    }

    private void showDownloadDialog() {
        downloadDialog = new android.app.ProgressDialog(mContext);
        downloadDialog.setTitle(R.string.new_version_downloading);
        downloadDialog.setProgressStyle(android.app.ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMax(100);
        downloadDialog.setCancelable(false);
        downloadDialog.show();
    }

    /**
     * Does nothing when no dialog is open and clears the field, so a second call from a failure
     * path or from onDestroy has no further effect.
     */
    private void dismissDownloadDialog() {
        if (downloadDialog != null) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Closing the dialog here keeps it from outliving the activity's window.
        dismissDownloadDialog();
        super.onDestroy();
    }
}
