/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.activities;

import android.widget.ScrollView;

import com.blunderer.materialdesignlibrary.interfaces.PullToRefresh;

/** An Activity whose content scrolls. */
public abstract class ScrollViewActivity extends Activity implements PullToRefresh {

    @Override
    protected void setContent() {
        ScrollView scrollView = new ScrollView(this);
        getLayoutInflater().inflate(getContentView(), scrollView, true);
        setContentView(PullToRefresh.wrap(scrollView, this));
    }
}
