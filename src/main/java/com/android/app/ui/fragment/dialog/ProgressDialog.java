package com.android.app.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 进度对话框（转圈 + 提示文字），居中显示
 */
@SuppressLint("ValidFragment")
public class ProgressDialog extends MyBaseDialog {

	private String message;
	private TextView loadingMessage;

	public ProgressDialog(String message) {
		this.message = message;
	}

	@Override
	public void setupView(View rootView, Bundle bundle) {
		loadingMessage = (TextView) rootView.findViewById(R.id.loading_message);
		loadingMessage.setText(message);
	}

	@Override
	public void setupData(Bundle bundle) {
	}

	/**
	 * 界面未创建时只保存文字，创建时再显示
	 */
	public void setLoadingMsg(String msg) {
		this.message = msg;
		if (loadingMessage != null) {
			loadingMessage.setText(msg);
		}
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
