/*
 * Viewer that reads a JSON array of images from the "images" extra and shows them as swipeable
 * pages with matching tabs, with SectionsPagerAdapter building the pages from that array.
 */
package online.talravo.schule.helper;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.Crashlytics;
import com.google.android.material.tabs.TabLayout;

import online.talravo.schule.R;
import online.talravo.schule.helper.ui.main.SectionsPagerAdapter;

import org.json.JSONArray;

public class ImageTabViewer extends AppCompatActivity {
    private JSONArray images;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_tab_viewer);

        Intent i = getIntent();
        try {
            // If the extra is missing or not a valid JSON array, the exception is sent to
            // Crashlytics and the pager stays without an adapter.
            images = new JSONArray(i.getStringExtra("images"));

            SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), images);
            ViewPager viewPager = findViewById(R.id.view_pager);
            viewPager.setAdapter(sectionsPagerAdapter);
            TabLayout tabs = findViewById(R.id.tabs);
            // setupWithViewPager creates one tab per adapter page and keeps the tab selection and
            // the visible page in step.
            tabs.setupWithViewPager(viewPager);
        }catch (Exception e) {
            Crashlytics.logException(e);
        }

    }
}
