/*
 * ListViewCompat under another name for the reminder list; it adds no behaviour, so passing
 * touches to rows works exactly as in ListViewCompat.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 提醒列表，行是 RemindSlideView，触摸转交同 ListViewCompat。
 */
public class ListViewRemind extends ListViewCompat {

    public ListViewRemind(Context context) {
        super(context);
    }

    public ListViewRemind(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewRemind(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
