/*
 * Lists the stations of one agency. onCreate asks the API for that agency's stations using the
 * device id, and the callback adds one row per station to the bound list layout. Tapping a row
 * opens MapLayerItemProfileActivity with the station's name, info, attachments, location and icon
 * type as extras.
 */
package mobi.zallenex.ui.views.stations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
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

    @BindView(R.id.station_list)
    LinearLayout contentPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_list);
        ButterKnife.bind(this);

        // An agencyId extra that is null or empty falls back to the default.
        String agencyId = getIntent().getExtras().getString("agencyId");
        if(agencyId == null || agencyId.isEmpty()){
            agencyId = "10";    // default agency id
        }
        
        initHeader("Stations");

        // Cleared before the request, so only rows from the response are shown.
        contentPanel.removeAllViews();
        RestClient.getPulsePointApiClient()
                .getStationsForAgency(DeviceID.getDeviceID().toString(), agencyId, new Callback<StationDataResponse>() {
            @Override
            public void success(StationDataResponse stationDataResponse, Response ignored) {
                for (Station info : stationDataResponse.getLayer().getStations()) {
                    loadStation(info);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Inflates a list row, labels it with the station name and appends it, so rows follow the
     * response order.
     */
    public void loadStation(Station station) {

        // inflate a list item for the station
        View stationItemView = getLayoutInflater().inflate(R.layout.list_item_more, null);
        TextView itemLabel = (TextView)stationItemView.findViewById(R.id.more_item_label);
        itemLabel.setText(station.getName());

        View stationWrapperView = stationItemView.findViewById(R.id.more_item_wrapper);
        // The listener is set on the wrapper view inside the row, so that area is what reacts to
        // taps.
        stationWrapperView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StationListActivity.this, MapLayerItemProfileActivity.class);
                intent.putExtra(MapLayerItemProfileActivity.MAP_LAYER_NAME_KEY, station.getName());
                // These values must match what MapLayerItemProfileActivity casts them to when
                // reading its extras.
                intent.putExtra(MapLayerItemProfileActivity.MAP_LAYER_INFO_KEY, station.getInfo());
                intent.putExtra(MapLayerItemProfileActivity.MAP_LAYER_ATTACHMENT_KEY, station.getAttachments());
                intent.putExtra(MapLayerItemProfileActivity.MAP_LAYER_LATLNG_KEY, station.getLatLng());
                intent.putExtra(MapLayerItemProfileActivity.MAP_LAYER_ICON_TYPE_KEY, station.getIconType());
                StationListActivity.this.startActivity(intent);
            }
        });

        contentPanel.addView(stationItemView);
    }
}
