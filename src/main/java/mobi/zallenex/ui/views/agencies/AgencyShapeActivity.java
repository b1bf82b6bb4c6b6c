/*
 * Shows one agency's boundary on a map. onCreate reads the shape id, center coordinates and header
 * title from the launching intent, passes the saved state to the MapView, and starts map setup.
 * When the map is ready, setup applies the user's traffic and map-type settings, moves the camera
 * to the center if one was given, and requests the shape; the JSON in the reply is drawn as a
 * styled GeoJSON layer. The pause, resume and destroy callbacks pass each lifecycle step on to the
 * MapView.
 */
package mobi.zallenex.ui.views.agencies;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencyShape;
import mobi.zallenex.ui.views.BaseActivity;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencyShapeActivity extends BaseActivity {

    /**
     * Intent extra keys under which callers put the shape id, the center latitude and longitude,
     * and the title shown in the header.
     */
    public static final String SHAPE_ID = "shapeID";
    public static final String SHAPE_LAT = "shapeLat";
    public static final String SHAPE_LNG = "shapeLng";
    public static final String SHAPE_AGENCY_NAME = "shapeAgencyName";

    public String shapeId;
    public double shapeLat;
    public double shapeLng;

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_map);
        ButterKnife.bind(this);

        shapeId = getIntent().getStringExtra(SHAPE_ID);
        // -1 is the default when a coordinate extra is absent. The map callback treats -1 in
        // either coordinate as no center, so a real coordinate of exactly -1 is also skipped.
        shapeLat = getIntent().getDoubleExtra(SHAPE_LAT, -1);
        shapeLng = getIntent().getDoubleExtra(SHAPE_LNG, -1);

        // The MapView gets its onCreate with the saved state before initMapIfNeeded calls
        // getMapAsync on it.
        if (getMapView() != null) {
            getMapView().onCreate(savedInstanceState);
        }

        MapsInitializer.initialize(this);
        initMapIfNeeded();
        initHeader(getIntent().getStringExtra(SHAPE_AGENCY_NAME));
    }

    /**
     * Configures the map and loads the agency shape onto it.
     */
    private void initMapIfNeeded() {
        // Runs once the map is ready, so the intent fields read in onCreate are already set. The
        // view-as-map setting picks the normal map type, and otherwise hybrid is used.
        getMapView().getMapAsync(map -> {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
            map.setMapType(PulsepointApp.LocalSettings.isViewAsMap() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
            // The my-location layer is turned on only when fine location permission is already
            // granted, because setMyLocationEnabled throws a SecurityException without it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }

            if (shapeLat != -1 && shapeLng != -1) {
                LatLng lastKnownLocation = new LatLng(shapeLat, shapeLng);
                // Zoom level 11 centers on the given point before the shape arrives, so the camera
                // does not depend on the shape loading.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 11));
            }
            if (shapeId != null) {
                // The request is sent only when a shape id was passed. A failed request or a null
                // body draws nothing and shows no message.
                RestClient.getPulsePointApiClient().getAgencyShape(shapeId, "1", new Callback<AgencyShape>() {
                    @Override
                    public void success(AgencyShape agencyShape, Response response) {
                        if (agencyShape != null) {
                            JSONObject json = agencyShape.getJson();
                            drawPolygon(json, map);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        });
    }

    /**
     * Looks the map view up in the inflated layout on every call instead of keeping a reference.
     */
    private MapView getMapView() {
        return (MapView)findViewById(R.id.agency_shape_map);
    }

    /**
     * Wraps the JSON in a layer with new marker, polygon, polyline and ground-overlay managers for
     * this map. The default polygon style is changed before addLayerToMap, so polygon features
     * without their own style are drawn with a red stroke of width 3 and a red mask fill.
     */
    private void drawPolygon(JSONObject json, GoogleMap map) {
        GeoJsonLayer layer = new GeoJsonLayer(map, json,
                                new MarkerManager(map),
                                new PolygonManager(map),
                                new PolylineManager(map),
                                new GroundOverlayManager(map));

        GeoJsonPolygonStyle polygonStyle = layer.getDefaultPolygonStyle();
        polygonStyle.setStrokeColor(getResources().getColor(R.color.PulsePoint_Red_700));
        polygonStyle.setFillColor(getResources().getColor(R.color.PulsePoint_Red_700_Mask));
        polygonStyle.setStrokeWidth(3);

        layer.addLayerToMap();
   }

    /**
     * MapView does not follow the activity lifecycle on its own, so each of these callbacks passes
     * the step on after calling super.
     */
    @Override
    protected void onPause() {
        super.onPause();
        getMapView().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMapView().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getMapView().onDestroy();
    }
}
