/*
 * Base DialogFragment that fixes the creation order for subclasses. onCreate applies a title-less
 * style with the subclass theme and its cancel flag. onCreateView inflates getConvertViewId and
 * calls setupView before setupData. onStart places the window using displayWindowLocation.
 * Subclasses supply the layout and the two setup hooks, and override the theme, gravity or cancel
 * rule where needed.
 */
package com.android.app.ui.fragment.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 对话框基类：子类给出布局（getConvertViewId）、主题、显示位置和能否取消，
 * 在 setupView / setupData 中初始化。通过 FragmentHelper.showDialog 显示。
 */
public abstract class MyBaseDialog extends DialogFragment {

	protected static final int MYTHEME1 = R.style.Theme_Base_Dialog_Fragment_1;

	public MyBaseDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style has to be set before the dialog is built, which is why this happens in
		// onCreate and not later.
		setStyle(STYLE_NO_TITLE, getTheme());
		setCancelable(cancelable());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(getConvertViewId(), container, false);
		// setupView runs first so setupData can use the views it looked up; savedInstanceState is
		// null on a first show.
		setupView(rootView, savedInstanceState);
		setupData(savedInstanceState);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog window exists only after the dialog is created, so gravity and width are
		// applied here rather than in onCreate.
		Window window = getDialog().getWindow();
		window.setGravity(displayWindowLocation());
		// 底部弹出的对话框占满屏幕宽度
		if (displayWindowLocation() == Gravity.BOTTOM) {
			window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * 未显示过（或已经移除）的对话框没有 FragmentManager，此时关闭不做任何事
	 */
	@Override
	public void dismiss() {
		if (getFragmentManager() == null) {
			return;
		}
		super.dismiss();
	}

	public abstract void setupView(View rootView, Bundle bundle);

	public abstract void setupData(Bundle bundle);

	public abstract int getConvertViewId();

	/**
	 * 对话框显示的位置（Gravity）
	 */
	public int displayWindowLocation() {
		return Gravity.CENTER;
	}

	public boolean cancelable() {
		return true;
	}
}
