/*
 * Spinner dialog with a message, built on MyBaseDialog. The constructor text is stored and applied
 * when setupView finds the message TextView. Later setLoadingMsg calls update that view live once
 * it exists.
 */
package com.android.app.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 加载中对话框（转圈 + 提示文字）
 */
@SuppressLint("ValidFragment")
public class LoadingDialog extends MyBaseDialog {

	private String loadingMsg;
	/**
	 * Read through cancelable() by MyBaseDialog.onCreate, so a value set before showing takes
	 * effect at creation.
	 */
	private boolean cancelAble = true;
	private TextView loadingMessage;

	public LoadingDialog(String loadingMsg) {
		this.loadingMsg = loadingMsg;
	}

	@Override
	public void setupView(View rootView, Bundle bundle) {
		loadingMessage = (TextView) rootView.findViewById(R.id.loading_message);
		loadingMessage.setText(loadingMsg);
	}

	@Override
	public void setupData(Bundle bundle) {
	}

	/**
	 * 界面未创建时只保存文字，创建时再显示
	 */
	public void setLoadingMsg(String msg) {
		this.loadingMsg = msg;
		if (loadingMessage != null) {
			loadingMessage.setText(msg);
		}
	}

	public void setCancelAble(boolean cancelable) {
		this.cancelAble = cancelable;
		// Also applied immediately so a dialog that is already created follows the change.
		setCancelable(cancelable);
	}

	@Override
	public boolean cancelable() {
		return cancelAble;
	}

	@Override
	public int getConvertViewId() {
		return R.layout.d_loading;
	}

	@Override
	public int getTheme() {
		return MYTHEME1;
	}
}
