/*
 * Flattens alert, active and recent incident lists into one ordered row list for a ListView,
 * adding section header rows with counts and placeholder "none" rows. update rebuilds allEntries
 * from scratch, reading LocalSettings to decide whether medical incidents are filtered out and
 * which empty message to show, then notifies the list. getItemViewType maps each entry's class to
 * a view-type constant. getView reuses a recycled row only when its tag holds that same constant,
 * otherwise it inflates a fresh layout, then fills it. Incident and alert rows share one layout,
 * filled by a common base routine plus type-specific steps.
 */
package mobi.zallenex.ui.views.incidents.list;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.incident.ActiveIncident;
import mobi.zallenex.models.incident.AlertIncident;
import mobi.zallenex.models.incident.BaseIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.models.incident.RecentIncident;
import mobi.zallenex.utils.Util;

public class IncidentListAdapter extends BaseAdapter {

    /**
     * getItemViewType must return a value from 0 to getViewTypeCount() - 1, so any new constant
     * must stay below MAX_TYPE_COUNT.
     */
    protected final static int ALERT_TYPE = 0;
    protected final static int INCIDENT_TYPE = 1;
    protected final static int LABEL_TYPE = 2;
    protected final static int EMPTY_TYPE = 3;
    protected final static int PROGRESS_TYPE = 4;
    protected final static int MAX_TYPE_COUNT = 5;

    private final Activity activity;
    private final LayoutInflater inflater;
    /**
     * Holds alert, active and recent incidents, IncidentLabel headers and EmptyItem placeholders
     * in display order; an entry's index is both its row position and its row id.
     */
    private final List allEntries = new ArrayList<>();

    public IncidentListAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Each list is sized or iterated only after Util.isNullOrEmpty reports it as non-empty.
     */
    public void update(
            List<AlertIncident> alertIncidents,
            List<ActiveIncident> activeIncidents,
            List<RecentIncident> recentIncidents ){
        allEntries.clear();

        // When all three lists are empty, the list gets a single full-height message row and no
        // headers; the map-recent setting picks which message.
        if(
                (Util.isNullOrEmpty(activeIncidents) &&
                        Util.isNullOrEmpty(recentIncidents)) &&
                        Util.isNullOrEmpty(alertIncidents)){
            // all incident lists are empty -

            if(PulsepointApp.LocalSettings.hasMapShowingRecentIncidents()){
                // if we're showing recent incidents on the map - just use 'No Incidents' on list view
                allEntries.add(new EmptyItem(PulsepointApp.getTranslatedString(R.string.Respond_Home_NoIncidents)));
            } else {
                // otherwise - flag active incidents with 'No Active Incidents'
                allEntries.add(new EmptyItem(PulsepointApp.getTranslatedString(R.string.Respond_Home_NoActiveIncidents)));
            }
        } else {
            // alert messages
            if(!Util.isNullOrEmpty(alertIncidents)){
                // A header with the section's count goes in just before that section's entries.
                allEntries.add(new IncidentLabel(R.string.Respond_Home_Messages, alertIncidents.size()));
                allEntries.addAll(alertIncidents);
            }
            // active incidents
            if(!Util.isNullOrEmpty(activeIncidents)){
                // With medical incidents showing, the whole list goes in; otherwise only entries
                // whose isMedical() is false are kept.
                if(PulsepointApp.LocalSettings.hasMedicalIncidentsShowing()){
                    allEntries.add(new IncidentLabel(R.string.Respond_Home_Active, activeIncidents.size()));
                    allEntries.addAll(activeIncidents);
                } else {
                    // otherwise - only show non-medical active incidents
                    ArrayList<ActiveIncident> showActiveIncidents = new ArrayList<>();
                    for(ActiveIncident item: activeIncidents){
                        if(!item.isMedical()){
                            showActiveIncidents.add(item);
                        }
                    }
                    // Example: with 3 active incidents, all medical, and medical hidden, the
                    // filtered list is empty. If the map shows recent incidents and there are
                    // recent ones, the Active section is left out entirely. Otherwise the list
                    // gets an Active header with count 0 of total 3, followed by a full-height "no
                    // active" row.
                    if(showActiveIncidents.size() == 0){
                        if(!PulsepointApp.LocalSettings.hasMapShowingRecentIncidents() ||
                                Util.isNullOrEmpty(recentIncidents) ){
                            // if no recent incidents on the map, if no medical incidents only active incidents - show as 'None'
                            allEntries.add(new IncidentLabel(R.string.Respond_Home_Active, showActiveIncidents.size(), activeIncidents.size()));
                            allEntries.add(new EmptyItem(PulsepointApp.getTranslatedString(R.string.Respond_Home_NoActiveIncidents)));
                        }
                    } else {
                        // show any non medical active incidents found
                        allEntries.add(new IncidentLabel(R.string.Respond_Home_Active, showActiveIncidents.size(), activeIncidents.size()));
                        allEntries.addAll(showActiveIncidents);
                    }
                }
            }

            // recent incidents
            if(!Util.isNullOrEmpty(recentIncidents)){
                if(PulsepointApp.LocalSettings.hasMedicalIncidentsShowing()){
                    allEntries.add(new IncidentLabel(R.string.Respond_Home_Recent, recentIncidents.size()));
                    allEntries.addAll(recentIncidents);
                } else {
                    // otherwise - only show non-medical recent incidents
                    ArrayList<RecentIncident> showRecentIncidents = new ArrayList<>();
                    for(RecentIncident item: recentIncidents){
                        if(!item.isMedical()){
                            showRecentIncidents.add(item);
                        }
                    }
                    // In filtered mode the Recent header is always added, even when nothing passes
                    // the filter. Its "none" row is built with fullHeight false, so it gets the
                    // fixed 200 minimum height.
                    allEntries.add(new IncidentLabel(R.string.Respond_Home_Recent, showRecentIncidents.size(), recentIncidents.size()));
                    if(showRecentIncidents.size() == 0){
                        allEntries.add(new EmptyItem(PulsepointApp.getTranslatedString(R.string.Respond_Home_NoRecentIncidents), false));
                    } else {
                        // if recent - add
                        allEntries.addAll(showRecentIncidents);
                    }
                }
            }
        }

        // Makes the ListView query getCount and getView again for the rebuilt entries.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return allEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an entry when update reorders or
        // rebuilds the list.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    /**
     * Checks run in this order, so an entry that is an Incident is reported as INCIDENT_TYPE
     * before the AlertIncident test is reached. An entry of any unmatched class falls through to
     * EMPTY_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        // based on object type
        if(allEntries.get(position) instanceof Incident){
            return INCIDENT_TYPE;
        }else if(allEntries.get(position) instanceof AlertIncident){
            return ALERT_TYPE;
        }else if(allEntries.get(position) instanceof IncidentLabel){
            return LABEL_TYPE;
        }else if(allEntries.get(position) instanceof View){
            return PROGRESS_TYPE;
        } else if(allEntries.get(position) instanceof EmptyItem){
            return EMPTY_TYPE;
        }
        return EMPTY_TYPE;
    }

