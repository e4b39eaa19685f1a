/*
 * Main screen after login, which builds the navigation drawer, the notification badge and the
 * account menu from the school configuration. That configuration is stored as JSON under
 * "school_data" in the "schule_plus" preferences. Nearly every method re-reads and re-parses that
 * string instead of trusting the school_data field, and the module names in its "urls" array
 * decide which drawer entries, the notification action and logout are offered. onCreate sends the
 * user to LoginActivity when "logged_in" is false or the configuration cannot be parsed.
 * onCreateOptionsMenu keeps the menu so that setBadge, called from there and from onResume, can
 * draw the stored "badge" count.
 */
package online.talravo.schule.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.blunderer.materialdesignlibrary.activities.NavigationDrawerActivity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerAccountsMenuHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerBottomHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerStyleHandler;
import com.blunderer.materialdesignlibrary.handlers.NavigationDrawerTopHandler;
import com.blunderer.materialdesignlibrary.models.Account;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.actionitembadge.library.ActionItemBadge;
import com.rampo.updatechecker.UpdateChecker;
import com.rampo.updatechecker.store.Store;

import hotchemi.android.rate.AppRate;

import online.talravo.schule.R;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.main.classtest;
import online.talravo.schule.main.einstellungen;
import online.talravo.schule.pages.HelpFragment;
import online.talravo.schule.pages.ListViewFragment;
import online.talravo.schule.pages.Notify;
import online.talravo.schule.pages.Unterricht;
import online.talravo.schule.pages.group;
import online.talravo.schule.pages.kalender;
import online.talravo.schule.pages.mensa;
import online.talravo.schule.pages.messages.messagelist;
import online.talravo.schule.pages.stundenplan;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends NavigationDrawerActivity {


    /**
     * Menu handed to onCreateOptionsMenu; setBadge looks up the badge item in it, and it stays
     * null until that callback has run.
     */
    private Menu menu;
    /**
     * Last parsed school configuration, overwritten by each re-parse in onCreate, setBadge,
     * onCreateOptionsMenu and getNavigationDrawerTopHandler; the logout handler parses into its
     * own local object instead.
     */
    private JSONObject school_data;


    @Override
    public void onNavigationDrawerAccountChange(Account account) {
        // Only shows a short toast, because the account list holds a single entry built from the
        // stored name.
        Toast.makeText(getApplicationContext(), "Account changed!", Toast.LENGTH_SHORT).show();


    }


    //Init Menu
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //Updatecheck
        UpdateChecker checker = new UpdateChecker(this);
        // Checks the Google Play listing for a newer version, and one successful check is enough
        // before the checker reports it.
        checker.setStore(Store.GOOGLE_PLAY);
        checker.setSuccessfulChecksRequired(1);
        checker.start();
        //Updatecheck Ende

        //shared prefs table
        SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);

        //login check
        if (!sharedPref.getBoolean("logged_in", false)) {
            // Without a stored login the login screen is started on top, but this activity is not
            // finished here, so the configuration parsing below still runs.
            Log.d("nicht", "angemeldet");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }


        //Hole schulespezifische daten
        try {
            // A missing key yields null, and parsing null or malformed text throws, which sends
            // control to the catch below without showing the rating prompt.
            String data = sharedPref.getString("school_data", null);
            school_data = new JSONObject(data);
            // AppRate shows its rating dialog only once its thresholds are met: 10 days after
            // install and 3 launches, with a 3-day reminder interval.
            AppRate.with(this)
                    .setInstallDays(10)
                    .setLaunchTimes(3)
                    .setRemindInterval(3)
                    .setShowLaterButton(true)
                    .setDebug(false)
                    .monitor();
            AppRate.showRateDialogIfMeetsConditions(this);


        } catch (Exception ex) {
            // Unlike the plain login check above, this path also finishes the activity, so a
            // drawer built from unreadable data is not left on the back stack.
            Log.d("error", "prasing school data");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }


    }



    /**
     * Draws the notification action with a red count when num is positive and a plain outline icon
     * otherwise. For example, num 3 gives the filled bell showing "3", while 0 or a negative value
     * gives the outline bell with a null count. Any exception is swallowed, so a bad configuration
     * leaves the icon unchanged.
     */
    public void setBadge(int num){
try {
    SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
    String data = sharedPref.getString("school_data", null);
    school_data = new JSONObject(data);

    //Check whether we support push in the app
    JSONArray js = school_data.getJSONArray("urls");
    // Same gate as onCreateOptionsMenu: without "notify" the badge item was never inflated, so
    // there is nothing to update.
    if (!functions.IsInJSONArray(js, "notify")) {
        return;
    }


    if (num > 0) {
        //Notify
        ActionItemBadge.update(this, menu.findItem(R.id.item_samplebadge), getThemedDrawable(R.drawable.ic_notifications_white_36dp), ActionItemBadge.BadgeStyles.RED, num);
    } else {
        //Notify
        ActionItemBadge.update(this, menu.findItem(R.id.item_samplebadge), getThemedDrawable(R.drawable.ic_notifications_none_white_36dp), ActionItemBadge.BadgeStyles.RED, null);
    }
} catch (Exception e){

}
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        try {
            // Stored first, so later setBadge calls from onResume can reach the menu even when
            // this method returns before inflating.
            this.menu = menu;

            SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
            String data = sharedPref.getString("school_data", null);
            school_data = new JSONObject(data);

            //Check whether we support push in the app
            JSONArray js = school_data.getJSONArray("urls");
            // Without a "notify" module nothing is inflated, but true is still returned, so the
            // action bar shows an empty menu.
            if (!functions.IsInJSONArray(js, "notify")) {
                return true;
            }

            getMenuInflater().inflate(R.menu.menu_main, menu);


            //Notify
            setBadge(sharedPref.getInt("badge", 0));



        } catch (Exception e){

        }
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();


        // The badge action opens the Notify screen, and every other item is passed to the
        // superclass.
        if (id == R.id.item_samplebadge) {
            Log.d("notifiy","open");
            Intent i = new Intent(getApplicationContext(), Notify.class);
            startActivity(i);

            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the activity theme on API 21 and later, where the theme-aware getDrawable overload
     * exists; older versions use the one-argument call.
     */
    private Drawable getThemedDrawable(int drawableId) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            drawable = getResources().getDrawable(drawableId, getTheme());
        } else {
            drawable = getResources().getDrawable(drawableId);
        }

        return drawable;
    }

    @Override
    public boolean overlayActionBar() {
        // If you want the ActionBar to overlay the screen, returns true
        return false;
    }

    @Override
    protected boolean enableActionBarShadow() {
        // If you want a shadowed ActionBar, returns true
        return true;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        // Allows you to tweak the ActionBar
        return new ActionBarDefaultHandler(this);
    }


    @Override
    public NavigationDrawerStyleHandler getNavigationDrawerStyleHandler() {
        // Allows you to tweak each Navigation Drawer style
        return new NavigationDrawerStyleHandler();
    }

    @Override
    public NavigationDrawerAccountsHandler getNavigationDrawerAccountsHandler() {
        // Allows you to add Accounts in the drawable Left Menu (drawer menu)
        // You can use addAccount method as much as you want.
        //The first account added will always be selected by default.

        // Shared Preferences Table
        SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
        // One account built from the stored first and last name, falling back to the literal
        // "Vorname" and "Nachname" when nothing is stored.
        return new NavigationDrawerAccountsHandler(this)
                .addAccount(sharedPref.getString("vorname", "Vorname"), sharedPref.getString("nachname", "Nachname"), R.drawable.man, R.drawable.new_background);
    }

    @Override
    public NavigationDrawerAccountsMenuHandler getNavigationDrawerAccountsMenuHandler() {
        // Allows you to display a menu above the Accounts in the drawable Left Menu (drawer menu)

        // activity context
        final MainActivity mContext = this;
        // class for the menu items
        return new NavigationDrawerAccountsMenuHandler(this)
                .addItem("Einstellungen", R.drawable.ic_settings, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getApplicationContext(), einstellungen.class);
                        startActivity(i);
                    }
                })
                .addItem("Abmelden", R.drawable.ic_clear_grey_600_36dp, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Loading Dialog
                        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this,
                                R.style.AppTheme_Dark_Dialog);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setMessage("Melde dich ab...");
                        // The dialog is shown before the request, and each of the three exits
                        // below (success, failure and the catch) dismisses it.
                        progressDialog.show();

                        //Wir melden uns bei dem Server ab



                        SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);

                        try {
                            String data = sharedPref.getString("school_data", null);
                            JSONObject obj = new JSONObject(data);

                            //url Endpunkte
                            JSONArray array_url = obj.getJSONArray("urls");


                            //Make RESt call
                            AsyncHttpClient client = new AsyncHttpClient();
                            RequestParams params = new RequestParams();
                            //mindestversions check und stats ;)
                            params.put("version", getResources().getString(R.string.version));
                            //Benutzerinformationen
                            params.put("username", sharedPref.getString("username", "null"));
                            // Sends the app version, the stored username (the string "null" if
                            // absent) and the device model from Build.MODEL.
                            params.put("name", Build.MODEL);

                            // The URL is the "Base" value concatenated directly with the path
                            // getUrlForModul returns, with no separator added. When "logout" is
                            // not listed, the thrown exception reaches the catch, which shows the
                            // local server error, so the user stays logged in.
                            String urls = "";
                            if (functions.IsInJSONArray(array_url, "logout")) {
                                urls = obj.get("Base") + functions.getUrlForModul(array_url, "logout");

                            } else {
                                throw new Exception("Kein Support");

                            }

                            client.post(urls, params, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                    // called when response HTTP status is "200 OK"
                                    progressDialog.dismiss();
                                    // Only a success response clears "logged_in". commit writes
                                    // synchronously before LoginActivity starts, so the next
                                    // onCreate here already reads false.
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putBoolean("logged_in", false);
                                    editor.commit();

                                    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // called when the request fails
                                    progressDialog.dismiss();
                                    // On failure "logged_in" is left untouched and the user
                                    // remains on this screen.
                                    errors.print_local_server_error(mContext);

                                }
                            });


                        } catch (Exception ex) {
                            progressDialog.dismiss();
                            errors.print_local_server_error(mContext);
                        }


                    }
                });

    }

    /**
     * Builds the drawer top: the ListViewFragment page is always the first entry, and the rest
     * depend on module names in "urls". Each section heading is added before its items and only
     * when at least one of them follows. For example, "gruppen" without "message" gives the
     * heading "Kommunikation" followed by "Gruppen" alone.
     */
    @Override
    public NavigationDrawerTopHandler getNavigationDrawerTopHandler() {

        //Load Shared Prefs
        SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);

        // Allows you to add section(s) and item(s) in the top of the Navigation Drawer (Left Menu)
        NavigationDrawerTopHandler handler = new NavigationDrawerTopHandler(this);
        // menu holds the result of the chained addItem, and every later section and item is added
        // through it.
        NavigationDrawerTopHandler menu = handler
                .addItem(R.string.title_item1, R.drawable.ic_web_grey_600_36dp, ListViewFragment.newInstance(this));

        //ScanServer

        try {
            String data = sharedPref.getString("school_data", null);
            school_data = new JSONObject(data);

            //url Endpunkte
            JSONArray array_url = school_data.getJSONArray("urls");

            // The scanner entry takes an Intent that starts classtest as an activity, while the
            // other entries below take fragment instances.
            if (functions.IsInJSONArray(array_url, "scanner")) {
              //um den menü punkt hinzuzufügen

                menu.addItem("Scanner", R.drawable.ic_tap_and_play_grey_600_36dp, new Intent(this, classtest.class));
            }

            //Gruppen
            if (functions.IsInJSONArray(array_url, "gruppen")||functions.IsInJSONArray(array_url, "message")) {
                //um den menü punkt hinzuzufügen
                menu.addSection("Kommunikation");
            }
            //Gruppen
            if (functions.IsInJSONArray(array_url, "gruppen")) {
                //um den menü punkt hinzuzufügen
                menu.addItem("Gruppen", R.drawable.ic_group_grey_600_36dp, new group());
            }

            //Nachrichten
            if (functions.IsInJSONArray(array_url, "message")) {
                //um den menü punkt hinzuzufügen
                menu.addItem("Nachrichten", R.drawable.ic_messenger_grey_600_36dp, new messagelist());
            }

            if (functions.IsInJSONArray(array_url, "vertretung")||functions.IsInJSONArray(array_url, "stundenplan")) {
                //um den menü punkt hinzuzufügen
                menu.addSection("Unterricht");
            }


            if (functions.IsInJSONArray(array_url, "vertretung")) {
                //um den menü punkt hinzuzufügen
                menu.addItem("Vertretungsplan", R.drawable.ic_alarm_grey_600_36dp, new Unterricht());
            }

            if (functions.IsInJSONArray(array_url, "stundenplan")) {
                //um den menü punkt hinzuzufügen
                menu.addItem("Stundenplan", R.drawable.ic_toc_grey_600_36dp, new stundenplan());
            }
            // Added unconditionally, whether or not "mensa" or "kalender" follow.
            menu.addSection("Weitere Apps");

            if (functions.IsInJSONArray(array_url, "mensa")) {
                //um den menü punkt hinzuzufügen
                menu.addItem("Mensaplan", R.drawable.ic_local_restaurant_grey_600_36dp, new mensa());
            }
            if (functions.IsInJSONArray(array_url, "kalender")) {
                //um den menü punkt hinzuzufügen
                menu.addItem("Kalender", R.drawable.ic_event_grey_600_36dp, new kalender());
            }


        } catch (Exception ex) {
            // A parse failure stops building at that point; whatever was added before it,
            // including the first entry, stays in the returned handler.
            Log.d("Menu", "Fehler");
        }

        return menu;

    }

    @Override
    public NavigationDrawerBottomHandler getNavigationDrawerBottomHandler() {
        return new NavigationDrawerBottomHandler(this)
                .addItem("Hilfe & Feedback", R.drawable.ic_help, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // HelpFragment is started with an Intent, so it runs as an activity.
                        Intent i = new Intent(getApplicationContext(), HelpFragment.class);
                        startActivity(i);
                    }
                });
    }

    @Override
    public int defaultNavigationDrawerItemSelectedPosition() {
        // 1 to set the first item (section1_item1) as default, 2 for the second (section1_item2), and so on...
        // 0 if you don't want any default item
        return 0;
    }

    @Override
    public boolean replaceActionBarTitleByNavigationDrawerItemTitle() {
        // If you want to replace the ActionBar title by the name of each NavigationDrawerItem you selected, returns true
        return true;
    }

    /**
     * Back sends the whole task to the background instead of finishing, so this screen and its
     * drawer stay alive.
     */
    @Override
    public void onBackPressed() {
        //Minimiert die App
        moveTaskToBack(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
        // Re-reads the stored count each time the activity returns to the foreground, so the icon
        // follows the current "badge" value.
        setBadge(sharedPref.getInt("badge", 0));
    }
}
