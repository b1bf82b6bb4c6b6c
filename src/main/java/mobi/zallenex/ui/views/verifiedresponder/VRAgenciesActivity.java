/*
 * Lets the user pick agencies from a list. It reads the current selection and the candidate agency
 * ids from the launching intent, adds a row with a toggle for each agency that can be found, and
 * keeps selectedAgencyIds in step with the toggles. Both back routes return the list with
 * RESULT_OK.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.ui.views.BaseActivity;

public class VRAgenciesActivity extends BaseActivity {

    public static final String SELECTED_AGENCY_ID_KEY = "vr.agency.unit.agency.id.key";
    public static final int GET_AGENCIES = 415;

    /**
     * Edited in place as toggles change. addAgency keeps it free of duplicates.
     */
    private ArrayList<String> selectedAgencyIds;

    @BindView(R.id.agency_group_list)
    LinearLayout agencyGroupList;

    private final ArrayList<ToggleButton> allAgenciesToggleButtons = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vr_duty_agencies);
        ButterKnife.bind(this);
        initHeader(PulsepointApp.getTranslatedString(R.string.AED_Agency));
        // addAgencyView calls contains on this list, so a caller that passes agencies also passes
        // this extra.
        selectedAgencyIds = getIntent().getStringArrayListExtra(SELECTED_AGENCY_ID_KEY);
        // If this extra is absent, no rows are added.
        ArrayList<String> agenciesWithUnits = getIntent().getStringArrayListExtra("vr.agency.with.units.key");
        if (agenciesWithUnits != null) {
            for (String agencyId : agenciesWithUnits) {
                // An id with no matching agency gives null, and addAgencyView skips it.
                Agency agency = PulsepointApp.getMyAgencyById(agencyId);
                addAgencyView(agency);
            }
        }
    }

    public void addAgencyView(final Agency agency) {
        if (agency != null) {
            View agencyView = getLayoutInflater().inflate(R.layout.list_item_vr_unit_group_agency, null);
            ToggleButton toggle = (ToggleButton)agencyView.findViewById(R.id.unit_group_agency_toggle);
            // The initial state is set before the listener is attached, so preselected agencies
            // don't fire add or remove.
            toggle.setChecked(selectedAgencyIds.contains(agency.getAgencyId()));
            toggle.setTag(agency.getAgencyId());
            toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    addAgency(agency.getAgencyId());
                } else {
                    removeAgency(agency.getAgencyId());
                }
            });
            allAgenciesToggleButtons.add(toggle);
            TextView agencyName = (TextView)agencyView.findViewById(R.id.unit_group_agency_name);
            // Tapping the name finds the toggle by its tag and flips it. setChecked also fires the
            // checked-change listener, so add or remove runs twice; this has no extra effect
            // because addAgency skips existing ids and removing an absent id changes nothing.
            agencyName.setOnClickListener(v -> {
                for (ToggleButton t : allAgenciesToggleButtons) {
                    if (t.getTag().equals(agency.getAgencyId())) {
                        if (t.isChecked()) {
                            t.setChecked(false);
                            removeAgency(agency.getAgencyId());
                        } else {
                            t.setChecked(true);
                            addAgency(agency.getAgencyId());
                        }
                    }
                }
            });
            agencyName.setText(agency.getShortName());
            agencyGroupList.addView(agencyView);
        }
    }

    private void addAgency(String agencyId) {
        if (! selectedAgencyIds.contains(agencyId)) {
            selectedAgencyIds.add(agencyId);
        }
    }

    /**
     * Removes the first match; an absent id leaves the list unchanged.
     */
    private void removeAgency(String agencyId) {
        selectedAgencyIds.remove(agencyId);
    }

    /**
     * Header back and system back both return the current selection as RESULT_OK, so this screen
     * never reports a cancel.
     */
    @Override
    protected void onHeaderBackPressed() {
        Intent result = new Intent();
        result.putStringArrayListExtra(SELECTED_AGENCY_ID_KEY, selectedAgencyIds);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        Intent result = new Intent();
        result.putStringArrayListExtra(SELECTED_AGENCY_ID_KEY, selectedAgencyIds);
        setResult(RESULT_OK, result);
        finish();
    }

}
