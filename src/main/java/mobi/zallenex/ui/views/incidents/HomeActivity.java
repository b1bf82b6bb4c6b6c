/*
 * Drives the main incident screen: it picks which agency to show, fetches that agency's incidents
 * over Retrofit and hands them to whichever incident fragment sits in the home_content container,
 * while also steering a shared radio player and its notification. Agency choice flows from
 * onResume through a location lookup to onMyAgenciesReady, then selectAgency, setSelectedAgency
 * and getIncidentsFromServer, whose callbacks end in loadIncidents. selectedAgency, incidentList
 * and radioState are shared state read by the fragments, the radio callbacks and the header views,
 * and a late server reply is dropped if the selected agency changed in the meantime. The same
 * resume pass also polls for an active CPR incident, which shows a footer banner, or otherwise
 * checks for a survey.
 */
package mobi.zallenex.ui.views.incidents;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import co.mobiwise.library.radio.RadioListener;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.managers.LocationManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.AppSettings;
import mobi.zallenex.models.Survey;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.FeedAgency;
import mobi.zallenex.models.agency.OnDutyFeedAgency;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.verifiedresponder.VRUser;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.CPRIncidentList;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.ui.dialogs.Info_Dialog;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.PulsePointActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.cprmode.ActiveCPRActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.incidents.list.IncidentListFragment;
import mobi.zallenex.ui.views.incidents.map.IncidentMapFragment;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;
import mobi.zallenex.ui.widgets.header.HeaderDelegate;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.FabricEventsTracker;
import mobi.zallenex.utils.Util;

import org.codechimp.apprater.AppRater;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements the radio listener, the agency-list callback and both fragment host interfaces, so
 * the list and map fragments and the radio manager all call back into this one activity.
 */
