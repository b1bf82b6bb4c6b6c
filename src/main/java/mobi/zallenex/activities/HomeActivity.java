/*
 * Hosts the home screen, which shows incidents for one selected agency in home_container as either
 * a list or a map fragment, and drives a radio stream for that agency. On each resume it asks for
 * the last location and then the followed agencies, and onMyAgenciesReady chooses the agency. The
 * choice comes from a notification extra, the saved setting, the location-based roaming agency or
 * the first followed agency, and selectAgency then fetches its incidents over REST. The selected
 * agency and the incident list are the shared state: they are pushed to the current fragment once
 * both exist, and each fragment pulls them through a loaded callback. RadioManager callbacks
 * update the notification and the list's radio icon.
 */
package mobi.zallenex.activities;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import co.mobiwise.library.radio.RadioListener;
import co.mobiwise.library.radio.RadioManager;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.fragments.IncidentFragment;
import mobi.zallenex.fragments.IncidentListFragment;
import mobi.zallenex.fragments.IncidentMapFragment;
import mobi.zallenex.fragments.dialogs.CPRKnowledgeDialogFragment;
import mobi.zallenex.managers.LocationManager;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.managers.ViewManager;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.RoamingAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.utils.Util;
import mobi.zallenex.widgets.HeaderDelegate;

