/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.interfaces;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A screen whose content can be pulled down to call onRefresh(). */
public interface PullToRefresh extends SwipeRefreshLayout.OnRefreshListener {
    boolean pullToRefreshEnabled();

    int[] getPullToRefreshColorResources();

    static SwipeRefreshLayout wrap(View content, PullToRefresh screen) {
        SwipeRefreshLayout layout = new SwipeRefreshLayout(content.getContext());
        layout.addView(content);
        layout.setEnabled(screen.pullToRefreshEnabled());
        if (screen.getPullToRefreshColorResources().length > 0) {
            layout.setColorSchemeResources(screen.getPullToRefreshColorResources());
        }
        layout.setOnRefreshListener(screen);
        return layout;
    }
}
