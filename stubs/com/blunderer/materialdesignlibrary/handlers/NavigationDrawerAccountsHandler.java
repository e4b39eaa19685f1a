/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

/** The accounts shown at the drawer's top: an entry's title holds the name lines, its target the background. */
public class NavigationDrawerAccountsHandler extends DrawerItems {
    public NavigationDrawerAccountsHandler(Context context) {
        super(context);
    }

    public NavigationDrawerAccountsHandler addAccount(String title, String description, int photo, int background) {
        add(title + "\n" + description, photo, background);
        return this;
    }
}
