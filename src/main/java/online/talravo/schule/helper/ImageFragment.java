/*
 * Fragment that shows one image, loaded with Glide from the URL passed to newInstance, with a
 * fixed placeholder image URL used when no "url" argument was given.
 */
package online.talravo.schule.helper;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;

import online.talravo.schule.R;

public class ImageFragment extends Fragment {
    private DrawableTypeRequest<String> mImageUrl;
    private static final String url = "http://plus.school.example/news/bilder/noimage.jpg";



    public ImageFragment() {

    }

    /**
     * The URL is stored in the arguments bundle rather than a field, so it survives when the
     * system re-creates the fragment through the empty constructor.
     */
    public static ImageFragment newInstance(String url) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_viewer, container, false);

        String imgUrl = "";

        // A null value stored under "url" still passes containsKey and is handed to Glide
        // unchanged; only a missing key selects the placeholder.
        if (getArguments() != null && getArguments().containsKey("url")) {
            imgUrl = getArguments().getString("url");

        }else{
            imgUrl = url;
        }

        mImageUrl = Glide.with(getContext()).load(imgUrl);

        ImageView mImageView = (ImageView) rootView.findViewById(R.id.imageView);
        mImageUrl.into(mImageView);

        return rootView;
    }
}
