/*
 * Shows the dashboard news feed as a pull-to-refresh card list and accepts posts with text and an
 * optional image. onRefresh puts a "loader" placeholder into mObjects and posts the stored
 * username to the dashboard URL taken from the cached school_data. On success it replaces the list
 * with an optional "poster" entry plus one JSON string per news item, rewrites the cached school,
 * group, class and teacher data, and updates the notification badge. CardAdapter receives mObjects
 * and this fragment. startPhotopicker and post_in_group are public entry points: a picked image
 * returns through onActivityResult into the remembered ImageView, and every post ends with
 * onRefresh.
 */
package online.talravo.schule.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import online.talravo.schule.R;
import online.talravo.schule.adapters.CardAdapter;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.login.LoginActivity;
import online.talravo.schule.login.MainActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListViewFragment extends com.blunderer.materialdesignlibrary.fragments.ListViewFragment {


    /**
     * Created on the first onRefresh, which onCreate triggers; until then getListAdapter returns
     * null.
     */
    private CardAdapter mAdapter;
    /**
     * List shared with CardAdapter. Each entry is either a marker string ("loader", "poster",
     * "error") or one news item serialised as JSON text, and each change is followed by
     * notifyDataSetChanged.
     */
    private ArrayList<String> mObjects = new ArrayList<>();
    /**
     * Set by newInstance and again in onCreate from getActivity(); used only to update the badge
     * after a refresh.
     */
    public MainActivity main;
    /**
     * Tells onActivityResult which ImageView receives the picked image; each startPhotopicker call
     * overwrites it, so only the latest request is served.
     */
    private ImageView resultfrompicker;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result, such as the user cancelling, only logs the code and leaves the image
        // view unchanged.
        if(resultCode == Activity.RESULT_OK){
            try {
                Log.d("test","image er");
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContext().getContentResolver().openInputStream(imageUri);
                // The full-size bitmap is decoded and shown; it is reduced only later, when
                // post_in_group compresses it.
                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                imageStream.close();
                resultfrompicker.setImageBitmap(selectedImage);
                resultfrompicker.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            Log.d("test",String.valueOf(resultCode));
        }
    }
    public void startPhotopicker(ImageView image_to_show) {
        Intent gallery = new Intent(Intent.ACTION_PICK);
        gallery.setType("image/*");
        this.resultfrompicker = image_to_show;
        // onActivityResult does not check request code 1; it treats every OK result as a picked
        // image.
        startActivityForResult(gallery, 1);
    }
    public void post_in_group(final ImageView image_to_show, String text){
        final SharedPreferences shared = getActivity().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        AsyncHttpClient mClient = new AsyncHttpClient();
        RequestParams mParams = new RequestParams();
        String username = shared.getString("username","");
        mParams.put("version", getResources().getString(R.string.version));
        mParams.put("username",username);
        // The cast expects a BitmapDrawable; with no drawable set the value is null, and the post
        // goes out as text only.
        final BitmapDrawable drawable = (BitmapDrawable) image_to_show.getDrawable();
        if (drawable != null) {
            Bitmap bmp = drawable.getBitmap();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG quality 10 on the 0 to 100 scale keeps the upload small at a visible loss of
            // detail.
            bmp.compress(Bitmap.CompressFormat.JPEG,10, bos);
            byte[] bitmapdata = bos.toByteArray();
            ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

            // The bracketed field name sends the image as one element of a form array.
            mParams.put("Bilder[]", bs);
        }
        mParams.put("textarea",text);
        try{
            // If school_data is absent, getString returns null and the JSONObject constructor
            // throws; the catch below then reports the error and refreshes.
            JSONObject school_data = new JSONObject(shared.getString("school_data", null));
            JSONArray urls = school_data.getJSONArray("urls");
            JSONObject dashboard_config = new JSONObject(functions.getConfigForModul(urls,"dashboard"));
            // 3600*10 = 36000 ms, so the upload may run for 36 seconds before the client gives up.
            mClient.setTimeout(3600*10);
            // The target is the school's Base URL joined with the "post" entry of the dashboard
            // module config.
            mClient.post(school_data.get("Base") + dashboard_config.getString("post"), mParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Both outcomes reload the feed; only a failure also shows an error message.
                    onRefresh();
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    errors.print_post_error(getContext());
                    onRefresh();
                }
            });
        }
        catch(Exception e) {
            errors.print_post_error(getContext());
            onRefresh();
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces any main given to newInstance with the actual host activity, then starts the
        // first load.
        main = (MainActivity) getActivity();
        onRefresh();
    }
    @Override
    public boolean useCustomContentView() {
        // With false the library uses its default list layout, so the layout from
        // getCustomContentView is not applied.
        return false;
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_listview_with_custom_layout;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{
                R.color.primary
        };
    }
    @Override
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes long presses so that nothing else handles them.
        return true;
    }
    /**
     * Reloads the feed and refreshes the cached school data. It runs from onCreate, from
     * pull-to-refresh and after each post.
     */
    public void onRefresh() {
        final SharedPreferences sharedPref = getActivity().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        try {

            // Without cached school_data this throws, and the outer catch sends the user to
            // LoginActivity.
            final JSONObject school_data = new JSONObject(sharedPref.getString("school_data", null));


            AsyncHttpClient client = new AsyncHttpClient();


            RequestParams params = new RequestParams();
            params.put("version", getResources().getString(R.string.version));
            String username = sharedPref.getString("username","");
            params.put("username",username);
            final Context mContext = this.getContext();
            if(mAdapter==null) {
                mAdapter = new CardAdapter(getActivity(),mObjects,this);
            }
            // A single "loader" entry gives the adapter something to show while the request runs.
            mObjects.clear();
            mObjects.add("loader");
            mAdapter.notifyDataSetChanged();

            final JSONArray urls = school_data.getJSONArray("urls");
            // The endpoint is Base plus the dashboard module URL resolved from the cached "urls"
            // array.
            client.post(school_data.get("Base") + functions.getUrlForModul(urls,"dashboard"), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String str = new String(responseBody, "UTF-8");
                        Log.d("Login", str);
                        JSONObject answer = new JSONObject(str);
                        JSONArray news_array = answer.getJSONArray("news");
                        mObjects.clear();
                        // "poster" goes first only when the stored "p" is at least 1. For example,
                        // p=1 gives [poster, news0, news1, ...], while p=0 gives the news alone.
                        if (sharedPref.getInt("p",0)>=1) {
                            mObjects.add("poster");
                        }
                        for (int i = 0; i < answer.getJSONArray("news").length(); i++) {
                            mObjects.add(news_array.getJSONObject(i).toString());
                        }
                        mAdapter.notifyDataSetChanged();
                        SharedPreferences.Editor editor = sharedPref.edit();
                        try {
                            // The server's school_data replaces the cached copy. If the answer has
                            // no school_data object, the catch skips all module updates, but the
                            // news list built above stays.
                            editor.putString("school_data", answer.getJSONObject("school_data").toString());
                            // Group data changes only when the new school_data lists a "gruppen"
                            // module; otherwise the previous group_data and group_config are kept.
                            if (functions.IsInJSONArray(answer.getJSONObject("school_data").getJSONArray("urls"), "gruppen")) {
                                Log.d("Gruppen", "Funktion aktiviert");
                                try {
                                    editor.putString("group_data", answer.getJSONArray("group").toString());
                                    // The group tab reads group_config; "no_groups" makes it show
                                    // a single placeholder page instead of parsing group_data.
                                    editor.putString("group_config", "groups");
                                } catch (Exception e) {
                                    editor.putString("group_data", "");
                                    editor.putString("group_config", "no_groups");
                                }
                            }
                            // Class and teacher data are rewritten on every successful refresh; a
                            // missing array stores an empty string and a "no_..." marker.
                            try {
                                editor.putString("klassen_data", answer.getJSONArray("klassen").toString());
                                editor.putString("klassen_config", "klassen");
                            } catch (Exception e) {
                                editor.putString("klassen_data", "");
                                editor.putString("klassen_config", "no_klassen");
                            }
                            try {
                                editor.putString("lehrer_data", answer.getJSONArray("lehrer").toString());
                                editor.putString("lehrer_config", "lehrer");
                            } catch (Exception e) {
                                editor.putString("lehrer_data", "");
                                editor.putString("lehrer_config", "no_lehrer");
                            }
                        } catch (JSONException e) {
                            Log.d("updater", "no modul update");

                        }
                        // The commit happens whether or not the module block threw, so entries put
                        // before an exception are kept.
                        editor.commit();
                        // This check uses the urls from the school data cached before this
                        // refresh. The "notify" value must parse as an integer; otherwise the
                        // outer catch runs even though the news are already shown.
                        if (functions.IsInJSONArray(urls, "notify")) {
                            sharedPref.edit().putInt("badge", Integer.valueOf(answer.getString("notify"))).commit();
                            main.setBadge(Integer.valueOf(answer.getString("notify")));
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        // "error" replaces the placeholder only if the loader is still in the
                        // list. If the news were already filled in, for example when the badge
                        // value is not a number, the items stay and only the message appears.
                        if (mObjects.remove("loader")) {
                            mObjects.add("error");
                        }
                        mAdapter.notifyDataSetChanged();
                        errors.print_local_server_error(mContext);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A transport or HTTP failure discards the whole list, including older news,
                    // and shows only the error card.
                    mObjects.clear();
                    mObjects.add("error");
                    mAdapter.notifyDataSetChanged();
                }
            });

        }
        catch (Exception e){
            e.printStackTrace();
            // Missing or unreadable cached school data is treated as not being logged in.
            startActivity(new Intent(getContext(), LoginActivity.class));
        }
        // This runs right after the request is sent, so the spinner stops and the "loader" card
        // serves as the progress indicator.
        setRefreshing(false);
    }
    public static ListViewFragment newInstance (MainActivity main) {
        ListViewFragment fragment = new ListViewFragment();
        fragment.main = main;
        return fragment;
    }
}
