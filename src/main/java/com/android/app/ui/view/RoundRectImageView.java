/*
 * ImageView clipped to a rounded rectangle with 8dp corners. Each onDraw rebuilds the clip path
 * for the current size, draws the image inside it and restores the canvas.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆角图片（工作台应用图标）：把 ImageView 画出的内容裁成圆角矩形。
 */
public class RoundRectImageView extends ImageView {

    /** 圆角半径，单位 dp */
    private static final float CORNER_RADIUS_DP = 8;

    private final Path mClipPath = new Path();

    private final RectF mRect = new RectF();

    private float mRadius;

    public RoundRectImageView(Context context) {
        this(context, null);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The radius is converted to pixels once; density 3 gives 24px corners.
        mRadius = CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw, so size changes need no separate handling.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
