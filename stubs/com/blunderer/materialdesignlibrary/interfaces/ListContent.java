/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.interfaces;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A screen that shows getListAdapter() in a list, in its own layout if useCustomContentView(). */
public interface ListContent extends PullToRefresh, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    ListAdapter getListAdapter();

    boolean useCustomContentView();

    int getCustomContentView();

    static SwipeRefreshLayout create(Context context, ListContent screen) {
        View content = screen.useCustomContentView()
                ? LayoutInflater.from(context).inflate(screen.getCustomContentView(), null)
                : new ListView(context);
        ListView list = content instanceof ListView ? (ListView) content : content.findViewById(android.R.id.list);
        list.setAdapter(screen.getListAdapter());
        list.setOnItemClickListener(screen);
        list.setOnItemLongClickListener(screen);
        return PullToRefresh.wrap(content, screen);
    }
}
