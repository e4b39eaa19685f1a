/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.activities;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blunderer.materialdesignlibrary.interfaces.ListContent;

/** An Activity that shows a list of getListAdapter(). */
public abstract class ListViewActivity extends Activity implements ListContent {
    private SwipeRefreshLayout refreshLayout;

    @Override
    protected int getContentView() {
        return 0;
    }

    @Override
    protected void setContent() {
        refreshLayout = ListContent.create(this, this);
        setContentView(refreshLayout);
    }

    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }
}
