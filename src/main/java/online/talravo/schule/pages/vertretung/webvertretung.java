/*
 * Shows the substitution page in a WebView by making the WebView send the POST itself. A generated
 * HTML page holds a form of hidden inputs (username, version) aimed at the stored "Base" plus the
 * "url" argument. The page submits the form on load. The progress bar disappears after the second
 * finished page, which is the posted result, or right away if reading the stored school data
 * fails.
 */
package online.talravo.schule.pages.vertretung;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import online.talravo.schule.R;
import online.talravo.schule.background.errors;

import org.json.JSONArray;
import org.json.JSONObject;

public class webvertretung extends Fragment {

    /**
     * Parsed again from preferences on every onCreateView.
     */
    private JSONObject school_data;
    private String url="";


    public static webvertretung newInstance(String url) {
        webvertretung fragment = new webvertretung();
        Bundle args = new Bundle();
        args.putString("url",url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.default_webview, container, false);
        final SmoothProgressBar progress = (SmoothProgressBar) view.findViewById(R.id.progressloader);
        final WebView webview = (WebView) view.findViewById(R.id.webView);
        // the first finished page is the generated form, the second the posted result
        final int[] counter = {0};
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                counter[0]++;
                if(counter[0]>1) {
                    progress.setVisibility(View.GONE);
                }
            }
        });
        try {
            SharedPreferences settings = getContext().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
            final String school_data_str = settings.getString("school_data", null);
            // A missing or malformed "school_data" throws. The catch then hides the progress bar
            // and says so.
            school_data = new JSONObject(school_data_str);
            // Throws if "urls" is missing, which sends control to the catch like any other
            // malformed data.
            JSONArray urls = school_data.getJSONArray("urls");
            WebSettings settings_web = webview.getSettings();
            // JavaScript must be on, because the generated page submits its form from the body's
            // onload handler.
            settings_web.setJavaScriptEnabled(true);
            String path;
            if(getArguments()!=null && getArguments().containsKey("url")) {
                path = getArguments().getString("url");
            } else {
                path = url;
            }

            webview.getSettings().setBuiltInZoomControls(true);
            webview.getSettings().setDisplayZoomControls(false);
            webview.getSettings().setLoadWithOverviewMode(true);
            webview.getSettings().setUseWideViewPort(true);
            Map<String, String> postParams = new HashMap<String, String>();
            // The fallback is the literal text "null", so without a stored username the server
            // receives "null" as the username.
            postParams.put("username", settings.getString("username", "null"));
            String version = getResources().getString(R.string.version);
            postParams.put("version", version);
            // The raw Set is passed where Collection<Map.Entry<String,String>> is expected. This
            // works because every key and value added is a String.
            Set set = postParams.entrySet();

            // get("Base") is joined by string concatenation, so a Base of any JSON type is turned
            // into text before the path is appended.
            webview_ClientPost(webview,school_data.get("Base") + path, set);

        } catch (Exception e) {
            progress.setVisibility(View.GONE);
            errors.print_local_server_error(getContext());
        }

        return view;
    }

    // Loads a self-submitting form that POSTs the given data to the URL
    public static void webview_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();

        sb.append("<html><head></head>");
        //On Load Call the Form and execute it
        sb.append("<body onload='form1.submit()'>");
        // The action address sits inside a single-quoted attribute, so it is escaped like the
        // field values.
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", escapeHtml(url), "post"));
        // Each entry becomes one hidden input. For example, a username "o'neil" is written as
        // value='o&#39;neil'.
        for (Map.Entry<String, String> item : postData) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", escapeHtml(item.getKey()), escapeHtml(item.getValue())));
        }
        sb.append("</form></body></html>");
        // With a null base URL the page has no address to resolve against, so the form action must
        // be a complete address.
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
    }

    // Escapes a value for use inside a single-quoted HTML attribute
    private static String escapeHtml(Object value) {
        // String.valueOf turns a null into the text "null" instead of throwing.
        String s = String.valueOf(value);
        // "&" must be replaced first. Otherwise entities made by later steps would be escaped
        // again, e.g. "'" becomes "&#39;" and then "&amp;#39;".
        return s.replace("&", "&amp;")
                .replace("'", "&#39;")
                .replace("\"", "&quot;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
    }
}
