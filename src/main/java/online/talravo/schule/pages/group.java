/*
 * Shows one tab per stored group, each hosting a groupfragment for that group's id. It uses the
 * group_config and group_data that the dashboard refresh writes into preferences. When
 * group_config is missing or "no_groups", a single placeholder tab is shown instead.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;

import com.blunderer.materialdesignlibrary.fragments.ViewPagerWithTabsFragment;
import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;

import online.talravo.schule.background.errors;
import online.talravo.schule.pages.gruppen.groupfragment;
import online.talravo.schule.pages.gruppen.no_groupsfragment;

import org.json.JSONArray;

public class group extends ViewPagerWithTabsFragment {

    /**
     * Holds the parsed group_data array; each element needs "name" for the tab title and "id" for
     * the fragment.
     */
    private JSONArray school_data;
    @Override
    public ViewPagerHandler getViewPagerHandler() {
        ViewPagerHandler mViewPagerHandler = new ViewPagerHandler(this.getContext());
        SharedPreferences data = this.getContext().getSharedPreferences("schule_plus",Context.MODE_PRIVATE);
        if (data.getString("group_config", "no_groups").equals("no_groups")){
            mViewPagerHandler.addPage("Keine Gruppen!",new no_groupsfragment());
        }
        else {
            try {
                // If parsing fails partway, the tabs already added stay and an error message is
                // shown.
                school_data = new JSONArray(data.getString("group_data", null));
                for(int i=0;i<school_data.length();i++){
                    mViewPagerHandler.addPage(school_data.getJSONObject(i).getString("name"),groupfragment.newInstance(school_data.getJSONObject(i).getString("id")));
                }
            }
            catch(Exception e){
                errors.print_local_server_error(getContext());
            }
        }
        return mViewPagerHandler;
    }
    @Override
    public int defaultViewPagerPageSelectedPosition() {
        return 0;
    }
    @Override
    protected boolean expandTabs() {
        return false;
    }
}
