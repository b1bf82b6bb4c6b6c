/*
 * Shows one incident's details, starting from intent extras or a deep link's query parameters,
 * filling what it can at once and then asking the server for the full record on every resume and
 * on each pull-to-refresh. loadIncidentDetails is the hub: its callback fills the text panels,
 * posts, narratives, location history, unit times and personnel status, then resolves the agency,
 * which loadAgencyInfo shows with radio controls and an optional street view thumbnail. The
 * selected... fields are shared state: several come from the intent and are filled from the server
 * only while still null, and latitude and longitude use -1 for "not yet known". When opened
 * without an agency logo extra, radio playback is switched to the shown agency and restored by
 * back() on leaving. The map is a static Google Maps view, and the activity forwards its lifecycle
 * calls to it.
 */
package mobi.zallenex.ui.views.incidents.detail;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.PersonnelResponse;
import mobi.zallenex.models.PersonnelResponseStatus;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.incident.DispatchStatus;
import mobi.zallenex.models.incident.HistoryIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentNarrative;
import mobi.zallenex.models.incident.IncidentPost;
import mobi.zallenex.models.incident.IncidentPostAttachment;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.models.incident.IncidentWithDetails;
import mobi.zallenex.models.incident.PersonnelUnit;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencyShapeList;
import mobi.zallenex.services.models.GenericResponse;
import mobi.zallenex.services.models.StreetViewResponse;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.agencies.AgencyProfileActivity;
import mobi.zallenex.ui.views.agencies.AgencyUnitStatusActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnRefreshListener so that the swipe container's pull gesture calls onRefresh, which
 * reruns the same server load used by onResume.
 */
