/*
 * Shows a dialog at the bottom of the window with set-top, favorite and cancel buttons whose
 * labels come from the caller. The two-argument constructor stores the labels as arguments,
 * onCreate reads them into fields, and setupView puts them on the buttons. setFavoriteText and
 * setTopText change the labels later, but only once setupView has found the buttons. Each action
 * button dismisses the dialog, then calls the OnButtonClickListener set through
 * onCallBackListener, which does nothing until one is set.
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
public class DetailNoticeDialog extends MyBaseDialog {

	/**
	 * Starts as the shared no-op, so clicks before onCallBackListener do nothing.
	 */
	private OnButtonClickListener mOnButtonClickListener = mSummyOnButtonClickListener;
	/**
	 * Replaced in setupView by the logout_dialog_height dimension.
	 */
	private int dialog_height = 270;
	private Button favoriteButton;
	private Button topButton;
	private String favoriteState;
	private String topState;
	
	private static DetailNoticeDialog.OnButtonClickListener mSummyOnButtonClickListener = new OnButtonClickListener() {
		@Override
		public void onNoticeSetTop() {
		}

		@Override
		public void onNoticeSetFavorite() {

		}
	};

	/**
	 * The system recreates the dialog through this constructor, with the arguments it had.
	 */
	public DetailNoticeDialog() {
	}

	/**
	 * The button labels come only through this constructor, kept as arguments so a recreated
	 * dialog has them too, and are applied to the buttons in setupView.
	 */
	public DetailNoticeDialog(String favoriteState,String topState) {
		Bundle labels = new Bundle();
		labels.putString("favoriteState", favoriteState);
		labels.putString("topState", topState);
		setArguments(labels);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() is used without a null check, so the dialog needs its arguments before it
		// is created.
		this.favoriteState = getArguments().getString("favoriteState");
		this.topState = getArguments().getString("topState");
	}

	@Override
	public void setupView(View rootView, Bundle bundle) {
		dialog_height = (int) getResources().getDimension(
				R.dimen.logout_dialog_height);
		setDialogSize(rootView, LinearLayout.LayoutParams.MATCH_PARENT, dialog_height);
		((TextView) rootView.findViewById(R.id.d_title))
				.setText(R.string.dialog_tips_title);
		topButton = (Button) rootView.findViewById(R.id.btn_settop);
		// A null label from the arguments leaves the button with no text.
		topButton.setText(topState);
		topButton.setOnClickListener(mOnClickListener);
		favoriteButton = (Button) rootView
				.findViewById(R.id.btn_setfav);
		favoriteButton.setText(favoriteState);
		favoriteButton.setOnClickListener(mOnClickListener);
		rootView.findViewById(R.id.btn_cancel).setOnClickListener(
				mOnClickListener);
	}

	/**
	 * Before setupView the button is null, so the call does nothing and the text is not kept; the
	 * constructor's label is shown instead.
	 */
	public void setFavoriteText(String favoriteState) {
		if(favoriteButton!=null){
			favoriteButton.setText(favoriteState);
		}
	}
	
	/**
	 * Same rule as setFavoriteText: the call has no effect until the view exists.
	 */
	public void setTopText(String topState) {
		if(topButton != null){
			topButton.setText(topState);
		}
	}
	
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
		return R.layout.d_detail_notice;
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
			case R.id.btn_settop:
				dismiss();
				// The dialog is dismissed first, then the listener runs.
				mOnButtonClickListener.onNoticeSetTop();
				break;
			case R.id.btn_setfav:
				dismiss();
				mOnButtonClickListener.onNoticeSetFavorite();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Clicks call this listener without a null check, so l must not be null.
	 */
	public void onCallBackListener(OnButtonClickListener l) {
		this.mOnButtonClickListener = l;
	}

	public interface OnButtonClickListener {
		public void onNoticeSetTop();

		public void onNoticeSetFavorite();
	}
}
