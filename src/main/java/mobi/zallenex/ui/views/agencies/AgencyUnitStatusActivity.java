/*
 * Lists an agency's unit status legend. onCreate reads the agency short name and id from the
 * intent extras, uses id "10" when the id is missing or empty, sets the header, and requests the
 * legend. On success the legend container is made visible and one inflated row is appended per
 * legend item. A linked description is underlined and opens its link in a browser, and a header
 * item is styled as a title. A failed request changes nothing on screen.
 */
package mobi.zallenex.ui.views.agencies;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.zallenex.R;
import mobi.zallenex.models.UnitLegend;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencyUnitStatusActivity extends BaseActivity {

    @BindView(R.id.profile_scrollview) ScrollView profile_scrollview;
    @BindView(R.id.agency_unit_legend) LinearLayout unitLegendContainer;
    @BindView(R.id.agency_unit_legend_item_container) LinearLayout unitLegendItemContainer;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_unit_status);
        ButterKnife.bind(this);

        String agencyShortName = getIntent().getExtras().getString("agencyShortName");
        String agencyId = getIntent().getExtras().getString("agencyId");
        // Example: an intent carrying agencyId "" requests the legend for agency "10".
        if(agencyId == null || agencyId.isEmpty()){
            agencyId = "10";
        }
        initHeader(agencyShortName);

        // Keeps a reference to the activity, because inside the anonymous callback "this" is the
        // callback and setTextAppearance needs a Context.
        final AgencyUnitStatusActivity self = this;
        RestClient.getPulsePointApiClient().getAgencyUnitLegend(agencyId, new Callback<UnitLegend>() {
            @Override
            public void success(final UnitLegend unitLegend, Response response) {
                unitLegendContainer.setVisibility(View.VISIBLE);
                for (final UnitLegend.UnitLegendItem unitLegendItem : unitLegend.getLegendItems()) {
                    // The row is inflated without a parent, so the layout parameters of its root
                    // are not applied; addView then gives it the container's default parameters.
                    View v = getLayoutInflater().inflate(R.layout.list_item_agency_unit_status, null);
                    ((TextView) v.findViewById(R.id.unit_key_label)).setText(unitLegendItem.getUnitKey());
                    ((TextView) v.findViewById(R.id.unit_description_label)).setText(unitLegendItem.getUnitDescription());
                    // Only items with a link get the underline and click handler, so plain
                    // descriptions are not clickable.
                    if(unitLegendItem.hasLink()){
                        ((TextView) v.findViewById(R.id.unit_description_label)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                        ((TextView) v.findViewById(R.id.unit_description_label)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                goToUrl(unitLegendItem.getUnitLink());
                            }
                        });
                    }
                    // Header items get 10 px top and 5 px bottom padding (setPadding takes pixels)
                    // and the title style on both labels.
                    if(unitLegendItem.isHeader()){
                        ((TextView) v.findViewById(R.id.unit_key_label)).setPadding(0, 10, 0, 5);
                        ((TextView) v.findViewById(R.id.unit_key_label)).setTextAppearance(self, R.style.PulsePoint_Text_Title);
                        ((TextView) v.findViewById(R.id.unit_description_label)).setPadding(0, 10, 0, 5);
                        ((TextView) v.findViewById(R.id.unit_description_label)).setTextAppearance(self, R.style.PulsePoint_Text_Title);
                    }
                    // Rows are appended in the order getLegendItems returns them.
                    unitLegendItemContainer.addView(v);
                }
            }

            @Override
            public void failure(RetrofitError error) {}
        });
    }

    /**
     * Parses the link and hands it to whichever app handles ACTION_VIEW for that URI, usually a
     * browser for web links.
     */
    private void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
