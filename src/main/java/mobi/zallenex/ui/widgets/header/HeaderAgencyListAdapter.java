/*
 * Supplies the rows of an agency picker list: the adapter keeps an ordered list of IHeaderMenuItem
 * objects that callers rebuild with clear() and addItem(), and each item reports one of eleven
 * view type constants and fills its own row. getView inflates a layout chosen by that type only
 * when no recycled view is passed in, then always calls the item's updateView, so each updateView
 * must set every widget whose state can differ between items of its type. Agency, feed and on-duty
 * rows share one layout for the unselected state and another for the selected state. They differ
 * in text, tint and which activity their profile button starts from the HomeActivity they hold.
 * Neither clear() nor addItem() calls notifyDataSetChanged, so callers must do that after changing
 * the rows.
 */
package mobi.zallenex.ui.widgets.header;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.ui.views.agencies.AgencyFeedActivity;
import mobi.zallenex.ui.views.agencies.AgencyProfileActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;

public class HeaderAgencyListAdapter extends BaseAdapter {

    /**
     * View type ids returned by the items' getViewType and switched on in getView; they run from 0
     * to 10 with no gaps because ListView requires every type to be below getViewTypeCount, and it
     * only hands a recycled view back to a row of the same type.
     */
    protected static final int AGENCY_ITEM_TYPE = 0;
    protected static final int SELECTED_AGENCY_ITEM_TYPE = 1;
    protected static final int ADD_AGENCY_TYPE = 2;
    protected static final int HEADER_TYPE = 3;
    protected static final int EMPTY_AGENCY_TYPE = 4;
    protected static final int EMPTY_SELECTED_AGENCY_TYPE = 5;
    protected static final int EMPTY_ROAMING_AGENCY_TYPE = 6;
    protected static final int FEED_TYPE = 7;
    protected static final int SELECTED_FEED_TYPE = 8;
    protected static final int ON_DUTY_TYPE = 9;
    protected static final int SELECTED_ON_DUTY_TYPE = 10;
    /**
     * Returned by getViewTypeCount, so it must stay one more than the largest type constant; a new
     * type added without raising it falls outside ListView's recycler pools.
     */
    protected static final int MAX_TYPE_COUNT = 11;

    /**
     * Contract for one row: getViewType picks the layout and recycler pool, and updateView fills a
     * view already inflated for that type, possibly one last used by another item of the same
     * type.
     */
    public interface IHeaderMenuItem {
        int getViewType();
        void updateView(View view);
    }

    /**
     * Empty-list row that sets the no-agency text, the agencies icon and a grey tint; it uses the
     * same layout resource as HeaderEmptyRoamingItem but a separate view type.
     */
    public static class HeaderEmptyItem implements IHeaderMenuItem {

        @Override
        public void updateView(View view) {
            ((TextView)view.findViewById(R.id.empty_description)).setText(PulsepointApp.getTranslatedString(R.string.Respond_Dropdown_NoAgency));
            ((ImageView)view.findViewById(R.id.empty_icon)).setImageResource(R.drawable.menu_icon_agencies);
            ((ImageView)view.findViewById(R.id.empty_icon)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
        }

        @Override
        public int getViewType() {
            return EMPTY_AGENCY_TYPE;
        }

    }

    /**
     * Same empty layout as HeaderEmptyItem, with the no-roaming-agency text and the near-me icon,
     * also tinted grey.
     */
    public static class HeaderEmptyRoamingItem implements IHeaderMenuItem {

        @Override
        public void updateView(View view) {
            ((TextView)view.findViewById(R.id.empty_description)).setText(PulsepointApp.getTranslatedString(R.string.Respond_Dropdown_NoRoamingAgency));
            ((ImageView)view.findViewById(R.id.empty_icon)).setImageResource(R.drawable.pulsepoint_near_me_white);
            ((ImageView)view.findViewById(R.id.empty_icon)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
        }

        @Override
        public int getViewType() {
            return EMPTY_ROAMING_AGENCY_TYPE;
        }

    }

    /**
     * Placeholder row for the selected empty layout; updateView sets nothing, so the row shows
     * that layout exactly as inflated.
     */
    public static class HeaderSelectedEmptyItem implements IHeaderMenuItem {

        @Override
        public void updateView(View view) {

        }

        @Override
        public int getViewType() {
            return EMPTY_SELECTED_AGENCY_TYPE;
        }

    }


