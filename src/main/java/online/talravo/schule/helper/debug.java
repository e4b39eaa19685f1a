/*
 * Screen that dumps the raw JSON strings of four "schule_plus" preference entries into one text
 * view, indented by formatString so they can be read. Pull-to-refresh is off and onRefresh does
 * nothing.
 */
package online.talravo.schule.helper;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blunderer.materialdesignlibrary.activities.ScrollViewActivity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;

import online.talravo.schule.R;

public class debug extends ScrollViewActivity {

    /**
     * Set by ButterKnife.bind in onCreate through debug_ViewBinding; it is null before that call.
     */
    @BindView(R.id.debug) TextView debuger;

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called after super.onCreate so the layout from getContentView, which holds R.id.debug,
        // can be searched.
        ButterKnife.bind(this);
        setTitle("Stuff-Area Schule+");

        SharedPreferences preferences = this.getSharedPreferences("schule_plus",
                MODE_PRIVATE);



        String debug = "";
        debug += this.printData("school_data", preferences);
        debug += this.printData("group_data", preferences);
        debug += this.printData("klassen_data", preferences);
        debug += this.printData("lehrer_data", preferences);


        debuger.setText(debug);


    }

    public static String printData(String key, SharedPreferences preferences){
        // A missing key is shown as the literal text "null".
        String value = preferences.getString(key, "null");
        return "\n \n " + key + ": \n" + formatString(value);
    }

    /**
     * Single-pass pretty printer: an opening bracket starts a new line and adds one tab of indent,
     * a closing bracket removes one tab and goes on a new line, and a comma ends the line. Quoted
     * strings are not tracked, so brackets or commas inside values are split too. For example,
     * {"a":1,"b":[2]} becomes "\n{\n\t"a":1,\n\t"b":\n\t[\n\t\t2\n\t]\n}". At zero indent
     * replaceFirst finds no tab, so extra closing brackets leave the indent at zero.
     */
    public static String formatString(String json){
        StringBuilder retvalBuilder = new StringBuilder();

        String tabs = "";

        int i = 0;
        while( i < json.length()) {
            char letter = json.charAt(i);

            if( letter == '[') {
                retvalBuilder.append("\n" + tabs + letter + "\n");
                tabs = tabs + "\t";
                retvalBuilder.append(tabs);
            } else if (letter == '{') {

                retvalBuilder.append("\n" + tabs + letter+ "\n");
                tabs = tabs + "\t";
                retvalBuilder.append(tabs);

            } else if (letter == ']') {
                tabs = tabs.replaceFirst("\t", "");
                retvalBuilder.append("\n" + tabs + letter);
            } else if (letter == '}') {
                tabs = tabs.replaceFirst("\t", "");
                retvalBuilder.append("\n" + tabs + letter);
            } else if (letter == ',') {
                retvalBuilder.append(letter + "\n" + tabs);
            } else {

                retvalBuilder.append(letter);
            }
            i = i + 1;
        }

        return retvalBuilder.toString();
    }

    @Override
    protected boolean enableActionBarShadow() {
        return true;
    }

    @Override
    public int getContentView() {
        return R.layout.debug;
    }
}
