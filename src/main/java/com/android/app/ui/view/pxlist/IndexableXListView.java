/*
 * Adds a pull-to-refresh header and an optional load-more footer to an indexable list. The
 * header's visible size is the height layout param of mHeaderContainer. onListTouchEvent tracks
 * the raw Y and changes that height while the list is at its top. On release, it either starts a
 * refresh or hands the height to the Scroller, which computeScroll applies frame by frame.
 * mPullRefreshing links these steps: while it is set, the header settles at content height, the
 * hint stays on loading and no second onRefresh fires, until stopRefresh clears it.
 */
package com.android.app.ui.view.pxlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Scroller;
import android.widget.TextView;

import com.android.app.ui.view.IndexableListView;
import com.jalravel.umsapp.aphone.appid1.R;

/**
 * 带字母索引条、可下拉刷新的列表。下拉头（xlistview_header）在 init 时作为列表第 0 项加入，
 * 不可点击，所以适配器的第 i 项在列表的 i + 1 位置。下拉超过下拉头高度再松手即回调
 * IXListViewListener.onRefresh()，刷新完后调用 stopRefresh() 收起。
 * setPullLoadEnable(true) 时列表底部加一个“查看更多”，点它回调 onLoadMore()。
 */
public class IndexableXListView extends IndexableListView {

    private static final int STATE_NORMAL = 0;

    private static final int STATE_READY = 1;

    private static final int STATE_REFRESHING = 2;

    /** 手指移动距离与下拉头增高的比例 */
    private static final float OFFSET_RADIO = 1.8f;

    private static final int SCROLL_DURATION = 400;

    /**
     * -1 means no gesture is being tracked; any action other than DOWN or MOVE resets it.
     */
    private float mLastY = -1;

    private Scroller mScroller;

    private IXListViewListener mListViewListener;

    /** 高度随下拉变化的下拉头容器 */
    private View mHeaderContainer;

    private ImageView mHeaderArrow;

    private ProgressBar mHeaderProgressBar;

    private TextView mHeaderHintTextView;

    /** 下拉头内容的高度，下拉超过它松手即刷新 */
    private int mHeaderContentHeight;

    private boolean mPullRefreshing = false;

    /**
     * Tracks whether the footer is currently attached.
     */
    private boolean mEnablePullLoad = false;

    /**
     * Created once and reused when loading is enabled again, so its click listener is never set
     * twice.
     */
    private View mFooterView;

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    public IndexableXListView(Context context) {
        super(context);
        initWithContext(context);
    }