    /**
     * Section title row; count is -1 when built with text only.
     */
    public static class HeaderItem implements IHeaderMenuItem {
        private final String text;
        private final int count;

        protected HeaderItem(String text) {
            this.text = text;
            this.count = -1;
        }

        protected HeaderItem(String text, int count) {
            this.text = text;
            this.count = count;
        }

        @Override
        public void updateView(View view) {
            ((TextView)view.findViewById(R.id.header_title)).setText(this.text);
            // Only positive counts are shown, e.g. 3 gives "(3)"; 0 and the -1 default clear the
            // field so a recycled header view does not keep an earlier count.
            if ( count > 0 ) {
                ((TextView)view.findViewById(R.id.header_count)).setText("(" + count + ")" );
            } else {
                ((TextView)view.findViewById(R.id.header_count)).setText("");
            }
        }

        @Override
        public int getViewType() {
            return HEADER_TYPE;
        }
    }

    /**
     * Add-agency row; its layout needs no per-item data, so updateView is empty.
     */
    public static class HeaderAddAgencyItem implements IHeaderMenuItem {

        @Override
        public int getViewType() {
            return ADD_AGENCY_TYPE;
        }

        @Override
        public void updateView(View view) {
        }

    }

    /**
     * Unselected "my feed" row: shows the feed title, the comma-joined initials of the feed's
     * agencies or a not-configured message, and a profile button that opens AgencyFeedActivity.
     */
    public static class HeaderFeedItem implements IHeaderMenuItem {
        private final List<Agency> agencies;
        private final HomeActivity activity;

        protected HeaderFeedItem(List<Agency> agencies, HomeActivity activity) {
            this.agencies = agencies;
            this.activity = activity;
        }

        @Override
        public void updateView(View view) {
            // Both marker icons are hidden because feed rows reuse the agency row layout but show
            // neither.
            view.findViewById(R.id.header_agency_location_icon).setVisibility(View.GONE);
            view.findViewById(R.id.header_agency_verified).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.header_agency_initial)).setText(PulsepointApp.getTranslatedString(R.string.Respond_MyFeed));
            StringBuilder sb = new StringBuilder();
            // agencies must not be null; an empty list shows the not-configured message instead of
            // initials.
            if ( agencies.isEmpty() ) {
                sb.append(PulsepointApp.getTranslatedString(R.string.Respond_MyFeedNotConfigured));
            } else {
                // The first flag puts ", " before every entry except the first, e.g. initials A
                // and B give "A, B", the same text getAgencyInitialsList builds.
                boolean first = true;
                for (Agency a: agencies) {
                    if (!first) sb.append(", ");
                    sb.append(a.getInitial());
                    first = false;
                }
            }
            ((TextView)view.findViewById(R.id.header_agency_short_name)).setText(sb);
            ((ImageView)view.findViewById(R.id.header_agency_profile_button)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
            // The listener is set on every bind, so a recycled view always gets one that uses this
            // item's activity.
            view.findViewById(R.id.header_agency_profile_button).setOnClickListener(clickedView -> {
                Intent intent = new Intent(this.activity, AgencyFeedActivity.class);
                this.activity.startActivity(intent);
            });
        }

        @Override
        public int getViewType() {
            return FEED_TYPE;
        }
    }

    /**
     * Unselected on-duty row: the on-duty title, the initials of the unit group agencies, and a
     * profile button that opens VRHomeActivity.
     */
    public static class HeaderOnDutyItem implements IHeaderMenuItem {
        private final ArrayList<Agency> unitGroupAgencies;
        private final HomeActivity activity;

        protected HeaderOnDutyItem(ArrayList<Agency> unitGroupAgencies, HomeActivity activity) {
            this.unitGroupAgencies = unitGroupAgencies;
            this.activity = activity;
        }

