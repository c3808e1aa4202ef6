/*
 * Same spinner dialog as LoadingDialog under another name; it changes nothing about layout, theme
 * or cancelling.
 */
package com.android.app.ui.fragment.dialog;

import android.annotation.SuppressLint;

/**
 * 进度对话框（转圈 + 提示文字），居中显示；与加载中对话框相同，可以取消
 */
@SuppressLint("ValidFragment")
public class ProgressDialog extends LoadingDialog {

	public ProgressDialog(String message) {
		super(message);
	}
}
