/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;

/** A screen that shows getContentView() under the action bar that getActionBarHandler() asks for. */
public abstract class Activity extends AppCompatActivity {

    protected abstract int getContentView();

    protected abstract ActionBarHandler getActionBarHandler();

    protected abstract boolean enableActionBarShadow();

    /** Puts the content in place; findViewById works right after. */
    protected void setContent() {
        setContentView(getContentView());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContent();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (getActionBarHandler() == null) {
                actionBar.hide();
            } else if (!enableActionBarShadow()) {
                actionBar.setElevation(0);
            }
        }
    }
}
