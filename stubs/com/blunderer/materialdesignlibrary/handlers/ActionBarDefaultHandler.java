/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

/** The plain action bar with the screen's title. */
public class ActionBarDefaultHandler extends ActionBarHandler {
    public ActionBarDefaultHandler(Context context) {
    }
}
