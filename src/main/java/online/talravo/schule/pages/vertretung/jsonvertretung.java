/*
 * Loads substitution entries as JSON and shows them in a pull-to-refresh list. Each refresh builds
 * the request address from the "Base" value in stored school data plus the "url" argument. It
 * POSTs the version and the stored username to that address. Results go into one list of strings,
 * which the adapter reads. Each item is either a marker ("loader", "no_entry", "error") or the
 * JSON text of one entry. onCreate runs the first load, and each pull-to-refresh runs it again.
 */
package online.talravo.schule.pages.vertretung;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import online.talravo.schule.R;
import online.talravo.schule.adapters.VertretungAdapter;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class jsonvertretung extends ListViewFragment {
    /**
     * The adapter is built with this list, so the code only clears and refills it in place and
     * then calls notifyDataSetChanged.
     */
    private List<String> mObjects;
    private VertretungAdapter mAdapter;
    /**
     * Reset on every refresh, so a missing argument gives an empty path and the request goes to
     * Base alone.
     */
    private String url="";

    public jsonvertretung() {
        super();
        mObjects = new ArrayList<>();
    }

    @Override
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public void onRefresh() {
        SharedPreferences settings = getActivity().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        try {
            if(getArguments()!=null && getArguments().containsKey("url")) {
                url = getArguments().getString("url");
            } else {
                url = "";
            }
            // A missing or malformed value makes the JSONObject constructor throw. The outer catch
            // then shows the "error" marker.
            final String school_data = settings.getString("school_data", null);
            JSONObject jObject = new JSONObject(school_data);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams postParams = new RequestParams();
            postParams.put("version", getResources().getString(R.string.version));
            postParams.put("username", settings.getString("username", ""));
            final Context context = getContext();

            // Created on first use here, and also in the outer catch, so that a failure before
            // this point still has an adapter to notify.
            if (mAdapter == null) {
                mAdapter = new VertretungAdapter(getActivity(), mObjects);
            }

            mObjects.clear();

            // A single "loader" item is shown until the callback replaces the list.
            mObjects.add("loader");
            mAdapter.notifyDataSetChanged();


            // The school data must hold a "urls" array and a "Base" value, or getJSONArray or get
            // throws into the outer catch.
            JSONArray urls = jObject.getJSONArray("urls");
            final String current_base = String.valueOf(jObject.get("Base"));

            client.post(current_base + url, postParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                    try {
                        // JSON Object
                        String myjson = new String(binaryData, "UTF-8");
                        Log.d("Vertretung",myjson);
                        JSONObject vert = new JSONObject(myjson);
                        mObjects.clear();
                        // If "type" is "no_entry", the list gets one marker. Otherwise "vert"
                        // holds the entries as a JSON array (getString also accepts a real array
                        // and returns its text). Each element is stored as JSON text, so two
                        // entries give two strings.
                        if(vert.getString("type").equals("no_entry")) {
                            mObjects.add("no_entry");
                        } else {
                            JSONArray vertarr = new JSONArray(vert.getString("vert"));
                            for (int i = 0; i < vertarr.length(); i++) {
                                JSONObject o = vertarr.getJSONObject(i);
                                mObjects.add(o.toString());
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        // A body that is not valid JSON, or lacks "type" (or lacks "vert" when
                        // type is not "no_entry"), shows the "error" marker.
                        mObjects.clear();
                        mObjects.add("error");
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                    mObjects.clear();
                    mObjects.add("error");
                    mAdapter.notifyDataSetChanged();
                }
            });

        } catch (Exception e) {
            Log.d("Vertretung", "Es ist etwas schief gelaufen");
            if (mAdapter == null) {
                mAdapter = new VertretungAdapter(getActivity(), mObjects);
            }
            mObjects.clear();
            mObjects.add("error");
            mAdapter.notifyDataSetChanged();
        }

        // Runs as soon as the request is queued, not when the response arrives, so the pull
        // spinner stops at once and the "loader" item shows the wait instead.
        setRefreshing(false);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load starts here, before any view exists, so the list already holds "loader"
        // when the view appears.
        onRefresh();
    }

    public static jsonvertretung newInstance(String url) {
        jsonvertretung fragment = new jsonvertretung();
        Bundle args = new Bundle();
        args.putString("url",url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes every long click.
        return true;
    }

    @Override
    public int getCustomContentView() { 
        // This layout id is not used, because useCustomContentView returns false.
        return R.layout.activity_listview_with_custom_layout;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.primary};
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }
}
