/*
 * Popup menu with two rows. A click on a row sends an empty message to the given Handler, what 1
 * for the first row and 2 for the second, and then the popup closes itself. The window wraps its
 * content and is focusable and outside-touchable, so a touch outside it or the back key closes it.
 */
package com.android.app.ui.popwindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 消息页右上角的弹出菜单：发起聊天（what 1）、扫一扫（what 2），点击后由 handler 处理
 */
public class AddChatPopWindow extends PopupWindow {

	public AddChatPopWindow(Context context, final Handler handler) {
		View contentView = LayoutInflater.from(context).inflate(R.layout.l_notice_send_select, null);
		setContentView(contentView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 点击外部或返回键时关闭
		setFocusable(true);
		setOutsideTouchable(true);
		// On older platforms, PopupWindow only closes on an outside touch or the back key when a
		// background drawable is set; this one draws nothing visible.
		setBackgroundDrawable(new ColorDrawable(0));

		contentView.findViewById(R.id.create_notice_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(1);
				// The message only goes onto the handler's queue, so the handler runs it after the
				// popup has already closed.
				dismiss();
			}
		});
		contentView.findViewById(R.id.scan_qrcode_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(2);
				dismiss();
			}
		});
	}
}
