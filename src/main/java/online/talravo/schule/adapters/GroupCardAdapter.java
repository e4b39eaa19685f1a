/*
 * Builds the rows of a group's feed from string items. Marker items get the shared status cards
 * from NotifyAdapter.markerView. The "poster" item gets a form for writing a post with an optional
 * photo. Every other item is parsed as a post's JSON into a card. The photo pick and the upload go
 * to the owning groupfragment, which is handed the preview ImageView. Tapping a card starts
 * BeitragViewer, and the card's image button starts ImageTabViewer.
 */
package online.talravo.schule.adapters;

import android.content.Context;
import android.content.Intent;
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
import online.talravo.schule.helper.BeitragViewer;
import online.talravo.schule.helper.ImageTabViewer;
import online.talravo.schule.pages.gruppen.groupfragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Items are the markers "loader", "poster", "no_entry" and "error", or else one group post's JSON
 * ("BID", "Autor", "TEXT2", "date", "img"). Tapping a post opens it with its comments.
 */
public class GroupCardAdapter extends ArrayAdapter<String> {
    /**
     * Used both to inflate rows and to start the viewer activities from the click handlers.
     */
    private final Context context;
    /**
     * Receives the photo-picker request and the finished post; the adapter itself sends nothing.
     */
    private final groupfragment fragment;
    /**
     * Group id, passed on unchanged as the "id" extra when a post is opened.
     */
    private final String id;

    public GroupCardAdapter(Context context, ArrayList<String> objects, groupfragment fragment, String id) {
        // getView is overridden and inflates its own layouts, so ArrayAdapter's default row
        // resource is never used.
        super(context, -1, objects);
        this.context = context;
        this.fragment = fragment;
        this.id = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused, so every call inflates a new row and no listener or hidden
        // widget from a recycled row carries over.
        LayoutInflater inflater = LayoutInflater.from(context);
        final String item = getItem(position);
        // Markers are checked first; markerView returns null for "poster" and for post JSON, which
        // then fall through to the branches below.
        View rowView = NotifyAdapter.markerView(inflater, item, parent);
        if (rowView != null) {
            return rowView;
        }
        if (item.equals("poster")) {
            rowView = inflater.inflate(R.layout.poster_row, parent, false);
            final ImageButton camera = (ImageButton) rowView.findViewById(R.id.imageButton);
            final ImageView result = (ImageView) rowView.findViewById(R.id.imageView3);
            // One listener serves both the camera button and the preview image, so tapping an
            // already chosen photo opens the picker again.
            View.OnClickListener picker = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fragment.startPhotopicker(result);
                }
            };
            camera.setOnClickListener(picker);
            result.setOnClickListener(picker);
            final Button post = (Button) rowView.findViewById(R.id.btn_post);
            final EditText posttext = (EditText) rowView.findViewById(R.id.input_content);
            final TextInputLayout textInputLayout = (TextInputLayout) rowView.findViewById(R.id.input_contentwrapper);
            final SmoothProgressBar progress = (SmoothProgressBar) rowView.findViewById(R.id.progressposter);
            post.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty text stops here with an error on the field and nothing is sent; a
                    // photo alone is not enough.
                    if (posttext.getText().length() < 1) {
                        posttext.setError("Der Beitrag muss Text enthalten.");
                    } else {
                        // The form is collapsed to the progress bar before the call, and nothing
                        // in this adapter shows the form again.
                        progress.setVisibility(View.VISIBLE);
                        textInputLayout.setVisibility(View.GONE);
                        post.setVisibility(View.GONE);
                        camera.setVisibility(View.GONE);
                        result.setVisibility(View.GONE);
                        // The preview ImageView goes along with the text, so the fragment gets
                        // both the photo view and the words.
                        fragment.post_in_group(result, posttext.getText().toString());
                    }
                }
            });
            return rowView;
        }
        rowView = inflater.inflate(R.layout.listview_row, parent, false);
        CardView card = (CardView) rowView.findViewById(R.id.cardview);
        try {
            // getString throws on a missing "Autor", "TEXT2" or "date", and getJSONArray throws on
            // a missing "img". The catch below then returns the row with only the steps done so
            // far. A post without "img" therefore still shows its text and opens on tap.
            final JSONObject data = new JSONObject(item);
            // Position 0 is kept for text-only posts; it is switched to 1 below only when at least
            // one image exists.
            card.setImagePosition(0);
            card.setTitle(data.getString("Autor"));
            card.setDescription(data.getString("TEXT2"));
            card.setNormalButtonText(data.getString("date"));
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BeitragViewer.class);
                    intent.putExtra("id", id);
                    // optString gives "" when "BID" is absent, instead of throwing inside the
                    // click.
                    intent.putExtra("bid", data.optString("BID"));
                    // The whole post JSON is passed, so the viewer can show the post itself.
                    intent.putExtra("beitrag", item);
                    context.startActivity(intent);
                }
            });
            final JSONArray images = data.getJSONArray("img");
            if (images.length() > 0) {
                card.setImagePosition(1);
                // Only the first image URL appears on the card; the whole array is handed on when
                // the button is tapped.
                card.setImageUrl(images.getString(0));
                // One image gives "1 Bild"; three give "3 Bilder".
                card.setHighlightButtonText(images.length() == 1 ? "1 Bild" : images.length() + " Bilder");
                card.setOnHighlightButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, ImageTabViewer.class);
                        // The array travels to the viewer as JSON text.
                        intent.putExtra("images", images.toString());
                        context.startActivity(intent);
                    }
                });
            }
        } catch (Exception e) {
        }
        return rowView;
    }
}
