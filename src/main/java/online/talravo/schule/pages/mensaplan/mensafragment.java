/*
 * Downloads a PDF and shows it in a PDF view. The address comes from the "url" argument set by
 * newInstance, or else from the default field. A GET request carries the app's version string as a
 * parameter, and a progress indicator stays visible while it runs. The success callback writes the
 * bytes to a private app file and loads that file into the viewer. A write failure, a load failure
 * or an HTTP failure hides the indicator and shows a long toast instead.
 */
package online.talravo.schule.pages.mensaplan;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.joanzapata.pdfview.PDFView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.FileOutputStream;
import java.util.Random;

import online.talravo.schule.R;

import org.apache.http.Header;

public class mensafragment extends Fragment {

    /**
     * Default address, used only when the fragment has no "url" argument.
     */
    private String url = "http://app-host.example/mensa/cache.pdf";

    /**
     * Stores the address under the key "url", which onCreateView checks before it falls back to
     * the field.
     */
    public static mensafragment newInstance(String url) {
        mensafragment fragment = new mensafragment();
        Bundle args = new Bundle();
        args.putString("url",url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pdfview, container, false);
        view.findViewById(R.id.progressloader).setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams postParams = new RequestParams();
        postParams.put("version", getResources().getString(R.string.version));
        final String path;
        // An argument, even one holding a null string, takes priority over the default field.
        if(getArguments()!=null && getArguments().containsKey("url")) {
            path = getArguments().getString("url");
        } else {
            path = url;
        }
        Log.d("url", path);
        // Captured now because the callbacks run after onCreateView has returned, and they need
        // this context to write the file and show toasts.
        final Context mContext = getContext();
        final PDFView pdfView = (PDFView) view.findViewById(R.id.pdfview);
        // The library reads this value in milliseconds, so 36000 gives a limit of 36 seconds.
        client.setTimeout(36000);
        // For a GET request the library sends postParams as query parameters, despite the
        // variable's name.
        client.get(path, postParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                Log.d("success", String.valueOf(statusCode));
                try {
                    // writing the data to the disk
                    Random random = new Random();
                    // nextInt() covers the full int range, so a name can be negative, for example
                    // "plan-42.pdf". Each success writes its own file.
                    int rand = random.nextInt();

                    FileOutputStream fos = mContext.openFileOutput("plan" + rand + ".pdf", Context.MODE_PRIVATE);
                    fos.write(binaryData);
                    fos.close();
                    // getFileStreamPath resolves the same private-file name that openFileOutput
                    // just wrote, so the viewer opens the bytes that were just saved.
                    pdfView.fromFile(mContext.getFileStreamPath("plan" + rand + ".pdf"))
                            .load();

                    view.findViewById(R.id.progressloader).setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    view.findViewById(R.id.progressloader).setVisibility(View.INVISIBLE);
                    Toast.makeText(mContext, "Leider konnte der Mensaplan nicht geladen werden.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                Log.d("error",String.valueOf(statusCode));
                view.findViewById(R.id.progressloader).setVisibility(View.INVISIBLE);
                Toast.makeText(mContext,"Leider konnte der Mensaplan nicht geladen werden.", Toast.LENGTH_LONG).show();
            }
        });

        return view;

    }

}
