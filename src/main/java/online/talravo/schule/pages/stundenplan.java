/*
 * Shows the timetable module either as a PDF layout or in a WebView, depending on the module
 * config's "type". In the WebView case, the first load posts username and version through a
 * generated self-submitting HTML form (webview_ClientPost). Optional klassen and lehrer spinners,
 * fed from JSON arrays stored in preferences, reload the WebView with a query for the chosen
 * entry. A progress bar shows while loading and is hidden from the second finished page on. Any
 * failure during setup is logged, and the view inflated up to that point is returned.
 */
package online.talravo.schule.pages;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import online.talravo.schule.R;
import online.talravo.schule.background.functions;

import org.json.JSONArray;
import org.json.JSONObject;

public class stundenplan extends Fragment {

    /**
     * Parsed in onCreateView and read later by the spinner listeners to build reload URLs.
     */
    private JSONObject school_data;
    /**
     * Spinner entries; the listeners index these arrays directly with the selected position.
     */
    private String[] klassen;
    private String[] lehrer;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated before the try, so a view is returned even if reading the config throws at
        // once.
        View rootView = inflater.inflate(R.layout.default_webview, container, false);

        try {
            SharedPreferences preferences = getContext().getSharedPreferences("schule_plus", Context.MODE_PRIVATE);
            school_data = new JSONObject(preferences.getString("school_data", null));
            JSONArray urls = school_data.getJSONArray("urls");
            String module_config = functions.getConfigForModul(urls, "stundenplan");
            JSONObject config = new JSONObject(module_config);

            // The pdf branch only swaps the layout; no page is loaded here.
            if (config.getString("type").equals("pdf")) {
                rootView = inflater.inflate(R.layout.pdfview, container, false);
            } else {
                rootView = inflater.inflate(R.layout.default_webview, container, false);
                final WebView webView = (WebView) rootView.findViewById(R.id.webView);
                final SmoothProgressBar progressBar = (SmoothProgressBar) rootView.findViewById(R.id.progressloader);
                // Spinners appear only when klassen_config is "klassen". The lehrer spinner is set
                // up inside this branch and is hidden when lehrer_config is not "lehrer".
                if(preferences.getString("klassen_config", "no_klassen").equals("klassen")){
                    FrameLayout frameLayout = (FrameLayout)rootView.findViewById(R.id.header);
                    frameLayout.setVisibility(View.VISIBLE);
                    // The "null" default is not a JSON array, so missing klassen_data throws here.
                    // The outer catch then skips the rest of the setup, including the initial page
                    // load.
                    JSONArray klassen_array = new JSONArray(preferences.getString("klassen_data", "null"));
                    klassen = new String[klassen_array.length()];
                    for (int i = 0; i < klassen_array.length() ;i++){
                        klassen[i] = klassen_array.getString(i);
                    }
                    Spinner spinner = (Spinner)rootView.findViewById(R.id.klassen);
                    ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                            getContext(), android.R.layout.simple_spinner_item, klassen );
                    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(spinnerArrayAdapter);
                    // Preselects the first entry, without animation, before the listener is
                    // attached.
                    spinner.setSelection(0,false);
                    // One-element arrays serve as counters that the anonymous listeners can
                    // change, since captured locals must be effectively final.
                    final int klassenSelections[] = {0};
                    final int lehrerSelections[] = {0};
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view,
                                                   int position, long id) {
                            // Spinner calls onItemSelected once on its initial layout, so the
                            // first call only raises the counter. From the second call on (count 2
                            // for the first real choice), the WebView loads the module URL with
                            // mod3=true and mod2 set to the chosen klassen entry.
                            klassenSelections[0] = klassenSelections[0] +1;
                            if(klassenSelections[0] >1){
                                Log.d("Stundenplan", "Klasse ändern");
                                progressBar.setVisibility(View.VISIBLE);
                                try {
                                    webView.loadUrl(school_data.get("Base") + functions.getUrlForModul(urls, "stundenplan") + "?mod3=true&mod2=" + klassen[position]);
                                }
                                catch (Exception e){
                                }
                            }
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });

