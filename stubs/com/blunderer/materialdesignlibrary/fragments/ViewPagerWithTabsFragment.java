/*
 * Stand-in for the com.blunderer materialdesignlibrary, which no reachable registry serves: only the
 * members this app calls, written from its callers.
 */
package com.blunderer.materialdesignlibrary.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.blunderer.materialdesignlibrary.handlers.DrawerItems;
import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/** Tabs over a ViewPager of the handler's pages. */
public abstract class ViewPagerWithTabsFragment extends Fragment {

    public abstract ViewPagerHandler getViewPagerHandler();

    public abstract int defaultViewPagerPageSelectedPosition();

    protected abstract boolean expandTabs();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<DrawerItems.Item> pages = getViewPagerHandler().items;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TabLayout tabs = new TabLayout(getContext());
        tabs.setTabMode(expandTabs() ? TabLayout.MODE_FIXED : TabLayout.MODE_SCROLLABLE);
        ViewPager pager = new ViewPager(getContext());
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return (Fragment) pages.get(position).target;
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return pages.get(position).title;
            }
        });
        tabs.setupWithViewPager(pager);
        pager.setCurrentItem(defaultViewPagerPageSelectedPosition());
        layout.addView(tabs);
        layout.addView(pager, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }
}