public class IncidentDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * When this extra is true, onCreate also fetches this device's server settings before anything
     * else depends on them.
     */
    public static final String INIT_FROM_NOTIFICATION = "fromNotification";

    /**
     * Intent extra keys shared with the screens that open this one; SELECTED_STATUS carries the
     * header text, and SHOW_HISTORY set to false suppresses the location history panel.
     */
    public static final String SELECTED_INCIDENT_TYPE = "selectedIncidentType";
    public static final String SELECTED_AGENCY_SHORTNAME = "selectedAgencyShortName";
    public static final String SELECTED_STATUS = "selectedStatus";
    public static final String SELECTED_LAT = "selectedLat";
    public static final String SELECTED_LNG = "selectedLng";
    public static final String SELECTED_AGENCY_LOGO = "selectedAgencyLogo";
    public static final String SELECTED_AGENCY_NAME = "selectedAgencyName";
    public static final String SELECTED_CALL_TYPE_DESCRIPTION = "selectedCallTypeDescription";
    public static final String SELECTED_AGENCY_CALL_TYPE_DESCRIPTION = "selectedAgencyCallTypeDesc";
    public static final String SELECTED_COMMONPLACE = "selectedCommonPlace";
    public static final String SELECTED_ADDRESS = "selectedAddress";
    /**
     * History rows opened from this screen pass false here, so the nested detail screen does not
     * list location history again.
     */
    public static final String SHOW_HISTORY = "showLocationHistory";


    /**
     * Its spinner is stopped in both the success and the failure callback of loadIncidentDetails,
     * so a pull never leaves it spinning after the request ends.
     */
    @BindView(R.id.incident_swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;


    @BindView(R.id.agency_incident_number)
    TextView agencyIncidentNumber;

    @BindView(R.id.agency_incident_call_type)
    TextView agencyIncidentCallType;

    @BindView(R.id.agency_determinant_code)
    TextView agencyDeterminantCode;

    @BindView(R.id.call_type_description)
    TextView callTypeDescription;

    @BindView(R.id.agency_incident_call_type_description)
    TextView agencyIncidentCallTypeDescription;

    @BindView(R.id.address)
    TextView address;

    @BindView(R.id.incidentID)
    TextView incidentID;

    @BindView(R.id.call_received)
    TextView callReceived;

    @BindView(R.id.arrived_time)
    TextView arrived;

    @BindView(R.id.arrived_time_label)
    TextView arrivedLabel;

    @BindView(R.id.closed_time)
    TextView closed;

    @BindView(R.id.closed_time_label)
    TextView closedLabel;

    @BindView(R.id.onscene_time)
    TextView onscene;

    @BindView(R.id.transport_time)
    TextView transport;

    @BindView(R.id.transport_on_scene_time)
    TextView transportArrived;

    @BindView(R.id.enroute_time)
    TextView enroute;

    @BindView(R.id.dispatch_time)
    TextView dispatched;

    @BindView(R.id.cleared_time)
    TextView cleared;

    @BindView(R.id.call_received_label)
    TextView callReceivedLabel;

    @BindView(R.id.onscene_time_label)
    TextView onsceneLabel;

    @BindView(R.id.transport_time_label)
    TextView transportLabel;

    @BindView(R.id.transport_on_scene_time_label)
    TextView transportArrivedLabel;

    @BindView(R.id.enroute_time_label)
    TextView enrouteLabel;

    @BindView(R.id.dispatch_time_label)
    TextView dispatchedLabel;

    @BindView(R.id.cleared_time_label)
    TextView clearedLabel;

    @BindView(R.id.agency_logo)
    ImageView agencyLogo;

    @BindView(R.id.agency_name)
    TextView agencyName;

    @BindView(R.id.units_info)
    ImageView units_info;

    @BindView(R.id.agency_scanner)
    ImageView agencyRadio;

    @BindView(R.id.narrative_sort_mode)
    ImageView narrativeSort;

    @BindView(R.id.narrative_visibility)
    ImageView narrativeVisible;

    @BindView(R.id.map_navigate)
    ImageView mapNavigationButton;

    /**
     * Hidden whenever the known coordinates are exactly 0,0, both in onCreate and after the server
     * fills missing coordinates.
     */
    @BindView(R.id.incident_detail_map_container)
    AbsoluteLayout map_container;

    /**
     * Inner list of narrative rows whose visibility the eye button toggles; the outer
     * incidentNarrativePanel stays visible once any narratives have arrived.
     */
    @BindView(R.id.incident_timeline)
    LinearLayout narrativeContentPanel;

    @BindView(R.id.incident_timeline_panel)
    LinearLayout incidentNarrativePanel;

    @BindView(R.id.incident_history)
    LinearLayout historyContentPanel;

    @BindView(R.id.incident_history_panel)
    LinearLayout incidentHistoryPanel;

    @BindView(R.id.incident_posts)
    LinearLayout postContentPanel;

    @BindView(R.id.incident_posts_panel)
    LinearLayout incident_posts_panel;


    @BindView(R.id.agency_incident_number_label)
    TextView agencyIncidentNumberLabel;

    @BindView(R.id.agency_incident_call_type_label)
    TextView agencyIncidentCallTypeLabel;

    @BindView(R.id.agency_determinant_code_label)
    TextView agencyDeterminantCodeLabel;

    @BindView(R.id.commonplace_name)
    TextView commonPlaceName;

    @BindView(R.id.P2_commandName)
    TextView commandName;

    @BindView(R.id.P2_commandName_label)
    TextView commandNameLabel;

    @BindView(R.id.P2_firstDueStation)
    TextView firstDueStation;

    @BindView(R.id.P2_firstDueStation_label)
    TextView firstDueStationLabel;

    @BindView(R.id.P2_jurisdiction)
    TextView jurisdiction;

    @BindView(R.id.P2_jurisdiction_label)
    TextView jurisdictionLabel;

    @BindView(R.id.P2_locationComment)
    TextView locationComment;

    @BindView(R.id.P2_locationComment_label)
    TextView locationCommentLabel;

    @BindView(R.id.formattedCrossStreets)
    TextView formattedCrossStreets;

    @BindView(R.id.formattedTacticalChannel)
    TextView formattedTacticalChannel;

    @BindView(R.id.formattedPriority)
    TextView formattedPriority;

    @BindView(R.id.formattedAlarmLevel)
    TextView formattedAlarmLevel;

    /**
     * Made visible as soon as any one of incident number, call type, determinant code,
     * jurisdiction, command name, first due station or location comment is present; nothing in
     * this class hides it again.
     */
    @BindView(R.id.incidentAdditionalInfo)
    LinearLayout additional_info_panel;

    @BindView(R.id.streetViewThumbnail)
    ImageView streetViewThumbnail;

    /**
     * Rebuilt from scratch by createPersonnelStatusView, which removes all rows before adding one
     * per status group.
     */
    @BindView(R.id.personnel_list)
    LinearLayout personnel_list;

    /**
     * Shown only when the user's status is cleared and no other personnel remain, and hidden once
     * any personnel rows are drawn.
     */
    @BindView(R.id.empty_person_units)
    TextView empty_statuses;

    @BindView(R.id.personnel_panel)
    LinearLayout personnel_panel;

    /**
     * Tapping this panel opens the response status picker; its label text is also used as the
     * user's current status when the picker decides what to highlight and what counts as
     * unsetting.
     */
    @BindView(R.id.incident_response_status)
    LinearLayout personnel_response_status_panel;

    @BindView(R.id.incident_response_status_label)
    TextView personnel_response_status_label;

    /**
     * Taken from the "selectedIncidentId" extra or the deep link's "incident" parameter, and
     * passed to every detail load.
     */
    String selectedID;

    /**
     * May still be null when opened from a deep link without an agencies parameter; the first
     * successful load then takes it from the response.
     */
    String selectedAgencyID;

    String selectedAgencyShortName;

    String selectedIncidentType;

    /**
     * Null until the first successful load, so onMapClick falls back to the plain map screen
     * before then.
     */
    Incident selectedIncident;

    /**
     * Set only when the street view check finds a panorama, and handed to the panorama screen by
     * onMapClick.
     */
    String selectedIncidentPanoId;

    /**
     * selectedCallType, selectedAgencyCallType, selectedCommonPlace and selectedAddress come from
     * extras in initCardDetails; loadIncidentDetails fills each one only while it is still null,
     * so the first value shown is never replaced.
     */
    String selectedCallType;

    String selectedAgencyCallType;

    String selectedCommonPlace;

    String selectedAddress;

    /**
     * getDoubleExtra defaults to -1, so -1 in either coordinate means no position was passed and
     * the server's coordinates should be used instead.
     */
    Double selectedLat;

    Double selectedLng;

    String selectedAgencyLogo;

    String selectedAgencyName;

    /**
     * Header status text, first from the SELECTED_STATUS extra (empty if absent) and replaced by
     * the server's translated status on each load; also passed on to the map screens.
     */
    String headerTxt;

    /**
     * Agency whose radio was already playing when this screen was created, or null; back() uses it
     * to restore that stream.
     */
    String initialRadioAgencyId;

    /**
     * Marker built once the map is ready; loadIncidentDetails swaps its icon when the incident's
     * active state is known and redraws it.
     */
    MarkerOptions markerOption;

    /**
     * Set from hasFullAddress on load and passed to the plain map screen to decide whether it
     * shows a navigation button.
     */
    boolean shouldShowNavigation = false;

    /**
     * True when no agency logo extra was passed; only then does the screen retune the radio to
     * this agency and later restore the earlier stream.
     */
    boolean notLoadedFromApp = false;

    /**
     * Tracks whether the narrative list is showing, and with it whether screenshots are blocked;
     * reset to true on every load that has narratives.
     */
    boolean narrativeIsVisible = false;

    /**
     * Read from local settings when the activity is constructed, and flipped and saved by the
     * narrative sort button.
     */
    boolean sortAsc = PulsepointApp.LocalSettings.isNarrativeSortAsc();

    boolean showLocationHistory = true;


    /**
     * Kept in a field so it stays strongly reachable during the load, because Picasso holds only a
     * weak reference to a Target.
     */
    private final Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // Replaces the text-only radio notification with one that carries the loaded agency
            // logo.
            updateNotification(selectedAgencyName, bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Called before loading starts, so the notification shows the agency name even if the
            // logo never arrives.
            updateNotification(selectedAgencyName);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before ButterKnife.bind, which looks up every @BindView field in
        // it; binding earlier would leave those fields null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_detail);

        ButterKnife.bind(this);

        swipeRefreshLayout.setOnRefreshListener(this);

        Intent i = getIntent();
        // Extras take priority; the deep link's query parameters below are used only for values
        // the extras did not provide.
        selectedID = i.getStringExtra("selectedIncidentId");
        selectedIncidentType = i.getStringExtra(SELECTED_INCIDENT_TYPE);
        selectedAgencyID = i.getStringExtra("selectedAgencyId");
        selectedAgencyShortName = i.getStringExtra(SELECTED_AGENCY_SHORTNAME);
        headerTxt = i.getStringExtra(SELECTED_STATUS);
        selectedAgencyName = i.getStringExtra(SELECTED_AGENCY_NAME);
        selectedAgencyLogo = i.getStringExtra(SELECTED_AGENCY_LOGO);
        selectedLat = i.getDoubleExtra(SELECTED_LAT, -1);
        selectedLng = i.getDoubleExtra(SELECTED_LNG, -1);
        showLocationHistory = i.getBooleanExtra(SHOW_HISTORY, true);

        if (selectedID == null && i.getData() != null) {
            selectedID = i.getData().getQueryParameter("incident");
        }
        if (selectedAgencyID == null && i.getData() != null) {
            selectedAgencyID = i.getData().getQueryParameter("agencies");
        }

        // Defaulting to empty keeps the equals call before initMapIfNeeded and initHeader from
        // receiving null.
        if (headerTxt == null) {
            headerTxt = "";
        }

        // With no type given, the unknown type's name is used so that marker icon lookups still
        // receive a value.
        if (selectedIncidentType == null) {
            selectedIncidentType = IncidentType.UNK.getName();
        }

        incidentID.setText(selectedID);
        // A long press copies the incident id to the clipboard and shows a toast; returning false
        // lets other long-click handling run as well.
        incidentID.setOnLongClickListener(v -> {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Beacon ID", selectedID));
            Toast.makeText(IncidentDetailActivity.this, "Copied Beacon ID", Toast.LENGTH_SHORT).show();

            return false;
        });
        agencyName.setText(selectedAgencyName);
        // The logo is shown at once from the extra; otherwise loadAgencyInfo loads it after the
        // agency is resolved.
        if (selectedAgencyLogo != null) {
            RestClient.getPulsePointImageLoader(this)
                    .load(RestClient.getPulsePointImageURL(selectedAgencyLogo, this, 110))
                    .into(agencyLogo);

            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
            agencyLogo.setAnimation(fadeInAnimation);
        }

        initHeader(headerTxt);

        // MapView needs its own onCreate with the saved state before getMapAsync or its other
        // lifecycle calls can work.
        if (getMapView() != null) {
            getMapView().onCreate(savedInstanceState);
        }

        // Initializes the Maps SDK, so the BitmapDescriptorFactory calls used for marker icons can
        // run.
        MapsInitializer.initialize(IncidentDetailActivity.this);
        // A position of exactly 0,0 hides the map; -1 in either coordinate skips map setup until
        // the server's coordinates arrive. For example, extras 37.5 and -122.1 set up the map now,
        // while missing extras leave -1 and -1 and neither branch runs.
        if (selectedLat == 0.00f && selectedLng == 0.00f) {
            map_container.setVisibility(View.GONE);
        } else if (selectedLat != -1.0 && selectedLng != -1.0) {
            // Whether the incident is active is guessed from the header text matching the
            // translated active status, so that a marker icon can be chosen before the server
            // answers.
            initMapIfNeeded(new LatLng(selectedLat, selectedLng),
                    headerTxt.equals(PulsepointApp.getTranslatedString(R.string.Respond_Active)),
                    selectedIncidentType);
        }
        initCardDetails();

        // A missing logo extra marks a launch from outside the app's own lists, which turns on
        // radio switching in loadAgencyInfo and radio restoring in back().
        if (selectedAgencyLogo == null) {
            notLoadedFromApp = true;
        }
        // Recorded before loadAgencyInfo can switch streams, so back() knows which agency to
        // restore.
        if (PulsepointApp.getRadioManager().isPlaying()) {
            initialRadioAgencyId = PulsepointApp.getRadioManager().getCurrentAgencyId();
        }

        if (getIntent().getBooleanExtra(INIT_FROM_NOTIFICATION, false)) {
            // Server settings are refreshed here because verification and status permission checks
            // in loadIncidentDetails read them; only a list with exactly one entry is applied, and
            // a failure keeps the existing settings.
            RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
                @Override
                public void success(List<Settings> settingsList, Response response) {
                    if (settingsList != null && settingsList.size() == 1) {
                        ServerSettingsManager.initSettings(settingsList.get(0));
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Opens a picker of response statuses for the current user. Choosing a status posts it for the
     * incident, and on success the header label, its color and the personnel groups are redrawn
     * locally rather than reloaded. Choosing the current status again, or the unset row, posts -1
     * instead and restores the Dispatched label.
     */
    public void showResponseStatuses(List<PersonnelResponseStatus> responseStatuses, Incident incident) {
        final Context context = this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.Respond_PersonnelStatus_PopupTitle));
        // Builds a new list, so the unset row appended below never reaches the caller's list,
        // which the status panel's click handler passes in again on every tap.
        List<PersonnelResponseStatus> statuses = new ArrayList<>();
        for (PersonnelResponseStatus prs : responseStatuses) {
            statuses.add(prs.clone());
        }


        // The unset row is offered only when the user's current label differs from Dispatched,
        // which is the state that unsetting returns to.
        if (!personnel_response_status_label.getText().equals(getString(R.string.Respond_UnitStatusLegend_Dispatched))) {
            statuses.add(statuses.size(), new PersonnelResponseStatus(-1, getString(R.string.Respond_UnsetStatus)));
        }

        // Each row shows the status label and is shaded grey when it matches the current label, so
        // the user sees the status already set.
        builder.setAdapter(new ArrayAdapter<PersonnelResponseStatus>(this, android.R.layout.simple_list_item_1, statuses) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                PersonnelResponseStatus item = getItem(position);
                textView.setText(item.getStatusLabel());

                if (personnel_response_status_label.getText().equals(item.getStatusLabel())) {
                    textView.setBackgroundColor(getColor(R.color.PulsePoint_Grey_700_Mask));
                } else {
                    textView.setBackgroundColor(getColor(R.color.PulsePoint_White_500_Mask));
                }

                // The -1 row is the unset entry added above; it is styled red and centered to
                // stand apart from the real statuses.
                if (item.getStatusID() == -1) {
                    textView.setTextColor(getColor(R.color.PulsePoint_Red_500));
                    textView.setGravity(Gravity.CENTER);
                } else {
                    textView.setTextColor(getColor(R.color.PulsePoint_Black_500));
                    textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                }

                return view;
            }
        }, (dialog, which) -> {
            PersonnelResponseStatus selectedStatus = statuses.get(which);
            // For example, when the label reads "Responding" and the user taps "Responding" again,
            // unsetStatus is true and -1 is posted; tapping a different status posts that status's
            // id.
            final boolean unsetStatus = personnel_response_status_label.getText().equals(selectedStatus.getStatusLabel())
                    || selectedStatus.getStatusID() == -1;

            RestClient.getPulsePointApiClient().postPersonnelResponseStatus(
                    new PersonnelResponse(
                            DeviceID.getDeviceID().toString(),
                            incident.getIncidentNumber(),
                            selectedAgencyID,
                            !unsetStatus ? selectedStatus.getStatusID() : -1
                    ),
                    new Callback<GenericResponse>() {
                        @Override
                        public void success(GenericResponse genericResponse, Response response) {
                            // Success alone updates the screen; a failed post leaves the label and
                            // the lists as they were.
                            if (unsetStatus) {
                                personnel_response_status_label.setText(getString(R.string.Respond_UnitStatusLegend_Dispatched));
                                personnel_response_status_panel.setBackgroundColor(getColor(R.color.PulsePoint_Units_Orange));

                                // Unsetting removes every entry belonging to the user, so the
                                // remaining groups show only other responders.
                                List<PersonnelUnit> modifiedPersonnel = new ArrayList<>();
                                List<PersonnelUnit> personnel = incident.getPersonnelUnits();
                                if (personnel != null && !personnel.isEmpty()) {
                                    for (PersonnelUnit personnelUnit : personnel) {
                                        if (!personnelUnit.isUser()) {
                                            modifiedPersonnel.add(personnelUnit);
                                        }
                                    }
                                }
                                // With nobody left, the list is emptied and the empty-status text
                                // shown instead of calling createPersonnelStatusView with no
                                // groups.
                                if (modifiedPersonnel.isEmpty()) {
                                    personnel_list.removeAllViews();
                                    empty_statuses.setVisibility(View.VISIBLE);
                                } else {
                                    createPersonnelStatusView(
                                            context,
                                            PersonnelUnit.getGroupedPersonnel(modifiedPersonnel)
                                    );
                                }
                            } else {
                                List<PersonnelUnit> personnel = incident.getPersonnelUnits();
                                if (personnel != null && !personnel.isEmpty()) {
                                    // When the user already has an entry, their rows are updated
                                    // in place; otherwise a new row for the known responder is
                                    // added, its final argument of 1 matching the isUser() ? 1 : 0
                                    // convention used in createClearedPersonnelStatusView.
                                    if (incident.getCurrentPersonnelStatus() != null) {
                                        for (PersonnelUnit personnelUnit : personnel) {
                                            if (personnelUnit.isUser()) {
                                                personnelUnit.update(selectedStatus.getStatusLabel(), selectedStatus.getStatusDispatchCode());
                                            }
                                        }
                                    } else {
                                        personnel.add(new PersonnelUnit(
                                                ServerSettingsManager.getKnownResponderInitials(),
                                                ServerSettingsManager.getKnownResponderName(),
                                                selectedStatus.getStatusLabel(),
                                                selectedStatus.getStatusDispatchCode(),
                                                selectedStatus.getStatusSortOrder(),
                                                1
                                        ));
                                    }
                                    createPersonnelStatusView(
                                            context,
                                            PersonnelUnit.getGroupedPersonnel(personnel)
                                    );
                                } else {
                                    // With no personnel at all, a single group keyed by the chosen
                                    // label is built by hand, since grouping needs entries to work
                                    // on.
                                    List<PersonnelUnit> userPersonnel = new ArrayList<>();
                                    userPersonnel.add(
                                            new PersonnelUnit(
                                                    ServerSettingsManager.getKnownResponderInitials(),
                                                    ServerSettingsManager.getKnownResponderName(),
                                                    selectedStatus.getStatusLabel(),
                                                    selectedStatus.getStatusDispatchCode(),
                                                    selectedStatus.getStatusSortOrder(),
                                                    1
                                            )
                                    );
                                    Map<String, List<PersonnelUnit>> groupedPersonnel = new LinkedHashMap<>();
                                    groupedPersonnel.put(selectedStatus.getStatusLabel(), userPersonnel);
                                    createPersonnelStatusView(context, groupedPersonnel);
                                }
                                personnel_response_status_label.setText(selectedStatus.getStatusLabel());
                                // The panel color follows the status's dispatch code, so it
                                // matches the color of that status elsewhere.
                                personnel_response_status_panel.setBackgroundColor(DispatchStatus.getColor(selectedStatus.getStatusDispatchCode()));
                                personnel_response_status_panel.setVisibility(View.VISIBLE);
                                empty_statuses.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
        });

        builder.show();
    }

    /**
     * Used for an incident that is no longer active: every unit is copied with its dispatch code
     * replaced by "UA" if unavailable or "CL" otherwise, and the copies are grouped under the
     * cleared and unavailable labels.
     */
    public void createClearedPersonnelStatusView(Context context, List<PersonnelUnit> personnel) {
        List<PersonnelUnit> cleared = new ArrayList<>();
        List<PersonnelUnit> unavailable = new ArrayList<>();

        for (PersonnelUnit pu : personnel) {
            if (pu.isUnavailable()) {
                unavailable.add(new PersonnelUnit(
                        pu.getDisplayInitials(),
                        pu.getName(),
                        pu.getStatus(),
                        "UA",
                        pu.getSortOrder(),
                        pu.isUser() ? 1 : 0
                ));
            } else {
                cleared.add(new PersonnelUnit(
                        pu.getDisplayInitials(),
                        pu.getName(),
                        pu.getStatus(),
                        "CL",
                        pu.getSortOrder(),
                        pu.isUser() ? 1 : 0
                ));
            }
        }

        // A LinkedHashMap keeps Cleared before Unavailable when the rows are drawn; an empty group
        // is left out, so with no units the list is only emptied.
        Map<String, List<PersonnelUnit>> groupedPersonnel = new LinkedHashMap<>();
        if (!cleared.isEmpty()) {
            groupedPersonnel.put(getString(R.string.Respond_UnitStatus_Cleared), cleared);
        }
        if (!unavailable.isEmpty()) {
            groupedPersonnel.put(getString(R.string.Respond_UnitStatus_Unavailable), unavailable);
        }

        createPersonnelStatusView(context, groupedPersonnel);
    }

    /**
     * Replaces all personnel rows with one row per map key, each showing the key as the label and
     * that group's formatted units; rows follow the map's iteration order, so callers pass a
     * LinkedHashMap to fix it.
     */
    public void createPersonnelStatusView(Context context, Map<String, List<PersonnelUnit>> personnel) {
        personnel_list.removeAllViews();

        for (String label : personnel.keySet()) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_item_personnel, personnel_list, false);
            ((TextView) view.findViewById(R.id.personnelLabel)).setText(label);
            ((TextView) view.findViewById(R.id.personnelIDs)).setText(PersonnelUnit.getFormattedPersonnelUnits(personnel.get(label), context));
            personnel_list.addView(view);
        }
    }

    /**
     * Fetches the full incident and fills the whole screen from it in its callback; it runs on
     * every resume and pull-to-refresh, so each step either rebuilds its panel or only fills
     * fields still missing. Nested requests for response statuses, agencies and street view finish
     * later and update their parts on their own.
     */
    public void loadIncidentDetails(String incidentID) {
        final Context context = this;
        // The agency id may still be null here after a deep link without agencies; the response
        // supplies it below.
        RestClient.getPulsePointApiClient().getIncidentDetail(incidentID, selectedAgencyID, DeviceID.getDeviceID().toString(), new Callback<IncidentWithDetails>() {
            @Override
            public void success(IncidentWithDetails newIncident, Response response) {
                selectedIncident = newIncident;
                // Kept once set, so later calls and the agency lookup use the first known id.
                if (selectedAgencyID == null) {
                    selectedAgencyID = newIncident.getAgencyId();
                }

                // Cross streets are only shown here; a later response without them leaves the
                // earlier text in place.
                if (newIncident.hasCrossStreets()) {
                    formattedCrossStreets.setText(newIncident.getFormattedCrossStreets());
                    formattedCrossStreets.setVisibility(View.VISIBLE);
                }

                if (newIncident.hasTacticalChannel()) {
                    formattedTacticalChannel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Channel, newIncident.getTacticalChannel()));
                    formattedTacticalChannel.setVisibility(View.VISIBLE);
                } else {
                    formattedTacticalChannel.setVisibility(View.GONE);
                }

                if (newIncident.hasPriority()) {
                    formattedPriority.setText(PulsepointApp.getTranslatedString(R.string.Respond_Priority, newIncident.getPriority()));
                    formattedPriority.setVisibility(View.VISIBLE);
                } else {
                    formattedPriority.setVisibility(View.GONE);
                }

                if (newIncident.hasAlarmLevel()) {
                    formattedAlarmLevel.setText(PulsepointApp.getTranslatedString(R.string.Respond_AlarmLevel, newIncident.getAlarmLevel()));
                    formattedAlarmLevel.setVisibility(View.VISIBLE);
                } else {
                    formattedAlarmLevel.setVisibility(View.GONE);
                }

                // Posts are rebuilt from scratch on each load and sorted in place by
                // IncidentPost's own ordering before inflating.
                if (newIncident.hasIncidentPosts()) {
                    postContentPanel.removeAllViews();
                    List<IncidentPost> posts = newIncident.getIncidentPosts();
                    Collections.sort(posts);
                    for (IncidentPost post : posts) {
                        View view = createPostItem(post);
                        postContentPanel.addView(view);
                    }
                    incident_posts_panel.setVisibility(View.VISIBLE);
                } else {
                    incident_posts_panel.setVisibility(View.GONE);
                }

                // The incident number gates both its own row and the whole personnel section
                // below; without it no personnel or response status is shown.
                if (newIncident.getIncidentNumber() != null) {
                    agencyIncidentNumber.setText(newIncident.getIncidentNumber());
                    agencyIncidentNumber.setOnLongClickListener(v -> {
                        ClipboardManager clipboard = (ClipboardManager) IncidentDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Incident Number", newIncident.getIncidentNumber()));
                        Toast.makeText(context, "Copied Incident Number", Toast.LENGTH_SHORT).show();
                        return false;
                    });
                    agencyIncidentNumber.setVisibility(View.VISIBLE);
                    agencyIncidentNumberLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);

                    // Personnel details appear only for agencies where the settings mark this
                    // device as verified.
                    if (ServerSettingsManager.isVerifiedForAgencyID(selectedAgencyID)) {
                        List<PersonnelUnit> personnel = newIncident.getPersonnelUnits();
                        if (personnel != null && !personnel.isEmpty()) {
                            // Active incidents group units by their live status; inactive ones
                            // show everyone as cleared or unavailable.
                            if (newIncident.isActive()) {
                                createPersonnelStatusView(context, PersonnelUnit.getGroupedPersonnel(personnel));
                            } else {
                                createClearedPersonnelStatusView(context, personnel);
                            }
                            empty_statuses.setVisibility(View.GONE);
                            personnel_panel.setVisibility(View.VISIBLE);
                        }

                        // The picker needs both a live incident and permission to set a responding
                        // status for this agency; otherwise the status panel is hidden.
                        if (newIncident.isActive() && ServerSettingsManager.canSetRespondingStatusforAgency(selectedAgencyID)) {
                            RestClient.getPulsePointApiClient().getPersonnelResponseStatuses(selectedAgencyID, DeviceID.getDeviceID().toString(), newIncident.getIncidentNumber(), new Callback<List<PersonnelResponseStatus>>() {
                                @Override
                                public void success(List<PersonnelResponseStatus> personnelResponseStatuses, Response response) {
                                    // The user's own current status, if any, sets the label and
                                    // color; with none, the panel starts as Dispatched in orange.
                                    PersonnelUnit me = newIncident.getCurrentPersonnelStatus();
                                    if (me != null) {
                                        personnel_response_status_label.setText(me.getLabel());
                                        personnel_response_status_panel.setBackgroundColor(DispatchStatus.getColor(me.getStatus()));
                                        personnel_response_status_panel.setVisibility(View.VISIBLE);
                                    } else {
                                        personnel_response_status_label.setText(getString(R.string.Respond_UnitStatusLegend_Dispatched));
                                        personnel_response_status_panel.setBackgroundColor(getResources().getColor(R.color.PulsePoint_Units_Orange));
                                        personnel_response_status_panel.setVisibility(View.VISIBLE);
                                    }
                                    // The click handler captures this load's status list and
                                    // incident, so each refresh replaces what the picker posts
                                    // against.
                                    personnel_response_status_panel.setOnClickListener(v -> showResponseStatuses(personnelResponseStatuses, newIncident));
                                    personnel_response_status_panel.setVisibility(View.VISIBLE);
                                    personnel_panel.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // On failure only the status panel is hidden; the personnel
                                    // list drawn above stays.
                                    personnel_response_status_panel.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            personnel_response_status_panel.setVisibility(View.GONE);
                        }
                    }
                }
                // Each optional field shows its value and label when present and also reveals the
                // additional info panel; absent fields keep whatever visibility they had.
                if (newIncident.getAgencyIncidentCallType() != null) {
                    agencyIncidentCallType.setText(newIncident.getAgencyIncidentCallType());
                    agencyIncidentCallType.setVisibility(View.VISIBLE);
                    agencyIncidentCallTypeLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);
                }
                if (newIncident.getAgencyDeterminantCode() != null) {
                    agencyDeterminantCode.setText(newIncident.getAgencyDeterminantCode());
                    agencyDeterminantCode.setVisibility(View.VISIBLE);
                    agencyDeterminantCodeLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);
                }
                if (newIncident.getJurisdiction() != null) {
                    jurisdiction.setText(newIncident.getJurisdiction());
                    jurisdiction.setVisibility(View.VISIBLE);
                    jurisdictionLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);
                }
                if (newIncident.getCommandName() != null) {
                    commandName.setText(newIncident.getCommandName());
                    commandName.setVisibility(View.VISIBLE);
                    commandNameLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);
                }
                if (newIncident.getFirstDueStation() != null) {
                    firstDueStation.setText(newIncident.getFirstDueStation());
                    firstDueStation.setVisibility(View.VISIBLE);
                    firstDueStationLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);
                }
                if (newIncident.getLocationComment() != null) {
                    locationComment.setText(newIncident.getLocationComment());
                    locationComment.setVisibility(View.VISIBLE);
                    locationCommentLabel.setVisibility(View.VISIBLE);
                    additional_info_panel.setVisibility(View.VISIBLE);
                }

                // Narratives are rebuilt and shown as visible on every load, and the visibility
                // and sort handlers are attached again for the new list.
                if (newIncident.hasIncidentNarratives()) {
                    narrativeContentPanel.removeAllViews();
                    List<IncidentNarrative> narratives = newIncident.getIncidentNarratives();
                    Collections.sort(narratives);

                    for (IncidentNarrative narrative : narratives) {
                        View view = createNarrativeItem(narrative, DateFormat.is24HourFormat(context));
                        narrativeContentPanel.addView(view);
                    }
                    incidentNarrativePanel.setVisibility(View.VISIBLE);
                    narrativeContentPanel.setVisibility(View.VISIBLE);
                    narrativeIsVisible = true;

                    // The eye icon is tinted white on each load as the narrative list is made
                    // visible again.
                    ImageViewCompat.setImageTintList(narrativeVisible, ColorStateList.valueOf(Color.WHITE));
                    // Screenshots are blocked while the narrative is shown
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                    // Toggling hides or shows the narrative list and adds or clears the secure
                    // flag with it, so screenshots are blocked only while narrative text is
                    // visible.
                    narrativeVisible.setOnClickListener(v -> {
                        if (narrativeIsVisible) {
                            narrativeContentPanel.setVisibility(View.GONE);
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        } else {
                            narrativeContentPanel.setVisibility(View.VISIBLE);
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                        }
                        narrativeIsVisible = !narrativeIsVisible;
                    });
                    // The flag is flipped and saved before the same list is re-sorted and redrawn,
                    // so any ordering that reads the stored setting sees the new value.
                    narrativeSort.setOnClickListener(v -> {
                        sortAsc = !sortAsc;
                        PulsepointApp.LocalSettings.setNarrativeSortAsc(sortAsc);

                        Collections.sort(narratives);
                        narrativeContentPanel.removeAllViews();
                        for (IncidentNarrative narrative : narratives) {
                            View view = createNarrativeItem(narrative, DateFormat.is24HourFormat(context));
                            narrativeContentPanel.addView(view);
                        }
                    });
                }

                // History rows appear only when the incident has history and the screen was not
                // opened with SHOW_HISTORY false.
                if (newIncident.hasLocationHistory() && showLocationHistory) {
                    List<HistoryIncident> history = newIncident.getLocationHistory();
                    historyContentPanel.removeAllViews();
                    for (HistoryIncident hIncident : history) {
                        View view = createHistoryItem(hIncident);
                        // Each row opens another detail screen marked closed and with history
                        // turned off, so tapping from a history screen cannot nest history lists.
                        view.setOnClickListener(view1 -> {
                            Intent i = new Intent(IncidentDetailActivity.this, IncidentDetailActivity.class);
                            i.putExtra("selectedIncidentId", hIncident.getIncidentId());
                            i.putExtra(SELECTED_CALL_TYPE_DESCRIPTION, hIncident.getIncidentTypeDescription());
                            i.putExtra(SELECTED_INCIDENT_TYPE, hIncident.getIncidentType());
                            i.putExtra(SELECTED_STATUS, PulsepointApp.getTranslatedString(R.string.Respond_Closed));
                            i.putExtra(SHOW_HISTORY, false);
                            startActivity(i);
                        });
                        historyContentPanel.addView(view);
                    }
                    incidentHistoryPanel.setVisibility(View.VISIBLE);
                }

                // These three time rows are only shown, never hidden, by this method; their text
                // uses the device's 12 or 24 hour setting.
                if (newIncident.hasCallReceivedTime()) {
                    callReceived.setText(newIncident.getFormattedReceivedDayTime(DateFormat.is24HourFormat(context)));
                    callReceived.setVisibility(View.VISIBLE);
                    callReceivedLabel.setVisibility(View.VISIBLE);
                }
                if (newIncident.hasOnSceneTime()) {
                    arrived.setText(newIncident.getFormattedOnSceneDayTime(DateFormat.is24HourFormat(context)));
                    arrived.setVisibility(View.VISIBLE);
                    arrivedLabel.setVisibility(View.VISIBLE);
                }
                if (newIncident.hasClosedTime()) {
                    closed.setText(newIncident.getFormattedClosedTime(DateFormat.is24HourFormat(context)));
                    closed.setVisibility(View.VISIBLE);
                    closedLabel.setVisibility(View.VISIBLE);
                }

                // Unit rows appear only while the incident is active and the formatted list is
                // non-empty; for example, a closed incident hides the dispatched row even if units
                // are listed.
                if (newIncident.isActive() && newIncident.getFormattedDispatchedUnits().length() > 0) {
                    dispatched.setText(newIncident.getFormattedDispatchedUnits());
                    dispatched.setVisibility(View.VISIBLE);
                    dispatchedLabel.setVisibility(View.VISIBLE);
                } else {
                    dispatched.setVisibility(View.GONE);
                    dispatchedLabel.setVisibility(View.GONE);
                }

                if (newIncident.isActive() && newIncident.getFormattedOnsceneUnits().length() > 0) {
                    onscene.setText(newIncident.getFormattedOnsceneUnits());
                    onscene.setVisibility(View.VISIBLE);
                    onsceneLabel.setVisibility(View.VISIBLE);
                } else {
                    onscene.setVisibility(View.GONE);
                    onsceneLabel.setVisibility(View.GONE);
                }

                if (newIncident.isActive() && newIncident.getFormattedEnrouteUnits().length() > 0) {
                    enroute.setText(newIncident.getFormattedEnrouteUnits());
                    enroute.setVisibility(View.VISIBLE);
                    enrouteLabel.setVisibility(View.VISIBLE);
                } else {
                    enroute.setVisibility(View.GONE);
                    enrouteLabel.setVisibility(View.GONE);
                }

                if (newIncident.isActive() && newIncident.getFormattedTransportArrivedUnits().length() > 0) {
                    transportArrived.setText(newIncident.getFormattedTransportArrivedUnits());
                    transportArrived.setVisibility(View.VISIBLE);
                    transportArrivedLabel.setVisibility(View.VISIBLE);
                } else {
                    transportArrived.setVisibility(View.GONE);
                    transportArrivedLabel.setVisibility(View.GONE);
                }

                if (newIncident.isActive() && newIncident.getFormattedTransportUnits().length() > 0) {
                    transport.setText(newIncident.getFormattedTransportUnits());
                    transport.setVisibility(View.VISIBLE);
                    transportLabel.setVisibility(View.VISIBLE);
                } else {
                    transport.setVisibility(View.GONE);
                    transportLabel.setVisibility(View.GONE);
                }

                // Cleared units are checked for active and inactive incidents alike; the active
                // flag is passed so the formatter can choose which units to list.
                if (newIncident.getFormattedClearedUnits(newIncident.isActive()).length() > 0) {
                    cleared.setText(newIncident.getFormattedClearedUnits(newIncident.isActive()));
                    cleared.setVisibility(View.VISIBLE);
                    clearedLabel.setVisibility(View.VISIBLE);
                } else {
                    cleared.setVisibility(View.GONE);
                    clearedLabel.setVisibility(View.GONE);
                }

                // The server's status replaces the header text from the intent, and onMapClick
                // later passes on this newer value.
                headerTxt = PulsepointApp.getTranslatedString(newIncident.getStatusStringResource());

                // The two initHeader calls differ only in their last argument, chosen by whether
                // the incident can be shared.
                if (newIncident.isShareable()) {
                    initHeader(headerTxt, false, true, true, false);
                    // The marker is redrawn with the icon for the server's active state, since the
                    // icon chosen in onCreate was guessed from the header text.
                    if (markerOption != null) {
                        int newIcon = IncidentType.getIcon(
                                context,
                                newIncident.isActive()
                                        ? IncidentType.IconType.MAP_ACTIVE
                                        : IncidentType.IconType.MAP_RECENT,
                                newIncident.getIncidentType()
                        );
                        markerOption.icon(BitmapDescriptorFactory.fromResource(newIcon));
                        // The map is cleared before re-adding, so only one marker remains.
                        getMapView().getMapAsync(map -> {
                            map.clear();
                            map.addMarker(markerOption);
                        });
                    }
                } else {
                    initHeader(headerTxt, false, true, true, true);
                }

                // Navigation by coordinates is offered only with a full address; the flag is also
                // handed to the plain map screen.
                if (newIncident.hasFullAddress()) {
                    shouldShowNavigation = newIncident.hasFullAddress();
                    mapNavigationButton.setVisibility(View.VISIBLE);
                    mapNavigationButton.setOnClickListener(v -> {
                        navigateToIncident(newIncident);
                    });
                }

                // Coordinates from the server are used only when the intent gave none. For
                // example, -1 and -1 from a deep link become the server's values; 0,0 then hides
                // the map and any other pair sets it up with the server's active state.
                if (selectedLng == -1.0 || selectedLat == -1.0) {
                    selectedLat = newIncident.getLatitude();
                    selectedLng = newIncident.getLongitude();

                    if (selectedLat == 0.00f && selectedLng == 0.00f) {
                        map_container.setVisibility(View.GONE);
                    } else {
                        map_container.setVisibility(View.VISIBLE);
                        initMapIfNeeded(new LatLng(newIncident.getLatitude(), newIncident.getLongitude()),
                                newIncident.isActive(),
                                selectedIncidentType);
                    }
                }

                // These descriptions are filled only when the intent did not supply them, and the
                // field is set so later loads skip them.
                if (selectedCommonPlace == null && newIncident.getCommonPlaceName() != null) {
                    commonPlaceName.setText(newIncident.getCommonPlaceName());
                    commonPlaceName.setVisibility(View.VISIBLE);
                    selectedCommonPlace = newIncident.getCommonPlaceName();
                }
                if (selectedAgencyCallType == null && newIncident.getAgencyIncidentCallTypeDescription() != null) {
                    agencyIncidentCallTypeDescription.setText(newIncident.getAgencyIncidentCallTypeDescription());
                    agencyIncidentCallTypeDescription.setVisibility(View.VISIBLE);
                    selectedAgencyCallType = newIncident.getAgencyIncidentCallTypeDescription();
                }
                if (selectedCallType == null && newIncident.getIncidentTypeDescription() != null) {
                    callTypeDescription.setText(newIncident.getIncidentTypeDescription());
                    callTypeDescription.setVisibility(View.VISIBLE);
                    selectedCallType = newIncident.getIncidentTypeDescription();
                }

                // Tapping the address starts navigation to it; a long press copies it and returns
                // true, so the tap does not also fire.
                if (selectedAddress == null && newIncident.getAddress() != null) {
                    address.setText(newIncident.getAddress());
                    address.setVisibility(View.VISIBLE);
                    address.setOnClickListener(v -> {
                        navigateToAddress(newIncident.getAddress());
                    });
                    selectedAddress = newIncident.getAddress();
                    address.setLongClickable(true);
                    address.setOnLongClickListener(view -> {
                        ClipboardManager clipboard = (ClipboardManager) IncidentDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setPrimaryClip(ClipData.newPlainText("Incident Address", newIncident.getAddress()));
                        Toast.makeText(context, "Copied Incident Address", Toast.LENGTH_SHORT).show();
                        return true;
                    });
                }

                // Without an agency in the response it is looked up in the user's own agencies
                // first, and only if none match is the server asked for it.
                if (newIncident.getAgency() == null) {
                    PulsepointApp.getMyAgencies(agencies -> {
                        if (agencies != null) {
                            for (Agency agency : agencies) {
                                if (agency.getAgencyId().equals(selectedAgencyID)) {
                                    loadAgencyInfo(agency, newIncident.getAddress(),
                                            ServerSettingsManager.hasProfessionalVRType() && newIncident.hasFullAddress() && newIncident.isActive());
                                    // After loadAgencyInfo, the three time rows that are present
                                    // are written again with the same formatting.
                                    if (newIncident.hasCallReceivedTime()) {
                                        callReceived.setText(newIncident.getFormattedReceivedDayTime(DateFormat.is24HourFormat(context)));
                                    }

                                    if (newIncident.hasOnSceneTime()) {
                                        arrived.setText(newIncident.getFormattedOnSceneDayTime(DateFormat.is24HourFormat(context)));
                                    }

                                    if (newIncident.hasClosedTime()) {
                                        closed.setText(newIncident.getFormattedClosedTime(DateFormat.is24HourFormat(context)));
                                    }
                                    // Returning here skips the server lookup below once a matching
                                    // agency has been shown.
                                    return;
                                }
                            }
                        }

                        // The local sandbox setting picks which agency endpoint is queried; both
                        // hand the result to loadAgencyList, and a failure leaves the agency
                        // section unfilled.
                        if (PulsepointApp.LocalSettings.isSandbox()) {
                            RestClient.getPulsePointApiClient().getAgenciesByAgencyID_Sandbox(selectedAgencyID, DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                                @Override
                                public void success(AgencyShapeList agencyshapeList, Response response) {
                                    loadAgencyList(newIncident, agencyshapeList);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });
                        } else {
                            RestClient.getPulsePointApiClient().getAgenciesByAgencyID(selectedAgencyID, DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                                @Override
                                public void success(AgencyShapeList agencyshapeList, Response response) {
                                    loadAgencyList(newIncident, agencyshapeList);
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                }
                            });
                        }
                    });
                } else {
                    loadAgencyInfo(
                            newIncident.getAgency(),
                            newIncident.getAddress(),
                            ServerSettingsManager.hasProfessionalVRType() && newIncident.hasFullAddress() && newIncident.isActive()
                    );
                }
                // The refresh spinner is stopped once the details are shown.
                swipeRefreshLayout.setRefreshing(false);
            }


            @Override
            public void failure(RetrofitError error) {
                // On failure only the spinner is stopped; everything already on screen stays
                // unchanged.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Shows agency info for each returned agency whose id equals selectedAgencyID; no match leaves
     * the agency section unchanged.
     */
    private void loadAgencyList(Incident newIncident, AgencyShapeList agencyshapeList) {
        for (Agency agency : agencyshapeList.getAgencies()) {
            if (agency.getAgencyId().equals(selectedAgencyID)) {
                loadAgencyInfo(agency, newIncident.getAddress(),
                        ServerSettingsManager.hasProfessionalVRType() && newIncident.hasFullAddress() && newIncident.isActive());
            }
        }
    }

    /**
     * Inflates one post row with its time, message and an optional horizontal strip of image
     * attachments.
     */
    private View createPostItem(IncidentPost post) {
        // Inflating with a null root is safe here because the row is added to postContentPanel by
        // the caller.
        View view = getLayoutInflater().inflate(R.layout.list_item_incident_post, null);

        String time = Incident.getMyTime(post.getCreatedDate(), DateFormat.is24HourFormat(this));
        // The day span is appended only when it differs from the translated "today" text. For
        // example, a post from today shows only its time, while an older post shows the time, a
        // space and the span.
        String ts = !Util.formatPrettyDaySpan(post.getCreatedDate()).equals(PulsepointApp.getTranslatedString(R.string.PulsePoint_Today))
                ? time + " " + Util.formatPrettyDaySpan(post.getCreatedDate())
                : time;
        ((TextView) view.findViewById(R.id.incident_post_time)).setText(ts);
        ((TextView) view.findViewById(R.id.incident_post_message)).setText(post.getMessage());
        if (post.hasAttachments()) {
            RecyclerView recyclerView = view.findViewById(R.id.incident_post_attachments);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

            IncidentAttachmentAdapter adapter = new IncidentAttachmentAdapter(this, post.getAttachments());
            // Tapping a thumbnail opens the attachment screen with every attachment path of the
            // post and the tapped position, so it can start on that image.
            adapter.setClickListener(position -> {
                Intent i = new Intent(IncidentDetailActivity.this, IncidentPostAttachmentActivity.class);
                i.putExtra("key.incident.post.attachment", post.getAttachmentPaths(this));
                i.putExtra("key.incident.post.attachment.position", position);
                startActivity(i);
            });
            recyclerView.setAdapter(adapter);
            view.findViewById(R.id.incident_post_attachments).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.incident_post_attachments).setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Builds one narrative row; the 12 or 24 hour flag is passed in so the caller reads the device
     * setting once per load.
     */
    private View createNarrativeItem(IncidentNarrative narrative, boolean is24Hour) {
        View view = getLayoutInflater().inflate(R.layout.list_item_incident_timeline, null);

        ((TextView) view.findViewById(R.id.incident_narrative_text)).setText(narrative.getText());
        ((TextView) view.findViewById(R.id.incident_narrative_time)).setText(narrative.getTime(is24Hour));

        return view;
    }

    /**
     * Builds one location history row with the type description and duration; its click handler is
     * attached by the caller.
     */
    private View createHistoryItem(HistoryIncident historyIncident) {
        View view = getLayoutInflater().inflate(R.layout.list_item_incident_history, null);

        ((TextView) view.findViewById(R.id.incident_history_text)).setText(historyIncident.getIncidentTypeDescription());
        ((TextView) view.findViewById(R.id.incident_history_time)).setText(historyIncident.getDuration());

        return view;
    }

    /**
     * Shows agency details that depend on the resolved agency: name when none was passed, radio
     * state and toggle, logo and its profile link, unit legend button, and optionally a street
     * view thumbnail. It may run more than once per screen, once for each load and each matching
     * agency.
     */
    public void loadAgencyInfo(Agency agency, String incidentAddress, boolean checkIfShouldLoadStreetView) {
        // The intent's agency name wins; the resolved agency's name is shown only when none was
        // passed.
        if (selectedAgencyName == null) {
            agencyName.setText(agency.getAgencyName());
        }

        // Only on a launch without a logo extra, a stream already playing for another agency, or
        // with no known agency, is stopped and replaced by this agency's first feed when it can
        // play.
        if (notLoadedFromApp && PulsepointApp.getRadioManager().isPlaying()) {
            if (PulsepointApp.getRadioManager().getCurrentAgencyId() == null ||
                    !PulsepointApp.getRadioManager().getCurrentAgencyId().equals(agency.getAgencyId())) {
                PulsepointApp.getRadioManager().stopRadio();
                if (agency.canPlayRadio()) {
                    PulsepointApp.getRadioManager().startRadio(
                            agency.getRadioFeedsFirstURL().getUrl(),
                            agency.getAgencyId(),
                            agency.getAgencyName());
                    updateNotification(agency);
                }
            }
        }
        // The radio button reflects whether this agency's own stream is playing; agencies without
        // radio hide it.
        if (!agency.canPlayRadio()) {
            agencyRadio.setVisibility(View.GONE);
        } else {
            if (PulsepointApp.getRadioManager().isPlaying() && PulsepointApp.getRadioManager().getCurrentAgencyId() != null &&
                    PulsepointApp.getRadioManager().getCurrentAgencyId().equals(agency.getAgencyId())) {
                agencyRadio.setImageDrawable(getDrawable(R.drawable.pulsepoint_radio_on_white));
            } else {
                agencyRadio.setImageDrawable(getDrawable(R.drawable.pulsepoint_radio_white));
            }
            // The toggle stops any playing stream and cancels its notification, or else sets the
            // notification and starts this agency's first feed.
            agencyRadio.setOnClickListener(view -> {
                if (PulsepointApp.getRadioManager().isPlaying()) {
                    PulsepointApp.getRadioManager().stopRadio();
                    PulsepointApp.getRadioManager().cancelNotification();
                    agencyRadio.setImageDrawable(getDrawable(R.drawable.pulsepoint_radio_white));
                } else {
                    updateNotification(agency);

                    PulsepointApp.getRadioManager().startRadio(
                            agency.getRadioFeedsFirstURL().getUrl(),
                            agency.getAgencyId(),
                            agency.getAgencyName());
                    agencyRadio.setImageDrawable(getDrawable(R.drawable.pulsepoint_radio_on_white));
                }
            });
            agencyRadio.setVisibility(View.VISIBLE);
        }
        // The logo is loaded here only when no logo extra was given, since onCreate already showed
        // that one.
        if (selectedAgencyLogo == null) {
            RestClient.getPulsePointImageLoader(this)
                    .load(RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110))
                    .into(agencyLogo);

            AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
            fadeInAnimation.setDuration(200);
            agencyLogo.setAnimation(fadeInAnimation);
        }

        // Opens the agency profile using agency.getId(), while the unit legend below passes
        // agency.getAgencyId().
        agencyLogo.setOnClickListener(view -> {
            Intent i = new Intent(this, AgencyProfileActivity.class);
            i.putExtra("id", agency.getId());
            startActivity(i);
        });

        if (agency.hasUnitLegend()) {
            units_info.setVisibility(View.VISIBLE);
            units_info.setOnClickListener(v -> {
                Intent i = new Intent(this, AgencyUnitStatusActivity.class);
                i.putExtra("agencyId", agency.getAgencyId());
                i.putExtra("agencyShortName", agency.getShortName());
                startActivity(i);
            });
        }

        // The caller passes true only for a professional account viewing an active incident with a
        // full address; the street view service's panorama id is saved for onMapClick.
        if (checkIfShouldLoadStreetView) {
            final Context context = this;
            RestClient.getGoogleAPIServiceAPIService().hasStreetView(incidentAddress, new Callback<StreetViewResponse>() {
                @Override
                public void success(StreetViewResponse streetViewResponse, Response response) {
                    if (streetViewResponse.hasStreetView()) {
                        selectedIncidentPanoId = streetViewResponse.getPanoId();
                        streetViewThumbnail.setVisibility(View.VISIBLE);

                        Picasso.with(context)
                                .load(RestClient.getStreetViewURL(Uri.encode(incidentAddress)))
                                .into(streetViewThumbnail);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Sets a text-only radio notification at once, then loads the agency logo on the UI thread
     * into target, which redraws the notification with the logo when it arrives; the launcher icon
     * is the placeholder while loading.
     */
    public void updateNotification(Agency agency) {
        updateNotification(agency.getAgencyName());

        Picasso loader = RestClient.getPulsePointImageLoader(this);
        final String url = RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110);

        runOnUiThread(() -> loader.load(url)
                .placeholder(R.mipmap.ic_launcher)
                .into(target));
    }

    /**
     * Forwards to the radio manager with the agency name and the radio icon; the two-argument
     * overload below also passes the logo bitmap.
     */
    public void updateNotification(String agencyName) {
        PulsepointApp.getRadioManager().updateNotification("Beacon", agencyName, R.mipmap.ic_radio);
    }

    public void updateNotification(String agencyName, Bitmap bitmap) {
        PulsepointApp.getRadioManager().updateNotification("Beacon", agencyName, R.mipmap.ic_radio, bitmap);
    }

    /**
     * Opens the panorama screen when a panorama is possible (loaded incident, professional
     * account, full address, active), otherwise the plain map screen; both get the same location
     * and status extras. The panorama id may still be null if the street view check has not
     * answered.
     */
    public void onMapClick() {
        if (selectedIncident != null &&
                ServerSettingsManager.hasProfessionalVRType() &&
                selectedIncident.hasFullAddress() &&
                selectedIncident.isActive()
        ) {
            Intent i = new Intent(this, IncidentStreetViewPanoActivity.class);
            i.putExtra("org.pulsepoint.incident", selectedID);
            i.putExtra("org.pulsepoint.address", selectedAddress);
            i.putExtra("org.pulsepoint.lat", selectedLat);
            i.putExtra("org.pulsepoint.lng", selectedLng);
            i.putExtra(SELECTED_INCIDENT_TYPE, selectedIncidentType);
            i.putExtra(SELECTED_STATUS, headerTxt);
            i.putExtra("org.pulsepoint.panoID", selectedIncidentPanoId);
            i.putExtra("org.pulsepoint.showNavButton", true);
            startActivity(i);
        } else {
            Intent i = new Intent(this, IncidentMapActivity.class);
            i.putExtra("org.pulsepoint.incident", selectedID);
            i.putExtra("org.pulsepoint.address", selectedAddress);
            i.putExtra("org.pulsepoint.lat", selectedLat);
            i.putExtra("org.pulsepoint.lng", selectedLng);
            i.putExtra(SELECTED_INCIDENT_TYPE, selectedIncidentType);
            i.putExtra(SELECTED_STATUS, headerTxt);
            i.putExtra("org.pulsepoint.showNavButton", shouldShowNavigation);
            startActivity(i);
        }
    }

    @Override
    protected boolean onMenuItemPressed(int itemId) {
        // Menu item 1 shares the loaded incident; any other id is reported as not handled so the
        // base class can deal with it.
        if (itemId == 1) {
            shareIncident(selectedIncident);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        // MapView must receive the activity's lifecycle calls; the map is resumed before the base
        // class runs.
        getMapView().onResume();
        super.onResume();

        // Reloading on every resume means returning from another screen shows fresh incident data.
        loadIncidentDetails(selectedID);

        if (getMapView() != null) {
            // The map type is reapplied because the map or satellite setting may have changed on
            // another screen.
            getMapView().getMapAsync(map -> map.setMapType(!PulsepointApp.LocalSettings.isViewAsMap() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL));
        }
    }

    @Override
    public void onPause() {
        if (getMapView() != null) {
            getMapView().onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (getMapView() != null) {
            getMapView().onDestroy();
        }
        super.onDestroy();
    }

    /**
     * Looks the view up on each call rather than keeping it in a field.
     */
    private MapView getMapView() {
        return findViewById(R.id.incident_detail_map);
    }

    /**
     * Sets up a static preview map: every gesture, zoom control and toolbar is off, the camera is
     * centered on the location at zoom 13, and one marker is added with the active or recent icon.
     * The marker is kept in markerOption so a later load can change its icon.
     */
    private void initMapIfNeeded(LatLng loc, boolean isActive, String incidentType) {
        getMapView().getMapAsync(map -> {
            map.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
            map.getUiSettings().setAllGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.setIndoorEnabled(true);
            map.setMapType(!PulsepointApp.LocalSettings.isViewAsMap() ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 13));
            int newIcon = IncidentType.getIcon(
                    IncidentDetailActivity.this,
                    isActive
                            ? IncidentType.IconType.MAP_ACTIVE
                            : IncidentType.IconType.MAP_RECENT,
                    incidentType
            );
            markerOption = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(newIcon))
                    .position(loc);
            map.addMarker(markerOption);
        });
    }

    /**
     * Shows the call type, agency call type, common place and address from extras; any left null
     * are filled later by loadIncidentDetails, which checks these same fields.
     */
    private void initCardDetails() {
        Intent intent = getIntent();
        selectedCallType = intent.getStringExtra(SELECTED_CALL_TYPE_DESCRIPTION);
        selectedAgencyCallType = intent.getStringExtra(SELECTED_AGENCY_CALL_TYPE_DESCRIPTION);
        selectedCommonPlace = intent.getStringExtra(SELECTED_COMMONPLACE);
        selectedAddress = intent.getStringExtra(SELECTED_ADDRESS);

        if (selectedCallType != null) {
            callTypeDescription.setText(selectedCallType);
            callTypeDescription.setVisibility(View.VISIBLE);
        }
        if (selectedAgencyCallType != null) {
            agencyIncidentCallTypeDescription.setText(selectedAgencyCallType);
            agencyIncidentCallTypeDescription.setVisibility(View.VISIBLE);
        }
        if (selectedCommonPlace != null) {
            commonPlaceName.setText(selectedCommonPlace);
            commonPlaceName.setVisibility(View.VISIBLE);
        }
        if (selectedAddress != null) {
            address.setText(selectedAddress);
            address.setVisibility(View.VISIBLE);
            // The tap handler reads selectedAddress when tapped, not when attached.
            address.setOnClickListener(v -> {
                navigateToAddress(selectedAddress);
            });

            address.setLongClickable(true);
            address.setOnLongClickListener(view -> {
                ClipboardManager clipboard = (ClipboardManager) IncidentDetailActivity.this.getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Incident Address", selectedAddress));
                Toast.makeText(IncidentDetailActivity.this, "Copied Incident Address", Toast.LENGTH_SHORT).show();
                return true;
            });
        }
    }

    /**
     * Builds a web link from the agency and incident ids, formats the translated share text with
     * the description, time span, agency short name, address and link, and hands it to the system
     * share sheet as plain text.
     */
    private void shareIncident(Incident incident) {
        String url = MessageFormat.format("https://web.beacon.example/?agencies={0}&incident={1}&tab=3", selectedAgencyID, incident.getIncidentId());
        String msg = PulsepointApp.getTranslatedString(R.string.Respond_IncidentShareText,
                incident.getIncidentTypeDescription(),
                Util.formatPrettyTimeSpan(incident.getCallReceivedTime()),
                selectedAgencyShortName,
                incident.getAddress(),
                url);
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Starts turn-by-turn navigation in Google Maps to the incident's coordinates; when no
     * installed app handles the intent, nothing happens.
     */
    private void navigateToIncident(Incident incident) {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + incident.getLatitude() + "," + incident.getLongitude());
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }

    /**
     * Same as navigateToIncident but navigates to the address after Util.formatNavAddress has
     * formatted it.
     */
    public void navigateToAddress(String incidentAddress) {
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + Util.formatNavAddress(incidentAddress));
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        if (mapIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(mapIntent);
        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh reuses the full reload; loadIncidentDetails stops the spinner in both
        // callbacks.
        loadIncidentDetails(selectedID);
    }

    @Override
    public void onHeaderBackPressed() {
        // back() runs before the base class handles the press, so the radio is restored while this
        // screen is still active.
        back();
        super.onHeaderBackPressed();
    }

    @Override
    public void onBackPressed() {
        back();
        super.onBackPressed();
    }

    /**
     * Restores radio playback after a launch without a logo extra: if nothing was playing at
     * creation, any stream is stopped; if another agency's stream was playing, it is restarted
     * when that agency is known and can play. When the first stream belonged to this agency,
     * nothing changes.
     */
    public void back() {
        if (notLoadedFromApp) {
            if (initialRadioAgencyId == null) {
                if (PulsepointApp.getRadioManager().isPlaying()) {
                    PulsepointApp.getRadioManager().stopRadio();
                    PulsepointApp.getRadioManager().cancelNotification();
                }
            } else {
                if (!initialRadioAgencyId.equals(selectedAgencyID)) {
                    Agency agency = PulsepointApp.getMyAgencyById(initialRadioAgencyId);
                    PulsepointApp.getRadioManager().stopRadio();
                    if (agency != null && agency.canPlayRadio()) {
                        PulsepointApp.getRadioManager().startRadio(
                                agency.getRadioFeedsFirstURL().getUrl(),
                                agency.getAgencyId(),
                                agency.getAgencyName());
                        updateNotification(agency);
                    }
                }
            }
        }
    }

    /**
     * Adapter for a post's horizontal attachment strip: each item loads its attachment image into
     * one ImageView and reports taps by adapter position to a listener set through
     * setClickListener.
     */
    static class IncidentAttachmentAdapter extends RecyclerView.Adapter<IncidentAttachmentAdapter.ViewHolder> {
        public interface ItemClickListener {
            void onItemClick(int position);
        }
        private final List<IncidentPostAttachment> attachments;
        private final LayoutInflater mInflater;
        private final Context context;
        /**
         * Null until setClickListener is called; taps before then are ignored.
         */
        private ItemClickListener mClickListener;

        public IncidentAttachmentAdapter(Context context, List<IncidentPostAttachment> attachments) {
            this.mInflater = LayoutInflater.from(context);
            this.attachments = attachments;
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.list_item_incident_post_image, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            IncidentPostAttachment attachment = attachments.get(position);
            // Images are loaded through the app's shared image loader using a path the attachment
            // builds from the context.
            RestClient.getPulsePointImageLoader(context)
                    .load(attachment.getImagePath(context))
                    .into(holder.img);
        }


        @Override
        public int getItemCount() {
            return attachments.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView img;

            ViewHolder(View itemView) {
                super(itemView);
                img = itemView.findViewById(R.id.incident_attachment_img);
                // The position is read at tap time with getAdapterPosition, so it matches the
                // current binding rather than the position at creation.
                itemView.setOnClickListener(view -> {
                    if (mClickListener != null) {
                        mClickListener.onItemClick(getAdapterPosition());
                    }
                });
            }
        }

        void setClickListener(ItemClickListener itemClickListener) {
            this.mClickListener = itemClickListener;
        }
    }
}
