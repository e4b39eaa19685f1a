/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/** The drawer's top items and sections. */
public class NavigationDrawerTopHandler extends DrawerItems {
    public NavigationDrawerTopHandler(Context context) {
        super(context);
    }

    public NavigationDrawerTopHandler addItem(int title, int icon, Fragment fragment) {
        return addItem(context.getString(title), icon, fragment);
    }

    public NavigationDrawerTopHandler addItem(String title, int icon, Fragment fragment) {
        add(title, icon, fragment);
        return this;
    }

    public NavigationDrawerTopHandler addItem(String title, int icon, Intent intent) {
        add(title, icon, intent);
        return this;
    }

    public NavigationDrawerTopHandler addSection(String title) {
        add(title, 0, null);
        return this;
    }
}
