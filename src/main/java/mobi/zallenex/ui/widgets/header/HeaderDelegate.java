/*
 * Drives a drop-down agency picker in the home screen header. show() fetches the user's agencies
 * asynchronously, rebuilds the list through refreshContent, and then slides the panel down into
 * view. hide() slides the panel up and sets the wrapper GONE once that animation ends. Touching
 * outside the list, or tapping any row, closes the panel; agency and feed rows also hand an agency
 * to HomeActivity.selectAgency, and the add row opens AgencySearchActivity. The only open/closed
 * state is the wrapper's visibility, which toggleView reads.
 */
package mobi.zallenex.ui.widgets.header;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.FeedAgency;
import mobi.zallenex.models.agency.OnDutyFeedAgency;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;

/**
 * Class to represent the header delegate for the custom agency picker within our app.
 */
public class HeaderDelegate {
    private final HomeActivity homeActivity;
    private HeaderAgencyListAdapter adapter;
    private final View dropdownWrapper;
    private final View headerContainer;
    private ListView agencyListView;
    /**
     * Pixel height taken from a dimension resource. It serves both as the starting upward offset
     * of the panel and as the fixed panel height once three or more agencies are followed.
     */
    private final int maxHeight;
    /**
     * Used only to look up the arrow view that show and hide rotate.
     */
    private final View rootView;

    public HeaderDelegate(final HomeActivity activity, final ViewGroup rootView, final View view) {
        // Read before init runs, because init uses it to park the panel above its resting
        // position.
        maxHeight = PulsepointApp.getContext().getResources().getDimensionPixelSize(R.dimen.PulsePoint_Header_Dropdown_Height);
        homeActivity = activity;
        dropdownWrapper = view;
        this.rootView = rootView;
        // Looked up inside the wrapper view that was passed in; init needs it to be set before it
        // runs.
        headerContainer = dropdownWrapper.findViewById(R.id.header_dropdown);
        init();
    }

    private void init() {
        // Consumes every touch on the wrapper area and closes the panel. Returning true stops the
        // touch from reaching the views underneath.
        dropdownWrapper.setOnTouchListener((listView, motionEvent) -> {
            hide();
            return true;
        });
        // Starts the panel one full maxHeight above its resting place, so that the first show
        // animates it downward to a translation of zero.
        headerContainer.setY(-maxHeight);
        // set up agency list
        adapter = new HeaderAgencyListAdapter(homeActivity);
        agencyListView = dropdownWrapper.findViewById(R.id.header_agency_list);
        agencyListView.setAdapter(adapter);
        // Chooses the action from the concrete type of the row at the tapped position. Rows that
        // match none of the branches below, such as headers, only close the panel.
        agencyListView.setOnItemClickListener((adapterView, view, i, l) -> {
            HeaderAgencyListAdapter.IHeaderMenuItem item = adapter.getItem(i);

            // Agency Item
            if (item instanceof HeaderAgencyListAdapter.HeaderAgencyItem) {
                homeActivity.selectAgency(((HeaderAgencyListAdapter.HeaderAgencyItem) item).getAgency());
            }
            // Selected Item
            else if (item instanceof HeaderAgencyListAdapter.HeaderSelectedAgencyItem) {
                // Tapping the row already shown as selected passes the same agency to selectAgency
                // again.
                homeActivity.selectAgency(((HeaderAgencyListAdapter.HeaderSelectedAgencyItem) item).getAgency());
            }
            // Aggregated Feed Item
            else if (item instanceof HeaderAgencyListAdapter.HeaderFeedItem) {
                // A fresh FeedAgency instance stands for the combined feed of followed agencies
                // rather than a single agency.
                homeActivity.selectAgency(new FeedAgency());
            }
            // Aggregated OnDuty Item
            else if (item instanceof HeaderAgencyListAdapter.HeaderOnDutyItem) {
                homeActivity.selectAgency(new OnDutyFeedAgency());
            }
            // Empty CurrentLocation Agency Item
            else if (item instanceof HeaderAgencyListAdapter.HeaderEmptyRoamingItem) {
                homeActivity.selectAgency(new RoamingAgency());
            }
            // Add Agency Item
            else if (item instanceof HeaderAgencyListAdapter.HeaderAddAgencyItem) {
                Intent intent = new Intent(homeActivity, AgencySearchActivity.class);
                // Extra read by AgencySearchActivity under the key "jumpToSearch".
                intent.putExtra("jumpToSearch", true);
                homeActivity.startActivity(intent);
            }
            // Runs after every tap, whichever branch ran, so each choice closes the drop-down.
            hide();
        });
    }

    /**
     * Open means the wrapper is VISIBLE. Because show only makes it visible once the agency fetch
     * returns, a toggle made before then calls show again.
     */
    public void toggleView() {
        if (isShown())
            this.hide();
        else
            this.show();
    }

