/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one part of the drawer. An entry's target is a Fragment (shown as the content),
 * an Intent (started) or a View.OnClickListener (run); a section is an entry without an icon.
 */
public class DrawerItems {
    public static class Item {
        public final String title;
        public final int icon;
        public final Object target;

        Item(String title, int icon, Object target) {
            this.title = title;
            this.icon = icon;
            this.target = target;
        }
    }

    protected final Context context;
    public final List<Item> items = new ArrayList<>();

    DrawerItems(Context context) {
        this.context = context;
    }

    void add(String title, int icon, Object target) {
        items.add(new Item(title, icon, target));
    }
}