import org.codechimp.apprater.AppRater;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class HomeActivity
        extends BaseActivity
        implements RadioListener, PulsepointApp.GetMyAgenciesCallback, IncidentListFragment.HasIncidentListFragment, IncidentMapFragment.HasIncidentMapFragment {
    /**
     * Every transaction in executeFragment uses this tag, and getCurrentFragment looks it up to
     * find the list or map fragment that is showing.
     */
    private static final String CURRENT_FRAGMENT = "currentFragment";

    public static final String SELECTED_AGENCY_ID = "selectedAgencyId";
    public static final String SELECTED_INCIDENT_ID = "selectedIncidentId";

    /**
     * The manager is registered in onCreate, connected in onResume, and unregistered and
     * disconnected in onDestroy.
     */
    private RadioManager mRadioManager = RadioManager.with(this);

    /**
     * Kept as a field so onDestroy can cancel the same logo request. Both callbacks read
     * getSelectedAgency() when they fire, so the name shown is the current selection's name, which
     * may differ from the agency whose logo was requested.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            updateNotification(getSelectedAgency().getAgencyName(), bitmap);
        }

        // On failure the name-only notification set in onPrepareLoad stays in place.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Place holder image, update with new agency image
            updateNotification(getSelectedAgency().getAgencyName());
        }
    };

    @InjectView(R.id.header_root)
    RelativeLayout headerContainer;

    @InjectView(R.id.layout_header)
    RelativeLayout toolbarContainer;

    @InjectView(R.id.selected_agency_initial)
    TextView agencyInitial;

    @InjectView(R.id.menu_button)
    ToggleButton menu_button;

    /**
     * Comes from ViewManager in onCreate and may be null, which is why the fragment-loaded
     * callbacks check it before setting the lock mode.
     */
    private DrawerLayout drawer;

    private HeaderDelegate headerDelegate;

    /**
     * Null until a fetch succeeds or an empty list is substituted, and reset to null when the
     * no-location view is shown.
     */
    private IncidentsList incidentList;

    /**
     * May hold null or a RoamingAgency with nothing resolved; hasAgencySelected only tests for
     * null.
     */
    private Agency selectedAgency;

    @InjectView(R.id.map_button)
    RelativeLayout mapButton;

    @InjectView(R.id.map_button_circle)
    ImageView pinIconBackground;

    @InjectView(R.id.map_button_icon)
    ImageView pinIcon;

    @InjectView(R.id.selected_agency_short_name)
    TextView agencyShortName;

    @InjectView(R.id.selected_agency_location_icon)
    ImageView locationIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Must run before the injected fields are used in the lines below.
        ButterKnife.inject(this);

        mRadioManager.registerListener(this);
        mRadioManager.setLogging(true);

        // Moves the toolbar to the end of its parent's drawing order so it is drawn over its
        // siblings.
        toolbarContainer.bringToFront();

        drawer = ViewManager.get().attachSliderMenuToButton(this, menu_button);

        headerDelegate = new HeaderDelegate(this, headerContainer, findViewById(R.id.header_dropdown_wrapper));

        // promptCPRKnowledge stores the prompted flag before the dialog is shown.
        if (PulsepointApp.needsToBeCPRPrompted()) promptCPRKnowledge();

        AppRater.setLightTheme();
        AppRater.app_launched(this, 10, 10, 10, 10);
    }

    private void sendIncidentsToFragments() {
        sendIncidentsToFragments(true);
    }

    /**
     * Does nothing until both an agency and a list exist and the tagged fragment is an
     * IncidentFragment. If the data arrives earlier, the fragment pulls it later through its
     * loaded callback.
     */
    private void sendIncidentsToFragments(boolean maintainScrollPosition) {
        if (hasAgencySelected() && hasIncidentList()) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof IncidentFragment) {
                ((IncidentFragment) currentFragment).loadIncidentItems(getSelectedAgency(), getIncidentList(), maintainScrollPosition);
            }
        }
    }

    /**
     * Also requires an incident list, so an agency set before its incidents arrive is not pushed
     * from here; the fragment receives it when it calls back on load.
     */
    private void sendAgencyToFragments() {
        if (hasAgencySelected() && hasIncidentList()) {
            Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof IncidentFragment) {
                ((IncidentFragment) currentFragment).loadAgency(getSelectedAgency());
            }
        }
    }


    /**
     * The list is stored first so a newly added fragment finds it when its loaded callback fires.
     * With no tagged fragment, the container is emptied, which removes the no-location view
     * inflated by showNoAgencySelectedMessage, and a list fragment is added. Otherwise the data is
     * pushed into the fragment that is showing.
     */
    private void loadIncidents(IncidentsList incidents, boolean maintainScrollPosition) {
        setIncidentList(incidents);

        if (!isShowingFragment()) {
            ViewGroup container = (ViewGroup) findViewById(R.id.home_container);
            if (container!=null) {
                container.removeAllViews();
            }
            executeFragment(new IncidentListFragment());
        } else {
            sendIncidentsToFragments(maintainScrollPosition);
        }
    }

    private void getIncidentsFromServer(Agency selectedAgency) {
        getIncidentsFromServer(selectedAgency, true);
    }

    /**
     * A null or CPR-only agency gets an empty IncidentsList instead of a request, so a list
     * fragment is still created.
     */
    private void getIncidentsFromServer(final Agency selectedAgency, final boolean maintainScrollPosition) {
        if (selectedAgency != null && !selectedAgency.isCprOnly()) {
            RestClient.getPulsePointApiClient().getIncidents(selectedAgency.getAgencyId(), new Callback<IncidentsList>() {
                @Override
                public void success(IncidentsList incidentsAPICall, Response response) {
                    // This compares object identity, not id. Example: select A, its request
                    // starts, then select B; when A's response arrives, A != B and it is dropped.
                    if (selectedAgency != getSelectedAgency()) return; //answer for an agency no longer selected
                    loadIncidents(incidentsAPICall, maintainScrollPosition);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed request is only logged, and the previously loaded list stays on
                    // screen.
                    Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());
                }
            });
        } else {
            loadIncidents(new IncidentsList(), maintainScrollPosition);
        }
    }

    /**
     * The first fragment is added without a back-stack entry. Each later fragment replaces it and
     * is pushed onto the back stack, so Back from the map returns to the list. Any exception from
     * commit is swallowed, and the switch then does not happen.
     */
    protected void executeFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        if (!isShowingFragment()) {
            transaction.add(R.id.home_container, fragment, CURRENT_FRAGMENT);
        } else {
            transaction.replace(R.id.home_container, fragment, CURRENT_FRAGMENT);
            transaction.addToBackStack(null);
        }
        try {
            transaction.commit();
        } catch (Exception e) {
            //Commit failures are ignored.
        }
    }

    /**
     * setCancelable(false) stops Back and outside touches from dismissing the dialog.
     */
    private void promptCPRKnowledge() {
        SharedPreferences.Editor editor = PulsepointApp.getPref().edit();
        editor.putBoolean("pref.cpr.prompted.boolean.key", true);
        editor.commit();

        DialogFragment newFragment = new CPRKnowledgeDialogFragment();
        newFragment.setCancelable(false);
        newFragment.show(getFragmentManager(), getResources().getString(R.string.Respond_Settings_CPR_Prompt_Title));
    }

    /**
     * Returns null when the extra is absent. The extra is removed after it is read, so a later
     * onMyAgenciesReady (for example on the next resume) does not force that agency again.
     */
    private String findNotificationAgency() {
        String agencyId = getIntent().getStringExtra(SELECTED_AGENCY_ID); //for return from agency alert notification
        getIntent().removeExtra(SELECTED_AGENCY_ID); //clear since we just captured it
        return agencyId;
    }

    /**
     * For a followed agency, the location icon is hidden and the normal text size is used. For a
     * roaming agency or null, the icon is shown, and the texts are filled only when the roaming
     * agency has resolved one. Otherwise both texts are set to empty strings.
     */
    private void setSelectedAgencyHeader(Agency selectedAgency) {
        String short_name = "";
        String initial = "";

        if (selectedAgency != null && !(selectedAgency instanceof RoamingAgency)) {
            locationIcon.setVisibility(View.GONE);
            short_name = selectedAgency.getShortName().toUpperCase();
            initial = selectedAgency.getInitial();
            agencyInitial.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_agency_text_size));
        } else {
            locationIcon.setVisibility(View.VISIBLE);
            // The cast holds because this branch is reached only for null or a RoamingAgency, and
            // null is tested first.
            if (selectedAgency != null && ((RoamingAgency)selectedAgency).hasAgency()) {
                short_name = selectedAgency.getShortName().toUpperCase();
                initial = selectedAgency.getInitial();
                // Roaming initials longer than five characters get the smaller text size; shorter
                // ones get the normal size.
                if (initial.length() > 5) {
                    agencyInitial.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_agency_text_size_small));
                } else {
                    agencyInitial.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_agency_text_size));
                }
            }
        }

        agencyShortName.setText(short_name);
        agencyInitial.setText(initial);
    }

    /**
     * The agency is reloaded only when something differs: no current agency, no fragment, a
     * different id, or a different class. Example: followed agency X is showing and then roaming
     * resolves to X; the ids match but the classes differ, so X is selected again as roaming.
     */
    public void selectAgency(Agency agency) {
        if (agency == null || (agency instanceof RoamingAgency && !((RoamingAgency) agency).hasAgency())) {
            showNoAgencySelectedMessage(agency);
        } else {
            if (!hasAgencySelected() ||
                    !isShowingFragment() ||
                    !getSelectedAgency().getId().equals(agency.getId()) ||
                    !agency.getClass().equals(getSelectedAgency().getClass())) {
                setSelectedAgency(agency);

                // Passing false resets the scroll position so the new agency's list starts at the
                // top.
                getIncidentsFromServer(agency, false);
                // A playing stream is restarted on the new agency's feed, a stopped one stays
                // stopped, and an agency without radio cancels both the stream and its
                // notification.
                if (agency.canPlayRadio()) {
                    if (mRadioManager.isPlaying()) {
                        stopRadio();
                        playRadio(agency);
                    }
                } else {
                    cancelRadio();
                }
                mapButton.setEnabled(true); //always enable after showing incident_list_no_location
            }
        }
    }

    /**
     * The null or unresolved agency is still stored, so the header shows the location icon with
     * blank texts and the saved setting is updated.
     */
    private void showNoAgencySelectedMessage(Agency agency) {
        setSelectedAgency(agency);

        clearIncidentList();

        if (isShowingFragment()) {
            // commitAllowingStateLoss lets this removal go through even after the activity state
            // has been saved.
            getFragmentManager().beginTransaction().remove(getCurrentFragment()).commitAllowingStateLoss();
        }
        if (!isShowingFragment()) ((ViewGroup) findViewById(R.id.home_container)).removeAllViews();
        // Inflated with attachToRoot true, so the view is added straight into home_container.
        getLayoutInflater().inflate(R.layout.incident_list_no_location, (ViewGroup) findViewById(R.id.home_container), true);

        // selectAgency enables the button again when a real agency is chosen.
        mapButton.setEnabled(false); //disable before showing incident_list_no_location
    }

    private void stopRadio() {
        mRadioManager.stopRadio();
    }

    private void playRadio(Agency agency) {
        mRadioManager.startRadio(agency.getRadioFeedsFirstURL().getUrl());
    }

    /**
     * Uses the single-argument overload, which keeps the scroll position.
     */
    @Override
    public void reloadIncidents() {
        getIncidentsFromServer(getSelectedAgency());
    }

    @Override
    public boolean isRadioPlaying() {
        return mRadioManager.isPlaying();
    }


    /**
     * Does nothing when no agency is selected or the agency has no radio feed.
     */
    @Override
    public void toggleRadio() {
        if (hasAgencySelected() && getSelectedAgency().canPlayRadio()) {
            if (!mRadioManager.isPlaying()) {
                playRadio(getSelectedAgency());
            } else {
                cancelRadio();
            }
        }
    }

    /**
     * Also removes the radio notification, which stopRadio alone does not do.
     */
    public void cancelRadio() {
        stopRadio();
        mRadioManager.cancelNotification();
    }

    @Override
    public void onIncidentListItemSelected(String incidentId, int scrollTop) {
        Fragment mapFragment = new IncidentMapFragment();

        // A null or empty id opens the map with no arguments and no preselected incident.
        if (!Util.isNullOrEmpty(incidentId)) {
            Bundle bundle = new Bundle();
            bundle.putString(SELECTED_INCIDENT_ID, incidentId);
            mapFragment.setArguments(bundle);
        }

        // An IllegalStateException from the event logging or the fragment switch is ignored, and
        // the list stays on screen.
        try {
            Answers.getInstance().logCustom(new CustomEvent("View Map (Incident Select)"));
            executeFragment(mapFragment);
        } catch (IllegalStateException e) {
            //Ignored.
        }
    }

    @Override
    public void onIncidentListFragmentLoaded() {
        // Pulls the data that may have arrived before this fragment existed.
        sendIncidentsToFragments();
        sendAgencyToFragments();

        pinIconBackground.setImageResource(R.drawable.home_circle_button);
        pinIcon.setImageResource(R.drawable.home_circle_button_map_icon);

        if (drawer != null) {
            // Mode 0 is DrawerLayout's unlocked mode, so the menu drawer can be used again on the
            // list.
            drawer.setDrawerLockMode(0);
        }
    }

    @Override
    public void onIncidentMapFragmentLoaded() {
        sendIncidentsToFragments();

        pinIconBackground.setImageResource(R.drawable.home_circle_button_pressed);
        pinIcon.setImageResource(R.drawable.home_circle_button_map_icon_pressed);

        if (drawer != null) {
            // While the map is showing, the drawer stays closed and cannot be swiped open.
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Agency Callback Handler
     */
    @Override
    public void onMyAgenciesReady(List<Agency> agencies) {

        // Order of choice: a notification agency that is among the followed agencies wins and
        // returns early. Otherwise the saved id and roaming flag decide, with different rules
        // depending on whether an agency is already selected.
        String selectedAgencyId = findNotificationAgency();

        if (!Util.isNullOrEmpty(selectedAgencyId)) {  //notified from agency alert, force selected agency so incidents load accordingly
            Agency mySelectedAgency = PulsepointApp.findAgencyByAgencyId(agencies, selectedAgencyId);
            if (mySelectedAgency != null) {
                selectAgency(mySelectedAgency);
                return;
            }
        }

        // Read after the notification check, so the stored setting is used only when no followed
        // agency matches the extra.
        selectedAgencyId = SettingManager.get().getSelectedAgencyId();

        boolean isRoaming = SettingManager.get().isSelectedAgencyRoaming();

        Agency mySelectedAgency = PulsepointApp.findAgencyByAgencyId(agencies, selectedAgencyId);
        RoamingAgency locationAgency = PulsepointApp.getCurrentLocationAgency();

        // With an agency already shown, a matching choice only refreshes the incidents and keeps
        // the scroll position. A changed choice goes through selectAgency, which resets it.
        if (hasAgencySelected()) {  //if we already have a selected agency
            if (isRoaming) {
                // A missing location agency is treated like one with nothing resolved.
                if (locationAgency == null || !locationAgency.hasAgency()) {
                    showNoAgencySelectedMessage(locationAgency);
                } else if (!locationAgency.getAgencyId().equals(getSelectedAgency().getAgencyId())) {
                    selectAgency(locationAgency);
                } else {
                    getIncidentsFromServer(getSelectedAgency(), true);
                }
            } else if (mySelectedAgency == null) {
                showDefaultAgency(agencies);
            } else if (!getSelectedAgency().getAgencyId().equals(selectedAgencyId)) { //the shown agency differs from the saved selection
                if (mySelectedAgency != null) {
                    selectAgency(mySelectedAgency);
                } else {
                    showDefaultAgency(agencies);
                }
            }  else {
                getIncidentsFromServer(getSelectedAgency(), true);
            }
        } else {
            // selectAgency handles a null or unresolved location agency by showing the no-location
            // view.
            if (isRoaming) {
                selectAgency(locationAgency);
            } else if (mySelectedAgency != null) {
                selectAgency(mySelectedAgency);
            } else {
                showDefaultAgency(agencies);
            }
        }

        // Runs on every pass except the early return for a notification agency.
        checkToSeeIfNeedToFollowRoamingAgency(agencies,locationAgency);

    }

    //one-time check: follow the location agency if no agencies are followed yet
    private void checkToSeeIfNeedToFollowRoamingAgency(List<Agency> agencies, RoamingAgency locationAgency) {
        // The flag starts false. It is set once followed agencies exist, or once the resolved
        // location agency has been followed as a clone. If neither holds, it stays false and the
        // check repeats on the next call.
        SharedPreferences pref = PulsepointApp.getPref();
        boolean checkedForAutoFollowNeed = pref.getBoolean("pref.agency.auto.follow.key", false);
        if (!checkedForAutoFollowNeed)  {
            SharedPreferences.Editor editor = pref.edit();

            if (agencies!=null && agencies.size() > 0) {
                editor.putBoolean("pref.agency.auto.follow.key",true).commit();
            } else if (locationAgency!=null && locationAgency.hasAgency()) {
                PulsepointApp.addAgency(Agency.clone(locationAgency));
                editor.putBoolean("pref.agency.auto.follow.key",true).commit();
            }
        }
    }

    /**
     * Fallback order: the resolved location agency, then the first followed agency, then the
     * no-location view.
     */
    private void showDefaultAgency(List<Agency> agencies) {
        RoamingAgency locationAgency = PulsepointApp.getCurrentLocationAgency();

        if (locationAgency != null && locationAgency.hasAgency()) {
            selectAgency(locationAgency);
        } else if (agencies != null && agencies.size() > 0) {
            selectAgency(agencies.get(0));
        } else {
            showNoAgencySelectedMessage(locationAgency);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mRadioManager.connect();

        final HomeActivity activity = this;

        // Agencies are requested after the location lookup on both success and failure, so the
        // location agency can reflect the latest fix. The activity itself is the agencies
        // callback.
        PulsepointApp.getLastLocation(new LocationManager.LocationCallback() {

            @Override
            public void onSuccess(Location loc) {
                PulsepointApp.getMyAgencies(activity);
            }

            @Override
            public void onFailure(String msg) {
                PulsepointApp.getMyAgencies(activity);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the pending logo load keeps the target's callbacks from updating the
        // notification after the activity is gone.
        RestClient.getPulsePointImageLoader(this).cancelRequest(target);
        mRadioManager.unregisterListener(this);
        // An exception from disconnect is logged and swallowed so destruction continues.
        try {
            mRadioManager.disconnect();
        } catch(Exception e) {
            Crashlytics.log(Log.ERROR, "GeneralLog", "No manager to disconnect");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closes the agency dropdown when leaving the screen; it is null only if onCreate has not
        // run.
        if (headerDelegate != null) {
            headerDelegate.hide();
        }
    }

    @Override
    public void onBackPressed() {

        // From the list, Back sends the task to the home screen instead of finishing this
        // activity. From the map, the default handling pops the back stack to the list.
        if (getCurrentFragment() instanceof IncidentListFragment) {

            //Send the user to the home screen
            Intent backtoHome = new Intent(Intent.ACTION_MAIN);
            backtoHome.addCategory(Intent.CATEGORY_HOME);
            backtoHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(backtoHome);
        } else {
            super.onBackPressed();
        }

    }

    @OnClick(R.id.layout_header)
    public void onToolbarClick() {
        headerDelegate.hide();
    }

    @OnClick(R.id.header_dial)
    public void onAgencyDropdownClick() {
        headerDelegate.toggleView();
    }

    @OnClick(R.id.map_button)
    public void toggleView() {
        // The map is pushed onto the back stack by executeFragment; the list is pushed the same
        // way when switching back.
        Fragment currentFragment = getCurrentFragment();

        if (currentFragment == null) {
            Crashlytics.log(Log.ERROR, "GeneralLog", "No list/map fragment exists to toggle");
        } else if (currentFragment instanceof IncidentListFragment) {
            Answers.getInstance().logCustom(new CustomEvent("View Map (Header Icon)"));
            executeFragment(new IncidentMapFragment());
        } else if (currentFragment instanceof IncidentMapFragment) {
            executeFragment(new IncidentListFragment());
        }
    }


    /**
     * Updates the radio icon image to gray/black depending on whether it is playing or not.
     *
     * @param on Whether the radio is on or off.
     */
    public void updateRadioIconImage(boolean on) {
        // Only the list fragment has a radio icon, and only agencies with a radio feed get it
        // updated.
        Fragment currentFragment = getCurrentFragment();
        if (currentFragment instanceof IncidentListFragment) {
            if (getSelectedAgency().canPlayRadio()) {
                ((IncidentListFragment) currentFragment).updateRadioIconImage(on);
            }
        }
    }

    @Override
    public void onRadioLoading() {
    }

    @Override
    public void onRadioConnected() {
    }

    @Override
    public void onRadioStarted() {
        // Uses the agency selected when the stream starts.
        updateNotification(getSelectedAgency());

        // Updating the radio icon in the incident list on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRadioIconImage(true);
            }
        });
    }

    @Override
    public void onRadioStopped() {
        // Updating the radio icon in the incident list on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateRadioIconImage(false);
            }
        });
    }


    /**
     * Updates the radio notification with the agency name and logo.  The PulsePoint icon is
     * shown until the agency logo has loaded.
     *
     * @param agency The agency to get logo and name from to update the notification.
     */
    public void updateNotification(final Agency agency) {

        updateNotification(agency.getAgencyName()); //call first with place holder image, update with new agency image
        final Picasso ImageLoader = RestClient.getPulsePointImageLoader(this);
        final String url = RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110);

        // Posted to the UI thread because the Picasso target updates the notification.
        // onPrepareLoad sets the name first, and onBitmapLoaded adds the logo.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageLoader.load(url)
                        .placeholder(R.drawable.ic_launcher)
                        .into(target);

            }
        });

    }

    /**
     * Updates the radio notification with the agency name.
     *
     * @param agencyName The agency name.
     */
    public void updateNotification(String agencyName) {
        mRadioManager.updateNotification("PulsePoint", agencyName, R.drawable.ic_radio);
    }

    /**
     * Same notification as the name-only overload, with the agency logo added.
     */
    public void updateNotification(String agencyName, Bitmap agencyLogo) {
        mRadioManager.updateNotification("PulsePoint", agencyName, R.drawable.ic_radio, agencyLogo);
    }

    @Override
    public void onMetaDataReceived(String key, String value) {
    }

    @Override
    public void onNotificationTap() {
        // Relaunches this screen with a plain intent when the radio notification is tapped.
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onError() {
    }

    @Override
    public void onRadioNext() {
        // Temporary notification text while the followed agencies are fetched.
        updateNotification("Getting Next Agency...");

        PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {
            @Override
            public void onMyAgenciesReady(List<Agency> agencies) {

                boolean nextAgencyFound = false;
                boolean currentAgencyFound = false;

                // Finds the selected agency, then the next agency after it that has radio,
                // wrapping to the start. Example: [A radio, B none, C radio] with A selected picks
                // C; with C selected, the wrap picks A.
                for (int i = 0; i < agencies.size(); i++) {
                    if (hasAgencySelected() && getSelectedAgency().getAgencyId().equals(agencies.get(i).getAgencyId())) {
                        currentAgencyFound = true;
                        for (int j = i + 1; j < agencies.size(); j++) {
                            if (agencies.get(j).canPlayRadio()) {
                                selectAgency(agencies.get(j));
                                // When the stream is playing, selectAgency has already restarted
                                // it on the new feed; otherwise only the notification and stream
                                // URL are prepared.
                                if (!mRadioManager.isPlaying()) {
                                    updateNotification(agencies.get(j));
                                    mRadioManager.setStreamURL(agencies.get(j).getRadioFeedsFirstURL().getUrl());
                                }
                                nextAgencyFound = true;
                                break;
                            }
                        }

                        if (!nextAgencyFound) { //loop to the beginning
                            // The wrap includes i itself, so a lone radio agency is found again.
                            // selectAgency ignores the unchanged choice, but the notification and
                            // URL are refreshed unless another agency started playing.
                            for (int k = 0; k <= i; k++) {
                                if (agencies.get(k).canPlayRadio()) {
                                    selectAgency(agencies.get(k));
                                    if (mRadioManager.isPlaying() && k != i) { //a different agency was selected and is already playing
                                        return;
                                    } else {
                                        updateNotification(agencies.get(k));
                                        mRadioManager.setStreamURL(agencies.get(k).getRadioFeedsFirstURL().getUrl());
                                        return;
                                    }
                                }
                            }
                        }
                        break;
                    }
                }

                // If the selection is not among the followed agencies, the first agency with radio
                // is chosen. If no followed agency has radio, nothing changes.
                if (!currentAgencyFound) { //selected agency isn't followed, start from the beginning
                    for (Agency agency : agencies) {
                        if (agency.canPlayRadio()) {
                            selectAgency(agency);
                            if (!mRadioManager.isPlaying()) {
                                updateNotification(agency);
                                mRadioManager.setStreamURL(agency.getRadioFeedsFirstURL().getUrl());
                            }
                            return;
                        }
                    }
                }
            }
        });
    }

    private Fragment getCurrentFragment() {
        // Returns null when no list or map fragment has been committed yet, which
        // isShowingFragment relies on.
        return getFragmentManager().findFragmentByTag(CURRENT_FRAGMENT);
    }

    private boolean isShowingFragment() {
        return getCurrentFragment() != null;
    }

    /**
     * Stores the agency, updates the header, and saves it through SettingManager even when it is
     * null. It is pushed to fragments only when it is a real or resolved agency.
     */
    private void setSelectedAgency(Agency agency) {
        selectedAgency = agency;
        setSelectedAgencyHeader(agency);
        SettingManager.get().setSelectedAgencyId(agency);

        if (agency != null && (!(agency instanceof RoamingAgency) || ((RoamingAgency)agency).hasAgency())) {
            sendAgencyToFragments();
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
        setIncidentList(null);
    }

    private IncidentsList getIncidentList() {
        return incidentList;
    }

    private boolean hasIncidentList() {
        return getIncidentList() != null;
    }
}
