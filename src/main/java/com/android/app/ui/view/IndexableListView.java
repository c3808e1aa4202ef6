/*
 * ListView that draws its own letter index along the right edge from the adapter's SectionIndexer,
 * unwrapping a HeaderViewListAdapter when headers are present. draw lays out the bar on every
 * frame and stores its bounds in mBarRect, and the touch methods use those bounds to decide
 * whether a press belongs to the bar. While the bar is held, selectSection maps the finger's y to
 * a section, jumps the list there and sets mCurrentSection, so the next draw shows a large preview
 * letter in the centre. Nothing happens until setFastScrollEnabled(true) is called.
 */
package com.android.app.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 右侧带字母索引条的列表。setFastScrollEnabled(true) 打开索引条，字母取自适配器的
 * SectionIndexer；按住或滑过某个字母即跳到 getPositionForSection 给出的位置（已算上列表头），
 * 同时在列表中间显示这个字母。
 */
public class IndexableListView extends ListView {

    /** 每个字母最多占的高度，单位 dp */
    private static final float MAX_LETTER_HEIGHT_DP = 20;

    /** 索引条宽度，单位 dp */
    private static final float BAR_WIDTH_DP = 20;

    /**
     * Set only by setFastScrollEnabled; while it is false, no bar is drawn and every touch goes to
     * the list.
     */
    private boolean mIndexEnabled;

    /**
     * True from a press inside the bar until up or cancel, so moves that leave the bar still
     * select sections.
     */
    private boolean mIndexTouching;

    /** 正被按住的字母，-1 表示没有 */
    private int mCurrentSection = -1;

    /**
     * Bar bounds from the last draw. They stay empty before the first draw and when there are no
     * sections, so no touch can hit the bar then.
     */
    private final RectF mBarRect = new RectF();

    private final RectF mPreviewRect = new RectF();

    private Paint mBarPaint;

    private Paint mPreviewPaint;

    private Paint mPreviewTextPaint;

    /**
     * Values given in dp are multiplied by this to get pixels.
     */
    private float mDensity;

    private float mCornerRadius;

    private float mInternalPadding;

    private float mRightPadding;

    public IndexableListView(Context context) {
        super(context);
        init(context);
    }

    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = context.getResources();
        mDensity = res.getDisplayMetrics().density;
        float scaledDensity = res.getDisplayMetrics().scaledDensity;
        mCornerRadius = res.getDimension(R.dimen.indicator_corner_radius);
        mInternalPadding = res.getDimension(R.dimen.indicator_internal_padding);
        mRightPadding = res.getDimension(R.dimen.indicator_right_padding);

        mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBarPaint.setColor(res.getColor(R.color.contact_slidebartext));
        // Letter size is given in sp, so the letters follow the user's font-size setting.
        mBarPaint.setTextSize(12 * scaledDensity);
        mBarPaint.setTextAlign(Paint.Align.CENTER);

        mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPreviewPaint.setColor(res.getColor(R.color.keyword_index_color));

        mPreviewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPreviewTextPaint.setColor(Color.WHITE);
        mPreviewTextPaint.setTextSize(40 * scaledDensity);
        mPreviewTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 打开或关闭字母索引条（不用系统的快速滚动条）
     */
    @Override
    public void setFastScrollEnabled(boolean enabled) {
        mIndexEnabled = enabled;
        invalidate();
    }

    private SectionIndexer getSectionIndexer() {
        ListAdapter adapter = getAdapter();
        // Adding headers wraps the adapter in a HeaderViewListAdapter, which is not a
        // SectionIndexer, so the inner adapter is checked instead.
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        // Returns null when there is no indexer, and callers treat that the same as an empty
        // section list.
        return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
    }

