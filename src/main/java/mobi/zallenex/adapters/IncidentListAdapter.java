/*
 * Builds one flat list for the incident screen from three incident groups and renders each entry
 * with the layout that matches its kind. update rebuilds the entry list as section labels followed
 * by their incidents, or as a single message string when every group is null or empty, then
 * notifies the list. getItemViewType classifies each entry by its runtime class. getView inflates
 * or reuses a row and hands it to the matching populate method, and the incident and alert
 * populate methods share populateBaseIncidentItem for the icon and type text.
 */
package mobi.zallenex.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.models.incident.ActiveIncident;
import mobi.zallenex.models.incident.AlertIncident;
import mobi.zallenex.models.incident.BaseIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.models.incident.RecentIncident;
import mobi.zallenex.utils.Util;

public class IncidentListAdapter extends BaseAdapter {
    
    /**
     * Row type codes. MAX_TYPE_COUNT, returned from getViewTypeCount, must be larger than the
     * largest code.
     */
    protected static final int ALERT_TYPE = 0;
    protected static final int INCIDENT_TYPE = 1; 
    protected static final int LABEL_TYPE = 2;
    protected static final int NONE_TYPE = 3;
    protected static final int PROGRESS_TYPE = 4;
    protected static final int MAX_TYPE_COUNT = 5;

    /**
     * Raw list mixing IncidentLabel objects, incidents, a message String and possibly Views; the
     * row type of each element is derived from its class.
     */
    private List allEntries = new ArrayList();

    private Activity activity;
    private LayoutInflater inflater;

