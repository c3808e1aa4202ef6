/*
 * Supplies PullToRefreshBase with a ListView built from the wrapper's XML attributes. It places
 * the pull header as a non-selectable list header and judges both pull edges from the positions of
 * the list's children.
 */
package com.android.framework.ui.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * A ListView with pull to refresh. The header is the list's first item (position 0), so item
 * positions of the adapter's rows start at 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView>
{
    public PullToRefreshListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs)
    {
        // The XML attributes (divider, selector, ...) also apply to the list; the id does not,
        // so findViewById keeps finding this view.
        ListView listView = new ListView(context, attrs);
        // The list takes the framework list id.
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    protected void addHeader(ListView refreshableView, View header)
    {
        // A list header needs AbsListView.LayoutParams; height 0 matches the collapsed state the
        // base class sets next.
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // The header has no data and is not selectable, so tapping it does nothing.
        refreshableView.addHeaderView(header, null, false);
        refreshableView.setHeaderDividersEnabled(false);
    }

    @Override
    protected boolean isReadyForPullStart()
    {
        ListView listView = getRefreshableView();
        // An empty list counts as being at both edges, so it can be pulled either way.
        if (listView.getChildCount() == 0)
        {
            return true;
        }
        // Row 0, the header, must be in view, and its top must not be scrolled past the top
        // padding.
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd()
    {
        ListView listView = getRefreshableView();
        if (listView.getChildCount() == 0)
        {
            return true;
        }
        View lastChild = listView.getChildAt(listView.getChildCount() - 1);
        // getCount includes the header. The last row must be visible and end within the bottom
        // padding.
        return listView.getLastVisiblePosition() == listView.getCount() - 1
                && lastChild.getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }
}
