/*
 * Shows a group's feed as a pull-to-refresh list and lets the user post text, with an optional
 * picked image, to that group. onRefresh reads the stored school settings and posts version,
 * username and group id to the "gruppen" module URL. It then fills mObjects with marker strings or
 * news-entry JSON for the GroupCardAdapter, which is handed this fragment and the id.
 * startPhotopicker remembers a target ImageView, and onActivityResult shows the picked image in
 * it. post_in_group uploads the text and that image, then calls onRefresh again; the id field set
 * by onRefresh is used by both the fetch and the post.
 */
package online.talravo.schule.pages.gruppen;

import android.app.Activity;
import android.content.ContentResolver;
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

import androidx.annotation.Nullable;

import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import online.talravo.schule.R;
import online.talravo.schule.adapters.GroupCardAdapter;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.login.LoginActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class groupfragment extends ListViewFragment {

    /**
     * Created by the first onRefresh and reused afterwards; getListAdapter returns null until
     * then, so onCreate runs onRefresh straight away.
     */
    private GroupCardAdapter mAdapter;
    /**
     * Backing list handed to the adapter: each item is either a marker string ("loader", "poster",
     * "no_entry", "error") or one news entry serialized as JSON text. It is cleared and refilled
     * in place.
     */
    private ArrayList<String> mObjects = new ArrayList<>();
    /**
     * Target view for the next picker result; set by startPhotopicker, so onActivityResult depends
     * on that call having happened first.
     */
    private ImageView resultfrompicker;
    /**
     * Group id sent with both the fetch and the post; empty when the fragment has no "id"
     * argument. post_in_group uses the value last set by onRefresh.
     */
    private String id = "";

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

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.primary};
    }

    @Override
    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    /**
     * Each refresh re-reads the "id" argument, shows a single "loader" item, then replaces the
     * list asynchronously with the server response. Any exception while parsing the stored
     * school_data or building the request opens LoginActivity instead.
     */
    @Override
    public void onRefresh() {
        SharedPreferences preferences = getActivity().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        try {
            if(getArguments() != null && getArguments().containsKey("id")){
                id = getArguments().getString("id");
            }else{
                id = "";
            }

            JSONObject school_data = new JSONObject(preferences.getString("school_data", null));
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("version", getResources().getString(R.string.version));
            params.put("username", preferences.getString("username", ""));
            params.put("id", id);

            // The adapter receives the id from the refresh that created it; later refreshes do not
            // pass it again.
            if (mAdapter == null) {
                mAdapter = new GroupCardAdapter(getActivity(), mObjects,groupfragment.this,id);
            }

            mObjects.clear();
            mObjects.add("loader");
            mAdapter.notifyDataSetChanged();

            JSONArray urls = school_data.getJSONArray("urls");

            // The URL is the stored Base value followed by the module path that
            // functions.getUrlForModul finds for "gruppen" in the urls array.
            client.post(school_data.get("Base") + functions.getUrlForModul(urls, "gruppen"), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String response = new String(responseBody, "UTF-8");
                        Log.d("Gruppen", response);
                        JSONObject response_data = new JSONObject(response);

                        // On success the list always starts with "poster", followed either by one
                        // "no_entry" marker or by one item per element of "news"; for example, a
                        // response with three news entries yields four items.
                        mObjects.clear();
                        mObjects.add("poster");

                        // A missing "type" or "news" key throws, and the catch below replaces the
                        // list with the error marker.
                        if(response_data.getString("type").equals("no_entry")){
                            mObjects.add("no_entry");
                        }else{
                            JSONArray news = response_data.getJSONArray("news");
                            for (int i = 0; i < response_data.getJSONArray("news").length(); i++) {

                                JSONObject news_newsentry = news.getJSONObject(i);

                                mObjects.add(news_newsentry.toString());
                            }
                        }
                        mAdapter.notifyDataSetChanged();

                    } catch (Exception e) {
                        // Parsing failures replace everything, including the poster, with a single
                        // "error" item.
                        mObjects.clear();
                        mObjects.add("error");
                        mAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // An HTTP failure is shown the same way as a malformed response.
                    mObjects.clear();
                    mObjects.add("error");
                    mAdapter.notifyDataSetChanged();
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(getContext(), LoginActivity.class);
            startActivity(intent);
        }

        // This runs right after the request is queued. The pull-to-refresh indicator therefore
        // stops while the loader item stays until a callback arrives.
        setRefreshing(false);

    }

    /**
     * Decodes the picked image at full size from its content Uri and shows it in resultfrompicker.
     * post_in_group later reads it back from that view's drawable.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK){
            try {
                Log.d("test", "image er");
                final Uri imageUri = data.getData();
                final ContentResolver resolver = getContext().getContentResolver();
                final InputStream is = resolver.openInputStream(imageUri);
                final Bitmap image = BitmapFactory.decodeStream(is);
                is.close();
                resultfrompicker.setImageBitmap(image);
                resultfrompicker.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }else{
            Log.d("test", String.valueOf(resultCode));
        }
    }


    public void startPhotopicker(ImageView view){
        Intent photoPicker = new Intent(Intent.ACTION_PICK);
        photoPicker.setType("image/*");
        resultfrompicker = view;
        startActivityForResult(photoPicker, 1);
    }

    /**
     * Uploads a post to the current group: the text always goes as "textarea", and the image
     * view's bitmap, if it has a drawable, goes as JPEG under "Bilder[]". Unlike onRefresh, the
     * target path comes from the "post" key of the module's config JSON. Success and failure both
     * end in onRefresh, so the feed reloads after every attempt; failures also show the post
     * error.
     */
    public void post_in_group(ImageView image, String text){
        SharedPreferences preferences = getActivity().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("version", getResources().getString(R.string.version));
        params.put("username", preferences.getString("username", ""));
        params.put("id", id);
        BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
        if(drawable != null){
            Bitmap bitmap = drawable.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Quality 10 on the 0–100 JPEG scale keeps the upload small at the cost of visible
            // compression artifacts.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 10, stream);
            byte[] byteArray = stream.toByteArray();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(byteArray);
            params.put("Bilder[]", inputStream);
        }
        params.put("textarea", text);
        try {
            JSONObject school_data = new JSONObject(preferences.getString("school_data", null));
            JSONArray urls = school_data.getJSONArray("urls");
            String module_config = functions.getConfigForModul(urls, "gruppen");
            JSONObject config = new JSONObject(module_config);

            // AsyncHttpClient timeouts are in milliseconds, so 60 * 10 * 60 = 36000 ms, which is
            // 36 seconds for the upload.
            client.setTimeout(60 * 10 * 60);

            client.post(school_data.get("Base") + config.getString("post"), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    onRefresh();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    errors.print_post_error(getContext());
                    onRefresh();
                }
            });

        }catch (Exception e){
            errors.print_post_error(getContext());
            onRefresh();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the feed as soon as the fragment is created, which also creates mAdapter before
        // the view is built.
        onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) { }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        return false;
    }
    /**
     * Stores the group id in the arguments bundle, where onRefresh picks it up on every refresh.
     */
    public static groupfragment newInstance(String id){
        final groupfragment fragment = new groupfragment();
        final Bundle bundle = new Bundle();
        bundle.putString("id", id);
        fragment.setArguments(bundle);
        return fragment;
    }

}
