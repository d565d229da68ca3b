/*
 * Switches the SwipeRefreshLayout on and off on every scroll event, depending only on whether the
 * list sits at its top.
 */
package com.zaldefen.ulifeplus.listener;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;

/**
 * Lets the pull to refresh start only while the list is scrolled to its top.
 */
public class SwipeListViewOnScrollListener implements AbsListView.OnScrollListener {
    private final SwipeRefreshLayout mRefreshLayout;

    public SwipeListViewOnScrollListener(SwipeRefreshLayout refreshLayout) {
        mRefreshLayout = refreshLayout;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = view.getChildAt(0);
        // An empty list, which has no child, counts as being at the top; with a top padding of 8,
        // a first child whose top is at 5 is still scrolled, so refresh stays off.
        boolean atTop = firstVisibleItem == 0 && (first == null || first.getTop() >= view.getPaddingTop());
        if (mRefreshLayout != null) {
            mRefreshLayout.setEnabled(atTop);
        }
    }
}
