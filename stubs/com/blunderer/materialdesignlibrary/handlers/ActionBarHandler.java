/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

/** What a screen returns to have an action bar; null hides it. */
public class ActionBarHandler {
}
