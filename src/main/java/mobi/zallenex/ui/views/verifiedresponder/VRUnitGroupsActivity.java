/*
 * Lets the user choose unit groups of one agency. It starts from the groups passed in the intent
 * and, whenever the user leaves with back, returns the whole selection as an OK result. Search
 * text is debounced: each change cancels the pending Timer and schedules executeSearch 500 ms
 * later on the timer thread. executeSearch clears the list on the UI thread and fetches groups for
 * selectAgencyId and the query. A per-search token in currentSearch makes replies from superseded
 * searches get dropped. Each row's toggle and label both edit selectedGroups.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.verifiedresponder.VRUnitGroup;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.UnitGroupResponse;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Unit Groups for Verified Responder
 */
public class VRUnitGroupsActivity extends BaseActivity {

    @BindView(R.id.search_unitgroup_text)
    EditText search_unitgroup_text;

    @BindView(R.id.agency_list_label)
    TextView agency_list_label;

    @BindView(R.id.search_unitgroup_clear)
    ImageView search_unitgroup_clear;

    @BindView(R.id.agency_result_count)
    TextView agency_result_count;

    @BindView(R.id.unitGroupList)
    LinearLayout unitGroupList;

    public static final int GET_UNITS = 414;
    /**
     * This is the same key string VRHomeActivity uses for its group extra, so the selection can
     * pass between the two screens.
     */
    public static final String SELECTED_UNIT_GROUP_KEY = "vr.agency.unit.group.key";

