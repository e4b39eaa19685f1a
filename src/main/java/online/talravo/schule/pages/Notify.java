/*
 * Lists the user's notifications in a pull-to-refresh list and stores the unread badge count that
 * the server reports. onResume calls onRefresh, which shows a "loader" entry, posts the version
 * and stored username to the "notify" module URL from the cached school data, and then fills
 * mObjects with either a "no_entry" marker or one JSON string per message. A failure while reading
 * the cache, sending the request or parsing the answer leaves a single "error" entry.
 * NotifyAdapter renders mObjects and is created by whichever of getListAdapter or onRefresh runs
 * first.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.blunderer.materialdesignlibrary.activities.ListViewActivity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import online.talravo.schule.R;
import online.talravo.schule.adapters.NotifyAdapter;
import online.talravo.schule.background.functions;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class Notify extends ListViewActivity {

    /**
     * Shared with NotifyAdapter. It holds marker strings or serialised message objects, and each
     * change is followed by notifyDataSetChanged.
     */
    private ArrayList<String> mObjects = new ArrayList<>();
    private NotifyAdapter notifyAdapter;

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }

    @Override
    public int getCustomContentView() {
        // The 0 is not used, because useCustomContentView returns false.
        return 0;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[] {
                R.color.primary
        };
    }

    @Override
    public ListAdapter getListAdapter() {
        if (notifyAdapter == null) {
            notifyAdapter = new NotifyAdapter(getApplicationContext(), mObjects);
        }
        return notifyAdapter;
    }
    public void onRefresh() {
        setTitle("Benachrichtigungen");

        final SharedPreferences sharedPref = this.getSharedPreferences("schule_plus",Context.MODE_PRIVATE);
        // Guards against onRefresh running before the library has asked for the adapter, so the
        // notifyDataSetChanged calls below always have an adapter.
        if (notifyAdapter == null) {
            notifyAdapter = new NotifyAdapter(getApplicationContext(), mObjects);
        }
        mObjects.clear();
        mObjects.add("loader");
        notifyAdapter.notifyDataSetChanged();

        try {
            // A missing cache entry makes getString return null and the constructor throw, which
            // leads to the "error" entry in the outer catch.
            JSONObject school_data = new JSONObject(sharedPref.getString("school_data", null));
            AsyncHttpClient mClient = new AsyncHttpClient();
            RequestParams mParams = new RequestParams();
            mParams.put("version", getResources().getString(R.string.version));
            String username = sharedPref.getString("username","");
            mParams.put("username",username);
            JSONArray urls = school_data.getJSONArray("urls");
            mClient.post(school_data.get("Base") + functions.getUrlForModul(urls,"notify"), mParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody, "UTF-8");
                        Log.d("Notify",str);
                        JSONObject answer = new JSONObject(str);
                        mObjects.clear();
                        // The badge is stored before the type check, so it is updated even when
                        // there are no entries. A non-numeric badge throws and the list shows
                        // "error".
                        sharedPref.edit().putInt("badge",Integer.valueOf(answer.getString("badge"))).commit();
                        if (answer.getString("type").equals("no_entry")){
                            mObjects.add("no_entry");

                        }
                        else{
                            // "msg" holds a JSON array as text, so it is parsed a second time;
                            // "[{...},{...}]" yields two list entries.
                            final JSONArray messages = new JSONArray(answer.getString("msg"));
                            for (int i = 0; i<messages.length();i++){
                                mObjects.add(messages.getJSONObject(i).toString());
                            }

                        }
                        notifyAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        mObjects.clear();
                        mObjects.add("error");
                        notifyAdapter.notifyDataSetChanged();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Log.d("Notify",String.valueOf(statusCode));
                    mObjects.clear();
                    mObjects.add("error");
                    notifyAdapter.notifyDataSetChanged();
                }
            });
        }
        catch (Exception e){
            Log.d("Notify","Fehlgeschlagen");
            mObjects.clear();
            mObjects.add("error");
            notifyAdapter.notifyDataSetChanged();
        }
        // Runs right after the request is sent; the "loader" entry shows progress until the answer
        // arrives.
        setRefreshing(false);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long presses unconsumed.
        return false;
    }
    @Override
    protected boolean enableActionBarShadow() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void onResume(){
        super.onResume();

        onRefresh();
    }

}
