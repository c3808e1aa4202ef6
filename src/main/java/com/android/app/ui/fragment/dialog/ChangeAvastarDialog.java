/*
 * Shows a dialog at the bottom of the window with take-photo, pick-photo and cancel buttons. Each
 * photo button first dismisses the dialog, then calls the OnButtonClickListener set through
 * onCallBackListener. Until one is set, clicks go to a shared listener that does nothing.
 */
package com.android.app.ui.fragment.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalravel.umsapp.aphone.appid1.R;

@SuppressLint("ValidFragment")
public class ChangeAvastarDialog extends MyBaseDialog {

	/**
	 * The static no-op is initialized when the class loads, before any instance, so this field
	 * always starts non-null.
	 */
	private OnButtonClickListener mOnButtonClickListener = mSummyOnButtonClickListener;
	/**
	 * The 270 here is replaced in setupView by the photoset_dialog_height dimension.
	 */
	private int dialog_height = 270;
	private Button btnTakePhoto;
	private Button btPnickPhoto;

	private static ChangeAvastarDialog.OnButtonClickListener mSummyOnButtonClickListener = new OnButtonClickListener() {

		@Override
		public void onTakePhoto() {
		}

		@Override
		public void onPickPhoto() {

		}

	};

	public ChangeAvastarDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupView(View rootView, Bundle bundle) {
		// getDimension returns pixels as a float; the cast truncates it, e.g. 270.6 becomes 270.
		dialog_height = (int) getResources().getDimension(
				R.dimen.photoset_dialog_height);
		setDialogSize(rootView, LinearLayout.LayoutParams.MATCH_PARENT, dialog_height);
		((TextView) rootView.findViewById(R.id.d_title))
				.setText(R.string.gl_choose_title);
		btPnickPhoto = (Button) rootView.findViewById(R.id.btn_pick_photo);
		btPnickPhoto.setOnClickListener(mOnClickListener);
		btnTakePhoto = (Button) rootView.findViewById(R.id.btn_take_photo);
		btnTakePhoto.setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(
				mOnClickListener);
	}

	/**
	 * The layout params are LinearLayout params on dialog_root: full width and the given height.
	 */
	private void setDialogSize(View rootView, int width, int height) {
		RelativeLayout rootLayout = (RelativeLayout) rootView
				.findViewById(R.id.dialog_root);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(width,
				height));
	}

	@Override
	public void setupData(Bundle bundle) {
	}

	@Override
	public int getConvertViewId() {
		return R.layout.d_detail_avastar;
	}

	@Override
	public int getTheme() {
		return MYTHEME1;
	}

	// 显示在窗口底部。
	@Override
	public int displayWindowLocation() {
		return Gravity.BOTTOM;
	}

	@Override
	public boolean cancelable() {
		return true;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				dismiss();
				break;
			case R.id.btn_take_photo:
				// The dialog is dismissed before the callback, so the callback runs with the
				// dialog already closing.
				dismiss();
				mOnButtonClickListener.onTakePhoto();
				break;
			case R.id.btn_pick_photo:
				dismiss();
				mOnButtonClickListener.onPickPhoto();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The listener is called without a null check, so l must not be null.
	 */
	public void onCallBackListener(OnButtonClickListener l) {
		this.mOnButtonClickListener = l;
	}

	public interface OnButtonClickListener {
		public void onTakePhoto();

		public void onPickPhoto();
	}
}
