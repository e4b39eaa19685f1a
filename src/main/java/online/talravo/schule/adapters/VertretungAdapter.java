package online.talravo.schule.adapters;

import android.content.Context;

import java.util.List;

import org.json.JSONObject;

/**
 * Items are the markers "loader", "no_entry" and "error", or else one substitution entry's JSON
 * ("Stunde", "Klasse", "Fach", "Vertretung", "Raum", "Info"), shown as a row.
 */
public class VertretungAdapter extends NotifyAdapter {

    public VertretungAdapter(Context context, List<String> objects) {
        super(context, objects);
    }

    @Override
    protected String title(JSONObject data) {
        return data.optString("Stunde") + ". Stunde, " + data.optString("Klasse");
    }

    @Override
    protected String text(JSONObject data) {
        return data.optString("Fach") + " bei " + data.optString("Vertretung") + ", Raum "
                + data.optString("Raum") + "\n" + data.optString("Info");
    }
}