    private Object[] getSections() {
        SectionIndexer indexer = getSectionIndexer();
        return indexer == null ? null : indexer.getSections();
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw runs first so the bar and the preview are painted over the rows.
        super.draw(canvas);
        if (!mIndexEnabled) {
            return;
        }
        Object[] sections = getSections();
        if (sections == null || sections.length == 0) {
            // Clearing the bounds keeps touches from hitting a bar that is no longer drawn.
            mBarRect.setEmpty();
            return;
        }
        // 索引条竖直居中，字母过多时均分高度
        float letterHeight = Math.min((getHeight() - getPaddingTop() - getPaddingBottom()) / (float) sections.length,
                MAX_LETTER_HEIGHT_DP * mDensity);
        // Each letter gets the smaller of an equal share of the padded height and 20dp. With
        // density 2, 10 sections and a height of 1000 with no padding, that is min(100, 40) = 40,
        // so the bar is 400 tall and is centred at top = 300.
        float top = (getHeight() - letterHeight * sections.length) / 2;
        float right = getWidth() - mRightPadding;
        // The bar is 20dp wide and ends mRightPadding from the view's right edge.
        mBarRect.set(right - BAR_WIDTH_DP * mDensity, top, right, top + letterHeight * sections.length);

        // The ascent is negative, so this gives the glyph middle relative to the baseline;
        // subtracting it centres each letter vertically in its slot.
        float textOffset = (mBarPaint.descent() + mBarPaint.ascent()) / 2;
        for (int i = 0; i < sections.length; i++) {
            canvas.drawText(String.valueOf(sections[i]), mBarRect.centerX(),
                    top + letterHeight * i + letterHeight / 2 - textOffset, mBarPaint);
        }

        // The range check covers a section list that shrank after a letter was selected.
        if (mCurrentSection >= 0 && mCurrentSection < sections.length) {
            // The preview is a square as wide as the text size plus padding on both sides, centred
            // in the list.
            float size = mPreviewTextPaint.getTextSize() + mInternalPadding * 2;
            float left = (getWidth() - size) / 2;
            float previewTop = (getHeight() - size) / 2;
            mPreviewRect.set(left, previewTop, left + size, previewTop + size);
            canvas.drawRoundRect(mPreviewRect, mCornerRadius, mCornerRadius, mPreviewPaint);
            float previewOffset = (mPreviewTextPaint.descent() + mPreviewTextPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(sections[mCurrentSection]), mPreviewRect.centerX(),
                    mPreviewRect.centerY() - previewOffset, mPreviewTextPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 按在索引条上的触摸不给行里的控件
        if (mIndexEnabled && ev.getAction() == MotionEvent.ACTION_DOWN && mBarRect.contains(ev.getX(), ev.getY())) {
            // Claiming the down event sends the whole gesture to this list's onTouchEvent instead
            // of a row's controls.
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIndexEnabled) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a press inside the bar starts index tracking; other presses fall through to
                // normal list handling.
                if (mBarRect.contains(ev.getX(), ev.getY())) {
                    mIndexTouching = true;
                    selectSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once tracking has started, moves stay with the bar even outside its bounds;
                // selectSection clamps the result.
                if (mIndexTouching) {
                    selectSection(ev.getY());
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIndexTouching) {
                    mIndexTouching = false;
                    // Resetting the section hides the preview on the next draw.
                    mCurrentSection = -1;
                    invalidate();
                    return true;
                }
                break;
            }
        }
        // Goes through onListTouchEvent, which subclasses can override to change how touches not
        // taken by the bar are handled.
        return onListTouchEvent(ev);
    }

    /**
     * 不落在索引条上的触摸，按普通列表处理
     */
    protected boolean onListTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    private void selectSection(float y) {
        SectionIndexer indexer = getSectionIndexer();
        Object[] sections = getSections();
        if (sections == null || sections.length == 0) {
            return;
        }
        // The position along the bar picks a section proportionally. With 10 sections on a bar
        // from 300 to 700, y = 510 gives 210 / 400 * 10 = 5.25, which is section 5. The clamp
        // covers a finger above or below the bar.
        int section = (int) ((y - mBarRect.top) / mBarRect.height() * sections.length);
        section = Math.max(0, Math.min(section, sections.length - 1));
        mCurrentSection = section;
        // getPositionForSection counts adapter items only, so the header rows are added to get the
        // list position.
        setSelection(getHeaderViewsCount() + indexer.getPositionForSection(section));
        invalidate();
    }
}
