/*
 * Opens the school's scanner module in a WebView. The page URL is the stored school's "Base"
 * followed by the "Url" of the module named "scanner" in the school's "urls" list. The loading bar
 * hides once a page finishes.
 */
package online.talravo.schule.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blunderer.materialdesignlibrary.activities.Activity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarDefaultHandler;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;

import online.talravo.schule.R;
import online.talravo.schule.background.functions;

import org.json.JSONObject;

/**
 * The school's "scanner" module: its page in a WebView.
 */
public class classtest extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Scanner");
        // INVISIBLE hides the bar but keeps its space in the layout, unlike GONE.
        final View progressbar = findViewById(R.id.progressloader);
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressbar.setVisibility(View.INVISIBLE);
            }
        });
        try {
            SharedPreferences sharedPref = getSharedPreferences("schule_plus", MODE_PRIVATE);
            // school_data is the JSON saved in the "schule_plus" preferences; any failure reading
            // it or its keys is caught below, and the WebView then loads no page.
            JSONObject school_data = new JSONObject(sharedPref.getString("school_data", null));
            webView.getSettings().setJavaScriptEnabled(true);
            // With no "scanner" module, getUrlForModul returns "" and just the Base is loaded;
            // with a Url of "scanner.php" the page is Base plus "scanner.php".
            webView.loadUrl(school_data.get("Base") + functions.getUrlForModul(school_data.getJSONArray("urls"), "scanner"));
        } catch (Exception e) {
        }
    }

    @Override
    protected int getContentView() {
        // This layout must contain the progressloader and webView ids that onCreate looks up.
        return R.layout.default_webview;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    protected boolean enableActionBarShadow() {
        return true;
    }
}
