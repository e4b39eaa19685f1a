/*
 * First-run setup screen. On open it posts the app version to the school's "datenschutz" endpoint
 * and shows the "text" field of the JSON reply. Tapping accept posts the version, username and
 * stored password to the "setup" endpoint. Both URLs are the "Base" value of the stored
 * "school_data" JSON plus functions.getUrlForModul on its "urls" array. A reply with success equal
 * to 1 sets "logged_in", drops the stored password and opens MainActivity. An unreadable
 * configuration shows "Config ist falsch" and finishes the screen.
 */
package online.talravo.schule.main;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.blunderer.materialdesignlibrary.activities.ScrollViewActivity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import me.drakeet.materialdialog.MaterialDialog;

import online.talravo.schule.R;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.login.MainActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class setup extends ScrollViewActivity {

    @BindView(R.id.datenschutz_text)
    TextView _datenschutz;
    /**
     * Parsed once in onCreate and reused later by the accept listener when it builds its URL.
     */
    private JSONObject school_data;


    @BindView(R.id.accept_button)
    Button _accept;

    /**
     * Pull-to-refresh is switched off, so the color list below is empty and onRefresh does
     * nothing.
     */
    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[0];
    }

    @Override
    public void onRefresh() {


    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Bound right after super.onCreate, so _datenschutz and _accept are set before the request
        // callback and the click listener use them.
        ButterKnife.bind(this);
        setTitle("Willkommen bei Schule+");

        //shared prefs table
        SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);


        //Hole schulespezifische daten
        try {
            String data = sharedPref.getString("school_data", null);
            // A missing or malformed configuration throws here and jumps to the outer catch,
            // before any dialog or request is created.
            school_data = new JSONObject(data);




            //Loading Dialog
            final ProgressDialog progressDialog = new ProgressDialog(setup.this,
                    R.style.AppTheme_Dark_Dialog);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Moment...");
            progressDialog.show();
            // Needed because inside the anonymous handlers below, this refers to the handler and
            // not to the activity.
            final setup mContext = this;

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            //mindestversions check (und stats ;))
            params.put("version", getResources().getString(R.string.version));

            //url Endpunkte
            JSONArray array_url = school_data.getJSONArray("urls");


            // Base and module path are joined without a separator, and the reply is expected to be
            // JSON carrying a "text" string.
            client.post(school_data.get("Base") + functions.getUrlForModul(array_url,"datenschutz"), params, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // called when response HTTP status is "200 OK"
                    progressDialog.dismiss();
                    try {
                        //result jsonobject
                        String result = new String(response, "UTF-8");
                        JSONObject res = new JSONObject(result);
                        Log.d("result", result);


                        _datenschutz.setText(res.getString("text"));

                    } catch (Exception ex) {
                        errors.print_local_server_error(mContext);
                    }




                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    // called when the request fails
                    progressDialog.dismiss();
                    // The OK button here also finishes the activity, unlike the accept request's
                    // failure dialog, which only dismisses.
                    MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                    mMaterialDialog.setTitle("Oh no! :(")
                            .setMessage("Wir konnten keinerlei Daten von den zentralen Servern empfangen. Prüfe deine Internetverbindung ebenfalls.")
                            .setPositiveButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                    finish();
                                }
                            });
                    mMaterialDialog.show();



                }
            });




            _accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                   try {

                       //Loading Dialog
                       final ProgressDialog progressDialog = new ProgressDialog(mContext,
                               R.style.AppTheme_Dark_Dialog);
                       progressDialog.setIndeterminate(true);
                       progressDialog.setMessage("Richte Account her...");
                       progressDialog.show();


                       //Übermittle die korrekten Werte sowie version ;)
                       AsyncHttpClient client = new AsyncHttpClient();
                       RequestParams params = new RequestParams();
                       SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
                       //mindestversions check (und stats ;))
                       params.put("version", getResources().getString(R.string.version));
                       // Falls back to "user" and "pass" when the keys are absent.
                       params.put("username", sharedPref.getString("username", "user"));
                       params.put("password", sharedPref.getString("password", "pass"));


                       //url Endpunkte
                       JSONArray array_url = school_data.getJSONArray("urls");


                       client.post(school_data.get("Base") + functions.getUrlForModul(array_url,"setup"), params, new AsyncHttpResponseHandler() {

                           @Override
                           public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                               // called when response HTTP status is "200 OK"
                               progressDialog.dismiss();
                               try {
                                   //result jsonobject
                                   String result = new String(response, "UTF-8");
                                   JSONObject res = new JSONObject(result);
                                   Log.d("result", result);

                                   // Only a success value of exactly 1 counts. Any other value
                                   // shows the local server error, and a missing key makes getInt
                                   // throw into the catch below.
                                   if (res.getInt("success")==1) {
                                     SharedPreferences.Editor editor = getSharedPreferences("schule_plus", MODE_PRIVATE).edit();
                                     editor.putBoolean("logged_in", true);
                                     // The password is removed only after setup succeeds. commit
                                     // writes synchronously before MainActivity starts, so its
                                     // onCreate reads logged_in as true.
                                     editor.remove("password");
                                     editor.commit();

                                     Intent intent = new Intent(mContext, MainActivity.class);
                                     startActivity(intent);
                                   } else {
                                       errors.print_local_server_error(mContext);
                                   }
                               } catch (Exception ex) {
                                   errors.print_local_server_error(mContext);
                               }


                           }

                           @Override
                           public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                               // called when the request fails
                               progressDialog.dismiss();

                               // Setzen falls fehler auftritt
                               MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                               // This dialog only dismisses, leaving the screen open so accept can
                               // be tapped again.
                               mMaterialDialog.setTitle("Oh no! :(")
                                       .setMessage("Wir konnten keinerlei Daten von den zentralen Servern empfangen. Prüfe deine Internetverbindung ebenfalls.")
                                       .setPositiveButton("OK", new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               mMaterialDialog.dismiss();


                                           }
                                       });
                               mMaterialDialog.show();


                           }
                       });


                   }catch (Exception ex){
                       // An error while building the request, such as a missing "urls" array, ends
                       // the screen the same way as a bad configuration in onCreate.
                       Toast.makeText(mContext, "Config ist falsch", Toast.LENGTH_LONG).show();
                       finish();
                   }


                }
            });



        } catch (Exception ex) {
            Toast.makeText(this,"Config ist falsch", Toast.LENGTH_LONG).show();
            finish();
        }




    }

    @Override
    protected boolean enableActionBarShadow() {
        return false;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return null;
    }


    @Override
    public int getContentView() {
        // This layout must contain datenschutz_text and accept_button for the binding.
        return R.layout.setup;
    }
}