    /**
     * Rebuilds the rows in a fixed order: the optional Current Location section, the Feeds header,
     * the On Duty row, the My Feed row, the Following header, one row per agency, an empty row if
     * needed, and last the Add Agency row. scrollToItem remembers the row drawn as selected. The
     * roaming row and the agency loop never both set it, because the loop skips selection when
     * roaming is selected.
     */
    private void refreshContent(List<Agency> agencies, Agency selectedAgency, RoamingAgency currentLocationAgency) {
        HeaderAgencyListAdapter.IHeaderMenuItem scrollToItem = null;

        // These stored flags decide which row type is drawn as selected. The agency object passed
        // in only affects rows in the followed list.
        boolean selectedAgencyRoaming  = PulsepointApp.LocalSettings.isSelectedAgencyRoaming();
        boolean selectedAgencyFeed     = PulsepointApp.LocalSettings.isSelectedAgencyFeed();
        boolean selectedAgencyOnDuty   = PulsepointApp.LocalSettings.isSelectedAgencyOnDuty();

        // Clearing first keeps repeated show calls from piling duplicate rows on top of the old
        // ones.
        adapter.clear();

        if (PulsepointApp.LocalSettings.hasRoamingAgencyShowing()) {
            // Header - Current Location
            adapter.addItem(new HeaderAgencyListAdapter.HeaderItem(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_CurrentLocation)));

            if (selectedAgencyRoaming) {
                HeaderAgencyListAdapter.IHeaderMenuItem selectMenuItem;

                // A roaming agency object can exist without an agency behind it. hasAgency decides
                // between a real agency row and the empty placeholder.
                if(currentLocationAgency != null && currentLocationAgency.hasAgency()) {
                    // Selected Roaming Agency Item
                    selectMenuItem = new HeaderAgencyListAdapter.HeaderSelectedAgencyItem(currentLocationAgency, homeActivity);
                }
                else {
                    // Selected Roaming Empty Item
                    selectMenuItem = new HeaderAgencyListAdapter.HeaderSelectedEmptyItem();
                }

                // Assign the select item to the expected scroll to position agency
                scrollToItem = selectMenuItem;

                adapter.addItem(selectMenuItem);
            }
            else {
                if (currentLocationAgency != null && currentLocationAgency.hasAgency()) {
                    // Roaming Agency Item
                    adapter.addItem(new HeaderAgencyListAdapter.HeaderAgencyItem(currentLocationAgency, homeActivity));
                }
                else {
                    // Empty Roaming Agency Item
                    adapter.addItem(new HeaderAgencyListAdapter.HeaderEmptyRoamingItem());
                }
            }
        }

        // Mirrors the conditions of the two feed blocks below, so the Feeds header appears only
        // when at least one feed row follows it. For example, when off duty with the feed enabled
        // but zero followed agencies, neither the header nor any feed row is added.
        boolean shouldShowFeeds = AppSettingsManager.isOnDuty() || (AppSettingsManager.isMyFeedEnabled() && agencies != null && !agencies.isEmpty());

        // Header - Feeds
        if (shouldShowFeeds) {
            // The Feeds header passes 0 as its second argument, where the Following header passes
            // the count of followed agencies.
            adapter.addItem(new HeaderAgencyListAdapter.HeaderItem(PulsepointApp.getTranslatedString(R.string.Respond_Feeds)
                , 0));
        }

        // On Duty Agencies
        if(AppSettingsManager.isOnDuty()) {

            if(selectedAgencyOnDuty) {
                // Selected Aggregated OnDuty Agencies
                adapter.addItem(new HeaderAgencyListAdapter.HeaderSelectedOnDutyItem(
                    AppSettingsManager.getMyOnDutyAgencies(), homeActivity));
            }else {
                // Aggregated OnDuty Agencies
                adapter.addItem(new HeaderAgencyListAdapter.HeaderOnDutyItem(
                    AppSettingsManager.getMyOnDutyAgencies(), homeActivity));
            }
        }

        // Feed Agencies
        if (AppSettingsManager.isMyFeedEnabled() && agencies != null && !agencies.isEmpty()){

            if(selectedAgencyFeed) {
                // Aggregated Selected Followed Agencies
                adapter.addItem(new HeaderAgencyListAdapter.HeaderSelectedFeedItem(
                    AppSettingsManager.getMyFeedAgencies(agencies), homeActivity));
            }else {
                // Aggregated Followed Agencies
                adapter.addItem(new HeaderAgencyListAdapter.HeaderFeedItem(
                    AppSettingsManager.getMyFeedAgencies(agencies), homeActivity));
            }
        }

