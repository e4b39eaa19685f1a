/*
 * Builds the substitution-plan tabs from the "vertretung" module config in the cached school data.
 * A "json" type yields two jsonvertretung pages. Any other type yields two webvertretung pages,
 * plus two more when the stored "p" is above 0. Tab titles and page URLs come from the config's
 * pageN_text and pageN_url keys. If the cache or config is missing or incomplete, an error is
 * shown and the handler returns with only the pages added before the failure.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;

import com.blunderer.materialdesignlibrary.fragments.ViewPagerWithTabsFragment;
import com.blunderer.materialdesignlibrary.handlers.ViewPagerHandler;

import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.pages.vertretung.jsonvertretung;
import online.talravo.schule.pages.vertretung.webvertretung;

import org.json.JSONArray;
import org.json.JSONObject;

public class Unterricht extends ViewPagerWithTabsFragment {
    @Override
    public ViewPagerHandler getViewPagerHandler() {
        ViewPagerHandler mViewPagerHandler = new ViewPagerHandler(this.getContext());
        SharedPreferences sharedPref = this.getContext().getSharedPreferences("schule_plus",Context.MODE_PRIVATE);
        try {
            JSONObject school_data = new JSONObject(sharedPref.getString("school_data", null));
            JSONArray urls = school_data.getJSONArray("urls");
            // getConfigForModul returns the module config as text, so it is parsed into a
            // JSONObject here.
            JSONObject vertretung = new JSONObject(functions.getConfigForModul(urls,"vertretung"));
            if (vertretung.getString("type").equals("json")){
                mViewPagerHandler.addPage(vertretung.getString("page1_text"),jsonvertretung.newInstance(vertretung.getString("page1_url")))
                        .addPage(vertretung.getString("page2_text"),jsonvertretung.newInstance(vertretung.getString("page2_url")));
            }
            else{
                mViewPagerHandler.addPage(vertretung.getString("page1_text"),webvertretung.newInstance(vertretung.getString("page1_url")))
                        .addPage(vertretung.getString("page2_text"),webvertretung.newInstance(vertretung.getString("page2_url")));
                // For example, p=0 gives two tabs and p=1 gives four; the json branch ignores p.
                if (sharedPref.getInt("p",0)>0){
                    mViewPagerHandler.addPage(vertretung.getString("page3_text"),webvertretung.newInstance(vertretung.getString("page3_url")))
                            .addPage(vertretung.getString("page4_text"),webvertretung.newInstance(vertretung.getString("page4_url")));
                }
            }

        }
        catch(Exception e){
            errors.print_local_server_error(getContext());
        }
        return mViewPagerHandler;
    }
    @Override
    public int defaultViewPagerPageSelectedPosition() {
        // Opens on the first tab, the page1 entry.
        return 0;
    }
    @Override
    protected boolean expandTabs() {
        return false;
    }
}