                    Spinner lehrerSpinner = (Spinner)rootView.findViewById(R.id.lehrer);
                    if(preferences.getString("lehrer_config", "no_lehrer").equals("lehrer")) {
                        JSONArray lehrer_array = new JSONArray(preferences.getString("lehrer_data", "null"));
                        lehrer = new String[lehrer_array.length()];
                        for (int o = 0; o < lehrer_array.length(); o++) {
                            lehrer[o] = lehrer_array.getString(o);
                        }
                        ArrayAdapter<String> lehrerArrayAdapter = new ArrayAdapter<String>(
                                getContext(), android.R.layout.simple_spinner_item, lehrer);
                        lehrerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        lehrerSpinner.setAdapter(lehrerArrayAdapter);
                        lehrerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view,
                                                       int position, long id) {
                                // Same first-call skip as the klassen spinner; a real choice loads
                                // with mod3=false and mod2 set to the chosen lehrer entry.
                                lehrerSelections[0] = lehrerSelections[0] + 1;
                                if (lehrerSelections[0] > 1) {
                                    Log.d("Stundenplan", "Lehrer ändern");
                                    progressBar.setVisibility(View.VISIBLE);
                                    try {
                                        webView.loadUrl(school_data.get("Base") + functions.getUrlForModul(urls, "stundenplan") + "?mod3=false&mod2=" + lehrer[position]);
                                    } catch (Exception e) {
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> arg0) {

                            }
                        });
                        }else{
                            lehrerSpinner.setVisibility(View.GONE);
                        }
                    }
                // Counts finished pages: the first is the generated form page from
                // webview_ClientPost, the second is the server's answer to its POST. The bar is
                // therefore hidden from count 2 on, and later spinner reloads hide it at their
                // first finish because the count is already above 1.
                final int pagesLoaded[] = {0};
                webView.setWebViewClient(new WebViewClient(){
                    public void onPageFinished(WebView webView, String url){
                        Log.d("loaded", url);
                        pagesLoaded[0] = pagesLoaded[0] + 1;
                        if ( pagesLoaded[0] > 1 ) {
                            progressBar.setVisibility(View.GONE);
                        }

                    }
                });
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.getSettings().setDisplayZoomControls(false);
                    // JavaScript must be enabled for the form's onload submit to run.
                    webView.getSettings().setJavaScriptEnabled(true);
                    // Raw map of POST fields; webview_ClientPost turns its entry set into hidden
                    // inputs.
                    Map body = new HashMap();
                    body.put("username", preferences.getString("username", "null"));
                    body.put("version", getResources().getString(R.string.version));
                    Set set = body.entrySet();
                    webview_ClientPost(webView, school_data.get("Base") + functions.getUrlForModul(urls, "stundenplan"), set);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

    return rootView;}

    /**
     * Makes a WebView send a POST by loading an HTML page whose body onload submits a form to url,
     * with one hidden input per entry. Keys, values and the URL go through escapeAttribute because
     * they sit in single-quoted attributes. For example, the entry username=a'b becomes <input
     * name='username' type='hidden' value='a&apos;b' />.
     */
    public static void webview_ClientPost(WebView webView, String url, Collection<Map.Entry<String, String>> postData) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head></head>");
        sb.append("<body onload='form1.submit()'>");
        sb.append(String.format("<form id='form1' action='%s' method='%s'>", escapeAttribute(url), "post"));
        for (Map.Entry item : postData) {
            sb.append(String.format("<input name='%s' type='hidden' value='%s' />", escapeAttribute(item.getKey()), escapeAttribute(item.getValue())));
        }
        sb.append("</form></body></html>");
        webView.loadDataWithBaseURL(null, sb.toString(), "text/html", "UTF-8", null);
    }

    /**
     * "&" must be replaced first, or the "&" inside the entities added afterwards would be escaped
     * again. Example: "a'b" becomes "a&apos;b". A null value becomes the text "null".
     */
    private static String escapeAttribute(Object value) {
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
