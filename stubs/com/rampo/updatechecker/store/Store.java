/*
 * Stand-in for com.rampo updatechecker, which no reachable registry serves: an app-store check.
 */
package com.rampo.updatechecker.store;

/** The store to ask for a newer version. */
public enum Store {
    GOOGLE_PLAY
}
