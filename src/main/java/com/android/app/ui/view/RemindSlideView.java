/*
 * SlideView that only chooses its row layout, l_remind_slide_view; all sliding behaviour comes
 * from SlideView.
 */
package com.android.app.ui.view;

import android.content.Context;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 可左滑的提醒列表行，操作区是“撤销”（holder_revoke）和“隐藏”（holder_hide）两个按钮
 * （l_remind_slide_view）。滑动行为与监听器 OnSlideListener 同 SlideView。
 */
public class RemindSlideView extends SlideView {

    public RemindSlideView(Context context) {
        super(context, R.layout.l_remind_slide_view);
    }
}
