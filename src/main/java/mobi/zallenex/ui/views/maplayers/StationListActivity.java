/*
 * Fetches the stations of one agency from the API and lists each by name in a vertical panel.
 * Tapping a row opens MapLayerItemProfileActivity with that station's name, id, info, attachments,
 * position and icon type. The agency ID comes from the "agencyId" intent extra, and "10" is used
 * when that extra is absent or empty. Rows are added when the asynchronous callback delivers them,
 * so the panel stays empty until then.
 */
package mobi.zallenex.ui.views.maplayers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import mobi.zallenex.R;
import mobi.zallenex.models.agency.Station;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.StationDataResponse;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StationListActivity extends BaseActivity {
    LinearLayout contentPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_list);
        ButterKnife.bind(this);

        // getExtras must be non-null; launching this screen without any extras throws here.
        String id = getIntent().getExtras().getString("agencyId");
        if(id == null || id.isEmpty())
            id = "10";

        initHeader("Stations");

        // Removes any rows already in the layout before the request adds fresh ones.
        contentPanel.removeAllViews();

        // The callback runs after the response arrives; success adds one row per station in
        // response order, while failure leaves the list empty with no message.
        RestClient.getPulsePointApiClient().getStationsForAgency(DeviceID.getDeviceID().toString(), id, new Callback<StationDataResponse>() {

            @Override
            public void success(StationDataResponse response, Response response2) {
                for (final Station station : response.getLayer().getStations()) {
                    loadStation(station);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    public void loadStation(final Station station) {
        // Inflated without a parent; the row only joins the screen when addView attaches it at the
        // end of this method.
        View layerView = getLayoutInflater().inflate(R.layout.list_item_more, null);

        TextView layerLabel = (TextView) layerView.findViewById(R.id.more_item_label);
        layerLabel.setText(station.getName());

        // The listener sits on the wrapper view inside the row, so only taps within that view open
        // the profile.
        layerView.findViewById(R.id.more_item_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StationListActivity.this, MapLayerItemProfileActivity.class);
                intent.putExtra("key.map.layer.name", station.getName());
                intent.putExtra("key.map.layer.id", station.getId());
                intent.putExtra("key.map.layer.info", station.getInfo());
                intent.putExtra("key.map.layer.attachment", station.getAttachments());
                intent.putExtra("key.map.layer.latlng", station.getLatLng());
                intent.putExtra("key.map.layer.icon.type", station.getIconType());

                startActivity(intent);
            }
        });

        contentPanel.addView(layerView);
    }
}
