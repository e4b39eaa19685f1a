/*
 * Lets a user pick a school and log in against that school's own server, then records the result
 * in the "schule_plus" preferences and opens the next screen. onCreate posts the app version to a
 * central endpoint, fills the spinner from the returned school list and enables the login button.
 * login() validates the input, looks up the chosen school's base URL and its "login" module path,
 * and posts the credentials there. After a login that succeeds or is still in setup,
 * registerpushkey reads the stored school data back, checks Play Services and, on a background
 * thread, sends a Firebase token to the school's "push" URL.
 */
package online.talravo.schule.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import me.drakeet.materialdialog.MaterialDialog;

import online.talravo.schule.R;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;
import online.talravo.schule.main.setup;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";
    private static final int REQUEST_SIGNUP = 0;
    /**
     * These five views are null until ButterKnife.bind runs in onCreate, which assigns them
     * through LoginActivity_ViewBinding.
     */
    @BindView(R.id.input_email) EditText _emailText;
    @BindView(R.id.input_password) EditText _passwordText;
    @BindView(R.id.btn_login) Button _loginButton;
    @BindView(R.id.link_signup) TextView _signupLink;
    @BindView(R.id.spinner) Spinner _spinner;
    /**
     * schools[i], base_urls[i] and school_names[i+1] describe the same school. All three arrays
     * are assigned only inside the success callback of the school list request.
     */
    private JSONObject[] schools;
    private String[] base_urls;
    /**
     * Element 0 is the "Bitte auswählen" placeholder, so this array is one longer than the other
     * two and matches the spinner positions one to one.
     */
    private String[] school_names;



    /**
     * Builds the screen, wires both buttons and requests the school list at once. The progress
     * dialog stays up until one of the response callbacks dismisses it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run before the listeners are attached below, because the bound fields are null
        // until then.
        ButterKnife.bind(this);
        _loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                login();
            }
        });
        _signupLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sign-up is handed to an external browser through ACTION_VIEW; there is no
                // sign-up screen in this activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learnhub.example"));
                startActivity(intent);
            }
        });

        //get schools
        final LoginActivity mContext = this;

        final ProgressDialog progressDialog = new ProgressDialog(this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Bereite App vor...");
        progressDialog.show();


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The version string from resources is the only parameter sent with the school list
        // request.
        params.put("version", getResources().getString(R.string.version));
        client.post("https://learnhub.example/api/schools.php", params ,new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {}
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String responseString = new String(responseBody, "UTF-8");
                    JSONObject result = new JSONObject(responseString);
                    Log.d("result", responseString);
                    // The flag is compared as the string "true". Any other value is turned into an
                    // exception below, so it ends in the same "komische Daten" dialog as malformed
                    // JSON.
                    if (result.getString("success").equals("true")) {
                        Log.d("update_schools", "success");
                        JSONArray school_pre = result.getJSONArray("schools");
                        // Example: a list of 3 schools gives school_names a length of 4 (the
                        // placeholder plus three names), and base_urls and schools a length of 3
                        // each. School i then sits at spinner position i+1.
                        school_names = new String[school_pre.length()+1];
                        base_urls = new String[school_pre.length()];
                        schools = new JSONObject[school_pre.length()];
                        school_names[0] = "Bitte auswählen";
                        for (int i = 0; i < school_pre.length(); i++) {
                            schools[i] = school_pre.getJSONObject(i);
                            Log.d("jSO", schools[i].toString());
                            // Every school object must carry "Name" and "Base". A missing key
                            // throws into the catch below, so the adapter is not set and the
                            // button stays as it was.
                            school_names[i+1] = schools[i].getString("Name");
                            base_urls[i] = schools[i].getString("Base");
                        }
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext,
                                android.R.layout.simple_spinner_item, school_names);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        _spinner.setAdapter(adapter); // Set the adapter to the spinner
                        // The login button is enabled only here, after the arrays that login()
                        // indexes have been filled.
                        _loginButton.setEnabled(true);
                        progressDialog.dismiss();
                        // singleUse keys the hint by "spinner_login", so the library shows this
                        // pointer at the spinner only once.
                        new MaterialShowcaseView.Builder(mContext)
                                .setTarget(_spinner)
                                .setDismissText("Verstanden!")
                                .setContentText("Bitte wähle hier deine Schule aus.")
                                .singleUse("spinner_login")
                                .show();
                    } else {
                        // A success value other than "true" is routed into the catch, sharing its
                        // error handling.
                        throw new Exception();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                    mMaterialDialog.setTitle("Oh no! :(").setMessage("Da kommen komische Daten rein. Versuch es später nochmal.").setPositiveButton("OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // OK sends the whole task to the background instead of finishing the
                            // activity.
                            moveTaskToBack(true);
                            mMaterialDialog.dismiss();
                        }
                    });
                    mMaterialDialog.show();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponses, Throwable e) {
                Log.d("update_schools", "error");
                progressDialog.dismiss();
                final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                mMaterialDialog.setTitle("Oh no! :(").setMessage("Wir konnten keinerlei Daten von den zentralen Servern empfangen. Das Problem wird gerade behoben. Prüfe deine Internetverbindung ebenfalls. Wir beenden Schule+ jetzt.").setPositiveButton("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moveTaskToBack(true);
                    }
                });
                mMaterialDialog.show();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Validates the input, then disables the button while a request is pending. Each outcome
     * re-enables it: some paths do so directly, and the dialog paths do so when OK is pressed,
     * which blocks duplicate submissions in the meantime.
     */
    public void login() {
        Log.d(TAG, "Login");
        if (!validate()) {
            onLoginFailed();
            return;
        }
        _loginButton.setEnabled(false);
        final ProgressDialog progressDialog = new ProgressDialog(this,
                R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Verbinde...");
        progressDialog.show();

        try {
            final String username = _emailText.getText().toString();
            final String password = _passwordText.getText().toString();
            // The spinner position minus one maps back to the school arrays, so position 2 selects
            // schools[1]. validate() has already rejected position 0, so this index is not -1
            // here.
            final int index_school = _spinner.getSelectedItemPosition()-1;
            final String base_url = base_urls[index_school];
            // Each school's "urls" is an array of objects with "Name" and "Url".
            // functions.IsInJSONArray is what gates whether a "login" entry is looked for.
            JSONArray urls = schools[index_school].getJSONArray("urls");
            if (functions.IsInJSONArray(urls, "login")) {
                String login_url = "";
                // The loop does not stop at the first match, so if several entries are named
                // "login", the last one's Url is used.
                for (int i = 0; i < urls.length(); i++) {
                    JSONObject url = urls.getJSONObject(i);
                    if (url.getString("Name").equals("login")) {
                        login_url = url.getString("Url");
                    }
                }
                final LoginActivity mContext = this;
                //Log in at the school's login url
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("version", getResources().getString(R.string.version));
                params.put("username", username);
                params.put("password", password);
                // The target is the school's Base followed directly by the login Url, with no
                // separator inserted between them.
                client.post(base_url + login_url, params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {}
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String responseString = new String(responseBody, "UTF-8");
                            JSONObject result = new JSONObject(responseString);
                            Log.d("Login", responseString);
                            progressDialog.dismiss();
                            // A status of "1" is a finished login, "2" means the account is still
                            // being set up, and any other value shows the server's error_message.
                            if (result.getString("success").equals("1")) {
                                Log.d("login", "success");
                                JSONObject school = schools[index_school];
                                // Stores the school JSON as text, which registerpushkey and
                                // sendRegistrationToServer later parse back. It also stores the
                                // names, the username and the integer "p" from the response, and
                                // removes any password kept by an earlier setup login.
                                SharedPreferences.Editor settings = getSharedPreferences("schule_plus", MODE_PRIVATE).edit();
                                settings.putBoolean("logged_in", true);
                                settings.putString("school_data", school.toString());
                                settings.putString("vorname",result.getString("vorname"));
                                settings.putString("nachname",result.getString("nachname"));
                                settings.remove("password");
                                settings.putString("username",username);
                                settings.putInt("p",result.getInt("p"));
                                // commit writes synchronously, so registerpushkey, which re-reads
                                // school_data from these preferences, sees the new value.
                                settings.commit();
                                _loginButton.setEnabled(true);
                                Intent intent = new Intent(mContext, MainActivity.class);
                                startActivity(intent);
                                //PUSH
                                registerpushkey();
                            } else if (result.getString("success").equals("2")) { //setup is in progress
                                Log.d("login", "setup!");
                                JSONObject school = schools[index_school];
                                // Setup on the phone is offered only if the school lists a
                                // "datenschutz" module; otherwise the user is sent to the website.
                                if (functions.IsInJSONArray(school.getJSONArray("urls"), "datenschutz")) {
                                    SharedPreferences.Editor settings = getSharedPreferences("schule_plus", MODE_PRIVATE).edit();
                                    // Unlike status "1", logged_in is stored as false here and the
                                    // password is saved alongside the username.
                                    settings.putBoolean("logged_in", false);
                                    settings.putString("school_data", school.toString());
                                    settings.putString("vorname", result.getString("vorname"));
                                    settings.putString("nachname", result.getString("nachname"));
                                    settings.putString("password", password);
                                    settings.putString("username", username);
                                    settings.putInt("p", result.getInt("p"));
                                    settings.commit();
                                    // In this branch push registration runs before the setup
                                    // screen is started, the reverse of the order in the status
                                    // "1" branch.
                                    registerpushkey();
                                    _loginButton.setEnabled(true);
                                    Intent intent = new Intent(mContext, setup.class);
                                    startActivity(intent);
                                }
                                else {
                                    errors.no_support_fromSchool(mContext, "Die Ersteinrichtung über das Handy wird von deiner Schule nicht unterstützt. Bitte Besuch die Webseite.");
                                    _loginButton.setEnabled(true);
                                }
                            } else {
                                final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                                // error_message must be present. If it is missing, getString
                                // throws and the generic dialog in the catch replaces this one.
                                mMaterialDialog.setTitle("Oh no! :(").setMessage(result.getString("error_message")).setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                        _loginButton.setEnabled(true);
                                    }
                                });
                                mMaterialDialog.show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            progressDialog.dismiss();
                            final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                            mMaterialDialog.setTitle("Oh no! :(").setMessage("Da kommen komische Daten rein. Versuch es später nochmal.").setPositiveButton("OK", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mMaterialDialog.dismiss();
                                    _loginButton.setEnabled(true);
                                }
                            });
                            mMaterialDialog.show();
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponses, Throwable e) {
                        // The log tag is the same one used by the school list request.
                        Log.d("update_schools", "error");
                        progressDialog.dismiss();
                        final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                        mMaterialDialog.setTitle("Oh no! :(").setMessage("Leider erreichen wir die Anmeldeserver deiner Schule nicht.").setPositiveButton("OK", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMaterialDialog.dismiss();
                                _loginButton.setEnabled(true);
                            }
                        });
                        mMaterialDialog.show();
                    }
                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }
                });
            } else {
                // Reached when the chosen school has no "login" module. The button and the
                // progress dialog are restored at once because no request was sent.
                errors.no_support_fromSchool(LoginActivity.this);
                _loginButton.setEnabled(true);
                progressDialog.dismiss();
            }
        }catch (Exception e) {
            progressDialog.dismiss();
            final MaterialDialog mMaterialDialog = new MaterialDialog(this);
            mMaterialDialog.setTitle("Oh no! :(").setMessage("Deine Schule wird noch nicht unterstützt. Vermutlich ist die Version deiner Schule von Schule+ nicht mit dieser App kompatibel.").setPositiveButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moveTaskToBack(true);
                    mMaterialDialog.dismiss();
                    _loginButton.setEnabled(true);
                }
            });
            mMaterialDialog.show();
        }
    }
    @Override
    public void onBackPressed() {
        // Back moves the task to the background rather than returning to an earlier screen.
        moveTaskToBack(true);
    }

    /**
     * Called only when validate() fails; server-side login failures are shown in dialogs instead.
     */
    public void onLoginFailed() {
        Toast.makeText(getBaseContext(), "Login fehlgeschlagen", Toast.LENGTH_LONG).show();
        _loginButton.setEnabled(true);
    }
    /**
     * Checks all three inputs without stopping at the first failure, so every bad field shows its
     * error at once. The username needs at least 4 characters and the password 4 to 20 inclusive:
     * a 20-character password passes and a 21-character one fails. Position 0, the placeholder,
     * opens a dialog.
     */
    public boolean validate() {
        boolean valid = true;
        String username = _emailText.getText().toString();
        String password = _passwordText.getText().toString();

        if (username.isEmpty() || username.length() < 4) {
            _emailText.setError("Einen gültigen Benutzernamen eingeben.");
            valid = false;
        } else {
            _emailText.setError(null);
        }

        if (password.isEmpty() || password.length() < 4 || password.length() > 20) {
            _passwordText.setError("zwischen 4 bis 20 Zeichen");
            valid = false;
        } else {
            _passwordText.setError(null);
        }
        if (_spinner.getSelectedItemPosition() == 0) {
            final MaterialDialog mMaterialDialog = new MaterialDialog(this);
            mMaterialDialog.setTitle("Bitte wähle deine Schule").setMessage("Du musst eine Schule auswählen.").setPositiveButton("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMaterialDialog.dismiss();
                }
            });
            mMaterialDialog.show();
            valid = false;
        }
        return valid;
    }
    //PUSH NOTIFICATION STUFF
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    /**
     * Preference key that records whether the last token registration reached the school server.
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    private static final String TOPIC_GLOBAL = "global";

    private static final String[] TOPICS = {TOPIC_GLOBAL};

    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Returns true only when Play Services reports SUCCESS. A resolvable problem shows the
     * library's dialog, and any other problem finishes this activity; in both cases the result is
     * false and no token is fetched.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Works only from the stored school_data. If that data is absent or unparsable, the
     * constructor throws and the empty catch ends the method without a message.
     */
    public void registerpushkey() {
        try {
            final SharedPreferences sharedPreferences = this.getSharedPreferences("schule_plus", MODE_PRIVATE);
            JSONObject current_school = new JSONObject(sharedPreferences.getString("school_data", null));
            if (functions.IsInJSONArray(current_school.getJSONArray("urls"), "push")) {
                // Check device for Play Services APK. If check succeeds, proceed with
                //  GCM registration.
                if (checkPlayServices()) {
                    // The token fetch and the blocking SyncHttpClient post both run in
                    // doInBackground, off the main thread.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {
                            try {
                                String token = FirebaseInstanceId.getInstance().getToken();

                                Log.i(TAG, "GCM Registration Token received");

                                sendRegistrationToServer(LoginActivity.this, token, sharedPreferences);

                                // Remember whether the token has been sent to the server.
                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, sharedPreferences.getBoolean("push", false)).apply();
                            } catch (Exception e) {
                                Log.d(TAG, "Failed to complete token refresh", e);
                                // Any exception while fetching or sending records the token as not
                                // sent.
                                sharedPreferences.edit().putBoolean(SENT_TOKEN_TO_SERVER, false).apply();
                            }
                            return null;
                        }
                    }.execute(null, null, null);
                } else {
                    // errors.no_support_fromSchool is reused here to ask for Play Services.
                    errors.no_support_fromSchool(this, "Bitte installiere die Google Play Services um Pushnachrichten zu erhalten.");
                }

            } else {
                Log.d("School_support_error","no push");
            }
        } catch (Exception e) {

        }


    }

    /**
     * Sends the push registration token to the push url of the current school.
     *
     * @param context Gives the app version.
     * @param token The new token.
     */
    public synchronized static  void sendRegistrationToServer(Context context, String token, final SharedPreferences sharedPreferences) {

        // Being synchronized and static, calls are serialized on the class. With the synchronous
        // client, each post finishes before the next call can start.
        try {
            JSONObject current_school = new JSONObject(sharedPreferences.getString("school_data", null));
            JSONArray urls = current_school.getJSONArray("urls");

            // SyncHttpClient runs the request and its handler on the calling thread, so this
            // method blocks until the result is stored.
            AsyncHttpClient client = new SyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("version", context.getString(R.string.version));
            // If no username is stored, the literal text "null" is sent.
            params.put("username", sharedPreferences.getString("username", "null"));
            params.put("device", "android");
            params.put("name", Build.MODEL);
            params.put("key", token);
            // The target is the school's "Base" plus the path returned for the "push" module.
            // commit makes the new "push" flag visible as soon as this method returns.
            client.post(current_school.get("Base") + functions.getUrlForModul(urls, "push"), params ,new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    sharedPreferences.edit().putBoolean("push", true).commit();
                    Log.d("Push", "aktiviert");
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponses, Throwable e) {
                    Log.d("Error", String.valueOf(statusCode));
                    sharedPreferences.edit().putBoolean("push", false).commit();
                    Log.d("Push", "deaktiviert");
                }
            });
        } catch (Exception e) {
            // A problem reading the school data is only printed, no request is sent, and "push"
            // keeps its previous value.
            e.printStackTrace();
        }
    }

}