    @Override
    public View getView(int position, View itemView, ViewGroup parent) {
        int type = this.getItemViewType(position);
        switch(type){
            case ALERT_TYPE:
            case INCIDENT_TYPE:
                // The tag, set to the view-type constant when the row is inflated, tells whether a
                // recycled row has the right layout; a mismatch inflates a new one.
                if(itemView == null || (int)itemView.getTag() != type ){
                    itemView = inflater.inflate(R.layout.list_item_incident_item, null);
                    itemView.setTag(type);
                }
                // Alert and incident rows share a layout, so only the filling routine differs.
                if(type==INCIDENT_TYPE){
                    populateIncidentItem(itemView, (Incident)this.getItem(position));
                } else {
                    populateAlertItem(itemView, (AlertIncident)this.getItem(position));
                }
                break;
            case LABEL_TYPE:
                if(itemView == null || (int)itemView.getTag() != type){
                    itemView = inflater.inflate(R.layout.list_item_incident_header, null);
                    itemView.setTag(type);
                }
                populateIncidentLabel(itemView, (IncidentLabel)this.getItem(position));
                break;
            case EMPTY_TYPE:
                if(itemView == null || (int)itemView.getTag() != type){
                    itemView = inflater.inflate(R.layout.list_item_incident_none, null);
                    itemView.setTag(type);
                }
                populateNoIncident(itemView, (EmptyItem)this.getItem(position));
                break;
            case PROGRESS_TYPE:
                // A progress entry is itself the row view and is returned unchanged; it is tagged
                // so that later recycling checks can compare its type.
                itemView = (View)this.getItem(position);
                itemView.setTag(type);
                break;
        }
        return itemView;
    }

    // returns the internal incident list view
    private ListView getIncidentListView(){
        // Looked up in the activity on each call rather than cached.
        return (ListView)activity.findViewById(R.id.incident_list);
    }

