package mobi.zallenex.fragments.debug;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.utils.Util;

/**
 * Map of all recorded location updates, optionally centred on the one passed as an argument.
 */
public class DebugMapFragment extends MapFragment {
    /**
     * -1 means no location was selected, so the camera fits all points instead.
     */
    private int selectedLocationPosition = -1;
    ArrayList<Marker> markers = new ArrayList<Marker>();

    @Override
    public void onResume() {
        super.onResume();

        if(getArguments() != null) {
            // Without arguments the position stays -1.
            selectedLocationPosition = getArguments().getInt(DebugMainFragment.SELECTED_LOCATION_ID);
        }

        refreshMap();
    }

    private void refreshMap() {
        final GoogleMap map = getMap();
        // Clearing the map and markers first keeps repeated resumes from stacking duplicate
        // markers.
        map.clear();
        //markers removed from the map must not be reused
        markers.clear();
        List<LocationUpdateService.LocationData> locations = LocationUpdateService.getLocationList();

        if(locations != null) {
            final LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
            //point of the selected location, null when it was not plotted
            final LatLng[] selectedPoint = new LatLng[1];
            for (int i = 0; i < locations.size(); i++) {
                LocationUpdateService.LocationData location = locations.get(i);

                //skip locations without coordinates
                if(location.getLocation().getLatitude() != 0 && location.getLocation().getLongitude() != 0) {

                    LatLng point = new LatLng(location.getLocation().getLatitude(), location.getLocation().getLongitude());
                    String prettyDay = Util.formatPrettyDaySpan(getActivity(), location.getDate());
                    String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(location.getDate());
                    String text = prettyDay + " @ " + time;
                    String latlng = getString(R.string.Respond_Debug_Location_LatLng, Double.valueOf(point.latitude), Double.valueOf(point.longitude));

                    MarkerOptions markerOption = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_me_recent)).position(point).title(text + "\n" + latlng);
                    markers.add(map.addMarker(markerOption));
                    boundBuilder.include(point);
                    if(i == selectedLocationPosition) {
                        selectedPoint[0] = point;
                    }
                }
            }
            //bounds can only be built when at least one point was included
            final boolean hasPoints = !markers.isEmpty();

            //position camera once the map has loaded
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    // The selected point is taken from the location list position, so skipped
                    // locations do not shift it.
                    if (selectedPoint[0] != null) {
                        //move camera to selected point
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPoint[0], 14));
                    } else if (hasPoints) {
                        //move camera to fit all points
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 14));
                    }
                }
            });
        }
    }
}
