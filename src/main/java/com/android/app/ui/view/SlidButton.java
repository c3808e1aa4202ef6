/*
 * Toggle switch drawn from an on background, an off background and a square knob. A tap goes
 * through performClick, which flips the state. A horizontal drag past the touch slop moves the
 * knob with the finger, and releasing sets the state by which half the finger is in. Both paths
 * end in changeCheck, the only place the listener is called, and only when the state actually
 * changes. setCheck changes the state without a callback.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 开关按钮：点一下切换，或拖动滑块到一边。只有用户操作改变状态时才回调 OnChangedListener，
 * setCheck 只改显示。
 */
public class SlidButton extends View {

    private Drawable mBgOn;

    private Drawable mBgOff;

    private Drawable mBtn;

    private boolean mChecked;

    private OnChangedListener mOnChangedListener;

    /**
     * Distance a finger must move before a press counts as a drag rather than a tap.
     */
    private int mTouchSlop;

    private float mDownX;

    /** 正在拖动滑块 */
    private boolean mDragging;

    /** 拖动中滑块中心的横坐标 */
    private float mBtnCenterX;

    public interface OnChangedListener {
        void OnChanged(View view, boolean checkState);
    }

    public SlidButton(Context context) {
        this(context, null);
    }

    public SlidButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBgOn = getResources().getDrawable(R.drawable.slid_bg_on);
        mBgOff = getResources().getDrawable(R.drawable.slid_bg_off);
        mBtn = getResources().getDrawable(R.drawable.slid_bg_btn);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void SetOnChangedListener(OnChangedListener onChangedListener) {
        mOnChangedListener = onChangedListener;
    }

    /**
     * 设置开关状态，不回调监听器
     */
    public void setCheck(boolean checked) {
        mChecked = checked;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the on background's intrinsic size, limited by what the parent's spec allows.
        setMeasuredDimension(resolveSize(mBgOn.getIntrinsicWidth(), widthMeasureSpec),
                resolveSize(mBgOn.getIntrinsicHeight(), heightMeasureSpec));
    }

    /** 滑块是边长等于高度的方块 */
    private int getBtnWidth() {
        // Using the smaller side keeps the knob inside a view that is narrower than it is tall; a
        // 120x40 view gives a 40-pixel knob.
        return Math.min(getHeight(), getWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int btnWidth = getBtnWidth();
        int btnLeft;
        boolean on;
        if (mDragging) {
            // During a drag the knob is centred on the finger and kept inside the view. With width
            // 120, a 40-pixel knob and the finger at 110, this gives min(90, 80) = 80, the right
            // end.
            btnLeft = (int) Math.max(0, Math.min(mBtnCenterX - btnWidth / 2f, width - btnWidth));
            // The background switches to on as soon as the knob centre passes the middle, before
            // the finger is released.
            on = btnLeft + btnWidth / 2 > width / 2;
        } else {
            btnLeft = mChecked ? width - btnWidth : 0;
            on = mChecked;
        }
        Drawable bg = on ? mBgOn : mBgOff;
        bg.setBounds(0, 0, width, height);
        bg.draw(canvas);
        mBtn.setBounds(btnLeft, 0, btnLeft + btnWidth, height);
        mBtn.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = x;
            mDragging = false;
            // Stops parents such as a scrolling list from taking over the gesture, so drags reach
            // this view.
            getParent().requestDisallowInterceptTouchEvent(true);
            break;
        case MotionEvent.ACTION_MOVE:
            // Once the slop is passed, the gesture stays a drag until up or cancel.
            if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
                mDragging = true;
            }
            if (mDragging) {
                mBtnCenterX = x;
                invalidate();
            }
            break;
        case MotionEvent.ACTION_UP:
            // 拖动：看滑块停在哪一半；否则当作点击切换
            if (mDragging) {
                mDragging = false;
                // With width 120, a release at x = 70 turns it on and a release at 60 turns it
                // off, because the test is strictly greater than half.
                changeCheck(x > getWidth() / 2);
            } else {
                // A press released before passing the slop counts as a tap, and super.performClick
                // also fires any OnClickListener.
                performClick();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // Cancel drops the drag and redraws at the stored state without changing it.
            mDragging = false;
            invalidate();
            break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        changeCheck(!mChecked);
        return true;
    }

    /**
     * 用户操作引起的状态变化，变了才回调
     */
    private void changeCheck(boolean checked) {
        // Redraws even when the state is unchanged, so a knob left mid-drag snaps back to its
        // side.
        invalidate();
        if (checked != mChecked) {
            mChecked = checked;
            if (mOnChangedListener != null) {
                mOnChangedListener.OnChanged(this, mChecked);
            }
        }
    }
}
