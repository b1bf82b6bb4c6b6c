/*
 * The last pager page: a map that ignores gestures, centred on a station, with one marker. The
 * location string and icon type arrive in the fragment arguments. onCreateView binds the MapView,
 * starts it and requests the map, and the map callback sets camera, map type, traffic and marker.
 * The fragment forwards its resume, pause and view-destroy events to the MapView, which needs them
 * to run.
 */
package mobi.zallenex.ui.views.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.MapLayer;

public class StationMapFragment extends Fragment {

    @BindView(R.id.station_map)
    MapView stationMapView;
    private String latlng;
    private String iconType;

    public static StationMapFragment newInstance(String latlng, String iconType) {
        StationMapFragment fragment = new StationMapFragment();
        Bundle args = new Bundle();
        args.putString("latlng", latlng);
        args.putString("iconType", iconType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // latlng must be read here, before the view is created, because initMapIfNeeded parses it.
        this.latlng = getArguments().getString("latlng");
        this.iconType = getArguments().getString("iconType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.pager_station_map_view, container, false);
        ButterKnife.bind(this, rootView);

        if(stationMapView != null) {
            // The MapView must receive onCreate before getMapAsync is used.
            stationMapView.onCreate(savedInstanceState);
        }

        // Initialises the maps library, so BitmapDescriptorFactory can be used in the map
        // callback.
        MapsInitializer.initialize(getActivity()); 
        initMapIfNeeded();

        return rootView;
    }

    private void initMapIfNeeded() {
        // extract the location from the latlng string
        String[] latlngArr = latlng.split(",");
        // Expects "lat,lng": "34.05,-118.24" gives 34.05 and -118.24. A string without a comma
        // throws ArrayIndexOutOfBoundsException, and non-numeric parts throw
        // NumberFormatException.
        double latitude = Double.parseDouble(latlngArr[0]);
        double longitude = Double.parseDouble(latlngArr[1]);
        
        stationMapView.getMapAsync(googleMap -> {
            // All gestures and built-in controls are off, so the map acts as a fixed picture of
            // the station's surroundings.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setIndoorEnabled(true);
            
            // get the map type
            int mapType = GoogleMap.MAP_TYPE_SATELLITE;
            if(PulsepointApp.LocalSettings.isViewAsMap()){
                mapType = GoogleMap.MAP_TYPE_NORMAL;
            }

            // Zoom level 18 frames the area at building scale.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(latitude, longitude),
                    18);
            googleMap.moveCamera(cameraUpdate);

            googleMap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
            googleMap.setMapType(mapType);

            // The pin image is chosen from the icon type through MapLayer.getPinImageResource and
            // placed at the same point the camera centres on.
            final MarkerOptions marker = new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(MapLayer.getPinImageResource(iconType)))
                    .position(new LatLng(latitude, longitude));
            googleMap.addMarker(marker);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume, onPause and onDestroy are forwarded to the MapView.
        stationMapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment's own pause, the reverse of the order in
        // onResume.
        stationMapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The MapView belongs to the fragment's view, so it is destroyed with that view, and a new
        // one is made on the next onCreateView.
        stationMapView.onDestroy();
        super.onDestroyView();
    }
}
