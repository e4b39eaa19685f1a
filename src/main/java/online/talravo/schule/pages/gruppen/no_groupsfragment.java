/*
 * Inflates the static no_groupcard layout as its whole view and holds no data or logic of its own.
 */
package online.talravo.schule.pages.gruppen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import online.talravo.schule.R;

public class no_groupsfragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.no_groupcard, container, false);

        return rootView;
    }
}
