/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;
import android.view.View;

/** Drawer items that run a click listener. */
public class NavigationDrawerAccountsMenuHandler extends DrawerItems {
    public NavigationDrawerAccountsMenuHandler(Context context) {
        super(context);
    }

    public NavigationDrawerAccountsMenuHandler addItem(String title, int icon, View.OnClickListener listener) {
        add(title, icon, listener);
        return this;
    }
}
