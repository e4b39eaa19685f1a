/*
 * Renders a post's detail list as cards, one string per row. The reserved strings "no_entry",
 * "error", "loader" and "newcomment" pick fixed layouts, position 0 is parsed as the main post's
 * JSON, and every other position is parsed as a comment's JSON. Marker strings are checked before
 * the position, so a marker at index 0 still gets its marker layout. On the "newcomment" card,
 * both the keyboard send action and the send icon hide the keyboard, swap the input for a progress
 * bar and pass the text to BeitragViewer.post_in_comment. Tapping the main card's image or image
 * button opens ImageTabViewer with the whole image array.
 */
package online.talravo.schule.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blunderer.materialdesignlibrary.views.CardView;
import com.google.android.material.textfield.TextInputLayout;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.ArrayList;

import online.talravo.schule.R;
import online.talravo.schule.helper.BeitragViewer;
import online.talravo.schule.helper.ImageTabViewer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeitragCardAdapter extends ArrayAdapter<String> {
    private final Context context;
    private final ArrayList<String> mObjects;
    /**
     * Receives the text typed on the "newcomment" card; the two-argument constructor sets it to
     * null.
     */
    private final BeitragViewer beitragviewer;

    public BeitragCardAdapter(Context context, ArrayList<String> objects) {
        // The -1 layout resource is never inflated by ArrayAdapter because getView is overridden
        // and builds every row itself.
        super(context, -1, objects);
        this.context = context;
        this.mObjects = objects;
        this.beitragviewer = null;
    }
    public BeitragCardAdapter(Context context, ArrayList<String> objects, BeitragViewer beitragviewer) {
        super(context, -1, objects);
        this.context = context;
        this.mObjects = objects;
        this.beitragviewer = beitragviewer;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh view is inflated on every call and convertView is not used; each branch below
        // replaces this default with its own layout.
        View rowView = inflater.inflate(R.layout.poster_row, parent, false);
        // Marker matching is an exact, case-sensitive string comparison against the stored row
        // value.
        if(mObjects.get(position).equals("no_entry")){
            rowView = inflater.inflate(R.layout.no_entrycard, parent, false);
        }else if(mObjects.get(position).equals("error")){
            rowView = inflater.inflate(R.layout.errorcard, parent, false);
        }else if(mObjects.get(position).equals("loader")){
            rowView = inflater.inflate(R.layout.progress, parent, false);
        }else if(mObjects.get(position).equals("newcomment")){
            rowView = inflater.inflate(R.layout.newcomment_card, parent, false);
            final EditText comment = (EditText) rowView.findViewById(R.id.input_content);
            final SmoothProgressBar progressposter = (SmoothProgressBar)rowView.findViewById(R.id.progressposter);
            final TextInputLayout contentwrapper = (TextInputLayout) rowView.findViewById(R.id.input_contentwrapper);
            comment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the IME send action is consumed; any other action returns false so the
                    // framework applies its default handling.
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        progressposter.setVisibility(View.VISIBLE);
                        contentwrapper.setVisibility(View.GONE);
                        // No length check is made, so an empty field is passed on as an empty
                        // string.
                        beitragviewer.post_in_comment(comment.getText().toString());
                        handled = true;
                    }
                    return handled;
                }
            });
            // The send icon repeats the editor-action steps, taking the window token from the
            // EditText because the clicked view here is the icon.
            ImageView sendbtn = (ImageView)rowView.findViewById(R.id.imageView6);
            sendbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
                    progressposter.setVisibility(View.VISIBLE);
                    contentwrapper.setVisibility(View.GONE);
                    beitragviewer.post_in_comment(comment.getText().toString());
                }
            });

        }else if(position == 0){
            rowView = inflater.inflate(R.layout.listview_row, parent, false);
            CardView maincard = (CardView)rowView.findViewById(R.id.cardview);
            try {

                // The main post needs "Autor", "TEXT2", "date" and an "img" array; getJSONArray
                // throws if "img" is missing, and the empty catch then leaves the card with title,
                // description and date already set but no image.
                JSONObject data = new JSONObject(mObjects.get(position));
                // Position 0 is set first so a card whose image setup fails shows no image slot;
                // it switches to 1 only once the array is read.
                maincard.setImagePosition(0);
                maincard.setTitle(data.getString("Autor"));
                maincard.setDescription(data.getString("TEXT2"));
                maincard.setNormalButtonText(data.getString("date"));
                final JSONArray imges = data.getJSONArray("img");
                if(!data.getJSONArray("img").equals(null)) {
                    maincard.setImagePosition(1);
                    // The first URL is the preview; an empty array throws here, after position 1
                    // is already set, and the catch ends setup without a URL or button text.
                    maincard.setImageUrl(imges.getString(0));
                    if(imges.length() == 1){
                        maincard.setHighlightButtonText("1 Bild");
                    }else{
                        // For example, three URLs give "3 Bilder".
                        maincard.setHighlightButtonText(imges.length()+" Bilder");
                    }
                    View.OnClickListener viewimg = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(BeitragCardAdapter.this.context, ImageTabViewer.class);
                            // The whole array is serialized, so the viewer gets every URL, not
                            // only the preview.
                            intent.putExtra("images", imges.toString());
                            BeitragCardAdapter.this.context.startActivity(intent);
                        }
                    };
                    maincard.setOnHighlightButtonClickListener(viewimg);
                    maincard.setOnClickListener(viewimg);
                }
            }catch(Exception e){}
        }else {
            rowView = inflater.inflate(R.layout.comment_card, parent, false);
            TextView name = (TextView)rowView.findViewById(R.id.name);
            TextView content = (TextView)rowView.findViewById(R.id.content);
            try {

                // Comments need "TEXT2" and "Autor"; content is set before name, so a missing
                // "Autor" still shows the text while the name keeps its layout default.
                JSONObject data = new JSONObject(mObjects.get(position));
                content.setText(data.getString("TEXT2"));
                name.setText(data.getString("Autor"));
            }catch(Exception e){}
        }
        return rowView;
    }
}
