/*
 * Supplies the rows of an agency header menu list, where each row object chooses its own layout
 * type and fills its own view. Callers empty the adapter with clear and append IHeaderMenuItem
 * entries in display order with addItem. getView inflates the layout for the entry's view type
 * only when no recycled view is supplied, then passes the view to that entry's updateView. The
 * nested item classes hold profile text, an agency, a roaming agency or add-row text, and each
 * reports one of the type codes below.
 */
package mobi.zallenex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.RoamingAgency;

public class HeaderAgencyListAdapter extends BaseAdapter {
    
    /**
     * Row type codes returned by getViewType. Each must stay below MAX_TYPE_COUNT, because the
     * list uses these codes to index its pools of recycled views.
     */
    protected static final int PROFILE_TYPE = 0;
    protected static final int AGENCY_ITEM_TYPE = 1;
    protected static final int LOCATION_AGENCY_TYPE = 4;
    protected static final int SELECTED_AGENCY_ITEM_TYPE = 2;
    protected static final int ADD_AGENCY_TYPE = 3;
    /**
     * Returned by getViewTypeCount, so the codes 0 through 4 are all accepted by the list.
     */
    protected static final int MAX_TYPE_COUNT = 5;
    
    /**
     * Rows in display order. Neither addItem nor clear notifies the adapter's observers of the
     * change.
     */
    List<IHeaderMenuItem> items = new ArrayList<IHeaderMenuItem>();
    
    LayoutInflater inflater;
    Context context;
    
    public HeaderAgencyListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void clear() {
        items.clear();
    }

    public void addItem(IHeaderMenuItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IHeaderMenuItem getItem(int index) {
        return items.get(index);
    }

    /**
     * The position doubles as the id, so an id follows the position and not the row object after a
     * clear and re-add.
     */
    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * A recycled convertView is reused without checking its layout, because the list only offers
     * views created for the same getItemViewType value.
     */
    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            switch (getItemViewType(index)) {
                case PROFILE_TYPE:
                    v = inflater.inflate(R.layout.home_header_agency_profile, null);
                    break;
                case AGENCY_ITEM_TYPE:
                    v = inflater.inflate(R.layout.home_header_agency_item, null);
                    break;
                case ADD_AGENCY_TYPE:
                    v = inflater.inflate(R.layout.home_header_agency_add, null);
                    break;
                case LOCATION_AGENCY_TYPE:
                    v = inflater.inflate(R.layout.home_header_location_agency_item, null);
                    break;
            }
        }          
        
        // let the object populate itself
        items.get(index).updateView(v); 
        return v;
    }
    
    /**
     * Delegates to the row object, so each entry class decides which layout it receives.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }
    
    @Override 
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }
    
    /**
     * Contract for header rows: getViewType returns one of the type codes above, and updateView
     * receives a view inflated for that code.
     */
    public static interface IHeaderMenuItem {
        public int getViewType();
        public void updateView(View v);
    }

    public static class HeaderNoAgencyProfileItem implements IHeaderMenuItem {

        public HeaderNoAgencyProfileItem() {
        }

        @Override
        public int getViewType() {
            return PROFILE_TYPE;
        }

        /**
         * Blanks the profile text, since a recycled profile view may still show an earlier
         * agency's label.
         */
        @Override
        public void updateView(View v) {
            ((TextView)v.findViewById(R.id.header_agency_profile)).setText("");
        }
        
    }

    /**
     * Profile row carrying its display text and the Agency it belongs to; the agency is read back
     * through getAgency.
     */
    public static class HeaderAgencyProfileItem implements IHeaderMenuItem {
        private String text;
        private Agency agency;
        
        public HeaderAgencyProfileItem(String text, Agency agency) {
            this.text = text;
            this.agency = agency;
        }
        
        public Agency getAgency() {
            return agency;
        }
        
        @Override
        public int getViewType() {
            return PROFILE_TYPE;
        }

        @Override
        public void updateView(View v) {
            ((TextView)v.findViewById(R.id.header_agency_profile)).setText(text);
        }
        
    }
    
    /**
     * Row for a roaming agency, drawn with the location layout.
     */
    public static class HeaderLocationAgencyItem implements IHeaderMenuItem {
        private RoamingAgency roamingAgency;
        
        public HeaderLocationAgencyItem(RoamingAgency agency) {
            this.roamingAgency = agency;
        }
        
        public RoamingAgency getAgency() {
            return roamingAgency;
        }
        
        @Override
        public int getViewType() {
            return LOCATION_AGENCY_TYPE;
        }

        @Override
        public void updateView(View v) {
            // A null roaming agency and one without an agency both show the "No Nearby Agency"
            // placeholder with an empty initial.
            if (roamingAgency == null || !roamingAgency.hasAgency()) {
                ((TextView)v.findViewById(R.id.header_agency_short_name)).setText("No Nearby Agency");
                ((TextView)v.findViewById(R.id.header_agency_initial)).setText("");
            } else {
                ((TextView)v.findViewById(R.id.header_agency_short_name)).setText(roamingAgency.getShortName());
                ((TextView)v.findViewById(R.id.header_agency_initial)).setText(roamingAgency.getInitial());
            }
        }
        
    }
    
    /**
     * Regular agency row. updateView reads the short name and initial straight from the agency, so
     * the agency must be non-null.
     */
    public static class HeaderAgencyItem implements IHeaderMenuItem {
        private Agency agency;
        
        public HeaderAgencyItem(Agency agency) {
            this.agency = agency;
        }
        
        public Agency getAgency(){
            return agency;
        }
        
        @Override
        public int getViewType() {
            return AGENCY_ITEM_TYPE;
        }

        @Override
        public void updateView(View v) {
            TextView shortNameText = (TextView)v.findViewById(R.id.header_agency_short_name);
            shortNameText.setText(agency.getShortName());
            TextView initialText = (TextView)v.findViewById(R.id.header_agency_initial);
            initialText.setText(agency.getInitial());
        }
        
    }

    /**
     * Add-agency row. top marks the first entry in the dropdown, which receives extra top padding.
     */
    public static class HeaderAddAgencyItem implements IHeaderMenuItem {

        private String text;
        private boolean top;

        public HeaderAddAgencyItem(String text, boolean top) {
            this.text = text;
            this.top = top;
        }

        @Override
        public int getViewType() {
            return ADD_AGENCY_TYPE;
        }

        @Override
        public void updateView(View v) {
            // optional padding on top item
            if (top) {
                // The padding comes from a dimension resource read through the application
                // context, because the item holds no context of its own.
                int padding = PulsepointApp.getContext().getResources()
                        .getDimensionPixelOffset(R.dimen.header_agency_dropdown_firstitem_top);
                v.setPadding(0, padding, 0, 0);
            } else {
                // Padding is reset explicitly because a recycled view may still carry the top
                // padding from an earlier first row.
                v.setPadding(0, 0, 0, 0);
            }
            ((TextView)v.findViewById(R.id.header_agency_add)).setText(text);
        }

    }
}
