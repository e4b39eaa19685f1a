/*
 * Turns string items into list cards. The three status markers map to fixed layouts. Any other
 * item is parsed as JSON, and its title and body come from two overridable hooks. GroupCardAdapter
 * reuses the marker lookup, and VertretungAdapter changes only the hooks.
 */
package online.talravo.schule.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import online.talravo.schule.R;

import org.json.JSONObject;

/**
 * Items are the markers "loader", "no_entry" and "error", or else one notification's JSON
 * ("Titel", "Text", "date"), shown as a card.
 */
public class NotifyAdapter extends ArrayAdapter<String> {

    public NotifyAdapter(Context context, List<String> objects) {
        super(context, -1, objects);
    }

    /** The card of a marker item, or null for an entry. */
    static View markerView(LayoutInflater inflater, String item, ViewGroup parent) {
        // The comparisons are exact and case-sensitive; any other string, "poster" included, gives
        // null.
        if (item.equals("loader")) {
            return inflater.inflate(R.layout.progress, parent, false);
        } else if (item.equals("no_entry")) {
            return inflater.inflate(R.layout.no_entrycard, parent, false);
        } else if (item.equals("error")) {
            return inflater.inflate(R.layout.errorcard, parent, false);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rowView = markerView(inflater, getItem(position), parent);
        // Only entries reach the JSON path; if parsing fails, the comment card is returned with
        // its layout's own texts.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.comment_card, parent, false);
            try {
                JSONObject data = new JSONObject(getItem(position));
                ((TextView) rowView.findViewById(R.id.name)).setText(title(data));
                ((TextView) rowView.findViewById(R.id.content)).setText(text(data));
            } catch (Exception e) {
            }
        }
        return rowView;
    }

    protected String title(JSONObject data) {
        // optString yields "" for a missing key, so a missing title shows as blank.
        return data.optString("Titel");
    }

    protected String text(JSONObject data) {
        // {"Text":"Probe","date":"Montag"} becomes "Probe\nMontag"; without "date" the body ends
        // in a bare newline.
        return data.optString("Text") + "\n" + data.optString("date");
    }
}
