/*
 * A list fragment whose hooks all do nothing. It supplies a null adapter, ignores clicks, leaves
 * long clicks unconsumed (false), turns pull-to-refresh off and uses no custom content view.
 */
package online.talravo.schule.pages.messages;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.blunderer.materialdesignlibrary.fragments.ListViewFragment;

public class messagelist extends ListViewFragment {
    @Override
    public ListAdapter getListAdapter() {
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    @Override
    public int getCustomContentView() {
        // Layout id 0 is never used, because useCustomContentView returns false.
        return 0;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[0];
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }
}
