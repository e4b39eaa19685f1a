/*
 * Shows one post, passed in as the "beitrag" extra, followed by its comments in a pull-to-refresh
 * card list, and lets the user add comments. mObjects is the list shared with BeitragCardAdapter:
 * its first entry is always the post text, followed either by marker strings ("loader",
 * "no_entry", "error", "newcomment") or by one JSON string per comment. onCreate reads the extras
 * and calls onRefresh, which fetches comments from the "get_comment" path of the "gruppen" module
 * config. post_in_comment sends to that module's "comment" path and refreshes afterwards, and for
 * id "news" no comments are fetched.
 */
package online.talravo.schule.helper;

import android.content.Intent;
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
import online.talravo.schule.adapters.BeitragCardAdapter;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.login.LoginActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class BeitragViewer extends ListViewActivity{

    /**
     * Filled from the intent extras in onCreate; id is sent as "id" and "GID", bid as "bid" and
     * "BID", and id equal to "news" turns off comment loading.
     */
    private String id, bid, beitrag;

    private BeitragCardAdapter mAdapter;

    /**
     * Backing list of the adapter; it is changed in place and followed by notifyDataSetChanged, so
     * the adapter always sees this same instance.
     */
    private ArrayList<String> mObjects = new ArrayList<>();

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    public ListAdapter getListAdapter() {
        // Created lazily here or in onRefresh, whichever runs first; both hand it the same
        // mObjects list.
        if (mAdapter == null) {
            mAdapter = new BeitragCardAdapter(this, mObjects, this);
        }
        return mAdapter;
    }

    @Override
    public void onRefresh() {

        SharedPreferences preferences = getSharedPreferences("schule_plus",
                MODE_PRIVATE);

        try {
            // If "school_data" is missing, the null string makes the JSONObject constructor throw,
            // and the catch below opens LoginActivity.
            JSONObject schoolData = new JSONObject(preferences.getString("school_data", null));

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("version", getResources().getString(R.string.version));
            params.put("username", preferences.getString("username", ""));
            params.put("id", id);
            params.put("bid", bid);

            if (mAdapter == null) {
                mAdapter = new BeitragCardAdapter(this, mObjects, this);
            }

            // While the request runs, the list shows the post plus a "loader" entry; news posts
            // show only the post.
            mObjects.clear();
            mObjects.add(beitrag);

            if(!id.equals("news"))
                mObjects.add("loader");

            mAdapter.notifyDataSetChanged();

            JSONArray configArray = schoolData.getJSONArray("urls");

            //Config of the group module
            JSONObject gruppenObj = new JSONObject(functions.getConfigForModul(configArray, "gruppen"));

            // The request URL is the school's "Base" value with the module's "get_comment" path
            // appended.
            client.post(schoolData.get("Base") +
                    gruppenObj.getString("get_comment"), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    // For news posts the response is ignored and the list stays as just the post.
                    if(!id.equals("news")) {
                        try {
                            // JSON Object
                            String answer = new String(response, "UTF-8");
                            Log.d("Gruppen", answer);

                            JSONObject obj = new JSONObject(answer);

                            // The list is rebuilt from scratch so entries from earlier refreshes
                            // never repeat. For example, two comments give [beitrag, comment1,
                            // comment2, "newcomment"], and a "no_entry" reply gives [beitrag,
                            // "no_entry", "newcomment"].
                            mObjects.clear();
                            mObjects.add(beitrag);

                            if(obj.getString("type").equals("no_entry")){
                                mObjects.add("no_entry");
                            }else {
                                JSONArray comments = obj.getJSONArray("comment");
                                for (int i = 0; i < obj.getJSONArray("comment").length(); i++) {
                                    mObjects.add(comments.getJSONObject(i).toString());
                                }
                            }

                            mObjects.add("newcomment");

                            mAdapter.notifyDataSetChanged();

                        } catch (Exception e) {
                            mObjects.clear();
                            mObjects.add(beitrag);
                            mObjects.add("error");
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    Log.d("Beitrag", String.valueOf(statusCode));

                    // An HTTP failure produces the same [beitrag, "error"] layout.
                    mObjects.clear();
                    mObjects.add(beitrag);
                    mObjects.add("error");
                    mAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            Intent i= new Intent(this, LoginActivity.class);
            startActivity(i);
        }
        // This runs right after the request is started, not when it finishes; the "loader" entry
        // is what shows that loading is still going on.
        setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTitle("Beitrag");
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        id = intent.getStringExtra("id");
        bid = intent.getStringExtra("bid");
        beitrag = intent.getStringExtra("beitrag");

        // Initial load, which needs id, bid and beitrag set from the extras above.
        onRefresh();
    }

    /**
     * Whether the post succeeds or fails, the comment list is reloaded so it shows the server's
     * state; failures also show the message from errors.print_post_error.
     */
    public void post_in_comment(String comment){
        SharedPreferences preferences = this.getSharedPreferences("schule_plus",
                MODE_PRIVATE);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("version", getResources().getString(R.string.version));
        params.put("username", preferences.getString("username", ""));
        params.put("GID", id);
        params.put("BID", bid);
        params.put("text", comment);


        //Server-data
        try {
            JSONObject schoolData = new JSONObject(preferences.getString("school_data", null));

            JSONArray configArray = schoolData.getJSONArray("urls");
            JSONObject gruppenObj = new JSONObject(functions.getConfigForModul(configArray, "gruppen"));

            // 60 * 10 * 60 = 36000 ms, so the client waits up to 36 seconds before giving up.
            client.setTimeout(60 * 10 * 60);

            client.post(schoolData.get("Base") +
                            gruppenObj.getString("comment"),
                    params, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            onRefresh();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                            errors.print_post_error(getApplicationContext());
                            onRefresh();
                        }
                    });
        }catch (Exception e){
            errors.print_post_error(getApplicationContext());
            onRefresh();
        }
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[] { R.color.primary };
    }

    @Override
    protected boolean enableActionBarShadow() {
        return true;
    }

    /**
     * Taps and long presses on list entries are ignored here.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * Returns 0 because useCustomContentView is false, so this value is not used.
     */
    @Override
    public int getCustomContentView() {
        return 0;
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }
}
