/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.blunderer.materialdesignlibrary.handlers.DrawerItems;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsMenuHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerBottomHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerStyleHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerTopHandler;
import com.blunderer.materialdesignlibrary.models.Account;

import java.util.List;

/**
 * A screen with a navigation drawer: the accounts, the accounts menu, the top items with their
 * sections and the bottom items. A Fragment item replaces the content, an Intent item is started,
 * a click listener runs. The action bar's home button opens the drawer.
 */
public abstract class NavigationDrawerActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private int contentId;

    public abstract void onNavigationDrawerAccountChange(Account account);

    public abstract boolean overlayActionBar();

    protected abstract boolean enableActionBarShadow();

    protected abstract ActionBarHandler getActionBarHandler();

    public abstract NavigationDrawerStyleHandler getNavigationDrawerStyleHandler();

    public abstract NavigationDrawerAccountsHandler getNavigationDrawerAccountsHandler();

    public abstract NavigationDrawerAccountsMenuHandler getNavigationDrawerAccountsMenuHandler();

    public abstract NavigationDrawerTopHandler getNavigationDrawerTopHandler();

    public abstract NavigationDrawerBottomHandler getNavigationDrawerBottomHandler();

    /** 1 for the first top item, 0 for none. */
    public abstract int defaultNavigationDrawerItemSelectedPosition();

    public abstract boolean replaceActionBarTitleByNavigationDrawerItemTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerLayout = new DrawerLayout(this);
        FrameLayout content = new FrameLayout(this);
        content.setId(contentId = View.generateViewId());
        drawerLayout.addView(content);

        LinearLayout drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(0xFFFFFFFF);
        for (DrawerItems.Item account : getNavigationDrawerAccountsHandler().items) {
            TextView header = entry(drawer, account);
            header.setBackgroundResource((Integer) account.target);
            header.setTextColor(0xFFFFFFFF);
            header.setOnClickListener(null);
        }
        addItems(drawer, getNavigationDrawerAccountsMenuHandler().items);
        List<DrawerItems.Item> top = getNavigationDrawerTopHandler().items;
        addItems(drawer, top);
        addItems(drawer, getNavigationDrawerBottomHandler().items);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(drawer);
        drawerLayout.addView(scrollView, new DrawerLayout.LayoutParams(
                (int) (280 * getResources().getDisplayMetrics().density),
                DrawerLayout.LayoutParams.MATCH_PARENT, Gravity.START));
        setContentView(drawerLayout);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (getActionBarHandler() == null) {
                actionBar.hide();
            } else if (!enableActionBarShadow()) {
                actionBar.setElevation(0);
            }
        }
        int position = defaultNavigationDrawerItemSelectedPosition();
        for (DrawerItems.Item item : top) {
            if (item.target != null && --position == 0) {
                open(item, content);
            }
        }
    }

    private void addItems(LinearLayout drawer, List<DrawerItems.Item> items) {
        for (DrawerItems.Item item : items) {
            entry(drawer, item);
        }
    }

    private TextView entry(LinearLayout drawer, final DrawerItems.Item item) {
        TextView view = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setText(item.title);
        view.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
        view.setCompoundDrawablePadding(padding);
        view.setGravity(Gravity.CENTER_VERTICAL);
        if (item.target == null) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(item, v);
                }
            });
        }
        drawer.addView(view);
        return view;
    }

    private void open(DrawerItems.Item item, View view) {
        if (item.target instanceof Fragment) {
            getSupportFragmentManager().beginTransaction().replace(contentId, (Fragment) item.target).commit();
            if (replaceActionBarTitleByNavigationDrawerItemTitle()) {
                setTitle(item.title);
            }
        } else if (item.target instanceof Intent) {
            startActivity((Intent) item.target);
        } else {
            ((View.OnClickListener) item.target).onClick(view);
        }
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
