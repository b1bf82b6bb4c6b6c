/*
 * Shows a small fixed map centered on a map-layer item with a single pin. newInstance puts the
 * coordinates, as one "lat,lng" string, into the arguments together with an icon type and name.
 * onCreateView binds the MapView and forwards the create call, and initMapIfNeeded then parses the
 * coordinates and configures the map once it is ready. Resume, pause and destroy are forwarded to
 * the MapView, which needs them to show and release the map.
 */
package mobi.zallenex.ui.views.maplayers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.MapLayer;
import mobi.zallenex.ui.views.incidents.map.IncidentMapFragment;

public class MapLayerItemMapFragment extends Fragment {
    private String latlng;
    private String iconType;
    private String iconName;

    @BindView(R.id.maplayeritem_map)
    MapView mapView;

    public static MapLayerItemMapFragment newInstance(String latlng, String iconType, String iconName) {
        MapLayerItemMapFragment fragment = new MapLayerItemMapFragment();

        Bundle args = new Bundle();
        args.putString("latlng", latlng);
        args.putString("iconType", iconType);
        args.putString("iconName", iconName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        latlng = getArguments().getString("latlng");
        iconType = getArguments().getString("iconType");
        iconName = getArguments().getString("iconName");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pager_maplayeritem_map_view, container, false);

        ButterKnife.bind(this, rootView);

        if(mapView != null){
            mapView.onCreate(savedInstanceState);
        }

        // Initializes the Maps SDK before use, so that BitmapDescriptorFactory can build the
        // marker icons.
        MapsInitializer.initialize(getActivity());

        initMapIfNeeded();

        return rootView;
    }

    private void initMapIfNeeded() {
        // Expects latitude first, e.g. "37.5,-122.1" gives lat 37.5 and lng -122.1. A string
        // without a comma throws ArrayIndexOutOfBoundsException at index 1, and non-numeric parts
        // throw NumberFormatException.
        String[] latlngParts = latlng.split(",");

        final double lat = Double.parseDouble(latlngParts[0]);
        final double lng = Double.parseDouble(latlngParts[1]);

        mapView.getMapAsync(googleMap -> {
            // Gestures and controls are turned off so the map stays a fixed preview at zoom 18.
            googleMap.getUiSettings().setAllGesturesEnabled(false);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setIndoorEnabled(true);

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 18f));
            googleMap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
            // Follows the saved map setting: a normal map when viewing as map, otherwise hybrid
            // satellite imagery.
            googleMap.setMapType(PulsepointApp.LocalSettings.isViewAsMap() ?
                    GoogleMap.MAP_TYPE_NORMAL :
                    GoogleMap.MAP_TYPE_HYBRID);

            Marker m = googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(MapLayer.getPinImageResource(iconType)))
                    .position(new LatLng(lat, lng)));

            // Unit icon types replace the plain pin with a custom marker built from the same pin
            // image plus the item's name.
            if(m != null && MapLayer.isUnitIcon(iconType)) {
                m.setIcon(IncidentMapFragment.createCustomUnitMarker(getContext(), MapLayer.getPinImageResource(iconType), iconName));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView is paused before the fragment itself, the reverse of the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (mapView != null) {
            mapView.onDestroy();
        }
        super.onDestroyView();
    }
}
