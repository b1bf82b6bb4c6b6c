/*
 * Controls the agency drop-down in the home screen header. show fetches the user's agencies
 * through a callback, resolves the selected and current-location agencies, rebuilds the adapter's
 * rows and only then makes the wrapper visible. hide, a touch outside the list and every row click
 * set it to GONE. Row clicks either switch the activity's agency or open the agency profile or
 * agency search screen. The wrapper's visibility is the only open/closed state.
 */
package mobi.zallenex.widgets;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.activities.HomeActivity;
import mobi.zallenex.activities.agency.AgencyInfoActivity;
import mobi.zallenex.activities.agency.AgencySearchActivity;
import mobi.zallenex.adapters.HeaderAgencyListAdapter;
import mobi.zallenex.adapters.HeaderAgencyListAdapter.HeaderAddAgencyItem;
import mobi.zallenex.adapters.HeaderAgencyListAdapter.HeaderAgencyItem;
import mobi.zallenex.adapters.HeaderAgencyListAdapter.HeaderAgencyProfileItem;
import mobi.zallenex.adapters.HeaderAgencyListAdapter.HeaderLocationAgencyItem;
import mobi.zallenex.adapters.HeaderAgencyListAdapter.HeaderNoAgencyProfileItem;
import mobi.zallenex.adapters.HeaderAgencyListAdapter.IHeaderMenuItem;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.RoamingAgency;
import mobi.zallenex.utils.Util;

public class HeaderDelegate {

    private HomeActivity homeActivity;
    private HeaderAgencyListAdapter adapter;

    private ViewGroup rootView;
    private View dropdownWrapper;

    public HeaderDelegate(HomeActivity homeActivity, ViewGroup rootView, View dropdownWrapper) {
        this.homeActivity = homeActivity;
        this.rootView = rootView;
        this.dropdownWrapper = dropdownWrapper;
        init();
    }

    private void init() {
        // clicking outside of agency list closes the list
        dropdownWrapper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hide();
                // Returning true consumes the touch event.
                return true;
            }
        });

        // for agency list
        adapter = new HeaderAgencyListAdapter(homeActivity);
        ListView agencyListView = (ListView) dropdownWrapper.findViewById(R.id.header_agency_list);
        agencyListView.setAdapter(adapter);
        agencyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row type picks the action; a HeaderNoAgencyProfileItem or any other type
                // matches no branch and only closes the list.
                IHeaderMenuItem item = adapter.getItem(position);
                if(item instanceof HeaderAgencyItem) {
                    homeActivity.selectAgency(((HeaderAgencyItem) item).getAgency());
                }else if(item instanceof HeaderLocationAgencyItem) {
                    homeActivity.selectAgency(((HeaderLocationAgencyItem) item).getAgency());
                }else if(item instanceof HeaderAgencyProfileItem) {
                    Intent i = new Intent(homeActivity, AgencyInfoActivity.class);
                    // The profile screen gets the agency id under the "id" extra.
                    i.putExtra("id", ((HeaderAgencyProfileItem) item).getAgency().getId());
                    homeActivity.startActivity(i);
                }else if(item instanceof HeaderAddAgencyItem) {
                    // add an agency
                    Intent intent = new Intent(homeActivity, AgencySearchActivity.class);
                    homeActivity.startActivity(intent);
                }
                // Runs for every click, including rows that matched no branch.
                hide();
            }
        });
    }

    public void toggleView() {
        // Because show makes the wrapper visible only inside its callback, a second toggle before
        // that callback runs still sees it hidden and calls show again.
        if (isShown()) {
            hide();
        } else {
            show();
        }
    }

    private void refreshContent(List<Agency> myAgencies, Agency selectedAgency, RoamingAgency currentLocationAgency) {
        // Rows are rebuilt from scratch on each show, in the order: one profile row, the location
        // row, each of the user's agencies, then the add row.
        adapter.clear();

        // A selected agency counts only when the user's agency list is non-empty.
        final boolean hasSelectedAgency = selectedAgency != null && !Util.isNullOrEmpty(myAgencies);
        final boolean hasCurrentLocationAgency = currentLocationAgency != null && currentLocationAgency.hasAgency();

        // Profile row priority is a selected non-roaming agency, then a location agency that has
        // one, then a placeholder. Example: initial "abc" gives "ABC'S " followed by the profile
        // string.
        if(hasSelectedAgency && !(selectedAgency instanceof RoamingAgency)) {
            final String profileTitle = selectedAgency.getInitial().toUpperCase() + "'S " + homeActivity.getString(R.string.Respond_DropDown_Profile);
            adapter.addItem(new HeaderAgencyProfileItem(profileTitle, selectedAgency));
        } else if(hasCurrentLocationAgency) {
            final String profileTitle = currentLocationAgency.getInitial().toUpperCase() + "'S " + homeActivity.getString(R.string.Respond_DropDown_Profile);
            adapter.addItem(new HeaderAgencyProfileItem(profileTitle, currentLocationAgency));
        } else {
            adapter.addItem(new HeaderNoAgencyProfileItem());
        }

        // Current location agency
        adapter.addItem(new HeaderLocationAgencyItem(currentLocationAgency));

        if (myAgencies != null) {
            for (Agency agency : myAgencies) {
                adapter.addItem(new HeaderAgencyItem(agency));
            }
        }

        // The flag passed in is true when no agency counts as selected.
        adapter.addItem(new HeaderAddAgencyItem(homeActivity.getString(R.string.Respond_DropDown_AddAgency), !hasSelectedAgency));
        adapter.notifyDataSetChanged();
    }

    public void show() {
        PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {
            @Override
            public void onMyAgenciesReady(List<Agency> agencies) {
                // The saved selection id is resolved against the freshly fetched list.
                Agency selectedAgency = PulsepointApp.findAgencyByAgencyId(agencies, SettingManager.get().getSelectedAgencyId());
                RoamingAgency currentLocationAgency = PulsepointApp.getCurrentLocationAgency();
                refreshContent(agencies, selectedAgency, currentLocationAgency);
                // Visibility is set only after the rows are rebuilt, so the list opens with the
                // new rows.
                dropdownWrapper.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hide() {
        dropdownWrapper.setVisibility(View.GONE);
    }

    private boolean isShown() {
        // Any state other than VISIBLE, GONE or INVISIBLE, counts as closed.
        return dropdownWrapper.getVisibility() == View.VISIBLE;
    }
}
