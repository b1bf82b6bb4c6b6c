/*
 * Shows an agency's incidents in a pull-to-refresh list, with a radio toggle, a drawer tab and a
 * CPR-only panel. The host activity, cast in onAttach, owns the data and actions. onResume starts
 * the spinner and tells the host the fragment is ready. The host then calls loadAgency and
 * loadIncidentItems, which fill the views and stop the spinner. Taps on incidents, radio toggles
 * and pull-to-refresh are passed back to the host. Alert items instead open a detail activity.
 */
package mobi.zallenex.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import mobi.zallenex.R;
import mobi.zallenex.activities.AlertDetailActivity;
import mobi.zallenex.adapters.IncidentListAdapter;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.incident.AlertIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.widgets.BottomBarDrawerLayout;

public class IncidentListFragment extends Fragment implements IncidentFragment, View.OnTouchListener,
    AdapterView.OnItemClickListener, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private IncidentListAdapter adapter;

    @InjectView(R.id.incident_list)
    ListView incidentListView;
    @InjectView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout swipeRefreshLayout;
    @InjectView(R.id.radio_stitch_center)
    ImageView radioDrawerTab;
    @InjectView(R.id.radio_button)
    ImageView radioButton;
    @InjectView(R.id.home_radio)
    RelativeLayout radioContainer;
    @InjectView(R.id.cpr_only_container)
    LinearLayout cprOnlyContainer;
    @InjectView(R.id.cpr_only_description)
    TextView cprOnlyDescription;
    @InjectView(R.id.cpr_notification_button)
    Button cprNotificationButton;

    private HasIncidentListFragment activityListener;

    /**
     * Read once when the fragment is constructed. onClick changes this same object and then saves
     * it.
     */
    private final Settings settings = SettingManager.get().getSettings();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_home_list, container, false);
        // Must run before the listeners below are set, because it is what assigns the injected
        // view fields.
        ButterKnife.inject(this, rootView);
        adapter = new IncidentListAdapter(getActivity());
        incidentListView.setAdapter(adapter);
        incidentListView.setOnItemClickListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        radioDrawerTab.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // If the host lacks the interface, the error is logged and rethrown, so attaching fails
        // instead of failing later.
        try {
            activityListener = (HasIncidentListFragment) context;
        } catch (ClassCastException e) {
            String msg = context.toString() + " must implement HasIncidentListFragment";
            Crashlytics.log(Log.ERROR, "GeneralLog", msg);
            throw new ClassCastException(msg);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, any host callback here, such as onRefresh or onResume, would throw a
        // NullPointerException.
        activityListener = null;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The spinner stays on until loadIncidentItems turns it off.
        swipeRefreshLayout.setRefreshing(true);
        activityListener.onIncidentListFragmentLoaded();
    }
    @Override
    public void loadAgency(Agency agency) {
        // A null agency is handled like one that cannot play radio: the icon is cleared and taps
        // on the container do nothing.
        if (agency!= null && agency.canPlayRadio()) {
            this.updateRadioIconImage(activityListener.isRadioPlaying());
            radioContainer.setOnClickListener(new RadioToggleListener());
        } else {
            radioButton.setImageDrawable(null);
            radioContainer.setOnClickListener(null);
        }
    }

    @Override
    public void loadIncidentItems(Agency agency, IncidentsList incidentList, boolean maintainScrollPosition) {
        // Unlike loadAgency, agency must not be null here. In CPR-only mode incidentList is not
        // read, so the adapter keeps its previous rows.
        if (agency.isCprOnly()) {
            showCPROnlyMode(agency);
        } else {
            cprOnlyContainer.setVisibility(View.GONE);
            adapter.update(incidentList.getAlertIncidents(), incidentList.getActiveIncidents(), incidentList.getRecentIncidents());
        }
        // With maintainScrollPosition false, the list jumps back to the first row.
        if (incidentListView != null && !maintainScrollPosition) {
            incidentListView.setSelection(0);
        }
        // Ends the spinner, whether onResume or a pull-to-refresh started it.
        swipeRefreshLayout.setRefreshing(false);
    }

    private void showCPROnlyMode(Agency agency) {
        this.cprOnlyDescription.setText(getString(R.string.Respond_Home_CPROnly_Description, agency.getInitial()));
        // The button shows only while the CPR setting is off. onClick turns that setting on, so
        // the next call hides the button.
        if (settings.isCPR()) {
            cprNotificationButton.setVisibility(View.GONE);
        } else {
            cprNotificationButton.setVisibility(View.VISIBLE);
            cprNotificationButton.setOnClickListener(this);
        }
        cprOnlyContainer.setVisibility(View.VISIBLE);
    }

    public void updateRadioIconImage(boolean on) {
        radioButton.setImageResource(on ? R.drawable.home_radioswitch_on : R.drawable.home_radioswitch_off);
    }

    /**
     * Only cprNotificationButton registers this listener, so v is not checked. It hides the
     * button, enables CPR, starts the location service, saves and uploads the settings, then shows
     * the warning.
     */
    @Override
    public void onClick(View v) {
        cprNotificationButton.setVisibility(View.GONE);
        settings.setCPR(true);
        Intent intent = new Intent(getActivity(), LocationUpdateService.class);
        getActivity().startService(intent);
        SettingManager.get().saveAndUploadSettings(settings);
        SettingManager.get().showCPRNotificationWarning(getActivity(), getView());
    }

    private class RadioToggleListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The icon is set to the state after the toggle. For example, if the radio is playing,
            // the icon shows off. The check below still reads the state before toggleRadio runs.
            updateRadioIconImage(!activityListener.isRadioPlaying());
            // Logs an analytics event only when the radio is about to start. The agency id is
            // added only if one is selected.
            if (!activityListener.isRadioPlaying()) {
                CustomEvent radioEvent = new CustomEvent("Started Radio");
                if (activityListener.hasAgencySelected()) {
                    radioEvent.putCustomAttribute("Agency", activityListener.getSelectedAgency().getAgencyId());
                }
                Answers.getInstance().logCustom(radioEvent);
            }
            activityListener.toggleRadio();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View myView, int position, long id) {
        // Rows that are neither Incident nor AlertIncident do nothing when tapped.
        Object item = adapterView.getItemAtPosition(position);
        if (item instanceof Incident) {
            Incident incident = (Incident) adapterView.getItemAtPosition(position);
            // Gives the host the tapped row's top offset within the list.
            int top = myView.getTop();
            activityListener.onIncidentListItemSelected(incident.getIncidentId(), top);
        } else if (item instanceof AlertIncident) {
            launchAlertIncident((AlertIncident)item);
        }
    }

    @Override
    public void onRefresh() {
        activityListener.reloadIncidents();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // All other touch events are consumed without action, so the drawer toggles only when the
        // finger lifts.
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return true;
        }
        // Assumes the host layout has a BottomBarDrawerLayout with this id. The drawer contents
        // are looked up by id as well.
        BottomBarDrawerLayout drawerLayout = (BottomBarDrawerLayout) getActivity().findViewById(R.id.drawerLayout);

        if (drawerLayout.isDrawerOpen()) {
            drawerLayout.closeDrawer();
        } else {
            drawerLayout.openDrawer(getActivity().findViewById(R.id.drawer_view));
        }
        return true;
    }

    /**
     * The alert's type description and message are sent as the "title" and "description" extras,
     * and the screen slides in from the left.
     */
    private void launchAlertIncident(AlertIncident alertItem) {
        Intent intent = new Intent(getActivity(), AlertDetailActivity.class);
        intent.putExtra("title", alertItem.getIncidentTypeDescription(getActivity()));
        intent.putExtra("description", alertItem.getMessage());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
    }

    /**
     * Host callbacks for reading radio and agency state and for sending taps and reload requests.
     * onIncidentListFragmentLoaded should lead to the load calls above.
     */
    public interface HasIncidentListFragment {
        boolean isRadioPlaying();
        void toggleRadio();
        void reloadIncidents();
        Agency getSelectedAgency();
        void onIncidentListItemSelected(String incidentId, int top);
        void onIncidentListFragmentLoaded();
        boolean hasAgencySelected();
    }

}
