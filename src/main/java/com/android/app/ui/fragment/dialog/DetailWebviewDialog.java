/*
 * Shows a dialog at the bottom of the window with refresh, copy-link and cancel buttons. Refresh
 * and copy-link dismiss the dialog, then call the OnButtonClickListener set through
 * onCallBackListener. Until one is set, those clicks go to a shared listener that does nothing,
 * and cancel only dismisses.
 */
package com.android.app.ui.fragment.dialog;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalravel.umsapp.aphone.appid1.R;

public class DetailWebviewDialog extends MyBaseDialog {

	/**
	 * The static no-op is set when the class loads, so this field starts non-null.
	 */
	private OnButtonClickListener mOnButtonClickListener = mSummyOnButtonClickListener;
	/**
	 * Replaced in setupView by the weiview_dialog_height dimension, cast from float pixels to int.
	 */
	private int dialog_height = 200;
	private Button favoriteButton;

	private static DetailWebviewDialog.OnButtonClickListener mSummyOnButtonClickListener = new OnButtonClickListener() {
		@Override
		public void onRefresh() {
		}
		@Override
		public void onCopyLink() {
			
		}
	};

	public DetailWebviewDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setupView(View rootView, Bundle bundle) {
		dialog_height = (int) getResources().getDimension(R.dimen.weiview_dialog_height);
		setDialogSize(rootView, LinearLayout.LayoutParams.MATCH_PARENT, dialog_height);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_browser_refresh).setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_browser_link).setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Changes the text only while favoriteButton is non-null.
	 */
	public void setFavoriteText(String favoriteState){
		if(favoriteButton!=null){
			favoriteButton.setText(favoriteState);
		}
	}
	
	/**
	 * The params are LinearLayout params on dialog_root: full width and the given height.
	 */
	private void setDialogSize(View rootView,int width, int height){
		RelativeLayout rootLayout = (RelativeLayout) rootView.findViewById(R.id.dialog_root);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	@Override
	public void setupData(Bundle bundle) {
	}

	@Override
	public int getConvertViewId() {
		return R.layout.d_detail_webview;
	}

	@Override
	public int getTheme() {
		return MYTHEME1;
	}

	//显示在窗口底部。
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
			case R.id.btn_browser_refresh:
				// Dismisses before the callback, like the copy-link case.
				dismiss();
				mOnButtonClickListener.onRefresh();
				break;
			case R.id.btn_browser_link:
				dismiss();
				mOnButtonClickListener.onCopyLink();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Clicks call this listener without a null check, so l must not be null.
	 */
	public void onCallBackListener(OnButtonClickListener l){
		this.mOnButtonClickListener=l;
	}

	public interface OnButtonClickListener{
		public void onRefresh();
		public void onCopyLink();
	}
}
