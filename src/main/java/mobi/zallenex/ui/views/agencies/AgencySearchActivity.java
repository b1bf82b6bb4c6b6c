/*
 * Runs the agency screen as a small state machine over list_state: the followed-agencies list, a
 * search by the device's last known location, a text search, and the full agency list. User events
 * (focus, debounced typing, the location and clear icons, back) set list_state and call
 * updateListState, which restyles the header, search box and icons on the UI thread and starts the
 * matching load. Every load ends in updateListResults, which builds a fresh AgencySearchAdapter
 * over the results and the followed list while keeping the scroll position. onResume reloads the
 * followed list, and that request's callback triggers the first redraw after each resume.
 */
package mobi.zallenex.ui.views.agencies;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.Timer;
import java.util.TimerTask;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.SearchAgencyList;
import mobi.zallenex.ui.dialogs.Info_Dialog;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencySearchActivity extends BaseActivity {

    /**
     * The four screen modes; list_state holds the current one, and both updateListState and
     * updateListResults branch on it.
     */
    private enum SEARCH_LIST {
        FOLLOWING, CURRENT_LOCATION, SEARCHING, LIST
    }

    /**
     * Typing is debounced: each edit restarts a timer of this many milliseconds, so typing a word
     * quickly starts one lookup 500 ms after the last letter.
     */
    private static final int SEARCH_DELAY_MS = 500;
    /**
     * Below this length a non-empty query does not switch modes: 'a' keeps the current mode, 'ab'
     * switches to SEARCHING.
     */
    private static final int SEARCH_MIN_CHAR_COUNT = 2;

    @BindView(R.id.followed_agencies_empty_container)
    LinearLayout empty_container;

    @BindView(R.id.list_count)
    TextView agency_result_count;

    @BindView(R.id.list_label)
    TextView agency_list_label;

    @BindView(R.id.search_agency_list)
    ListView search_agency_list;

    @BindView(R.id.search_agency_location)
    ImageView search_agency_location;

    @BindView(R.id.search_agency_clear)
    ImageView search_agency_clear;

    @BindView(R.id.search_agency_text)
    EditText search_agency_text;

    /**
     * Pending debounce timer; replaced on every keystroke and on each resume, cancelled in
     * onDestroy.
     */
    private Timer timer;
    /**
     * Last location-off dialog shown, kept so onStop can dismiss it.
     */
    private Info_Dialog locationPopupWarning;

    /**
     * Adapter currently on the list; rebuilt for every result set and read by the item click
     * handler to find the tapped row.
     */
    private AgencySearchAdapter searchResultAdapter;
    /**
     * Latest followed list from the server; null until the first successful load, edited in place
     * by addAgency and removeAgency, and its identity is what updateListResults checks to accept a
     * FOLLOWING redraw.
     */
    private SearchAgencyList followedAgencyResults;

    /**
     * Starts on the followed list unless onCreate finds the jumpToSearch extra.
     */
    private SEARCH_LIST list_state = SEARCH_LIST.FOLLOWING;

    @Override
    protected void onHeaderBackPressed() {
        // Header back leaves the screen only from the followed list; from any search mode it
        // returns to that list, matching the system back key.
        if (list_state == SEARCH_LIST.FOLLOWING) {
            super.onHeaderBackPressed();
        } else {
            clearSearch();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme, layout and view binding all happen before super.onCreate runs, so the bound
        // fields are already set during the base class's creation.
        setTheme(R.style.BottomNavTheme);
        setContentView(R.layout.activity_agency_search);
        ButterKnife.bind(this);

        super.onCreate(savedInstanceState);

        // Only the presence of the extra matters, not its value; the search itself waits for the
        // first updateListState, reached from onResume's followed-list load.
        if (getIntent().hasExtra("jumpToSearch")) {
            list_state = SEARCH_LIST.SEARCHING;
        }

        initSearchInput();

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setSelectedItemId(R.id.nav_agencies);
        // On every insets dispatch the footer height is reset to the fixed dimension and the
        // insets are passed on unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, (v, windowInsets) -> {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int)getResources().getDimension(R.dimen.PulsePoint_NavFooter_Height);
            v.setLayoutParams(params);
            return windowInsets;
        });

        // With the VR tab removed, the nav_vr case below cannot fire.
        if (!ServerSettingsManager.hasProfessionalVRType()) {
            bottomNav.getMenu().removeItem(R.id.nav_vr);
        }

        // Other tabs open their activity with no transition; returning false leaves the tapped
        // item unselected, so agencies stays highlighted here.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_incidents:
                    startActivity(new Intent(this, HomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_agencies:
                    break;
                case R.id.nav_notifications:
                    startActivity(new Intent(this, NotificationsActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_vr:
                    startActivity(new Intent(this, VRHomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_more:
                    startActivity(new Intent(this, MoreActivity.class));
                    overridePendingTransition(0, 0);
                    break;
            }
            return false;
        });
    }

    @Override
    protected boolean onMenuItemPressed(int itemPressed) {
        // Only menu index 1 is handled, opening the coverage map; every other index is reported
        // unhandled.
        if (itemPressed == 1) {
            startActivity(new Intent(this, AgencyCoverageMapActivity.class));
            return true;
        }

        return false;
    }

    private void initSearchInput() {
        // Gaining focus picks LIST for an empty box or SEARCHING for two or more characters,
        // through executeListOrSearch.
        search_agency_text.setOnFocusChangeListener((view, isFocused) -> {
            if (isFocused) {
                executeListOrSearch();
            }
        });
        search_agency_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text starts no timer, so the setText("") calls in updateListState do not
                // schedule another lookup.
                if (s.length() == 0) {
                    return;
                }

                // Cancelling the previous keystroke's timer means only the last edit within a 500
                // ms window runs the lookup.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // This runs on the timer thread, so the work is posted to the UI thread.
                        runOnUiThread(AgencySearchActivity.this::executeListOrSearch);
                    }
                }, SEARCH_DELAY_MS);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        // An editor action such as the keyboard's search key only hides the keyboard; the lookup
        // was already scheduled by the text watcher, and returning false keeps the default
        // handling.
        search_agency_text.setOnEditorActionListener((view, actionCode, event) -> {
            hideKeyboard();
            return false;
        });
        search_agency_list.setOnItemClickListener((parent, view, position, id) -> {
            // Rows that are not ResultField ignore taps; for the others, getId is passed to the
            // profile screen under the key id.
            if(searchResultAdapter.getItem(position) instanceof ResultField) {
                Intent intent = new Intent(this, AgencyProfileActivity.class);
                intent.putExtra("id", ((ResultField) searchResultAdapter.getItem(position)).getId());
                startActivity(intent);
            }
        });
    }

    /**
     * Each redraw uses the freshly loaded followed list; a failed request redraws the screen
     * with the last loaded list.
     */
    public void updateFollowedAgencies() {
        // Both outcomes redraw through updateListState, which posts its work to the UI thread, so
        // the callback's thread does not matter.
        RestClient.getPulsePointApiClient().getFollowedAgencies(DeviceID.getDeviceID().toString(), new Callback<SearchAgencyList>() {
            @Override
            public void success(SearchAgencyList searchAgencyList, Response response) {
                followedAgencyResults = searchAgencyList;
                updateListState();
            }

            @Override
            public void failure(RetrofitError error) {
                updateListState();
            }
        });
    }

    /**
     * Applies the UI for list_state and starts its data load; FOLLOWING and CURRENT_LOCATION empty
     * and unfocus the box, while SEARCHING and LIST keep the typed text.
     */
    private void updateListState() {
        runOnUiThread(() -> {
            switch (list_state) {
                case FOLLOWING:
                    // No request here: the followed list redraws from followedAgencyResults, and a
                    // null list shows the empty view.
                    initHeader(PulsepointApp.getTranslatedString(R.string.Respond_Menu_AgencySearch), true, !ServerSettingsManager.hasVerifiedAgencies(),false);
                    showLocationButton();
                    hideKeyboard();
                    search_agency_text.setText("");
                    search_agency_text.clearFocus();
                    search_agency_text.setHint(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_SearchBy) + " " + PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_AgencyCityOrZip));
                    agency_list_label.setText(PulsepointApp.getTranslatedString(R.string.Respond_AgencyProfile_Following));
                    updateListResults(followedAgencyResults);
                    break;
                case CURRENT_LOCATION:
                    initHeader(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_SearchButtonLabel));
                    showClearButton();
                    hideKeyboard();
                    search_agency_text.setText("");
                    search_agency_text.clearFocus();
                    search_agency_text.setHint(R.string.Respond_AgencySearch_CurrentLocation);
                    agency_list_label.setText(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Results));
                    // The results show up later, once lookupCurrentLocation's search returns.
                    lookupCurrentLocation();
                    break;
                case SEARCHING:
                    initHeader(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_SearchButtonLabel));
                    showClearButton();
                    search_agency_text.setHint(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_SearchBy) + " " + PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_AgencyCityOrZip));
                    agency_list_label.setText(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Results));
                    // Searches whatever is in the box; straight after the jumpToSearch start that
                    // is the empty text.
                    executeSearch(search_agency_text.getText().toString());
                    break;
                case LIST:
                    initHeader(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_SearchButtonLabel));
                    showLocationButton();
                    // LIST is entered by focusing an empty box, so the keyboard is shown for
                    // typing while the full list loads.
                    showKeyboard();
                    search_agency_text.setHint(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_SearchBy) + " " + PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_AgencyCityOrZip));
                    agency_list_label.setText(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Results));
                    executeList();
                    break;
            }
        });
    }

    /**
     * Puts a new adapter over results after a per-mode check, then restores the scroll position.
     */
    private void updateListResults(SearchAgencyList results) {
        boolean shouldShowDisclaimer = false;

        switch (list_state) {
            case FOLLOWING:
                // Search or list results arriving after returning to the followed list are ignored.
                if (results != followedAgencyResults) {
                    return;
                }
                // A null or empty followed list shows the empty-state container in place of the
                // list and blanks the count.
                if (results == null || results.getSearchAgencies() == null || results.getSearchAgencies().size() == 0) {
                    showEmptyFollowing();
                    return;
                }
                break;
            case CURRENT_LOCATION:
                hideEmptyFollowing();
                // The disclaimer row appears only when the location search found no agencies, that
                // is when getSearchAgencies is null or empty.
                shouldShowDisclaimer = true;
                if (results.getSearchAgencies() != null && results.getSearchAgencies().size() != 0) {
                    shouldShowDisclaimer = false;
                }
                break;
            case SEARCHING:
            case LIST:
                hideEmptyFollowing();
                break;
        }

        // The followed list is handed to each row; the count shown below includes the disclaimer
        // row when one is added.
        searchResultAdapter = new AgencySearchAdapter(results.getSearchAgencies(), followedAgencyResults, this, shouldShowDisclaimer);

        // setAdapter resets scrolling, so the first visible position and its top inside the
        // padding are saved first; row 4 with its top at -30 px and padding 8 gives offset -38,
        // restored by setSelectionFromTop(4, -38).
        int firstVisiblePosition = search_agency_list.getFirstVisiblePosition();
        View firstVisibleView = search_agency_list.getChildAt(0);
        int verticalOffset = firstVisibleView == null ? 0 : (firstVisibleView.getTop() - search_agency_list.getPaddingTop());

        search_agency_list.setAdapter(searchResultAdapter);
        agency_result_count.setText("(" + searchResultAdapter.getCount() + ")");

        search_agency_list.setSelectionFromTop(firstVisiblePosition, verticalOffset);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A location dialog still on screen is dismissed when the activity stops.
        if (locationPopupWarning != null && locationPopupWarning.isShowing()) {
            locationPopupWarning.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any pending debounce task so it cannot post executeListOrSearch after destruction.
        if (timer != null) {
            timer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh timer each resume, then a reload of the followed list whose callback redraws the
        // current mode.
        timer = new Timer();
        updateFollowedAgencies();
    }

    @Override
    public void onBackPressed() {
        if (list_state == SEARCH_LIST.FOLLOWING) {
            super.onBackPressed();
        } else {
            clearSearch();
        }
    }

    /**
     * Bound to the clear icon and also called by both back handlers; always returns to the
     * followed list.
     */
    @OnClick(R.id.search_agency_clear)
    public void clearSearch() {
        list_state = SEARCH_LIST.FOLLOWING;
        updateListState();
    }

    /**
     * Bound to the location icon; the lookup itself starts in updateListState's CURRENT_LOCATION
     * branch.
     */
    @OnClick(R.id.search_agency_location)
    public void searchByLocation() {
        list_state = SEARCH_LIST.CURRENT_LOCATION;
        updateListState();
    }

    private void lookupCurrentLocation() {
        FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
        // Uses the last cached fix rather than requesting a new one; listeners tied to the
        // activity are removed when it stops.
        locationClient.getLastLocation()
            .addOnSuccessListener(this, location -> {
                if (location != null) {
                    // The query is '@' then latitude,longitude, for example '@37.5,-122.25'.
                    executeSearch("@" + location.getLatitude() + "," + location.getLongitude());
                } else {
                    // No cached fix shows the same location-off dialog as a failure, and the
                    // dialog is kept for onStop.
                    locationPopupWarning = PulsePointDialogs.showLocationServiceOffDialog(AgencySearchActivity.this, findViewById(R.id.search_agency_root));
                }
            })
            .addOnFailureListener(this, e -> {
                locationPopupWarning = PulsePointDialogs.showLocationServiceOffDialog(AgencySearchActivity.this, findViewById(R.id.search_agency_root));
            });
    }

    private void hideEmptyFollowing() {
        empty_container.setVisibility(View.GONE);
        search_agency_list.setVisibility(View.VISIBLE);
    }

    private void showEmptyFollowing() {
        empty_container.setVisibility(View.VISIBLE);
        search_agency_list.setVisibility(View.GONE);
        agency_result_count.setText("");
    }

    /**
     * If the box was not focused, gaining focus runs the focus listener from initSearchInput,
     * which picks LIST or SEARCHING.
     */
    @OnClick(R.id.find_button)
    public void focusOnSearch() {
        search_agency_text.requestFocus();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.showSoftInput(search_agency_text, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search_agency_text.getWindowToken(), 0);
    }

    private void showClearButton() {
        // Only one of the two icons is visible at a time: the search modes with a query or
        // location show clear, while FOLLOWING and LIST show location.
        search_agency_location.setVisibility(View.GONE);
        search_agency_clear.setVisibility(View.VISIBLE);
    }

    private void showLocationButton() {
        search_agency_location.setVisibility(View.VISIBLE);
        search_agency_clear.setVisibility(View.GONE);
    }

    private void executeListOrSearch() {
        String searchQuery = search_agency_text.getText().toString();

        // A one-character query matches neither branch, so list_state is kept and the current mode
        // is redrawn.
        if (searchQuery.length() == 0) {
            list_state = SEARCH_LIST.LIST;
        } else if (searchQuery.length() >= SEARCH_MIN_CHAR_COUNT) {
            list_state = SEARCH_LIST.SEARCHING;
        }
        updateListState();
    }

    private void executeList() {
        // The sandbox setting picks the separate sandbox endpoint; a failed request is ignored and
        // the previous list stays on screen.
        if (PulsepointApp.LocalSettings.isSandbox()) {
            RestClient.getPulsePointApiClient().listAgencies_Sandbox(new Callback<SearchAgencyList>() {
                @Override
                public void success(SearchAgencyList searchAgencyList, Response response) {
                    updateListResults(searchAgencyList);
                }
                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            RestClient.getPulsePointApiClient().listAgencies(new Callback<SearchAgencyList>() {
                @Override
                public void success(SearchAgencyList searchAgencyList, Response response) {
                    updateListResults(searchAgencyList);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    private void executeSearch(String searchText) {
        // Same sandbox switch as executeList; a failed search leaves the previous results showing.
        if (PulsepointApp.LocalSettings.isSandbox()) {
            RestClient.getPulsePointApiClient().searchAgency_Sandbox(searchText, new Callback<SearchAgencyList>() {
                @Override
                public void success(SearchAgencyList searchAgencyList, Response response) {
                    updateListResults(searchAgencyList);
                }
                @Override
                public void failure(RetrofitError error) {
                }
            });
        } else {
            RestClient.getPulsePointApiClient().searchAgency(searchText, new Callback<SearchAgencyList>() {
                @Override
                public void success(SearchAgencyList searchAgencyList, Response response) {
                    updateListResults(searchAgencyList);
                }
                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    /**
     * Edits the followed list in place without redrawing, and relies on a prior successful load
     * since the field is null until then.
     */
    public void removeAgency(Agency agency) {
        followedAgencyResults.removeAgency(agency);
    }

    public void addAgency(Agency agency) {
        // The new agency is added and then the whole followed list is re-sorted; nothing is
        // redrawn here.
        followedAgencyResults.addAgency(agency);
        followedAgencyResults.sort();
    }
}
