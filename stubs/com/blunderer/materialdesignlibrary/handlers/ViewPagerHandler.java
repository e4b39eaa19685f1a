/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

import androidx.fragment.app.Fragment;

/** The pages of a ViewPagerWithTabsFragment: a tab title and a fragment each. */
public class ViewPagerHandler extends DrawerItems {
    public ViewPagerHandler(Context context) {
        super(context);
    }

    public ViewPagerHandler addPage(String title, Fragment fragment) {
        add(title, 0, fragment);
        return this;
    }
}
