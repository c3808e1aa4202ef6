/*
 * ImageView clipped to a circle. onDraw clips the canvas to the largest circle centred in the view
 * and lets ImageView draw inside it. It then restores the canvas and strokes an optional ring,
 * whose width and colour come from the border_width and border_color attributes (white by
 * default).
 */
package com.android.app.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 圆形头像：把 ImageView 画出的内容裁成圆形，可加一圈边框（border_width / border_color）。
 * 任何 Drawable 都可以（图片、ColorDrawable 等），裁剪在 ImageView 自己绘制之后生效。
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();

    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mBorderWidth;

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attributes are read once, at construction; a border width of 0 means no ring is drawn.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView, defStyle, 0);
        mBorderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
        mBorderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
        // Values are read before recycle() returns the TypedArray, since it must not be used
        // afterwards.
        a.recycle();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(mBorderWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The smaller half-side is used so the circle fits; a 100x60 view gives centre (50,30) and
        // radius 30.
        float radius = Math.min(cx, cy);
        // Before layout the size is zero, so the method returns and nothing is drawn.
        if (radius <= 0) {
            return;
        }
        mClipPath.reset();
        mClipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        // The canvas is restored before drawing the border so the ring is not cut by the same
        // clip.
        canvas.restore();
        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so pulling the radius in by half the width keeps
            // the whole ring inside the circle; radius 30 and width 4 draw at 28, covering 26 to
            // 30.
            canvas.drawCircle(cx, cy, radius - mBorderWidth / 2f, mBorderPaint);
        }
    }
}
