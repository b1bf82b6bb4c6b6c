/*
 * Builds the search-list row that shows the fixed disclaimer string, translated each time the row
 * is bound, and reports view type 2.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;

class DisclaimerField implements ISearchItem {

    /**
     * Holds a string resource id, not text; the translation is looked up on each updateView call.
     */
    final int text;

    public DisclaimerField() {
        this.text = R.string.Respond_AgencySearch_Disclaimer;
    }

    @Override
    public void updateView(int position, View view) {
        TextView title = (TextView)view.findViewById(R.id.agency_search_result_disclaimer);
        title.setText(PulsepointApp.getTranslatedString(text));
    }

    @Override
    public int getViewType() {
        return 2;
    }
}
