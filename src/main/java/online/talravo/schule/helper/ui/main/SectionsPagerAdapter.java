/*
 * Shows one ImageFragment per entry of a JSON array of image strings in a FragmentPagerAdapter.
 * The tab count is the array length, and each tab is titled with its one-based number.
 */
package online.talravo.schule.helper.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.crashlytics.android.Crashlytics;

import online.talravo.schule.helper.ImageFragment;

import org.json.JSONArray;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private final Context mContext;
    /**
     * Each element is read as a string and handed to ImageFragment.newInstance for the page at the
     * same index.
     */
    private JSONArray images;
    public SectionsPagerAdapter(Context context, FragmentManager fm, JSONArray images) {
        super(fm);
        mContext = context;
        this.images = images;
    }

    @Override
    public Fragment getItem(int position) {
        // If reading the element fails, for example because it is not a string, the exception goes
        // to Crashlytics. A default ImageFragment is then returned, so the pager still gets a page
        // for that position.
        try {
            return ImageFragment.newInstance(this.images.getString(position));
        } catch (Exception ex){
            Crashlytics.logException(ex);
        }
        return new ImageFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are one-based: position 0 gives "Bild 1" and position 2 gives "Bild 3".
        return "Bild " + (position+1);
    }

    @Override
    public int getCount() {
        return images.length();
    }
}
