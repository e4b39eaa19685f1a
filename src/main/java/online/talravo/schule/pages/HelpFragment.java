/*
 * Sends a feedback form to a server: the submit button's listener hides the two text fields, shows
 * a progress bar and posts the typed title and text together with the app version and four stored
 * preference entries rendered through debug.printData. The asynchronous response handler then
 * either shows a thank-you dialog whose OK button closes the activity, or reports the failure and
 * shows the fields again so the user can retry. The base Activity builds the screen from the
 * layout returned by getContentView before onCreate looks up the views.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.blunderer.materialdesignlibrary.activities.Activity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import me.drakeet.materialdialog.MaterialDialog;

import online.talravo.schule.R;
import online.talravo.schule.background.errors;
import online.talravo.schule.helper.debug;

import org.apache.http.Header;

public class HelpFragment extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Feedback");
        // These views can be found here because super.onCreate has already inflated the layout
        // from getContentView; a lookup placed before that call would return null.
        Button btn_submit = (Button)findViewById(R.id.btn_submit);
        final EditText title = (EditText) findViewById(R.id.input_betreff);
        final EditText body = (EditText) findViewById(R.id.input_content);
        final SmoothProgressBar progressbar = (SmoothProgressBar) findViewById(R.id.progressloader);
        // Captured so the anonymous callbacks build the dialog and error message against this
        // activity rather than against the listener or handler object.
        final Context mContext = this;
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Read on each click, so the debug data reflects whatever other screens last
                // stored under these keys.
                SharedPreferences shared = getSharedPreferences("schule_plus", MODE_PRIVATE);
                progressbar.setVisibility(View.VISIBLE);
                // Hiding the inputs while the request runs stops edits to text that has already
                // been sent. onFailure shows them again; onSuccess leaves them hidden because the
                // dialog closes the activity.
                title.setVisibility(View.GONE);
                body.setVisibility(View.GONE);
                AsyncHttpClient mClient = new AsyncHttpClient();
                RequestParams mParams = new RequestParams();
                mParams.put("text",body.getText());
                mParams.put("title",title.getText());
                // Joins the four stored data sets into one string, with no separator added here.
                String debug_data = debug.printData("school_data",shared) + debug.printData("group_data",shared) + debug.printData("klassen_data",shared) + debug.printData("lehrer_data",shared);
                mParams.put("debug",debug_data);
                mParams.put("version", getResources().getString(R.string.version));
                // The post runs asynchronously, so the handler methods below run later, after
                // onClick has returned.
                mClient.post("https://app.example/api/feedback.php", mParams, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        final MaterialDialog mMaterialDialog = new MaterialDialog(mContext);
                        mMaterialDialog.setTitle("Vielen Dank!")
                                .setMessage("Wir haben dein Feedback erhalten. Wir melden uns bei dir, wenn wir es für nötig halten, um dir zu helfen.")
                                .setPositiveButton("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mMaterialDialog.dismiss();
                                       // Dismissing and then finishing returns the user to the
                                       // previous screen once the feedback has been acknowledged.
                                       HelpFragment.this.finish();
                                    }
                                });
                        mMaterialDialog.show();
                        progressbar.setVisibility(View.GONE);
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // On failure the typed text is still in the fields, so the user can submit
                        // again without retyping.
                        errors.print_post_error(mContext);
                        progressbar.setVisibility(View.GONE);
                        title.setVisibility(View.VISIBLE);
                        body.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

    }
    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }
    @Override
    protected boolean enableActionBarShadow() {
        return true;
    }
    @Override
    protected int getContentView() {
        return R.layout.feedback;
    }
}
