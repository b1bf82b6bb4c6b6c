/*
 * Rows of the agency search list fill a given view and report their view type.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;

interface ISearchItem {
    void updateView(int position, View convertView);
    int getViewType();
}
