/*
 * Builds a search-result row for a city. The title, state, follow toggle and verified badge come
 * from ResultField, then the subtitle becomes the translated "served by" text, a space, and the
 * result's subtitle. The row reports view type 1.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.models.AgencySearchResult;
import mobi.zallenex.services.models.SearchAgencyList;

class CityResultField extends ResultField {

    public CityResultField(AgencySearchResult agency, SearchAgencyList followed, AgencySearchActivity context) {
        super(agency, followed, context);
    }

    @Override
    public void updateView(int position, View view) {
        super.updateView(position, view);

        TextView statusText = (TextView)view.findViewById(R.id.agency_search_result_item_subtitle);
        statusText.setText(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_ServedBy) + " " + data.getSubTitle());
    }

    @Override
    public int getViewType() {
        // Type 1 separates city rows from the disclaimer row, which reports type 2.
        return 1;
    }
}
