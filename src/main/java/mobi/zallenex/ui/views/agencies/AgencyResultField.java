/*
 * Supplies the agency-specific behaviour of a search result row: it reports a fixed view type and,
 * after the shared ResultField update, fills the row's subtitle with a translated prefix followed
 * by the result's subtitle.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.models.AgencySearchResult;
import mobi.zallenex.services.models.SearchAgencyList;

class AgencyResultField extends ResultField {


    public AgencyResultField(AgencySearchResult data, SearchAgencyList parentList, AgencySearchActivity parentActivity) {
        super(data, parentList, parentActivity);
    }

    /**
     * Constant for every agency row, so all rows of this class share one view type.
     */
    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public void updateView(int position, View view) {
        super.updateView(position, view);

        //set the sub title
        TextView subTitle = view.findViewById(R.id.agency_search_result_item_subtitle);
        // For a translated prefix P and subtitle S the text is "P S". A null subtitle becomes the
        // word "null" through string concatenation.
        final String agencyServing = PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Serving);
        subTitle.setText(agencyServing + " " + data.getSubTitle());
    }
}
