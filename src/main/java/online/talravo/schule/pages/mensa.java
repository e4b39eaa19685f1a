/*
 * Builds two tabs, "Plan 1" and "Plan 2", each a mensafragment given the page1 or page2 value from
 * the "mensa" module config in the cached school data. If the cache or config cannot be read, an
 * error message is shown and the handler returns with only the pages added before the failure,
 * possibly none.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;

import com.blunderer.materialdesignlibrary.fragments.ViewPagerWithTabsFragment;
import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;

import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.pages.mensaplan.mensafragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class mensa extends ViewPagerWithTabsFragment {
    private JSONObject school_data;
    @Override
    public ViewPagerHandler getViewPagerHandler() {
        ViewPagerHandler mViewPagerHandler = new ViewPagerHandler(this.getContext());
        SharedPreferences data = this.getContext().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        try {
            school_data = new JSONObject(data.getString("school_data", null));
            JSONArray urls = school_data.getJSONArray("urls");
            // getConfigForModul returns the config as text, so it is parsed into a JSONObject
            // here.
            JSONObject mensaconfig = new JSONObject(functions.getConfigForModul(urls,"mensa"));
            mViewPagerHandler.addPage("Plan 1",mensafragment.newInstance(mensaconfig.getString("page1")))
                    .addPage("Plan 2",mensafragment.newInstance(mensaconfig.getString("page2")));
        }
        catch(Exception e){
            errors.print_local_server_error(getContext());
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