    // populates a 'no incidents' entry
    private void populateNoIncident(View itemView, EmptyItem item){
        // A full-height row takes the list's current height, so the message fills an otherwise
        // empty list; before layout that height is 0.
        if(item.fullHeight){
            itemView.setMinimumHeight(getIncidentListView().getHeight());
        } else {
            itemView.setMinimumHeight(200);
        }
        // Example: count 2 and total 5 differ, so the count text uses the count-of-total string
        // formatted with 2 and 5; equal values show just "(2)".
        TextView msgView = (TextView) itemView.findViewById(R.id.none_message);
        msgView.setText(item.msg);
    }

    // populates a list header label
    private void populateIncidentLabel(View itemView, IncidentLabel incident){
        ((TextView)itemView.findViewById(R.id.list_label)).setText(incident.label);
        ((TextView)itemView.findViewById(R.id.list_count)).setText(incident.total == incident.count ?
                "(" + incident.count + ")" :
                "(" + PulsepointApp.getTranslatedString(R.string.PulsePoint_CountOfTotal, incident.count, incident.total) + ")"
        );
    }

    // populates an alert item into the given view
    private void populateAlertItem(View itemView, AlertIncident incident){
        populateBaseIncidentItem(itemView, incident);
        TextView addressView = (TextView) itemView.findViewById(R.id.incidents_item_address);
        // The address view is reused to show the alert message, allowed to wrap onto two lines.
        addressView.setSingleLine(false);
        addressView.setMaxLines(2);
        // A null message becomes empty text; otherwise it is shown in upper case.
        addressView.setText(incident.getMessage() == null ? "" : incident.getMessage().toUpperCase());
        ((TextView)itemView.findViewById(R.id.incident_time)).setText(incident.getTime());
        ((TextView)itemView.findViewById(R.id.incident_day)).setText(Util.formatPrettyDaySpan(incident.getTimeDate()));
        itemView.findViewById(R.id.verified_responder_icon).setVisibility(View.GONE);
        // The agency initial shows only when the alert has an agency and one of the three
        // selected-agency modes is on; otherwise its container is hidden.
        if (incident.getAgency() != null &&
                (PulsepointApp.LocalSettings.isSelectedAgencyFeed() ||
                        PulsepointApp.LocalSettings.isSelectedAgencyOnDuty() ||
                        PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple())) {
            itemView.findViewById(R.id.agencyNameContainer).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.incident_agency)).setText(incident.getAgency().getInitial());
            // This only ever makes the verified icon visible. It is hidden above first, so a
            // recycled row does not carry the icon over.
            if (ServerSettingsManager.isProfessionalVRType(incident.getAgency()) && (PulsepointApp.LocalSettings.isSelectedAgencyFeed() || PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple())) {
                itemView.findViewById(R.id.verified_responder_icon).setVisibility(View.VISIBLE);
            }
        } else {
            itemView.findViewById(R.id.agencyNameContainer).setVisibility(View.GONE);
        }
    }

    // populates an incident item into the given view
    private void populateIncidentItem(View itemView, Incident incident){
        populateBaseIncidentItem(itemView, incident);
        // A result of 0 means no alarm-level icon, so the drawable is cleared and a recycled row
        // keeps no earlier icon.
        int alarmLevelIcon = incident.getAlarmLevelIcon(activity);
        if (alarmLevelIcon != 0)
            ((ImageView)itemView.findViewById(R.id.incident_item_alarm_level)).setImageResource(alarmLevelIcon);
        else
            ((ImageView)itemView.findViewById(R.id.incident_item_alarm_level)).setImageDrawable(null);
        ((TextView)itemView.findViewById(R.id.incidents_item_address)).setText(incident.getAddress());
        LinearLayout postContainer = (LinearLayout)itemView.findViewById(R.id.incident_posts_container);
        TextView postLabel = (TextView)itemView.findViewById(R.id.incident_posts_label);

        // More than one post uses the counted string; exactly one uses the single-post string;
        // none hides the container.
        if (incident.hasIncidentPosts()) {
            if (incident.getIncidentPosts().size() > 1) {
                postLabel.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_NPosts, incident.getIncidentPosts().size()));
            } else {
                postLabel.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_OnePost));
            }
            postContainer.setVisibility(View.VISIBLE);
        } else {
            postContainer.setVisibility(View.GONE);
        }

        TextView unitsView = (TextView)itemView.findViewById(R.id.incidents_item_units);
        unitsView.setText(incident.getFormattedUnits(activity));
        // A marquee only scrolls while its view is selected, which is why setSelected(true)
        // follows.
        unitsView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        unitsView.setSelected(true);

        itemView.findViewById(R.id.verified_responder_icon).setVisibility(View.GONE);

        if (incident.getAgency() != null &&
                (PulsepointApp.LocalSettings.isSelectedAgencyFeed() ||
                        PulsepointApp.LocalSettings.isSelectedAgencyOnDuty() ||
                        PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple())) {
            itemView.findViewById(R.id.agencyNameContainer).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.incident_agency)).setText(incident.getAgency().getInitial());
            if (ServerSettingsManager.isProfessionalVRType(incident.getAgency()) && (PulsepointApp.LocalSettings.isSelectedAgencyFeed() || PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple())) {
                itemView.findViewById(R.id.verified_responder_icon).setVisibility(View.VISIBLE);
            }
        } else {
            itemView.findViewById(R.id.agencyNameContainer).setVisibility(View.GONE);
        }

        ((TextView)itemView.findViewById(R.id.incident_time)).setText(incident.getTime(DateFormat.is24HourFormat(activity)));

        // All three time views are hidden first, so a recycled row starts clean before one set is
        // shown.
        itemView.findViewById(R.id.incident_day).setVisibility(View.GONE);
        itemView.findViewById(R.id.incident_agency_time).setVisibility(View.GONE);
        itemView.findViewById(R.id.incident_agency_timezone).setVisibility(View.GONE);

        // The agency's own time and zone are shown only when the incident asks for it and none of
        // the three selected-agency modes is on; otherwise the day-span text is shown instead.
        if (incident.shouldShowAgencyTime() &&
                !PulsepointApp.LocalSettings.isSelectedAgencyFeed() &&
                !PulsepointApp.LocalSettings.isSelectedAgencyOnDuty() &&
                !PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple()) {
            itemView.findViewById(R.id.incident_agency_time).setVisibility(View.VISIBLE);
            itemView.findViewById(R.id.incident_agency_timezone).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.incident_agency_time)).setText(
                    Incident.getAgencyTime(
                            incident.getCallReceivedTime(), DateFormat.is24HourFormat(activity), incident.getAgencyId())
            );
            ((TextView)itemView.findViewById(R.id.incident_agency_timezone)).setText(
                    incident.getAgencyTimeZone(incident.getCallReceivedTime())
            );
        } else {
            itemView.findViewById(R.id.incident_day).setVisibility(View.VISIBLE);
            ((TextView)itemView.findViewById(R.id.incident_day)).setText(Util.formatPrettyDaySpan(incident.getCallReceivedTime()));
        }
    }

    // populates common base incident list item properties (icon, type, etc)
    private void populateBaseIncidentItem(View itemView, BaseIncident incident){
        ImageView icon = (ImageView)itemView.findViewById(R.id.incidents_item_icon);
        // The type icon is tinted with a fixed color using SRC_ATOP, which recolors only its
        // opaque pixels.
        icon.setColorFilter(itemView.getResources().getColor(R.color.PulsePoint_Blue_200), PorterDuff.Mode.SRC_ATOP);
        icon.setImageResource(IncidentType.getIcon(activity, IncidentType.IconType.LIST, incident.getIncidentType()));
        TextView typeView = (TextView)itemView.findViewById(R.id.incidents_item_type);

        typeView.setText(incident.getIncidentTypeDescription());
    }


    /*
    Represents a special 'None' entry to show 'no incidents' is available.
     */
    class EmptyItem {
        String msg;
        /**
         * True stretches the row to the list's height; false uses the fixed 200 minimum.
         */
        boolean fullHeight;

        public EmptyItem(String msg){
            this(msg, true);
        }

        public EmptyItem(String msg, boolean fullHeight){
            this.msg = msg;
            this.fullHeight = fullHeight;
        }
    }

    class IncidentLabel{
        /**
         * label is a string resource id handed to setText; count is the number of rows shown and
         * total is the number before filtering.
         */
        final int label;
        final int count;
        final int total;

        /**
         * With count equal to total, the header shows only the plain count.
         */
        public IncidentLabel(int label, int count){
            this(label, count, count);
        }

        public IncidentLabel(int label, int count, int total){
            this.label = label;
            this.count = count;
            this.total = total;
        }
    }
}