        @Override
        public void updateView(View view) {
            view.findViewById(R.id.header_agency_location_icon).setVisibility(View.GONE);
            view.findViewById(R.id.header_agency_verified).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.header_agency_initial)).setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_OnDuty));
            // With a null list only the title and the hidden icons are set in this call; the short
            // name, tint and click listener are left untouched.
            if (unitGroupAgencies != null) {
                ((TextView)view.findViewById(R.id.header_agency_short_name)).setText(HeaderAgencyListAdapter.getAgencyInitialsList(unitGroupAgencies));
                ((ImageView)view.findViewById(R.id.header_agency_profile_button)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
                view.findViewById(R.id.header_agency_profile_button).setOnClickListener(clickedView -> {
                    Intent intent = new Intent(this.activity, VRHomeActivity.class);
                    this.activity.startActivity(intent);
                });
            }
        }

        @Override
        public int getViewType() {
            return ON_DUTY_TYPE;
        }
    }

    /**
     * Selected form of the feed row, bound into the selected layout; its profile button is tinted
     * white instead of grey.
     */
    public static class HeaderSelectedFeedItem implements IHeaderMenuItem {
        private final List<Agency> agencies;
        private final HomeActivity activity;

        protected HeaderSelectedFeedItem(List<Agency> agencies, HomeActivity activity) {
            this.agencies = agencies;
            this.activity = activity;
        }

        @Override
        public void updateView(View view) {
            view.findViewById(R.id.header_agency_location_icon).setVisibility(View.GONE);
            view.findViewById(R.id.header_agency_verified).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.header_agency_initial)).setText(PulsepointApp.getTranslatedString(R.string.Respond_MyFeed));
            // The empty case is handled here because getAgencyInitialsList returns "" for an empty
            // list, which would leave the field blank.
            if ( agencies.isEmpty() ) {
                ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(PulsepointApp.getTranslatedString(R.string.Respond_MyFeedNotConfigured));
            } else {
                ((TextView)view.findViewById(R.id.header_agency_short_name)).setText(HeaderAgencyListAdapter.getAgencyInitialsList(agencies));
            }
            ((ImageView)view.findViewById(R.id.header_agency_profile_button)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_White_500));
            view.findViewById(R.id.header_agency_profile_button).setOnClickListener(clickedView -> {
                Intent intent = new Intent(this.activity, AgencyFeedActivity.class);
                this.activity.startActivity(intent);
            });
        }

        @Override
        public int getViewType() {
            return SELECTED_FEED_TYPE;
        }
    }

    /**
     * Selected form of the on-duty row, tinted white; a null list skips the same fields as in
     * HeaderOnDutyItem.
     */
    public static class HeaderSelectedOnDutyItem implements IHeaderMenuItem {
        private final ArrayList<Agency> unitGroupAgencies;
        private final HomeActivity activity;

        protected HeaderSelectedOnDutyItem(ArrayList<Agency> unitGroupAgencies, HomeActivity activity) {
            this.unitGroupAgencies = unitGroupAgencies;
            this.activity = activity;
        }

        @Override
        public void updateView(View view) {
            view.findViewById(R.id.header_agency_location_icon).setVisibility(View.GONE);
            view.findViewById(R.id.header_agency_verified).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.header_agency_initial)).setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_OnDuty));
            if (unitGroupAgencies != null) {
                ((TextView)view.findViewById(R.id.header_agency_short_name)).setText(HeaderAgencyListAdapter.getAgencyInitialsList(unitGroupAgencies));
                ((ImageView)view.findViewById(R.id.header_agency_profile_button)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_White_500));
                view.findViewById(R.id.header_agency_profile_button).setOnClickListener(clickedView -> {
                    Intent intent = new Intent(this.activity, VRHomeActivity.class);
                    this.activity.startActivity(intent);
                });
            }
        }

        @Override
        public int getViewType() {
            return SELECTED_ON_DUTY_TYPE;
        }
    }

    /**
     * Unselected row for one agency, fixed or roaming, whose profile button opens
     * AgencyProfileActivity for that agency.
     */
    public static class HeaderAgencyItem implements IHeaderMenuItem {
        private final Agency agency;
        private final HomeActivity activity;


        protected HeaderAgencyItem(Agency agency, HomeActivity activity) {
            this.agency = agency;
            this.activity = activity;
        }

        @Override
        public void updateView(View view) {
            // A RoamingAgency has three states, tested in order: hasAgency() false shows the
            // no-nearby-agency message with a blank initial; otherwise hasMultipleAgencies() true
            // puts getInitial() in the short-name field, the literal "Roaming Feed" as the label
            // and hides the profile button; otherwise it is shown like a fixed agency plus the
            // location icon.
            if ( this.agency instanceof RoamingAgency) {
                view.findViewById(R.id.header_agency_location_icon).setVisibility(View.VISIBLE);
                ((ImageView)view.findViewById(R.id.header_agency_location_icon)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
                if ( !((RoamingAgency)this.agency).hasAgency() ) {
                    ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(PulsepointApp.getTranslatedString(R.string.Respond_Error_NoNearbyAgency));
                    ((TextView) view.findViewById(R.id.header_agency_initial)).setText("");
                    view.findViewById(R.id.header_agency_profile_button).setVisibility(View.VISIBLE);
                } else if ( ((RoamingAgency)this.agency).hasMultipleAgencies()) {
                    ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(this.agency.getInitial());
                    ((TextView) view.findViewById(R.id.header_agency_initial)).setText("Roaming Feed");
                    view.findViewById(R.id.header_agency_profile_button).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(this.agency.getShortName());
                    ((TextView) view.findViewById(R.id.header_agency_initial)).setText(this.agency.getInitial());
                    view.findViewById(R.id.header_agency_profile_button).setVisibility(View.VISIBLE);
                }
            } else {
                // The location icon is reset here, and the profile button is shown again, since a
                // recycled view may come from a multi-agency roaming item that hid it.
                view.findViewById(R.id.header_agency_location_icon).setVisibility(View.GONE);
                view.findViewById(R.id.header_agency_profile_button).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(this.agency.getShortName());
                ((TextView) view.findViewById(R.id.header_agency_initial)).setText(this.agency.getInitial());
            }
            ((ImageView)view.findViewById(R.id.header_agency_profile_button)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
            // The listener is set even when the button was hidden above; it captures this item's
            // agency and passes its getId() under the "id" extra.
            view.findViewById(R.id.header_agency_profile_button).setOnClickListener(clickedView -> {
                Intent intent = new Intent(this.activity, AgencyProfileActivity.class);
                intent.putExtra("id", this.agency.getId());
                this.activity.startActivity(intent);
            });
            ((ImageView)view.findViewById(R.id.header_agency_verified)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Grey_900));
            // The verified badge shows only when all three checks pass, so a RoamingAgency never
            // shows it, whatever the server settings say.
            view.findViewById(R.id.header_agency_verified).setVisibility(
                    ServerSettingsManager.hasVerifiedAgencies() &&
                            ServerSettingsManager.isVerifiedForAgency(this.agency) &&
                            !(this.agency instanceof RoamingAgency) ? View.VISIBLE : View.GONE);
        }

        /**
         * Gives code that holds the row, such as an item returned by getItem, the agency it was
         * built for.
         */
        public Agency getAgency(){
            return this.agency;
        }

        @Override
        public int getViewType() {
            return AGENCY_ITEM_TYPE;
        }

    }

    /**
     * Selected form of the agency row: same roaming states and profile link, but the profile
     * button is tinted white and the location icon and verified badge are not tinted here.
     */
    public static class HeaderSelectedAgencyItem implements IHeaderMenuItem {
        private final Agency agency;
        private final HomeActivity activity;


        protected HeaderSelectedAgencyItem(Agency agency, HomeActivity activity) {
            this.agency = agency;
            this.activity = activity;
        }

        @Override
        public void updateView(View view) {
            // Same three roaming states, in the same order, as in HeaderAgencyItem.updateView.
            if ( this.agency instanceof RoamingAgency) {
                view.findViewById(R.id.header_agency_location_icon).setVisibility(View.VISIBLE);
                if ( !((RoamingAgency)this.agency).hasAgency() ) {
                    ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(PulsepointApp.getTranslatedString(R.string.Respond_Error_NoNearbyAgency));
                    ((TextView) view.findViewById(R.id.header_agency_initial)).setText("");
                    view.findViewById(R.id.header_agency_profile_button).setVisibility(View.VISIBLE);
                } else if ( ((RoamingAgency)this.agency).hasMultipleAgencies()) {
                    ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(this.agency.getInitial());
                    ((TextView) view.findViewById(R.id.header_agency_initial)).setText("Roaming Feed");
                    view.findViewById(R.id.header_agency_profile_button).setVisibility(View.GONE);
                } else {
                    ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(this.agency.getShortName());
                    ((TextView) view.findViewById(R.id.header_agency_initial)).setText(this.agency.getInitial());
                    view.findViewById(R.id.header_agency_profile_button).setVisibility(View.VISIBLE);
                }
            } else {
                // As in the unselected item, the profile button is made visible again in this
                // branch.
                view.findViewById(R.id.header_agency_location_icon).setVisibility(View.GONE);
                view.findViewById(R.id.header_agency_profile_button).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.header_agency_short_name)).setText(this.agency.getShortName());
                ((TextView) view.findViewById(R.id.header_agency_initial)).setText(this.agency.getInitial());
            }
            ((ImageView)view.findViewById(R.id.header_agency_profile_button)).setColorFilter(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_White_500));
            view.findViewById(R.id.header_agency_profile_button).setOnClickListener(clickedView -> {
                Intent intent = new Intent(this.activity, AgencyProfileActivity.class);
                intent.putExtra("id", this.agency.getId());
                this.activity.startActivity(intent);
            });
            // Same three-part verified test as the unselected row, so roaming agencies never show
            // the badge.
            view.findViewById(R.id.header_agency_verified).setVisibility(
                    ServerSettingsManager.hasVerifiedAgencies() &&
                            ServerSettingsManager.isVerifiedForAgency(this.agency) &&
                            !(this.agency instanceof RoamingAgency) ? View.VISIBLE : View.GONE);
        }

        public Agency getAgency(){
            return this.agency;
        }

        @Override
        public int getViewType() {
            return SELECTED_AGENCY_ITEM_TYPE;
        }

    }

    /**
     * Appends ", " after every initial and then trims the last two characters, e.g. A and B give
     * "A, B, " and then "A, B"; the empty check comes first because trimming an empty builder
     * would pass -2 to setLength, which throws.
     */
    private static String getAgencyInitialsList(List<Agency> agencies) {
        if (agencies.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (Agency a : agencies) {
            sb.append(a.getInitial());
            sb.append(", ");
        }
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    /**
     * Rows in display order; getCount, getItem, getItemViewType and getView all index this list
     * directly, so adapter positions equal list indices.
     */
    final List<IHeaderMenuItem> items = new ArrayList<>();

    /**
     * Taken from the context once in the constructor and used by getView for every new row.
     */
    final LayoutInflater inflater;

    final Context context;

    /**
     * The context is only used here to look up the layout inflater.
     */
    public HeaderAgencyListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Does not notify the list; call notifyDataSetChanged after rebuilding the rows.
     */
    public void clear() {
        items.clear();
    }

    public void addItem(final IHeaderMenuItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public IHeaderMenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are positions, not tied to items, so an id refers to a different row after the list is
     * rebuilt in another order.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A new view is inflated only when convertView is null; a recycled view already has the right
     * layout because ListView reuses views only within one view type. The three selected types
     * share one layout and the three plain types share another.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            switch (getItemViewType(position)) {
                case AGENCY_ITEM_TYPE:
                case FEED_TYPE:
                case ON_DUTY_TYPE:
                    view = inflater.inflate(R.layout.list_item_header_agency, null);
                    break;
                case SELECTED_AGENCY_ITEM_TYPE:
                case SELECTED_FEED_TYPE:
                case SELECTED_ON_DUTY_TYPE:
                    view = inflater.inflate(R.layout.list_item_header_selected_agency, null);
                    break;
                case ADD_AGENCY_TYPE:
                    view = inflater.inflate(R.layout.list_item_header_add_agency, null);
                    break;
                case HEADER_TYPE:
                    view = inflater.inflate(R.layout.list_item_header_header, null);
                    break;
                case EMPTY_AGENCY_TYPE:
                case EMPTY_ROAMING_AGENCY_TYPE:
                    view = inflater.inflate(R.layout.list_item_header_empty_agency, null);
                    break;
                case EMPTY_SELECTED_AGENCY_TYPE:
                    view = inflater.inflate(R.layout.list_item_header_empty_selected_agency, null);
                    break;
            }
        }
        // Binding runs for both new and recycled views, so every row is refreshed from its item on
        // each call.
        items.get(position).updateView(view);
        return view;
    }

    /**
     * Each item chooses its own type, so the layout follows the item's class rather than its
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return this.items.get(position).getViewType();
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    /**
     * Linear search returning the first index whose item equals the argument, or -1 if none does.
     * The item classes shown do not override equals, so for them the caller must pass the same
     * instance that was added.
     */
    public int getPosition(IHeaderMenuItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            if ( this.items.get(i).equals(item)) {
                return i;
            }
        }
        return -1;
    }

}
