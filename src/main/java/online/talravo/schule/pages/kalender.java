/*
 * Shows the school calendar in a WebView loaded from the Base URL plus the "kalender" module URL
 * from the cached school data. The progress bar stays visible until the page finishes loading. If
 * the cached data cannot be read, the bar is hidden at once, an error message appears and the
 * WebView stays empty.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import online.talravo.schule.R;
import online.talravo.schule.background.errors;
import online.talravo.schule.background.functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class kalender extends Fragment {
    private JSONObject school_data;
    private String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.default_webview, container, false);
        final SmoothProgressBar progressbar = (SmoothProgressBar) rootView.findViewById(R.id.progressloader);
        WebView webView = (WebView) rootView.findViewById(R.id.webView);
        // Setting a client keeps link navigation inside this WebView and lets onPageFinished hide
        // the progress bar.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                progressbar.setVisibility(View.INVISIBLE);
            }
        });
        try{
            SharedPreferences sharedPref = getContext().getSharedPreferences("schule_plus",Context.MODE_PRIVATE);
            // Missing cached data makes getString return null and the constructor throw, which
            // leads to the catch below.
            school_data = new JSONObject(sharedPref.getString("school_data", null));
            JSONArray urls = school_data.getJSONArray("urls");
            // JavaScript is enabled before loadUrl so the page's scripts already run on the first
            // load.
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(school_data.get("Base") + functions.getUrlForModul(urls,"kalender"));

        }
        catch (Exception e){
            progressbar.setVisibility(View.INVISIBLE);
            errors.print_local_server_error(getContext());
        }
        return rootView;
    }
}
