/*
 * Stand-in for com.rampo updatechecker, which no reachable registry serves. It would ask an app
 * store for a newer version; there is no store here, so start() finds none and shows nothing.
 */
package com.rampo.updatechecker;

import android.app.Activity;

import com.rampo.updatechecker.store.Store;

public class UpdateChecker {
    public UpdateChecker(Activity activity) {
    }

    public void setStore(Store store) {
    }

    public void setSuccessfulChecksRequired(int checks) {
    }

    /** No newer version is found: nothing is shown. */
    public void start() {
    }
}
