/*
 * ListView for SlideView rows. On each press it remembers the SlideView under the finger and
 * offers it every following event of the gesture. When the row claims an event, the list gets a
 * cancel copy instead, so it neither scrolls nor fires a click or long press. Presses on other
 * kinds of rows or on empty space leave list behaviour unchanged.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 行是 SlideView 的列表：把触摸事件转给按下的那一行，行在横向拖动时列表既不滚动也不触发点击。
 */
public class ListViewCompat extends ListView {

    private SlideView mFocusedItemView;

    public ListViewCompat(Context context) {
        super(context);
    }

    public ListViewCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewCompat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // pointToPosition returns an adapter position, while getChildAt counts only visible
            // children, hence the subtraction.
            View child = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            mFocusedItemView = child instanceof SlideView ? (SlideView) child : null;
        }
        if (mFocusedItemView != null && mFocusedItemView.onRequireTouchEvent(event)) {
            // 行正在横向拖动：让列表取消这次按下（不滚动、不点击、不长按）
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