    public IndexableXListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWithContext(context);
    }

    public IndexableXListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWithContext(context);
    }

    private void initWithContext(Context context) {
        // The decelerating interpolator makes the header's snap slow down as it ends.
        mScroller = new Scroller(context, new DecelerateInterpolator());
        LinearLayout headerView = new LinearLayout(context);
        mHeaderContainer = LayoutInflater.from(context).inflate(R.layout.xlistview_header, null);
        // The wrapper lets setVisibleHeight cast to LinearLayout.LayoutParams. The header starts
        // at height 0, so it is hidden.
        headerView.addView(mHeaderContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
        mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
        mHeaderProgressBar = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
        mHeaderHintTextView = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
        // This number is the refresh threshold, so the content view's layout height must be a
        // fixed size in the layout.
        mHeaderContentHeight = mHeaderContainer.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
        // A null data object and selectable false keep the header from being clicked or selected
        // as a row.
        addHeaderView(headerView, null, false);
    }

    public void setXListViewListener(IXListViewListener listener) {
        mListViewListener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        // The early return keeps the footer from being added or removed twice.
        if (enable == mEnablePullLoad) {
            return;
        }
        mEnablePullLoad = enable;
        if (enable) {
            if (mFooterView == null) {
                mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.xlistview_footer, null);
                mFooterView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListViewListener != null) {
                            mListViewListener.onLoadMore();
                        }
                    }
                });
            }
            addFooterView(mFooterView);
        } else if (mFooterView != null) {
            removeFooterView(mFooterView);
        }
    }

    /**
     * 刷新结束，收起下拉头
     */
    public void stopRefresh() {
        if (mPullRefreshing) {
            mPullRefreshing = false;
            // The flag is cleared before resetHeaderHeight, so the header collapses to 0 instead
            // of stopping at content height.
            setState(STATE_NORMAL);
            resetHeaderHeight();
        }
    }

    private void setState(int state) {
        // The arrow is hidden only while refreshing, and it flips 180 degrees once a release would
        // refresh.
        mHeaderArrow.setVisibility(state == STATE_REFRESHING ? View.INVISIBLE : View.VISIBLE);
        mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
        mHeaderProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.INVISIBLE);
        switch (state) {
        case STATE_READY:
            mHeaderHintTextView.setText(R.string.xlistview_header_hint_ready);
            break;
        case STATE_REFRESHING:
            mHeaderHintTextView.setText(R.string.xlistview_header_hint_loading);
            break;
        default:
            mHeaderHintTextView.setText(R.string.xlistview_header_hint_normal);
            break;
        }
    }

    private int getVisibleHeight() {
        return mHeaderContainer.getLayoutParams().height;
    }

    private void setVisibleHeight(int height) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContainer.getLayoutParams();
        // The clamp keeps an upward push from making the height negative.
        lp.height = Math.max(0, height);
        mHeaderContainer.setLayoutParams(lp);
    }

    private void updateHeaderHeight(float delta) {
        // The int cast drops fractions, so a 1 px move becomes 0.55, which adds 0.
        setVisibleHeight((int) delta + getVisibleHeight());
        // During a refresh the header still follows the finger, but the hint stays on loading.
        if (!mPullRefreshing) {
            setState(getVisibleHeight() > mHeaderContentHeight ? STATE_READY : STATE_NORMAL);
        }
    }

    /**
     * 松手后下拉头收回：刷新中停在内容高度，否则收起
     */
    private void resetHeaderHeight() {
        int height = getVisibleHeight();
        // When refreshing at height 200 with content 100, the target is 100; at height 60 it stays
        // 60. When not refreshing, the target is always 0.
        int finalHeight = mPullRefreshing ? Math.min(height, mHeaderContentHeight) : 0;
        if (height != finalHeight) {
            // Only Y is animated, from the current height to the target; computeScroll uses it as
            // the header height.
            mScroller.startScroll(0, height, 0, finalHeight - height, SCROLL_DURATION);
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            setVisibleHeight(mScroller.getCurrY());
            postInvalidate();
        }
        // The parent's own scroll work still runs on every frame.
        super.computeScroll();
    }

    @Override
    protected boolean onListTouchEvent(MotionEvent ev) {
        // This seeds the last Y when a gesture arrives without a tracked DOWN.
        if (mLastY == -1) {
            mLastY = ev.getRawY();
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mLastY = ev.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getRawY() - mLastY;
            mLastY = ev.getRawY();
            // 已在顶部：向下拉或下拉头已露出时改变下拉头高度
            if (getFirstVisiblePosition() == 0 && (getVisibleHeight() > 0 || deltaY > 0)) {
                updateHeaderHeight(deltaY / OFFSET_RADIO);
            }
            break;
        default:
            mLastY = -1;
            if (getFirstVisiblePosition() == 0) {
                // With content 100, a release at height 130 starts a refresh, but only if none is
                // running.
                if (!mPullRefreshing && getVisibleHeight() > mHeaderContentHeight) {
                    mPullRefreshing = true;
                    setState(STATE_REFRESHING);
                    if (mListViewListener != null) {
                        mListViewListener.onRefresh();
                    }
                }
                // This also runs when no refresh starts, so a short pull collapses back.
                resetHeaderHeight();
            }
            break;
        }
        // Every event still goes to the parent, so the list scrolls as usual.
        return super.onListTouchEvent(ev);
    }
}