    public IncidentListAdapter(Activity context) {
       this.activity = context;
       this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sections come in a fixed order: alerts, then active, then recent. A section appears only
     * when its group is non-empty, and it is preceded by a label holding the group's size.
     * Example: 2 alerts, no active and 3 recent give 7 entries: a label (2), two alerts, a label
     * (3), then three recent incidents.
     */
    public void update(List<AlertIncident> alerts, List<ActiveIncident> active, List<RecentIncident> recent) {
        allEntries.clear();
        
        // Only when all three groups are null or empty does the message string become the sole
        // entry; getItemViewType maps it to NONE_TYPE.
        if (Util.isNullOrEmpty(active) && Util.isNullOrEmpty(recent) && Util.isNullOrEmpty(alerts)) {
            allEntries.add(activity.getString(R.string.Respond_Home_NoIncidents));
        } else {
            if (!Util.isNullOrEmpty(alerts)) {
                allEntries.add(new IncidentLabel(R.string.Respond_Home_Messages, alerts.size()));
                allEntries.addAll(alerts);
            }
            if (!Util.isNullOrEmpty(active)) {
                allEntries.add(new IncidentLabel(R.string.Respond_Home_Active, active.size()));
                allEntries.addAll(active);
            }
            if (!Util.isNullOrEmpty(recent)) {
                allEntries.add(new IncidentLabel(R.string.Respond_Home_Recent, recent.size()));
                allEntries.addAll(recent);
            }
        }
        
        // Makes the list query the count and the row views again.
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return allEntries.size();
    }

    public Object getItem(int position) {
        return allEntries.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * The order of the instanceof checks decides which type wins. Incident is tested before
     * AlertIncident, and anything matching none of the four classes, such as the message String,
     * becomes NONE_TYPE.
     */
    @Override
    public int getItemViewType(int position) {
        return allEntries.get(position) instanceof Incident ? INCIDENT_TYPE :
               allEntries.get(position) instanceof AlertIncident ? ALERT_TYPE :
               allEntries.get(position) instanceof IncidentLabel ? LABEL_TYPE : 
               allEntries.get(position) instanceof View ? PROGRESS_TYPE :
               NONE_TYPE;
    }
    
    @Override
    public int getViewTypeCount() {
        return MAX_TYPE_COUNT;
    }

    /**
     * Each inflated row stores its type in its tag. A convertView inflated for a different type is
     * therefore discarded and inflated again, rather than being filled through the wrong layout.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        int type = getItemViewType(position);
        
        switch (type) {
            case INCIDENT_TYPE:
            case ALERT_TYPE:
                if(v == null || (Integer)v.getTag() != type) {
                    v = inflater.inflate(R.layout.incident_list_item, null);
                    v.setTag(type);
                }
                if (type == INCIDENT_TYPE) {
                    populateIncidentItem(v, (Incident)getItem(position));
                } else if (type == ALERT_TYPE) {
                    populateAlertItem(v, (AlertIncident)getItem(position));
                }
                // Backgrounds alternate by absolute position, counting label rows: position 0 is
                // dark, 1 is light and 2 is dark.
                v.setBackgroundResource(position%2 == 0 ? 
                        R.drawable.incident_item_dark_background : 
                        R.drawable.incident_item_light_background);
                break;
            case LABEL_TYPE:
                if(v == null || (Integer)v.getTag() != type) {
                    v = inflater.inflate(R.layout.incident_list_label, null);
                    v.setTag(type);
                }
                populateIncidentLabel(v, (IncidentLabel)getItem(position));
                break;
            case NONE_TYPE:
                if(v == null || (Integer)v.getTag() != type) {
                    v = inflater.inflate(R.layout.incident_list_none, null);
                    v.setTag(type);
                }
                populateNoIncident(v, (String)getItem(position));
                break;
                
            case PROGRESS_TYPE:
                // Progress entries are Views themselves, so the entry is returned as the row and
                // convertView is ignored.
                v = (View)getItem(position);
                v.setTag(type);
                break;
        }   
        return v;
    }

    /**
     * Looks the list up in the activity's current layout.
     */
    private ListView getIncidentListView() {
        return (ListView)activity.findViewById(R.id.incident_list);
    }

    /**
     * getHeight is the list's measured height, which is zero before the list has been laid out.
     */
    private void populateNoIncident(View v, String item) {
        // make sure list item is full length
        v.setMinimumHeight(getIncidentListView().getHeight());
        
        TextView text = (TextView)v.findViewById(R.id.none_message);
        text.setText(item);
    }

    /**
     * Shows the label's string resource and the section size in parentheses, for example "(3)".
     */
    private void populateIncidentLabel(View v, IncidentLabel item) {
        TextView label = (TextView)v.findViewById(R.id.list_label);
        label.setText(item.label);
        
        TextView count = (TextView)v.findViewById(R.id.list_count);
        count.setText("("+item.count +")");
    }

    /**
     * Alerts reuse the incident row layout. The message goes into the address field in upper case
     * over at most two lines, or is left empty when the message is null.
     */
    private void populateAlertItem(View convertView, AlertIncident alert) {
        TextView txtTime;
        TextView txtDay;
        View v = convertView;

        // icon and type
        populateBaseIncidentItem(v, alert);

        TextView txtAddress = (TextView)v.findViewById(R.id.incidents_item_address);
        txtAddress.setSingleLine(false);
        txtAddress.setMaxLines(2);
        txtAddress.setText(alert.getMessage() == null ? "" : alert.getMessage().toUpperCase());
        
        txtTime = (TextView)v.findViewById(R.id.incident_time);
        txtTime.setText(alert.getTime());
        
        txtDay = (TextView)v.findViewById(R.id.incident_day);
        txtDay.setText(Util.formatPrettyDaySpan(activity, alert.getTimeDate()));
    }

    /**
     * Fills an incident row with the alarm level icon, address, units, time and day span, after
     * the shared icon and type text.
     */
    private void populateIncidentItem(View v, Incident incident) {
        TextView txtUnits;

        // icon and type
        populateBaseIncidentItem(v, incident);
        
        int alarmLevelResourceId = incident.getAlarmLevelIcon(activity);
        // A resource id of zero means there is no alarm level. The image is then cleared so a
        // recycled row does not keep the previous incident's icon.
        if (alarmLevelResourceId != 0) {
            ((ImageView)v.findViewById(R.id.incident_item_alarm_level)).setImageResource(alarmLevelResourceId);
        } else {
            ((ImageView)v.findViewById(R.id.incident_item_alarm_level)).setImageDrawable(null);
        }

        TextView txtAddress = (TextView)v.findViewById(R.id.incidents_item_address);
        txtAddress.setText(incident.getAddress());
        
        txtUnits = (TextView)v.findViewById(R.id.incidents_item_units);
        txtUnits.setText(incident.getFormattedUnits());
        // make it scroll
        txtUnits.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // A marquee scrolls only while the TextView is selected, so selection is set right after
        // the ellipsize mode.
        txtUnits.setSelected(true);

        TextView txtTime = (TextView)v.findViewById(R.id.incident_time);
        txtTime.setText(incident.getTime());
        
        TextView txtDay = (TextView)v.findViewById(R.id.incident_day);
        txtDay.setText(Util.formatPrettyDaySpan(activity, incident.getCallReceivedTime()));
    }
    
    /**
     * The icon is looked up through IncidentType in its list icon set, keyed by the item's
     * incident type.
     */
    private void populateBaseIncidentItem(View convertView, BaseIncident item) {
        View v = convertView;
        ImageView imgIcon = (ImageView)v.findViewById(R.id.incidents_item_icon);
        imgIcon.setImageResource(
                IncidentType.getIcon(activity, IncidentType.IconType.LIST, item.getIncidentType()));
        
        TextView txtType = (TextView)v.findViewById(R.id.incidents_item_type);
        txtType.setText(item.getIncidentTypeDescription(activity));
    }
    
    /**
     * Section header entry holding a string resource id and the number of entries in its section.
     */
    class IncidentLabel {
        int label, count;
        public IncidentLabel(int label, int count) {
            super();
            this.label = label;
            this.count = count;
        }
    }
}
