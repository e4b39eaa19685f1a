/*
 * Renders a group feed as cards from a list of strings. "error" and "loader" pick fixed layouts,
 * "poster" keeps the post-composer layout, and any other string is parsed as a post's JSON. The
 * composer hands its work to ListViewFragment: the camera button and the preview image both call
 * startPhotopicker with the preview ImageView. The post button, once the text is non-empty, hides
 * the whole composer behind a progress bar and calls post_in_group with that same ImageView and
 * the text. Post cards open ImageTabViewer with their image array and read the "schule_plus"
 * preferences to decide whether a long-click handler is attached.
 */
package online.talravo.schule.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.blunderer.materialdesignlibrary.views.CardView;
import com.google.android.material.textfield.TextInputLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

import online.talravo.schule.R;
import online.talravo.schule.helper.ImageTabViewer;
import online.talravo.schule.pages.ListViewFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> mObjects;
    /**
     * Target of the photo-picker and post calls from the composer; the two-argument constructor
     * sets it to null.
     */
    private final ListViewFragment fragment;
    static int count;
    public CardAdapter(Context context, ArrayList<String> objects) {
        super(context, -1, objects);
        this.context = context;
        this.mObjects = objects;
        this.fragment = null;
    }
    public CardAdapter(Context context, ArrayList<String> objects, ListViewFragment fragment) {
        super(context, -1, objects);
        this.context = context;
        this.mObjects = objects;
        this.fragment = fragment;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Preferences are read on every getView call, so the long-click check uses the value
        // stored at the time each row is built.
        final SharedPreferences settings = context.getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
        // This default layout is kept only for the "poster" row; every other branch inflates a
        // replacement.
        View rowView = inflater.inflate(R.layout.poster_row, parent, false);
        if(mObjects.get(position).equals("error")){
            rowView = inflater.inflate(R.layout.errorcard, parent, false);
        }else if(mObjects.get(position).equals("loader")){
            rowView = inflater.inflate(R.layout.progress, parent, false);
        }else if(mObjects.get(position).equals("poster")){
            final ImageButton camera = (ImageButton)rowView.findViewById(R.id.imageButton);
            // The same ImageView object is handed to the fragment both when picking a photo and
            // when posting.
            final  ImageView result = (ImageView)rowView.findViewById(R.id.imageView3);
            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CardAdapter.this.fragment.startPhotopicker(result);
                }

            });
            result.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CardAdapter.this.fragment.startPhotopicker(result);

                }
            });
            Button post = (Button)rowView.findViewById(R.id.btn_post);
            final EditText posttext = (EditText)rowView.findViewById(R.id.input_content);
            final TextInputLayout textInputLayout = (TextInputLayout)rowView.findViewById(R.id.input_contentwrapper);
            final SmoothProgressBar smoothProgressBar = (SmoothProgressBar)rowView.findViewById(R.id.progressposter);
            post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A length below 1 shows an error on the field, leaves the composer visible
                    // and sends nothing; a single space counts as text and is posted.
                    if(posttext.getText().length()<1){
                        posttext.setError("Der Beitrag muss Text enthalten.");
                    }else {
                        // The button, input and image are all hidden together with the progress
                        // bar showing, so a second tap cannot resend while the post is in flight.
                        smoothProgressBar.setVisibility(View.VISIBLE);
                        posttext.setVisibility(View.GONE);
                        textInputLayout.setVisibility(View.GONE);
                        post.setVisibility(View.GONE);
                        camera.setVisibility(View.GONE);
                        result.setVisibility(View.GONE);
                        fragment.post_in_group(result, posttext.getText().toString());
                    }
                }
            });
        }else {
            rowView = inflater.inflate(R.layout.listview_row, parent, false);
            CardView maincard = (CardView)rowView.findViewById(R.id.cardview);
            try {

                // Requires "Autor", "Content" and "date", "img" is optional; here the text key is
                // "Content", not "TEXT2". Errors are swallowed.
                JSONObject data = new JSONObject(mObjects.get(position));
                maincard.setImagePosition(0);
                maincard.setTitle(data.getString("Autor"));
                maincard.setDescription(data.getString("Content"));
                maincard.setNormalButtonText(data.getString("date"));
                final JSONArray imges = data.optJSONArray("img");
                // optJSONArray yields null for a missing or non-array "img", and the length check
                // skips empty arrays, so image-less posts stay at image position 0 without
                // throwing.
                if(imges != null && imges.length() > 0) {
                    maincard.setImagePosition(1);
                    // The first URL is the preview.
                    maincard.setImageUrl(imges.getString(0));
                    if(imges.length() == 1){
                        maincard.setHighlightButtonText("1 Bild");
                    }else{
                        maincard.setHighlightButtonText(imges.length()+" Bilder");
                    }
                    View.OnClickListener viewimg = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(CardAdapter.this.context, ImageTabViewer.class);
                            intent.putExtra("images", imges.toString());
                            CardAdapter.this.context.startActivity(intent);
                        }
                    };
                    maincard.setOnHighlightButtonClickListener(viewimg);
                    // Unlike the detail adapter, the image listener goes on the whole row rather
                    // than on the card view.
                    rowView.setOnClickListener(viewimg);
                }
                // Only a stored "p" above 1 attaches the handler; when the key is absent the
                // default is 0, and a value of 0 or 1 also leaves no handler. The handler only
                // logs, and returning true marks the long click as consumed.
                if(settings.getInt("p", 0)>1){
                    rowView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            Log.d("card","longclick");
                            return true;
                        }
                    });
                }
            }catch(Exception e){
            }
        }
        return rowView;
    }
}
