/*
 * Lists the user's feed agencies, each row with a toggle that shows and changes whether that
 * agency is in the feed stored by AppSettingsManager. The list is rebuilt on every onResume: the
 * panel is emptied, a header is added, and a row is appended for each agency that getMyAgencies
 * returns. A row's wrapper and its toggle both carry the agency id as their tag and share one
 * click listener, which flips the stored setting and then sets the toggle to match.
 */
package mobi.zallenex.ui.views.agencies;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.ui.views.BaseActivity;

public class AgencyFeedActivity extends BaseActivity {

    LinearLayout agencyContentPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configure_feed);
        ButterKnife.bind(this);
        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_ConfigureMyFeed), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Emptied first so that rebuilding on each resume does not stack duplicate rows.
        agencyContentPanel.removeAllViews();
        View header = getLayoutInflater().inflate(R.layout.list_item_incident_header, null);
        TextView tv = header.findViewById(R.id.list_label);
        tv.setText(PulsepointApp.getTranslatedString(R.string.Respond_MyFeedAgencies));
        agencyContentPanel.addView(header);
        // Rows are added in the order getMyAgencies reports them, after the header.
        PulsepointApp.getMyAgencies(agencies -> {
            for (Agency agency : agencies) {
                View item = createAgencySettingItem(agency);
                agencyContentPanel.addView(item);
            }
        });
    }

    private View createAgencySettingItem(Agency agency) {
        View item = getLayoutInflater().inflate(R.layout.list_item_setting_notification, null);
        TextView label = (TextView) item.findViewById(R.id.settings_item_label);
        label.setText(agency.getAgencyName());
        View itemWrapper = item.findViewById(R.id.settings_item_wrapper);
        itemWrapper.setOnClickListener(agencyItemClickListener);
        // The wrapper and the toggle both carry the agency id, so either one can be clicked.
        itemWrapper.setTag(agency.getAgencyId());
        ToggleButton toggle = (ToggleButton) item.findViewById(R.id.settings_item_toggle);
        toggle.setTag(agency.getAgencyId());
        toggle.setOnClickListener(agencyItemClickListener);
        // The initial toggle state comes from the stored feed setting.
        toggle.setChecked(AppSettingsManager.hasAgencyInFeed(agency.getAgencyId()));
        return item;
    }

    private final View.OnClickListener agencyItemClickListener = v -> {
        String agencyId = (String) v.getTag();
        if (agencyId != null) {
            Boolean added = true;
            // Flips the stored membership and remembers the new state in added.
            if (AppSettingsManager.hasAgencyInFeed(agencyId)) {
                AppSettingsManager.removeAgencyFromMyFeed(agencyId);
                added = false;
            } else {
                AppSettingsManager.addAgencyToMyFeed(agencyId);
            }
            // When the toggle itself was clicked, findViewById returns it, because its own id
            // matches. setChecked then replaces the state the toggle switched to by itself with
            // the stored one.
            ToggleButton toggle = (ToggleButton) v.findViewById(R.id.settings_item_toggle);
            toggle.setChecked(added);
        }
    };

}