        // Header - Followed Agencies
        adapter.addItem(new HeaderAgencyListAdapter.HeaderItem(PulsepointApp.getTranslatedString(R.string.Respond_AgencyProfile_Following)
            , agencies == null ? 0 : agencies.size()));

        // A null list adds no agency rows. The Following header above then shows 0, and the empty
        // row below is added.
        if (agencies != null) {
            for (Agency agency : agencies) {
                // If we have an selected agency and if find one within our agencies
                // that matches the id, show it as selected
                if (agency == selectedAgency && !selectedAgencyRoaming) {
                    // Find the correct Agency select item
                    HeaderAgencyListAdapter.HeaderSelectedAgencyItem selectMenuItem =
                        new HeaderAgencyListAdapter.HeaderSelectedAgencyItem(agency, homeActivity);

                    // Assign the select item to the expected scroll to position agency
                    scrollToItem = selectMenuItem;

                    // Selected Agency Item
                    adapter.addItem(selectMenuItem);
                }
                else {
                    // Agency Item
                    adapter.addItem(new HeaderAgencyListAdapter.HeaderAgencyItem(agency, homeActivity));
                }
            }
        }

        // Add the "We are following no agencies" view
        if (agencies == null || agencies.isEmpty()) {
            // Added for both a null list and an empty list.
            adapter.addItem(new HeaderAgencyListAdapter.HeaderEmptyItem());
        }

        // Sizing counts followed agencies, not adapter rows. For example, 2 agencies wrap the
        // content, while 3 fix the height at maxHeight even though headers and feed rows add more
        // rows.
        setDropDownHeight(agencies != null ? agencies.size() : 0);

        // Add Agency Item: Agency Search
        adapter.addItem(new HeaderAgencyListAdapter.HeaderAddAgencyItem());
        // One notify call after all rows are added refreshes the ListView once.
        adapter.notifyDataSetChanged();

        // If we had a selected agency, move to it
        if(scrollToItem != null) {
            // getPosition finds the row by the same instance stored in scrollToItem, so the scroll
            // target matches the row that was added.
            agencyListView.smoothScrollToPosition(adapter.getPosition(scrollToItem));
        }
    }

    /**
     * Everything runs inside the getMyAgencies callback. The panel therefore appears only after
     * the fresh agency list arrives.
     */
    public void show() {
        // get fresh agencies
        PulsepointApp.getMyAgencies(response -> {
            List<Agency> myAgencies = response;

            // getCurrentLocationAgency as step 2
            Agency selectedAgency = PulsepointApp.findAgencyByAgencyId(myAgencies, PulsepointApp.LocalSettings.getSelectedAgencyId());
            RoamingAgency currentLocationAgency = PulsepointApp.getCurrentLocationAgency();

            // Update our adapter content and refresh
            refreshContent(myAgencies, selectedAgency, currentLocationAgency);

            dropdownWrapper.setVisibility(View.VISIBLE);
            // setListener(null) drops the end listener that hide may have installed. Without it,
            // that listener would set the wrapper GONE when this show animation finishes.
            headerContainer.animate().translationY(0).alpha(1).setListener(null);

            // show list from top
            ListView agencyListView = dropdownWrapper.findViewById(R.id.header_agency_list);
            // Jumps the list back to its first row each time the panel opens.
            agencyListView.setSelectionAfterHeaderView();


            // Rotate the arrow down
            View arrow = this.rootView.findViewById(R.id.header_dropdown_arrow);
            // Flipping the arrow on its X axis points it the other way while the panel is open;
            // hide resets it to 0.
            arrow.setRotationX(180);
        });
    }

    public void hide() {

        // Rotate the arrow up
        View arrow = this.rootView.findViewById(R.id.header_dropdown_arrow);
        arrow.setRotationX(0);

        // Slides up by the panel's current height rather than maxHeight, because a wrap-content
        // panel can be shorter than maxHeight.
        headerContainer.animate().translationY(-headerContainer.getHeight()).alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hidden only after the slide finishes, so the animation stays visible.
                        // Until then isShown still reports true.
                        dropdownWrapper.setVisibility(View.GONE);
                    }
                });
    }

    private boolean isShown() {
        // Visibility of the wrapper is the only record of whether the panel is open.
        return dropdownWrapper.getVisibility() == View.VISIBLE;
    }

    /**
     * Set agency drop down list height, or wrap content for short lists
     * @param agenciesCount The number of agencies we are following
     */
    private void setDropDownHeight(int agenciesCount) {
        // Fewer than three agencies, including zero, let the panel shrink to its rows. Three or
        // more cap it at maxHeight, and the list scrolls inside it.
        if (agenciesCount < 3) {
            headerContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
            headerContainer.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
        }
    }
}