    private static final int SEARCH_MIN_CHAR_COUNT = 2;
    private static final int SEARCH_DELAY_MS = 500;
    /**
     * Replaced on every text change and cancelled in onDestroy. Each new Timer starts its own
     * thread.
     */
    private Timer timer;
    /**
     * Identifies the latest search by object identity. It is volatile because the timer thread
     * writes it and other threads read it. onDestroy sets it to null.
     */
    private volatile Object currentSearch;
    /**
     * Keyed by group id, so a group is held at most once. Its values become the returned
     * selection.
     */
    private HashMap<String, VRUnitGroup> selectedGroups;
    /**
     * Holds the toggles currently on screen. A label click uses this list to find its toggle, and
     * every search starts a fresh list.
     */
    private ArrayList<ToggleButton> allGroups = new ArrayList<>();
    private String selectAgencyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_duty_units);
        ButterKnife.bind(this);
        initSearchInput();
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_UnitsAndGroups));

        // get the selected unit groups
        selectAgencyId = getIntent().getStringExtra("vr.agency.unit.agency.id.key");
        // The selection extra must be present, because it is iterated without a null check. Groups
        // that share an id collapse into the last one.
        ArrayList<VRUnitGroup> groups = (ArrayList<VRUnitGroup>) getIntent().getExtras().get(VRUnitGroupsActivity.SELECTED_UNIT_GROUP_KEY);
        selectedGroups = new HashMap<>();
        for (VRUnitGroup g : groups) {
            selectedGroups.put(g.getId(), g);
        }
        executeSearch("");
    }

    public void executeSearch(String query) {
        // Each call makes a new token. The reply below compares the token by identity with
        // currentSearch.
        final Object searchToken = new Object();
        currentSearch = searchToken;
        // View changes are posted to the UI thread because executeSearch also runs on the Timer
        // thread.
        runOnUiThread(() -> {
            unitGroupList.removeAllViews();
            allGroups = new ArrayList<>();
            if (query.isEmpty()) {
                agency_list_label.setText("");
                search_unitgroup_clear.setVisibility(View.GONE);
            } else {
                agency_list_label.setText(
                        PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Results));
                search_unitgroup_clear.setVisibility(View.VISIBLE);
            }
        });

        // A single character clears the list without sending a request. An empty query or one with
        // two or more characters is sent, so "a" only clears the list and "ab" searches.
        if (query.length() == 1) {
            return;
        }


        RestClient.getPulsePointApiClient().getUnitGroups(
                DeviceID.getDeviceID().toString(),
                selectAgencyId,
                query,
                new Callback<UnitGroupResponse>() {
                    @Override
                    public void success(UnitGroupResponse agencies, Response response) {
                        // Drops the reply if a newer search has started or the activity was
                        // destroyed.
                        if (searchToken != currentSearch) {
                            return;
                        }
                        // add units to the list;
                        for (VRUnitGroup grp : agencies.getGroups()) {
                            // A preselected group is replaced with the server's copy and shown as
                            // checked. Preselected groups missing from the results stay in
                            // selectedGroups and are still returned.
                            if (selectedGroups.containsKey(grp.getId())) {
                                // replace this item
                                selectedGroups.put(grp.getId(), grp);
                                addUnitGroup(grp, true);
                            } else {
                                // add it
                                addUnitGroup(grp, false);
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    public void addUnitGroup(VRUnitGroup group, boolean selected) {
        View item = getLayoutInflater().inflate(R.layout.list_item_vr_unit_group, null);

        // The toggle is tagged with the group id so the label handler below can find it.
        ToggleButton t = item.findViewById(R.id.unit_group_toggle);
        t.setChecked(selected);
        t.setTag(group.getId());
        // The ToggleButton flips its own checked state on click, so this listener only updates the
        // map.
        t.setOnClickListener(v -> {
            if (selectedGroups.containsKey(group.getId())) {
                selectedGroups.remove(group.getId());
            } else {
                selectedGroups.put(group.getId(), group);
            }
        });
        allGroups.add(t);

        // Tapping the label flips both the map entry and the matching toggle's checked state.
        item.findViewById(R.id.unit_group_label).setOnClickListener(v -> {
            for (ToggleButton t2 : allGroups) {
                if (t2.getTag().equals(group.getId())) {
                    if (selectedGroups.containsKey(group.getId())) {
                        selectedGroups.remove(group.getId());
                        t2.setChecked(false);
                    } else {
                        selectedGroups.put(group.getId(), group);
                        t2.setChecked(true);
                    }
                    break;
                }
            }
        });

        TextView label = item.findViewById(R.id.unit_group_title);
        label.setText(group.getLabel());
        // Joins the units with commas and then trims the last two characters. For example, E1 and
        // M2 give "E1, M2, ", which becomes "E1, M2". A null or empty unit list leaves the
        // subtitle empty.
        StringBuilder unitLabels = new StringBuilder();
        if (group.getUnits() != null) {
            for (String unit : group.getUnits()) {
                unitLabels.append(unit).append(", ");
            }
        }
        if (unitLabels.length() >= 2) {
            unitLabels.setLength(unitLabels.length() - 2);
        }
        TextView unitNames = item.findViewById(R.id.unit_group_subtitle);
        unitNames.setText(unitLabels.toString());

        unitGroupList.addView(item);
    }

    @Override
    protected void onHeaderBackPressed() {
        // set return value
        Intent i = new Intent();
        // The header back button returns the selection as OK, just as the system back does. The
        // order follows the HashMap, not the list on screen.
        i.putExtra(SELECTED_UNIT_GROUP_KEY, new ArrayList(selectedGroups.values()));
        setResult(RESULT_OK, i);

        finish();
    }

    @Override
    public void onBackPressed() {
        // set return value
        Intent i = new Intent();
        // Leaving with back counts as confirming, so the result always carries the current
        // selection.
        i.putExtra(SELECTED_UNIT_GROUP_KEY, new ArrayList(selectedGroups.values()));
        setResult(RESULT_OK, i);

        finish();
    }

    /**
     * clear the text of the search filter
     */
    public void clearSearch() {
        // The keyboard is hidden first, then the text and focus are cleared, and the list is
        // reloaded at once with an empty query.
        hideKeyboard();
        search_unitgroup_text.setText("");
        search_unitgroup_text.clearFocus();
        executeSearch("");
    }

    /**
     * setup search edittext to search on timed delay
     */
    private void initSearchInput() {
        search_unitgroup_text.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Debounces the search: typing "eng" quickly runs a single search for "eng" 500 ms
            // after the last key.
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        executeSearch(s.toString());
                    }
                }, SEARCH_DELAY_MS);
            }

        });

        // Returning false lets the editor's default action still run after the keyboard is hidden.
        search_unitgroup_text.setOnEditorActionListener((v, actionId, event) -> {
            hideKeyboard();
            return false;
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending search, and clearing the token makes replies still in flight get
        // dropped.
        if (timer != null) {
            timer.cancel();
        }
        currentSearch = null;
        super.onDestroy();
    }

    /**
     * hide the keyboard
     */
    private void hideKeyboard() {
        // Uses the search field's window token, so it works while that field is attached.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(search_unitgroup_text.getWindowToken(), 0);
    }

}
