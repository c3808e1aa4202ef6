/*
 * Wraps a view in a vertical layout with a collapsible header and turns vertical drags at the
 * view's top or end into refresh callbacks. The constructor builds the header, asks the subclass
 * for the wrapped view and for how to attach the header, then collapses the header to height 0.
 * onInterceptTouchEvent records where the gesture starts and claims it once it passes the touch
 * slop toward an edge the subclass reports as reached. onTouchEvent then sizes the header from
 * half the travel and, on release, either starts a refresh or collapses the header. While
 * mRefreshing is set, all touches pass through until onRefreshComplete clears it.
 */
package com.android.framework.ui.view.pulltorefresh;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalravel.umsapp.aphone.appid1.R;

/**
 * <B>description : 下拉刷新基类</B>
 * <li>Wraps the refreshable view T. A header (loading image and text) sits at the top of T with
 * height 0; pulling T down past its top opens the header, and letting go once it is fully open
 * calls onPullDownToRefresh. Pushing T up past its end by the same distance calls
 * onPullUpToRefresh. onRefreshComplete closes the header again.</li>
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout
{
    /**
     * Both callbacks come from onTouchEvent on release. The listener must later call
     * onRefreshComplete, or every touch keeps being ignored.
     */
    public static interface OnRefreshListener2<V extends View>
    {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The header opens by half the finger's travel. */
    private static final float FRICTION = 2.0f;

    private T mRefreshableView;
    private LinearLayout mHeaderLayout;
    private ImageView mHeaderImage;
    private TextView mHeaderText;
    /** Height of the open header, and the pull needed to refresh. */
    private int mHeaderHeight;
    /**
     * Distance in pixels a finger must move before a drag is taken away from the wrapped view.
     */
    private int mTouchSlop;
    /**
     * Y of the ACTION_DOWN that started the gesture; every pull distance is measured from here.
     */
    private float mInitialY;
    /**
     * Set once a drag is claimed; onTouchEvent only moves the header or fires a refresh while it
     * is set.
     */
    private boolean mBeingDragged;
    /**
     * Set while a refresh runs; both touch handlers then return false at once, so the wrapped view
     * gets every touch.
     */
    private boolean mRefreshing;
    private OnRefreshListener2<T> mOnRefreshListener;

    public PullToRefreshBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels, e.g. 120 at density 2; with FRICTION the finger must then travel 240
        // pixels to reach the refresh point.
        mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);

        mHeaderLayout = new LinearLayout(context);
        mHeaderLayout.setGravity(Gravity.CENTER);
        mHeaderImage = new ImageView(context);
        mHeaderLayout.addView(mHeaderImage);
        mHeaderText = new TextView(context);
        mHeaderText.setText(R.string.pull_to_refresh_pull_label);
        mHeaderLayout.addView(mHeaderText);

        // The wrapped view exists before the header is attached, so the subclass can place the
        // header inside it rather than in this layout.
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addHeader(mRefreshableView, mHeaderLayout);
        // Must come after addHeader: setHeaderHeight changes the layout params that addHeader gave
        // the header.
        setHeaderHeight(0);
    }

    /** Builds the wrapped view from the same XML attributes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the header at the top of the wrapped view, with layout params of the view's kind. */
    protected abstract void addHeader(T refreshableView, View header);

    /** true when the wrapped view shows its first item fully. */
    protected abstract boolean isReadyForPullStart();

    /** true when the wrapped view shows its last item fully. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView()
    {
        return mRefreshableView;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener)
    {
        mOnRefreshListener = listener;
    }

    /** The image shown in the header; it turns while refreshing. */
    public void setLoadingDrawable(Drawable drawable)
    {
        mHeaderImage.setImageDrawable(drawable);
    }

    /**
     * Ends either kind of refresh: stops the spinning image, resets the label and collapses the
     * header, which lets touches reach the gesture code again.
     */
    public final void onRefreshComplete()
    {
        mRefreshing = false;
        mHeaderImage.clearAnimation();
        mHeaderText.setText(R.string.pull_to_refresh_pull_label);
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (mRefreshing)
        {
            return false;
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts here, so any drag left from an earlier gesture is cleared.
                mInitialY = event.getY();
                mBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mInitialY;
                // Claims the gesture only past the slop and only toward a reached edge: down at
                // the top, up at the end. Returning true makes the rest of the gesture go to
                // onTouchEvent.
                if ((dy > mTouchSlop && isReadyForPullStart()) || (dy < -mTouchSlop && isReadyForPullEnd()))
                {
                    mBeingDragged = true;
                }
                break;
        }
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (mRefreshing)
        {
            return false;
        }
        // Half the finger's travel since ACTION_DOWN, positive when pulling down; e.g. 200 pixels
        // down gives pull 100.
        float pull = (event.getY() - mInitialY) / FRICTION;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Reached here when the wrapped view did not take the touch (e.g. it is empty).
                mInitialY = event.getY();
                // Returning true keeps the rest of this gesture in this view.
                mBeingDragged = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only a downward pull opens the header; an upward pull changes nothing on screen
                // and is judged only on release.
                if (mBeingDragged && pull > 0)
                {
                    setHeaderHeight((int) pull);
                    // The label switches once the header is fully open, e.g. pull 120 against a
                    // 120-pixel header.
                    mHeaderText.setText(pull >= mHeaderHeight ? R.string.pull_to_refresh_release_label
                            : R.string.pull_to_refresh_pull_label);
                }
                return mBeingDragged;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mBeingDragged)
                {
                    return false;
                }
                mBeingDragged = false;
                // Readiness is checked again at release, so a list scrolled away from its top
                // during the drag does not refresh.
                if (pull >= mHeaderHeight && isReadyForPullStart())
                {
                    // The header is held at its full height while the image turns around its
                    // centre, 1.2 s per turn, until onRefreshComplete.
                    mRefreshing = true;
                    setHeaderHeight(mHeaderHeight);
                    mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
                    RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotate.setDuration(1200);
                    rotate.setRepeatCount(Animation.INFINITE);
                    rotate.setInterpolator(new LinearInterpolator());
                    mHeaderImage.startAnimation(rotate);
                    if (mOnRefreshListener != null)
                    {
                        mOnRefreshListener.onPullDownToRefresh(this);
                    }
                }
                else if (-pull >= mHeaderHeight && isReadyForPullEnd())
                {
                    // A pull-up only sets the flag and calls back; the header stays closed.
                    mRefreshing = true;
                    if (mOnRefreshListener != null)
                    {
                        mOnRefreshListener.onPullUpToRefresh(this);
                    }
                }
                else
                {
                    // Pull too short or edge no longer reached: the header closes without a
                    // callback.
                    setHeaderHeight(0);
                }
                return true;
        }
        return false;
    }

    /**
     * Changing the height through the layout params triggers a new layout; the params must already
     * exist, set by addHeader.
     */
    private void setHeaderHeight(int height)
    {
        ViewGroup.LayoutParams lp = mHeaderLayout.getLayoutParams();
        lp.height = height;
        mHeaderLayout.setLayoutParams(lp);
    }
}