public class HomeActivity extends BaseActivity implements RadioListener, PulsepointApp.GetMyAgenciesCallback,
        IncidentListFragment.HasIncidentListFragment, IncidentMapFragment.HasIncidentMapFragment {
    /**
     * Intent extra keys; SELECTED_AGENCY_ID is read from the launching intent in
     * findNotificationAgency, written with SELECTED_INCIDENT_ID when opening the detail screen,
     * and used as the argument key for the CPR-only fragment.
     */
    public static final String SELECTED_INCIDENT_ID = "selectedIncidentId";
    public static final String SELECTED_AGENCY_ID = "selectedAgencyId";
    /**
     * Bundle key for whether the radio was playing when instance state was saved.
     */
    private final static String RADIO_STATE = "radioState";
    /**
     * Tag under which executeFragment places every fragment, so getCurrentFragment can find the
     * one on screen with a single lookup.
     */
    public static final String CURRENT_FRAGMENT = "currentFragment";
    ImageView radioButton;
    ImageView verified_responder_icon;
    ImageView locationIcon;
    ImageView activeCPRIcon;
    RelativeLayout headerContainer;
    LinearLayout toolbarContainer;
    RelativeLayout homeContent;
    ConstraintLayout homeContainer;
    TextView agencyShortName;
    TextView verified_header_text;
    LinearLayout activeCPRFooter;
    TextView activeCPRFooterLabel;
    /**
     * Set from saved state in onCreate; selectAgency consumes it once, starting the radio for the
     * first radio-capable agency selected and then clearing it.
     */
    private boolean shouldAutoPlayOnStart = false;
    /**
     * Last computed radio availability; updateRadioIcon writes it and updateRadioIconImage() draws
     * it. Starts as NA, which hides the button.
     */
    private RADIO radioState = RADIO.NA;
    private Agency selectedAgency;
    /**
     * Latest incidents for selectedAgency; null after clearIncidentList, which stops
     * sendIncidentsToFragments and sendAgencyToFragments from pushing anything.
     */
    private IncidentsList incidentList;
    private HeaderDelegate headerDelegate;
    /**
     * Picasso target for the agency logo shown in the radio notification. Picasso keeps only a
     * weak reference to targets, so holding it in a field keeps it alive until the load finishes;
     * onDestroy cancels it.
     */
    private final Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            // For a feed the playing agency can differ from the selected one, so the name comes
            // from the radio manager rather than from the selected agency.
            if (getSelectedAgency() instanceof FeedAgency || getSelectedAgency() instanceof OnDutyFeedAgency) {
                updateNotification(PulsepointApp.getRadioManager().getCurrentAgencyName(), bitmap);
            } else {
                updateNotification(getSelectedAgency().getAgencyName(), bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Before the logo arrives, non-feed agencies get a text-only notification; this
            // mirrors the feed check in updateNotification(Agency).
            if (!(getSelectedAgency() instanceof FeedAgency) && !(getSelectedAgency() instanceof OnDutyFeedAgency)) {
                updateNotification(getSelectedAgency().getAgencyName());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before setContentView so the inflated views pick it up.
        this.setTheme(R.style.BottomNavTheme);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Only a recreated instance can turn auto-play on; a fresh launch leaves it false.
            shouldAutoPlayOnStart = savedInstanceState.getBoolean(RADIO_STATE, false);
        }

        // Paired with unregisterListener in onDestroy; without that the radio manager would keep
        // calling back into a destroyed activity.
        PulsepointApp.getRadioManager().registerListener(this);

        toolbarContainer.bringToFront();

        // Skipped when AppSettingsManager already reports being initialized.
        if (!AppSettingsManager.isInitialized())
            getFeedSettings();
        headerDelegate = new HeaderDelegate(this, headerContainer, findViewById(R.id.header_dropdown_wrapper));

        AppRater.setLightTheme();

        AppRater.app_launched(this, 10, 10, 10, 10);

        // onResume runs this check again, so a newly created activity polls twice.
        checkForActiveCPRIncident();

        BottomNavigationView mBottomNavigationView = findViewById(R.id.bottom_nav);
        // Pins the bar's height to a fixed dimension whenever insets are applied, and returns the
        // insets unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(mBottomNavigationView, (v, insets) -> {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.PulsePoint_NavFooter_Height);
            v.setLayoutParams(params);
            return insets;
        });
        // The VR tab appears only for users with a professional responder type.
        if (!ServerSettingsManager.hasProfessionalVRType()) {
            mBottomNavigationView.getMenu().removeItem(R.id.nav_vr);
        }

        // Each handled tab opens a separate activity with no transition animation.
        mBottomNavigationView.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_agencies:
                    startActivity(new Intent(this, AgencySearchActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_vr:
                    startActivity(new Intent(this, VRHomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_notifications:
                    startActivity(new Intent(this, NotificationsActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_more:
                    startActivity(new Intent(this, MoreActivity.class));
                    overridePendingTransition(0, 0);
                    break;
            }
            // Returning false tells BottomNavigationView not to mark the tapped item as selected,
            // so the highlighted tab does not move to the screen that was opened.
            return false;
        });
    }

    /**
     * Fetches app settings for this device and hands them to AppSettingsManager. For professional
     * responders a second request first adds on-duty state and unit groups; if that second request
     * fails, settings are still stored without them.
     */
    private void getFeedSettings() {
        final Activity activity = this;
        RestClient.getPulsePointApiClient().getAppSettings(DeviceID.getDeviceID().toString(), new Callback<AppSettings>() {
            @Override
            public void success(AppSettings appSettings, Response response) {
                // A null body is ignored, leaving AppSettingsManager uninitialized so the next
                // onCreate asks again.
                if (appSettings != null) {
                    if (ServerSettingsManager.hasProfessionalVRType()) {
                        // get on-duty subscription info based on pro responder type
                        RestClient.getPulsePointApiClient().getUnitGroupSubscriptions(DeviceID.getDeviceID().toString(), new Callback<VRUser>() {
                            @Override
                            public void success(VRUser vrUser, Response response) {
                                AppSettingsManager.initAppSettings(appSettings, vrUser.isOnDuty(), vrUser.getGroups());
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                AppSettingsManager.initAppSettings(appSettings);
                            }
                        });
                    } else {
                        AppSettingsManager.initAppSettings(appSettings);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A 400 reply calls uploadAppSettings instead of warning; any other failure,
                // including one with no response at all, shows the no-network dialog.
                if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                    AppSettingsManager.uploadAppSettings();
                } else {
                    PulsePointDialogs.showNoNetworkMessage((PulsePointActivity) activity);
                }
            }
        });
    }

    /**
     * Keeps the list's scroll position by default, as the fragment-loaded callbacks need.
     */
    private void sendIncidentsToFragments() {
        sendIncidentsToFragments(true);
    }

    private void sendIncidentsToFragments(boolean maintainScrollPosition) {
        // Does nothing until both an agency and a list exist and the visible fragment is an
        // IncidentFragment; since the list is stored in the field, the fragment-loaded callbacks
        // resend it later.
        if (hasAgencySelected() && hasIncidentList()) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof IncidentFragment) {
                ((IncidentFragment) currentFragment).loadIncidentItems(getSelectedAgency(), getIncidentList(), maintainScrollPosition);
            }
        }
    }

    private void sendAgencyToFragments() {
        // Header icons are refreshed even when no fragment can receive the agency yet.
        updateRadioIcon();
        updateVerifiedHeader();

        // Also requires an incident list, so a freshly selected agency reaches the fragment only
        // after its incidents are stored.
        if (hasAgencySelected() && hasIncidentList()) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof IncidentFragment) {
                ((IncidentFragment) currentFragment).loadAgency(getSelectedAgency());
            }
        }
    }

    /**
     * Stores the list first so a newly created list fragment can receive it when it reports
     * loaded. If the container is empty or holds a non-incident fragment, a list fragment replaces
     * it instead of being fed directly.
     */
    private void loadIncidents(IncidentsList incidentsList, boolean maintainScrollPosition) {
        setIncidentList(incidentsList);
        if (isNotShowingAgencyFragment()) {
            executeFragment(new IncidentListFragment());
        } else {
            sendIncidentsToFragments(maintainScrollPosition);
        }
    }

    /**
     * Keeps scroll position by default; selectAgency passes false when switching agency.
     */
    private void getIncidentsFromServer(Agency agency) {
        getIncidentsFromServer(agency, true);
    }

    /**
     * Chooses the source in a fixed order: no agency gives an empty list, a CPR-only agency shows
     * its message without a request, a professional user's on-duty feed uses the on-duty endpoint,
     * users with verified agencies use the VR endpoint, and everyone else the public one. Failed
     * requests are ignored, leaving the previous list on screen.
     */
    private void getIncidentsFromServer(Agency agency, boolean maintainScrollPosition) {
        if (agency == null) {
            // Even an empty list installs a list fragment through loadIncidents when none is
            // showing.
            loadIncidents(new IncidentsList(), maintainScrollPosition);
        } else if (agency.isCprOnly()) {
            showCPROnlyAgencyMessage(agency);
        } else if (ServerSettingsManager.hasProfessionalVRType() && agency instanceof OnDutyFeedAgency) {
            RestClient.getPulsePointApiClient().getVROnDutyIncidents(DeviceID.getDeviceID().toString(), new Callback<IncidentsList>() {
                @Override
                public void success(IncidentsList incidentsList, Response response) {
                    // Drops stale replies: if the user picked agency B while agency A's request
                    // was in flight, A's list would otherwise overwrite B's. The check is by
                    // reference, so reselecting an equal but new object also discards the reply.
                    if (agency != getSelectedAgency()) return;
                    loadIncidents(incidentsList, maintainScrollPosition);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else if (ServerSettingsManager.hasVerifiedAgencies()) {
            RestClient.getPulsePointApiClient().getVRIncidents(agency.getAgencyId(), DeviceID.getDeviceID().toString(), new Callback<IncidentsList>() {
                @Override
                public void success(IncidentsList incidentsList, Response response) {
                    // Same stale-reply guard as the on-duty branch.
                    if (agency != getSelectedAgency()) return;
                    loadIncidents(incidentsList, maintainScrollPosition);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            RestClient.getPulsePointApiClient().getIncidents(agency.getAgencyId(), new Callback<IncidentsList>() {
                @Override
                public void success(IncidentsList incidentsList, Response response2) {
                    // Same stale-reply guard as the other branches.
                    if (agency != getSelectedAgency()) return;
                    loadIncidents(incidentsList, maintainScrollPosition);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * The first fragment is added without a back-stack entry; each later one replaces it and is
     * pushed on the back stack, so Back returns to the previous fragment, which onBackPressed
     * relies on for the map view.
     */
    protected void executeFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isNotShowingFragment()) {
            ft.add(R.id.home_content, fragment, CURRENT_FRAGMENT);
        } else {
            ft.replace(R.id.home_content, fragment, CURRENT_FRAGMENT);
            ft.addToBackStack(null);
        }
        // A commit that throws, for example after the activity has saved its state, is ignored and
        // leaves the current fragment in place.
        try {
            ft.commit();
        } catch (Exception ignored) {
        }
    }

    private String findNotificationAgency() {
        // find any agency id coming from notification
        String notificationAgencyId = getIntent().getStringExtra(SELECTED_AGENCY_ID);
        // Removing the extra makes it one-shot: onMyAgenciesReady runs after every resume, and
        // without this the notification's agency would be forced again each time.
        getIntent().removeExtra(SELECTED_AGENCY_ID);
        return notificationAgencyId;
    }

    private void setSelectedAgencyHeader(Agency agency) {
        // The location icon shows when there is no agency, or when a roaming agency is selected
        // while roaming is showing; a plain agency hides it, and so does a RoamingAgency while
        // roaming showing is off.
        if (agency != null && (!(agency instanceof RoamingAgency) || !PulsepointApp.LocalSettings.hasRoamingAgencyShowing())) {
            locationIcon.setVisibility(View.GONE);
        } else {
            locationIcon.setVisibility(View.VISIBLE);
        }
        String selectedAgencyName;
        if (agency != null) {
            // A roaming entry with no agency nearby shows a no-nearby-agency message when roaming
            // is showing, otherwise a no-agencies text.
            if (hasNoRoamingAgency(agency)) {
                if (PulsepointApp.LocalSettings.hasRoamingAgencyShowing())
                    selectedAgencyName = PulsepointApp.getTranslatedString(R.string.Respond_Error_NoNearbyAgency);
                else
                    selectedAgencyName = "No Agencies Followed";
            } else if (agency instanceof RoamingAgency && ((RoamingAgency) agency).hasMultipleAgencies()) {
                // A roaming entry covering several agencies gets a fixed label rather than one
                // agency's short name.
                selectedAgencyName = "Roaming Feed";
            } else if (agency instanceof FeedAgency) {
                selectedAgencyName = PulsepointApp.getTranslatedString(R.string.Respond_MyFeed);
            } else if (agency instanceof OnDutyFeedAgency) {
                selectedAgencyName = PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_OnDuty);
            } else {
                selectedAgencyName = agency.getShortName();
            }
        } else {
            // With no agency the label is blanked instead of keeping the previous name.
            selectedAgencyName = "";
        }
        agencyShortName.setText(selectedAgencyName);
    }

    /**
     * Decides between a message screen, a no-op and a full switch. A switch first adjusts the
     * radio, then stores the agency and fetches its incidents without keeping scroll position.
     */
    public void selectAgency(Agency agency) {
        if (agency == null || hasNoRoamingAgency(agency)) {
            showNoAgencySelectedMessage(agency);
        } else if (agency instanceof FeedAgency && AppSettingsManager.getMyFeedAgencyIDs().isEmpty()) {
            showNoAgencyFeedConfiguredMessage(agency);
        } else if (hasAgencySelected() && !isNotShowingAgencyFragment() && getSelectedAgency().getId().equals(agency.getId())
                && !(getSelectedAgency() instanceof FeedAgency) && !(getSelectedAgency() instanceof OnDutyFeedAgency) && agency.getClass().equals(getSelectedAgency().getClass())) {
            // do nothing
        } else {
            // Switching to My Feed keeps a playing stream only if its agency belongs to the feed;
            // a stream from an agency outside the feed, or one with no current agency id, is
            // cancelled.
            if (agency instanceof FeedAgency && isRadioPlaying()) {
                if (PulsepointApp.getRadioManager().getCurrentAgencyId() == null || !AppSettingsManager.hasAgencyInFeed(PulsepointApp.getRadioManager().getCurrentAgencyId())) {
                    cancelRadio();
                }
            } else if (agency instanceof OnDutyFeedAgency && isRadioPlaying()) {
                if (PulsepointApp.getRadioManager().getCurrentAgencyId() == null || !AppSettingsManager.hasAgencyOnDuty(PulsepointApp.getRadioManager().getCurrentAgencyId())) {
                    cancelRadio();
                }
            } else if (agency.canPlayRadio()) {
                if (isRadioPlaying()) {
                    stopRadio();
                    playRadio(agency);
                } else if (shouldAutoPlayOnStart) {
                    shouldAutoPlayOnStart = false;
                    playRadio(agency);
                }
            } else {
                // Agencies without radio cancel any stream together with its notification.
                cancelRadio();
            }
            setSelectedAgency(agency);
            getIncidentsFromServer(agency, false);
        }
    }

    /**
     * Each message screen follows one pattern: store the agency for the header, drop the old list
     * so no stale incidents are pushed, then show the message fragment.
     */
    private void showNoAgencySelectedMessage(Agency agency) {
        setSelectedAgency(agency);
        clearIncidentList();
        executeFragment(new NoRoamingAgencyFragment());
    }

    private void showNoAgencyFeedConfiguredMessage(Agency agency) {
        setSelectedAgency(agency);
        clearIncidentList();
        executeFragment(new NoAgencyFeedFragment());
    }

    private void showCPROnlyAgencyMessage(Agency agency) {
        setSelectedAgency(agency);
        clearIncidentList();
        Fragment CPROnlyAgencyFragment = new CPROnlyAgencyFragment();
        Bundle bundle = new Bundle();
        // The CPR-only fragment gets the agency id through its arguments.
        bundle.putString(SELECTED_AGENCY_ID, agency.getAgencyId());
        CPROnlyAgencyFragment.setArguments(bundle);
        executeFragment(CPROnlyAgencyFragment);
    }

    /**
     * Stops playback only; cancelRadio also removes the notification.
     */
    private void stopRadio() {
        PulsepointApp.getRadioManager().stopRadio();
    }

    private void playRadio(Agency agency) {
        // Does nothing for agencies without radio, and always uses the first configured radio feed
        // URL.
        if (agency.canPlayRadio()) {
            PulsepointApp.getRadioManager().startRadio(agency.getRadioFeedsFirstURL().getUrl(), agency.getAgencyId(), agency.getAgencyName());
        }
    }

    /**
     * Called by the incident fragments to refresh; keeps the scroll position.
     */
    @Override
    public void reloadIncidents() {
        // Call to get list
        getIncidentsFromServer(getSelectedAgency());
    }

    /**
     * Map and list replace each other through executeFragment, each swap adding a back-stack
     * entry.
     */
    @Override
    public void switchToMap() {
        // Call to show map
        executeFragment(new IncidentMapFragment());
    }

    @Override
    public void switchToList() {
        // Call to show list
        executeFragment(new IncidentListFragment());
    }

    public boolean isRadioPlaying() {
        return PulsepointApp.getRadioManager().isPlaying();
    }

    /**
     * Acts only when an agency is selected and it can play radio or is a feed. The icon is flipped
     * before the call, from the state as it was, and the radio callbacks later recompute it; for
     * example while playing the icon turns OFF, then cancelRadio runs.
     */
    public void toggleRadio() {
        if (hasAgencySelected() && (getSelectedAgency().canPlayRadio() || getSelectedAgency() instanceof FeedAgency || getSelectedAgency() instanceof OnDutyFeedAgency)) {
            updateRadioIconImage(isRadioPlaying() ? RADIO.OFF : RADIO.ON);
            if (!isRadioPlaying()) {
                playRadio(getSelectedAgency());
            } else {
                cancelRadio();
            }
        }
    }

    /**
     * Stops playback and removes the radio notification.
     */
    public void cancelRadio() {
        stopRadio();
        PulsepointApp.getRadioManager().cancelNotification();
    }

    @Override
    public void onIncidentListItemSelected(Incident incident, int incidentPosition) {
        // When viewing a feed while the radio plays another agency, opening an incident switches
        // the radio to that incident's agency. For example a stream on agency A and an incident
        // from B stops A and, if B has radio, plays B and updates the notification; if B has no
        // radio, A stays stopped.
        if ((getSelectedAgency() instanceof FeedAgency || getSelectedAgency() instanceof OnDutyFeedAgency) && incident.getAgency() != null && PulsepointApp.getRadioManager().isPlaying() && (PulsepointApp.getRadioManager().getCurrentAgencyId() == null || !PulsepointApp.getRadioManager().getCurrentAgencyId().equals(incident.getAgency().getAgencyId()))) {
            stopRadio();
            if (incident.getAgency().canPlayRadio()) {
                playRadio(incident.getAgency());
                updateNotification(incident.getAgency());
            }
        }

        // The detail screen receives the incident's fields as extras; the agency fields are added
        // only when the incident carries an agency.
        Intent intent = new Intent(this, IncidentDetailActivity.class);
        intent.putExtra(SELECTED_INCIDENT_ID, incident.getIncidentId());
        intent.putExtra(SELECTED_AGENCY_ID, incident.getAgencyId());

        intent.putExtra("selectedCallTypeDescription", incident.getIncidentTypeDescription());
        intent.putExtra("selectedAgencyCallTypeDesc", incident.getAgencyIncidentCallTypeDescription());
        intent.putExtra("selectedCommonPlace", incident.getCommonPlaceName());
        intent.putExtra("selectedAddress", incident.getAddress());
        intent.putExtra("selectedLat", incident.getLatitude());
        intent.putExtra("selectedLng", incident.getLongitude());
        intent.putExtra("selectedIncidentType", incident.getIncidentType());
        // Status is passed as translated text rather than as a flag.
        intent.putExtra("selectedStatus", PulsepointApp.getTranslatedString(incident.isActive() ? R.string.Respond_Active : R.string.Respond_Closed));
        if (incident.getAgency() != null) {
            intent.putExtra("selectedAgencyName", incident.getAgency().getAgencyName());
            intent.putExtra("selectedAgencyLogo", incident.getAgency().getAgencyLogo());
            intent.putExtra("selectedAgencyShortName", incident.getAgency().getShortName());
        }
        startActivity(intent);
    }

    @Override
    public void onIncidentListFragmentLoaded() {
        // When the list fragment reports ready it receives the stored list and agency;
        // professional responders also get a fresh fetch each time.
        sendIncidentsToFragments();
        if (ServerSettingsManager.hasProfessionalVRType()) {
            getIncidentsFromServer(getSelectedAgency());
        }
        sendAgencyToFragments();
    }

    @Override
    public void onIncidentMapFragmentLoaded() {
        sendIncidentsToFragments();
    }

    /**
     * Chooses the agency to show once the agency list arrives; a null list is treated as a network
     * failure. Preference goes to an agency named by the launching notification, then the last
     * saved selection (roaming, feed, on-duty or a specific agency), then showDefaultAgency.
     */
    @Override
    public void onMyAgenciesReady(List<Agency> agencyList) {
        if (agencyList == null) {
            PulsePointDialogs.showNoNetworkMessage(this);
        } else {
            String notificationAgencyId = findNotificationAgency();
            // If the notification's agency is not in the list, selection falls back to the saved
            // choice.
            if (!Util.isNullOrEmpty(notificationAgencyId)) {
                Agency selectAgency = PulsepointApp.findAgencyByAgencyId(agencyList, notificationAgencyId);
                if (selectAgency != null) {
                    selectAgency(selectAgency);
                    return;
                }
            }

            String lastSelectedAgency = PulsepointApp.LocalSettings.getSelectedAgencyId();
            boolean lastSelectedAgencyIsRoaming = PulsepointApp.LocalSettings.isSelectedAgencyRoaming();
            // A saved feed or on-duty choice counts only while that mode is still enabled, or
            // while settings are not yet initialized.
            boolean lastSelectedAgencyIsFeed = PulsepointApp.LocalSettings.isSelectedAgencyFeed() && (AppSettingsManager.isMyFeedEnabled() || !AppSettingsManager.isInitialized());
            boolean lastSelectedAgencyIsOnDuty = PulsepointApp.LocalSettings.isSelectedAgencyOnDuty() && (AppSettingsManager.isOnDuty() || !AppSettingsManager.isInitialized());
            // The saved specific agency matched against the current list; null if it is no longer
            // followed.
            Agency matchGPSLatLngAgency = PulsepointApp.findAgencyByAgencyId(agencyList, lastSelectedAgency);
            RoamingAgency currentLocationAgency = PulsepointApp.getCurrentLocationAgency();

            // With an agency already selected, for example when resuming, the current selection is
            // refreshed or corrected rather than chosen from scratch.
            if (hasAgencySelected()) {
                if (lastSelectedAgencyIsRoaming) {
                    if (PulsepointApp.LocalSettings.hasRoamingAgencyShowing()) {
                        // Roaming follows the device location: no location agency, or one without
                        // agencies, gives the no-agency message; a changed location agency is
                        // selected; an unchanged one is only refetched.
                        if (currentLocationAgency == null)
                            showNoAgencySelectedMessage(new RoamingAgency());
                        else if (!currentLocationAgency.hasAgency())
                            showNoAgencySelectedMessage(currentLocationAgency);
                        else if (!currentLocationAgency.getAgencyId().equals(getSelectedAgency().getAgencyId()))
                            selectAgency(currentLocationAgency);
                        else
                            getIncidentsFromServer(getSelectedAgency(), true);
                    } else
                        showDefaultAgency(agencyList);
                } else if (lastSelectedAgencyIsFeed) {
                    // An emptied feed shows the setup message; otherwise the feed is refetched.
                    if (AppSettingsManager.getMyFeedAgencyIDs().isEmpty())
                        showNoAgencyFeedConfiguredMessage(getSelectedAgency());
                    else
                        getIncidentsFromServer(getSelectedAgency(), true);
                } else if (lastSelectedAgencyIsOnDuty) {
                    getIncidentsFromServer(getSelectedAgency(), true);
                } else {
                    // For a specific agency: if it was unfollowed, fall back to the default; if it
                    // is still selected, refetch; if a feed is showing and contains it, reselect
                    // the feed; otherwise switch to the saved agency.
                    if (matchGPSLatLngAgency == null) {
                        showDefaultAgency(agencyList);
                    } else if (!Util.isNullOrEmpty(getSelectedAgency().getAgencyId()) && getSelectedAgency().getAgencyId().equals(lastSelectedAgency)) {
                        getIncidentsFromServer(getSelectedAgency(), true);
                    } else if (getSelectedAgency() instanceof FeedAgency && AppSettingsManager.hasAgencyInFeed(lastSelectedAgency)) {
                        selectAgency(getSelectedAgency());
                    } else {
                        selectAgency(matchGPSLatLngAgency);
                    }
                }
            } else {
                // Nothing selected yet, as on first start, so the saved mode is applied directly;
                // selectAgency turns a null location agency into the no-agency message.
                if (lastSelectedAgencyIsRoaming) {
                    selectAgency(currentLocationAgency);
                } else if (lastSelectedAgencyIsFeed) {
                    selectAgency(new FeedAgency());
                } else if (lastSelectedAgencyIsOnDuty) {
                    selectAgency(new OnDutyFeedAgency());
                } else if (matchGPSLatLngAgency != null) {
                    selectAgency(matchGPSLatLngAgency);
                } else {
                    showDefaultAgency(agencyList);
                }
            }
        }
    }

    /**
     * Fallback order: the location agency if it has agencies, then the first followed agency, then
     * the no-agency message. For example with no location match and followed agencies [A, B], A is
     * shown.
     */
    private void showDefaultAgency(List<Agency> agencyList) {
        RoamingAgency currentLocationAgency = PulsepointApp.getCurrentLocationAgency();
        if (currentLocationAgency != null && currentLocationAgency.hasAgency())
            selectAgency(currentLocationAgency);
        else if (agencyList != null && !agencyList.isEmpty())
            selectAgency(agencyList.get(0));
        else
            showNoAgencySelectedMessage(currentLocationAgency);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polled on every resume, so a CPR incident that started while away shows its banner on
        // return.
        checkForActiveCPRIncident();
        // Analytics logging
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Logs one screen-view event per resume, tagged landscape for 90 or 270 degree rotation
        // and portrait otherwise.
        if (PulsepointApp.getFirebaseAnalytics() != null) {
            Bundle params = new Bundle();
            if (display.getRotation() == Surface.ROTATION_90 || display.getRotation() == Surface.ROTATION_270) {
                params.putString("screen_orientation", "landscape");
            } else {
                params.putString("screen_orientation", "portrait");
            }
            PulsepointApp.getFirebaseAnalytics().logEvent("incident_list_viewed", params);
        }

        // With location granted, agencies are requested after the last-location lookup whether it
        // succeeds or fails. If a rationale should be shown, permission is requested and agencies
        // are not requested here; otherwise agencies are requested without a location lookup.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            PulsepointApp.getLastLocation(this, new LocationManager.LocationCallback() {
                @Override
                public void onSuccess(Location location) {
                    PulsepointApp.getMyAgencies(HomeActivity.this);
                }

                @Override
                public void onFailure(Location location, String error) {
                    PulsepointApp.getMyAgencies(HomeActivity.this);
                }
            });
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // Uses request code 1, which onRequestPermissionsResult does not handle.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // No explanation needed
            PulsepointApp.getMyAgencies(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any pending logo load so Picasso does not deliver into this activity's target
        // after it is gone, then detaches from the radio manager.
        Picasso imageLoader = RestClient.getPulsePointImageLoader(this);
        imageLoader.cancelRequest(target);
        PulsepointApp.getRadioManager().unregisterListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 505. On API levels above 28, if background location is still
        // not granted and CPR is enabled, instructions for allowing location all the time are
        // shown.
        if (requestCode == 505) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    if (ServerSettingsManager.isCPREnabled()) {
                        PulsePointDialogs.showInstructionalAllowAlwaysLocation(this, getSupportFragmentManager());
                    }
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the header dropdown so it is not left open when the user comes back.
        if (headerDelegate != null) {
            headerDelegate.hide();
        }
    }

    @Override
    public void onBackPressed() {
        // On a list or message screen Back sends the user to the launcher instead of finishing,
        // leaving this activity in place; on the map it pops the back stack to the previous
        // fragment.
        if (getCurrentFragment() instanceof IncidentListFragment || getCurrentFragment() instanceof NoRoamingAgencyFragment
                || getCurrentFragment() instanceof NoAgencyFeedFragment || getCurrentFragment() instanceof CPROnlyAgencyFragment) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the radio was playing; onCreate reads it back into shouldAutoPlayOnStart.
        outState.putBoolean(RADIO_STATE, isRadioPlaying());
    }

    public void onToolbarClick() {
        headerDelegate.hide();
    }

    public void onAgencyDropdownClick() {
        headerDelegate.toggleView();
    }

    /**
     * True only for a RoamingAgency that found no agency; null and every other type give false.
     */
    private static boolean hasNoRoamingAgency(Agency agency) {
        return agency instanceof RoamingAgency && !((RoamingAgency) agency).hasAgency();
    }

    private void updateVerifiedHeader() {
        // Checks run in order and the first match wins: sandbox with a non-test agency shows the
        // test-environment banner, My Feed hides everything, on-duty shows the professional label
        // and icon, a verified agency shows the community or professional label, and otherwise
        // everything is hidden.
        if (PulsepointApp.LocalSettings.isSandbox() && (this.selectedAgency == null || !this.selectedAgency.isTestAgency())) {
            verified_header_text.setText(PulsepointApp.getTranslatedString(R.string.Respond_TestEnvironment));
            verified_header_text.setVisibility(View.VISIBLE);
            verified_responder_icon.setVisibility(View.GONE);
        } else if (PulsepointApp.LocalSettings.isSelectedAgencyFeed()) {
            verified_header_text.setVisibility(View.GONE);
            verified_responder_icon.setVisibility(View.GONE);
        } else if (PulsepointApp.LocalSettings.isSelectedAgencyOnDuty()) {
            verified_header_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_ProfessionalResponder));
            verified_header_text.setVisibility(View.VISIBLE);
            verified_responder_icon.setVisibility(View.VISIBLE);
        } else if (ServerSettingsManager.isVerifiedForAgency(selectedAgency)) {
            if (ServerSettingsManager.isCommunityVRType(selectedAgency)) {
                verified_header_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_RegisteredCPRResponder));
            } else if (ServerSettingsManager.isProfessionalVRType(selectedAgency)) {
                verified_header_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_ProfessionalResponder));
            }
            verified_header_text.setVisibility(View.VISIBLE);
            verified_responder_icon.setVisibility(View.VISIBLE);
        } else {
            verified_header_text.setVisibility(View.GONE);
            verified_responder_icon.setVisibility(View.GONE);
        }
    }

    /**
     * The state is derived from whether any agency the view covers can play radio. For a feed,
     * radioState is set later by the async callback, which redraws the icon once it is known.
     */
    private void updateRadioIcon() {
        if (hasAgencySelected() && !hasNoRoamingAgency(selectedAgency)) {
            if (selectedAgency instanceof FeedAgency) {
                // The feed's radio state depends on the full agency list, so it is computed in
                // this callback and drawn on the UI thread when it arrives; meanwhile the call at
                // the end of this method draws the previous state.
                PulsepointApp.getMyAgencies(agencyList -> {
                    ArrayList<Agency> myFeedAgencies = AppSettingsManager.getMyFeedAgencies(agencyList);
                    boolean canPlayRadio = false;
                    // Any one radio-capable agency in the feed enables the button.
                    for (Agency feedAgency : myFeedAgencies) {
                        if (feedAgency.canPlayRadio()) {
                            canPlayRadio = true;
                        }
                    }

                    if (canPlayRadio) {
                        if (isRadioPlaying()) {
                            radioState = RADIO.ON;
                        } else {
                            radioState = RADIO.OFF;
                        }
                    } else {
                        radioState = RADIO.DISABLED;
                    }
                    runOnUiThread(this::updateRadioIconImage);
                });
            } else if (selectedAgency instanceof OnDutyFeedAgency) {
                ArrayList<Agency> myOnDutyAgencies = AppSettingsManager.getMyOnDutyAgencies();
                boolean canPlayRadio = false;
                // A null on-duty list counts as no radio and gives DISABLED.
                if (myOnDutyAgencies != null) {
                    for (Agency onDutyAgency : myOnDutyAgencies) {
                        if (onDutyAgency.canPlayRadio()) {
                            canPlayRadio = true;
                        }
                    }
                }
                if (canPlayRadio) {
                    if (isRadioPlaying()) {
                        radioState = RADIO.ON;
                    } else {
                        radioState = RADIO.OFF;
                    }
                } else {
                    radioState = RADIO.DISABLED;
                }
            } else {
                if (selectedAgency.canPlayRadio()) {
                    if (isRadioPlaying()) {
                        radioState = RADIO.ON;
                    } else {
                        radioState = RADIO.OFF;
                    }
                } else {
                    radioState = RADIO.DISABLED;
                }
            }
        } else {
            // No agency, or a roaming entry with no agency, hides the button.
            radioState = RADIO.NA;
        }
        updateRadioIconImage();
    }

    /**
     * Tapping with nothing selected re-requests the agency list. For feeds, on-duty and
     * multi-agency roaming, a playing stream is stopped while a stopped one opens a picker of
     * radio-capable agencies; a single agency just toggles, with a notice when it has no radio.
     */
    public void onRadioClick() {
        if (selectedAgency == null) {
            PulsepointApp.getMyAgencies(this);
        } else if (selectedAgency instanceof FeedAgency || selectedAgency instanceof OnDutyFeedAgency || (selectedAgency instanceof RoamingAgency && ((RoamingAgency) selectedAgency).hasMultipleAgencies())) {
            if (radioState == RADIO.DISABLED) {
                new Info_Dialog(this).show(findViewById(R.id.header_root), PulsepointApp.getTranslatedString(R.string.Respond_Notification_Category_Radio), PulsepointApp.getTranslatedString(R.string.Respond_MyFeed_NoRadioAvailable));
            } else if (isRadioPlaying()) {
                toggleRadio();
            } else {
                // Picker contents come from the feed, the on-duty list or the roaming entry's own
                // list; a null on-duty list opens nothing.
                if (selectedAgency instanceof FeedAgency) {
                    PulsepointApp.getMyAgencies(agencyList -> {
                        showAgencyRadioSelections(AppSettingsManager.getMyFeedAgencies(agencyList));
                    });
                } else if (selectedAgency instanceof OnDutyFeedAgency) {
                    ArrayList<Agency> onDutyAgencies = AppSettingsManager.getMyOnDutyAgencies();
                    if (onDutyAgencies != null)
                        showAgencyRadioSelections(onDutyAgencies);
                } else if (selectedAgency instanceof RoamingAgency) {
                    showAgencyRadioSelections(((RoamingAgency) selectedAgency).getAgencyList());
                }
            }
        } else {
            if (!selectedAgency.canPlayRadio()) {
                new Info_Dialog(this).show(findViewById(R.id.header_root), PulsepointApp.getTranslatedString(R.string.Respond_Notification_Category_Radio), PulsepointApp.getTranslatedString(R.string.Respond_Error_NoRadioAvailable, selectedAgency.getInitial()));
            } else {
                // Only starts are logged, not stops.
                if (!isRadioPlaying() && hasAgencySelected()) {
                    FabricEventsTracker.logStartedRadio(getSelectedAgency().getAgencyId());
                }
                toggleRadio();
            }
        }
    }

    /**
     * Builds one row per radio-capable agency and skips the rest, so a list with none still opens
     * an empty sheet. Tapping a row plays that agency, updates the notification and closes the
     * sheet.
     */
    public void showAgencyRadioSelections(List<Agency> agencies) {
        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(R.layout.fragment_agency_radio);
        LinearLayout radioSelectionContainer = mBottomSheetDialog.findViewById(R.id.radio_select_container);
        for (Agency agency : agencies) {
            if (radioSelectionContainer != null && agency.canPlayRadio()) {
                // Inflated with no parent, so the row layout's root layout params are ignored;
                // addView attaches it afterwards.
                @SuppressLint("InflateParams") View radioSelectionView = getLayoutInflater().inflate(R.layout.list_item_setting_agency_radio, null);
                ((TextView) radioSelectionView.findViewById(R.id.agency_name)).setText(agency.getShortName());
                ((TextView) radioSelectionView.findViewById(R.id.agency_initial)).setText(" (" + agency.getInitial() + ")");
                radioSelectionView.findViewById(R.id.radio_item_wrapper).setOnClickListener(v -> {
                    playRadio(agency);
                    updateNotification(agency);
                    mBottomSheetDialog.dismiss();
                });
                radioSelectionContainer.addView(radioSelectionView);
            }
        }
        mBottomSheetDialog.show();
    }

    public void updateRadioIconImage() {
        updateRadioIconImage(radioState);
    }

    /**
     * Resets visibility and alpha first because DISABLED dims the button and NA hides it; without
     * the reset a later ON or OFF would stay dimmed or hidden. The parameter shadows the field, so
     * toggleRadio can draw a state without storing it.
     */
    private void updateRadioIconImage(RADIO radioState) {
        radioButton.setVisibility(View.VISIBLE);
        radioButton.setAlpha(1f);
        switch (radioState) {
            case ON:
                radioButton.setImageResource(R.drawable.pulsepoint_radio_on_white);
                break;
            case OFF:
                radioButton.setImageResource(R.drawable.pulsepoint_radio_white);
                break;
            case DISABLED:
                radioButton.setAlpha(.75f);
                radioButton.setImageResource(R.drawable.pulsepoint_radio_disabled_white);
                break;
            case NA:
                radioButton.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onRadioConnected() {

    }

    @Override
    public void onRadioStarted() {
        // Feed notifications are set by the code that chose the playing agency, so only single
        // agencies update here.
        if (!(getSelectedAgency() instanceof FeedAgency) && !(getSelectedAgency() instanceof OnDutyFeedAgency)) {
            updateNotification(getSelectedAgency());
        }
        // Radio callbacks may arrive off the main thread, so the icon update is posted to it.
        runOnUiThread(this::updateRadioIcon);
    }


    /**
     * Sets a text-only notification at once for non-feed agencies, then loads the logo into
     * target, whose callbacks repost the notification with the bitmap. The load is started on the
     * UI thread because this is also reached from radio callbacks.
     */
    public void updateNotification(Agency agency) {
        if (!(agency instanceof FeedAgency) && !(agency instanceof OnDutyFeedAgency)) {
            updateNotification(agency.getAgencyName());
        }

        final Picasso imageLoader = RestClient.getPulsePointImageLoader(this);
        final String agencyLogoUrl = RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110);

        runOnUiThread(() -> imageLoader.load(agencyLogoUrl)
                .placeholder(R.mipmap.ic_launcher)
                .into(target));
    }

    public void updateNotification(String agencyName) {
        // Both variants go through the shared radio manager with the same title and icon; the
        // second adds a logo.
        PulsepointApp.getRadioManager().updateNotification("PulsePoint", agencyName, R.mipmap.ic_radio);
    }

    public void updateNotification(String agencyName, Bitmap logo) {
        PulsepointApp.getRadioManager().updateNotification("PulsePoint", agencyName, R.mipmap.ic_radio, logo);
    }

    @Override
    public void onRadioStopped() {
        runOnUiThread(this::updateRadioIcon);
    }

    @Override
    public void onRadioLoading() {

    }

    @Override
    public void onError() {
        runOnUiThread(this::updateRadioIcon);
    }

    public void checkForSurvey() {
        // Shows the native survey dialog over the first child of the content view when the server
        // reports one; failures are ignored. Here it is called from hideFooter, so a survey is
        // offered only when no CPR incident is showing.
        RestClient.getPulsePointApiClient().getSurvey(DeviceID.getDeviceID().toString(), new Callback<Survey>() {
            @Override
            public void success(Survey survey, Response response) {
                if (survey != null && survey.hasNativeSurvey()) {
                    View appContent = ((ViewGroup) HomeActivity.this.findViewById(android.R.id.content)).getChildAt(0);
                    PulsePointDialogs.showAvailableNativeSurveyDialog(HomeActivity.this, appContent, survey);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    public void checkForActiveCPRIncident() {
        RestClient.getPulsePointApiClient().getActiveCprIncidents(DeviceID.getDeviceID().toString(), new Callback<CPRIncidentList>() {
            @Override
            public void success(CPRIncidentList cprIncidentList, Response response) {
                // Only the first active incident is used. Its dialog appears once, because it is
                // recorded as active after showing, while the footer is refreshed on every poll.
                List<CPRIncident> cprIncidents = cprIncidentList.getIncidents();
                if (!Util.isNullOrEmpty(cprIncidents)) {
                    CPRIncident cprIncident = cprIncidents.get(0);
                    if (!PulsepointApp.isActiveCPRIncident(cprIncident)) {
                        PulsePointDialogs.showCPRNeededDialog(HomeActivity.this, homeContainer, cprIncident, "HomeActivity");
                        PulsepointApp.addActiveCPRIncident(cprIncident);
                    }
                    showFooter(cprIncidents.get(0));
                } else {
                    hideFooter();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed poll is treated like no incident: footer hidden, survey checked and
                // stored incidents cleared, so the same incident's dialog appears again on the
                // next successful poll.
                hideFooter();
            }
        });
    }

    /**
     * Label and tap action depend on whether the user already responded: responders go to the
     * active CPR screen, others get the CPR-needed dialog again. The check is repeated at tap
     * time, so a response made after the footer appeared is honored.
     */
    private void showFooter(CPRIncident cprIncident) {
        // Show the responding label to the user, if they are already responding at this incident.
        if (PulsepointApp.hasCPRIncidentResponse(cprIncident.getIncidentId())) {
            activeCPRFooterLabel.setText(getString(R.string.Respond_CPRActivation_RespondingButton_Title));
        } else {
            activeCPRFooterLabel.setText(getString(R.string.Respond_MoreDetails));
        }
        activeCPRIcon.setColorFilter(getResources().getColor(R.color.PulsePoint_White_500));
        activeCPRFooter.setVisibility(View.VISIBLE);
        activeCPRFooter.setOnClickListener(view -> {
            if (PulsepointApp.hasCPRIncidentResponse(cprIncident.getIncidentId())) {
                startActivity(ActiveCPRActivity.createIntent(this, cprIncident));
            } else {
                PulsePointDialogs.showCPRNeededDialog(HomeActivity.this, homeContainer, cprIncident, "BannerClick");
            }
        });
    }

    private void hideFooter() {
        activeCPRFooter.setVisibility(View.GONE);
        // Removes the click listener so the hidden footer no longer holds the old incident.
        activeCPRFooter.setOnClickListener(null);
        checkForSurvey();
        PulsepointApp.clearActiveCPRIncidents();
    }

    @Override
    public void onRadioNext() {
        // Shown while the agency list loads.
        updateNotification("Getting Next Agency...");
        PulsepointApp.getMyAgencies(agencyList -> {
                    // Without a current agency id there is nothing to advance from, so the radio
                    // is cancelled.
                    if (PulsepointApp.getRadioManager() == null || PulsepointApp.getRadioManager().getCurrentAgencyId() == null) {
                        cancelRadio();
                    } else {
                        boolean foundNextAgency = false;
                        boolean foundCurrentAgency = false;
                        // Scans for the agency the radio is playing now, then looks forward in the
                        // list for the next one that can play radio. If none comes after it, the
                        // search wraps around to the start of the list, up to and including the
                        // current agency. A playing agency that is not in the list gives way to the
                        // first one that can play radio.
                        for (int agencyIndex = 0; agencyIndex < agencyList.size(); agencyIndex++) {
                            if (PulsepointApp.getRadioManager().getCurrentAgencyId().equals(agencyList.get(agencyIndex).getAgencyId())) {
                                foundCurrentAgency = true;
                                for (int subIndex = agencyIndex + 1; subIndex < agencyList.size(); subIndex++) {
                                    if (agencyList.get(subIndex).canPlayRadio()) {
                                        foundNextAgency = true;
                                        selectAgency(agencyList.get(subIndex));
                                        // selectAgency already restarts a playing stream for a
                                        // radio-capable agency, so the URL and notification are
                                        // set here only when nothing is playing afterwards.
                                        if (!isRadioPlaying()) {
                                            updateNotification(agencyList.get(subIndex));
                                            PulsepointApp.getRadioManager().setStreamURL(agencyList.get(subIndex).getRadioFeedsFirstURL().getUrl(), agencyList.get(subIndex).getAgencyId());
                                        }
                                        break;
                                    }
                                }
                                if (!foundNextAgency) {
                                    for (int subIndex = 0; agencyIndex >= subIndex; subIndex++) {
                                        if (agencyList.get(subIndex).canPlayRadio()) {
                                            foundNextAgency = true;
                                            selectAgency(agencyList.get(subIndex));
                                            // When the wrap ends on the current agency itself,
                                            // selectAgency may take its do-nothing branch for an
                                            // unchanged selection, so the URL and notification are
                                            // set even while playing. For example in [A, B, C]
                                            // playing B with only B radio-capable, the forward
                                            // search fails and the wrap ends on B.
                                            if (!isRadioPlaying() || subIndex == agencyIndex) {
                                                updateNotification(agencyList.get(subIndex));
                                                PulsepointApp.getRadioManager().setStreamURL(agencyList.get(subIndex).getRadioFeedsFirstURL().getUrl(), agencyList.get(subIndex).getAgencyId());
                                            }
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }
                        // Example: the radio plays X, which is absent from [A, B], and only B has
                        // radio, so B is selected.
                        if (!foundCurrentAgency) {
                            for (Agency agency : agencyList) {
                                if (agency.canPlayRadio()) {
                                    selectAgency(agency);
                                    if (!isRadioPlaying()) {
                                        updateNotification(agency);
                                        PulsepointApp.getRadioManager().setStreamURL(agency.getRadioFeedsFirstURL().getUrl(), agency.getAgencyId());
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
        );
    }

    @Override
    public void onNotificationTap() {
        // Starts this activity from the notification tap with no extra intent flags.
        startActivity(new Intent(this, HomeActivity.class));
    }

    @Override
    public void onMetaDataReceived(String s, String s1) {

    }

    private Fragment getCurrentFragment() {
        // Finds the fragment by the shared tag rather than by container id.
        return getSupportFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
    }

    private boolean isNotShowingFragment() {
        return getCurrentFragment() == null;
    }

    private boolean isNotShowingAgencyFragment() {
        // True when the container is empty or holds anything that is not an IncidentFragment.
        return isNotShowingFragment() || !(getCurrentFragment() instanceof IncidentFragment);
    }

    /**
     * Updates the field, the header label and the saved selection, even for null. For a non-null
     * agency the radio icon and verified header are always refreshed; a no-agency roaming entry or
     * a CPR-only agency skips handing the agency to the fragment.
     */
    private void setSelectedAgency(Agency agency) {
        selectedAgency = agency;
        setSelectedAgencyHeader(selectedAgency);
        PulsepointApp.LocalSettings.setSelectedAgencyId(agency);
        if (agency != null) {
            if (hasNoRoamingAgency(agency) || agency.isCprOnly()) {
                updateRadioIcon();
                updateVerifiedHeader();
            } else {
                sendAgencyToFragments();
            }
        }
    }

    @Override
    public Agency getSelectedAgency() {
        return selectedAgency;
    }

    @Override
    public boolean hasAgencySelected() {
        return getSelectedAgency() != null;
    }

    private void setIncidentList(IncidentsList incidentList) {
        this.incidentList = incidentList;
    }

    private void clearIncidentList() {
        // Null rather than an empty list, so hasIncidentList reports false until a new fetch
        // arrives.
        setIncidentList(null);
    }

    private IncidentsList getIncidentList() {
        return incidentList;
    }

    private boolean hasIncidentList() {
        return getIncidentList() != null;
    }

    /**
     * States drawn by updateRadioIconImage: ON and OFF show the playing and idle icons, DISABLED a
     * dimmed icon for agencies without radio, and NA hides the button.
     */
    private enum RADIO {ON, OFF, DISABLED, NA}
}
