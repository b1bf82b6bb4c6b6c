/*
 * Hosts the incident list in a pull-to-refresh container and passes user actions on to the host
 * activity through HasIncidentListFragment. onAttach requires the activity to implement that
 * interface. onResume shows the refresh spinner and tells the host the fragment is loaded.
 * loadIncidentItems feeds the adapter and stops the spinner. A swipe asks the host to reload. Taps
 * on incident rows go to the host with the row's top offset, while alert rows open
 * AlertDetailActivity directly.
 */
package mobi.zallenex.ui.views.incidents.list;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.incident.AlertIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.RecentIncident;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.ui.views.incidents.AlertDetailActivity;
import mobi.zallenex.ui.views.incidents.IncidentFragment;

public class IncidentListFragment extends Fragment
        implements IncidentFragment,
            AdapterView.OnItemClickListener,
            SwipeRefreshLayout.OnRefreshListener{

    /**
     * An interface for containing activities to hook into the fragment lifecycle.
     */
    public interface HasIncidentListFragment {
        // called once the fragment has been loaded/created
        void onIncidentListFragmentLoaded();

        // called to reload the incident list
        void reloadIncidents();

        boolean hasAgencySelected();
        Agency getSelectedAgency();

        // called when a single incident item is selected
        void onIncidentListItemSelected(Incident incident, int clickedTop);

        void switchToMap();
    }

    @BindView(R.id.incident_list) ListView incidentListView;
    @BindView(R.id.swipe_container) SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Bound to remind_item_btn; its clicks are handled by showMap.
     */
    @BindView(R.id.remind_item_btn) Button mapButton;

    private IncidentsList incidentList;
    private IncidentListAdapter adapter;

    private HasIncidentListFragment activityListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_home_incident_list, container, false);
        ButterKnife.bind(this, view);

        // The fragment instance survives configuration changes, but the adapter is still rebuilt
        // on each onCreateView.
        setRetainInstance(true);

        adapter = new IncidentListAdapter(this.getActivity());
        incidentListView.setAdapter(adapter);
        incidentListView.setOnItemClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(this);

        // Location permission is checked only when the server settings enable CPR.
        if(ServerSettingsManager.isCPREnabled()) {
            // check location permissions
            PulsepointApp.checkLocationPermission(this.getActivity(), this.getFragmentManager());
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws at attach time if the activity lacks the interface.
        if (!(activity instanceof IncidentListFragment.HasIncidentListFragment)) {
            throw new ClassCastException(activity.toString() + " must implement HasIncidentListFragment");
        }
        this.activityListener = (HasIncidentListFragment) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detaching.
        this.activityListener = null;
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
        // not used
    }

    @Override
    public void loadIncidentItems(Agency agency, IncidentsList incidentsList, boolean userActionSwipe) {
        if(adapter!=null){
            // if Recent Incidents are showing on the map, include recent incidents on the list view
            if(PulsepointApp.LocalSettings.hasMapShowingRecentIncidents()){
                adapter.update(
                        incidentsList.getAlertIncidents(),
                        incidentsList.getActiveIncidents(),
                        incidentsList.getRecentIncidents()
                );
            } else {
                // otherwise do not include Recent Incidents on the list view
                adapter.update(
                        incidentsList.getAlertIncidents(),
                        incidentsList.getActiveIncidents(),
                        new ArrayList<RecentIncident>()
                );
            }
        }
        // Scrolls back to the top only for loads the user did not start with a swipe, so a
        // pull-to-refresh keeps the current scroll position.
        if(incidentListView!=null && !userActionSwipe){
            incidentListView.setSelection(0);
        }
        swipeRefreshLayout.setRefreshing(false);
        incidentList = incidentsList;
    }

    @Override
    public void onRefresh() {
        activityListener.reloadIncidents();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
        // Header and "none" rows match neither check, so tapping them does nothing.
        Object item = adapterView.getItemAtPosition(pos);
        if(item instanceof Incident){
            Incident incident = (Incident)adapterView.getItemAtPosition(pos);
            // The tapped row's top edge in pixels, relative to the list, is passed on with the
            // incident.
            int clickedTop = view.getTop();
            activityListener.onIncidentListItemSelected(incident, clickedTop);
        }else if(item instanceof AlertIncident){
            AlertIncident alert = (AlertIncident)item;
            launchAlertIncident(alert);
        }
    }

    @OnClick(R.id.remind_item_btn)
    public void showMap(){
        activityListener.switchToMap();
    }

    private void launchAlertIncident(AlertIncident alert){
        Intent alertIntent = new Intent(this.getActivity(), AlertDetailActivity.class);
        // The detail screen gets the alert's type description under "title" and its message under
        // "description".
        alertIntent.putExtra("title", alert.getIncidentTypeDescription());
        alertIntent.putExtra("description", alert.getMessage());
        this.startActivity(alertIntent);
    }
}
