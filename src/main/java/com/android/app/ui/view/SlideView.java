/*
 * Makes a horizontal row that can be dragged left to show an action area. The inflated layout puts
 * a content area first and the action area last, just off screen to the right. The row's own
 * scrollX, kept between 0 and the action area's width, decides how much of it shows. The hosting
 * list passes touches to onRequireTouchEvent, which sorts each gesture, moves the row while it is
 * dragged and snaps it open or closed through the Scroller on release; computeScroll then plays
 * that snap frame by frame.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 可左滑的列表行（会话列表）。行内容放进 view_content，右边紧挨着的是屏幕外的操作区
 * （l_slide_view 中的删除按钮 holder），向左拖动行即把操作区拉出来。
 * 触摸事件由所在的 ListViewCompat 通过 onRequireTouchEvent 转交。
 */
public class SlideView extends LinearLayout {

    /** 关闭 */
    public static final int SLIDE_STATUS_OFF = 0;

    /** 正在拖动 */
    public static final int SLIDE_STATUS_START_SCROLL = 1;

    /** 已打开，操作区可见 */
    public static final int SLIDE_STATUS_ON = 2;

    private LinearLayout mViewContent;

    private Scroller mScroller;

    private OnSlideListener mOnSlideListener;

    /**
     * Drags change this and notify the listener through setSlideState; shrink changes it without
     * any notice.
     */
    private int mSlideState = SLIDE_STATUS_OFF;

    /**
     * The distance in pixels a finger must travel before a gesture is sorted as horizontal or
     * vertical.
     */
    private int mTouchSlop;

    /**
     * The down point, used only to sort the gesture, never to scroll.
     */
    private float mDownX;

    private float mDownY;

    /**
     * The previous x, so each MOVE scrolls by the step since the last event rather than since the
     * down point.
     */
    private float mLastX;

    /** 本次手势：0 还未判定，1 横向拖动本行，-1 纵向（交给列表滚动） */
    private int mDragMode;

    public interface OnSlideListener {
        /**
         * @param view 本行
         * @param status SLIDE_STATUS_START_SCROLL 开始拖动，SLIDE_STATUS_ON 打开，SLIDE_STATUS_OFF 收回
         */
        void onSlide(View view, int status);
    }

    public SlideView(Context context) {
        this(context, R.layout.l_slide_view);
    }

    /**
     * @param layoutId 布局：第一个子视图是 view_content，最后一个子视图是操作区
     */
    protected SlideView(Context context, int layoutId) {
        super(context);
        // Horizontal orientation keeps the action area to the right of the content, outside the
        // row's width.
        setOrientation(HORIZONTAL);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // With this view as the root, the children attach directly to it, so getChildAt finds the
        // action area as the last child.
        LayoutInflater.from(context).inflate(layoutId, this);
        mViewContent = (LinearLayout) findViewById(R.id.view_content);
    }

    public void setContentView(View view) {
        // Views are added to the content container, so repeated calls stack them in order.
        mViewContent.addView(view);
    }

    public void setOnSlideListener(OnSlideListener onSlideListener) {
        mOnSlideListener = onSlideListener;
    }

    public int getSlideState() {
        return mSlideState;
    }

    /**
     * 收回操作区，不通知监听器
     */
    public void shrink() {
        // When the row is already closed, no scroll is started, but the state is still reset.
        if (getScrollX() != 0) {
            smoothScrollTo(0);
        }
        mSlideState = SLIDE_STATUS_OFF;
    }

    /**
     * 由列表转交的触摸事件（坐标只用差值，列表坐标即可）。
     * 
     * @return true 表示这次手势是本行的横向拖动，列表不应再把它当作滚动或点击
     */
    public boolean onRequireTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A finger that lands during a snap freezes the row where it is, and the next drag
            // continues from that offset.
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mDownX = x;
            mDownY = y;
            mLastX = x;
            mDragMode = 0;
            return false;
        case MotionEvent.ACTION_MOVE:
            if (mDragMode == 0) {
                float dx = Math.abs(x - mDownX);
                float dy = Math.abs(y - mDownY);
                // With a slop of 16: dx 20 and dy 5 is horizontal; dx 10 and dy 20 is vertical; dx
                // 20 and dy 25 is vertical. Once sorted, the mode holds until the finger lifts.
                if (dx > mTouchSlop && dx > dy) {
                    mDragMode = 1;
                    setSlideState(SLIDE_STATUS_START_SCROLL);
                } else if (dy > mTouchSlop) {
                    mDragMode = -1;
                }
            }
            if (mDragMode == 1) {
                // Moving the finger left lowers x, so mLastX - x is positive and the row opens.
                // From scrollX 40, last x 300 and x 290 give 50, then the clamp keeps it within 0
                // and the holder width.
                int scrollX = getScrollX() + (int) (mLastX - x);
                scrollTo(Math.max(0, Math.min(scrollX, getHolderWidth())), 0);
            }
            // mLastX is updated while the gesture is still unsorted, so scrolling starts from
            // where the drag was recognised; the slop distance is never applied.
            mLastX = x;
            return mDragMode == 1;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Taps and vertical gestures leave the row untouched and go on to the list.
            if (mDragMode != 1) {
                return false;
            }
            mDragMode = 0;
            // 拉出超过一半就完全打开，否则收回
            boolean open = getScrollX() > getHolderWidth() / 2;
            smoothScrollTo(open ? getHolderWidth() : 0);
            // The state is set at once, even though the snap animation is still running.
            setSlideState(open ? SLIDE_STATUS_ON : SLIDE_STATUS_OFF);
            return true;
        default:
            return mDragMode == 1;
        }
    }

    private void setSlideState(int state) {
        mSlideState = state;
        if (mOnSlideListener != null) {
            mOnSlideListener.onSlide(this, state);
        }
    }

    private int getHolderWidth() {
        // Before layout the width is 0, so dragging stays clamped at 0.
        return getChildAt(getChildCount() - 1).getWidth();
    }

    private void smoothScrollTo(int destX) {
        int scrollX = getScrollX();
        int delta = destX - scrollX;
        // The duration is 3 ms per pixel, so a 120 px snap takes 360 ms.
        mScroller.startScroll(scrollX, 0, delta, 0, Math.abs(delta) * 3);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // This returns false once the scroll is done; until then, postInvalidate schedules the
        // next frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        }
    }
}
