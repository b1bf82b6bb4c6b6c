/*
 * Builds the list rows for agency search results: each result becomes an agency or a city item
 * according to its type, and an optional disclaimer item goes last. getView chooses a layout by
 * view type only when it has to inflate, then lets the item fill the view, so recycled views are
 * reused per type.
 */
package mobi.zallenex.ui.views.agencies;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.services.models.AgencySearchResult;
import mobi.zallenex.services.models.SearchAgencyList;

public class AgencySearchAdapter extends BaseAdapter {

    /**
     * Number of row kinds; each item's getViewType must be one of the three values below, since
     * ListView recycles views by these indexes.
     */
    static final int TOTAL_TYPES = 3;
    static final int AGENCY_RESULT_TYPE = 0;
    static final int CITY_RESULT_TYPE = 1;
    static final int DISCLAIMER_TYPE = 2;

    final List<ISearchItem> items = new ArrayList<>();
    final LayoutInflater inflater;

    public AgencySearchAdapter(List<AgencySearchResult> results, SearchAgencyList followedAgencies, AgencySearchActivity activity, boolean shouldShowDisclaimer) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Null results give no result rows, leaving at most the disclaimer.
        if (results != null) {
            for(AgencySearchResult res : results){
                // Any type other than AGENCY becomes a city row.
                items.add((res.getType() == AgencySearchResult.Type.AGENCY) ? new AgencyResultField(res, followedAgencies, activity) : new CityResultField(res, followedAgencies, activity));
            }
        }

        if (shouldShowDisclaimer) {
            items.add(new DisclaimerField());
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ISearchItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change whenever the adapter is rebuilt.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // ListView hands back only a view of the same type, so inflating by type is needed only
        // when nothing is recycled; agency and city rows share one layout.
        if (convertView == null) {
            int type = getItemViewType(position);
            switch (type) {
                case AGENCY_RESULT_TYPE:
                case CITY_RESULT_TYPE:
                    convertView = inflater.inflate(R.layout.list_item_agency_search_result, null);
                    break;
                case DISCLAIMER_TYPE:
                    convertView = inflater.inflate(R.layout.list_item_agency_search_result_disclaimer, null);
                    break;
            }
        }

        final ISearchItem resultItem = getItem(position);
        // The item writes its data into either a recycled or a new view, so it has to set every
        // field it shows.
        resultItem.updateView(position, convertView);

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return TOTAL_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }
}
