/*
 * Base for fragment-switching view events: keeps the raw command, the context cast to
 * FragmentActivity and a FragmentHelper over its support fragment manager; its own render does
 * nothing.
 */
package com.android.app.event.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.android.app.event.AbstractEvent;
import com.android.framework.ui.FragmentHelper;

/**
 * 处理协议消息 for 单位消息
 */
public class BaseView extends AbstractEvent {

    protected FragmentHelper mFragmentHelper;

    FragmentActivity fragmentActivity;

    String viewString;

    Context mContext;

    public BaseView(String viewStr,Context mContext) {
        viewString = viewStr;
        this.mContext = mContext;
        // Throws ClassCastException for any context that is not a FragmentActivity.
        fragmentActivity = (FragmentActivity) mContext;
        mFragmentHelper = new FragmentHelper(fragmentActivity.getSupportFragmentManager());
    }

    @Override
    public void render() {
    }


}
