/*
 * Shows the recorded location fixes from LocationUpdateService as markers on a map view and moves
 * the camera once the map has loaded. onCreateView binds the MapView, reads an optional list
 * position from the arguments and forwards onCreate before asking for the map asynchronously;
 * onMapReady then places markers and collects their bounds. The MapView only works if it receives
 * the fragment's lifecycle calls, which the overrides forward, each guarded against an unbound
 * view.
 */
package mobi.zallenex.ui.views.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.LocationUpdateService.LocationData;
import mobi.zallenex.utils.Util;

public class DebugMapFragment extends Fragment implements OnMapReadyCallback {
  MapView debugMap;
  /**
   * -1 means no row was picked; loop indices start at 0, so it never matches and the camera fits
   * all markers instead.
   */
  private int selectedLocationPosition = -1;
  /**
   * Holds the markers from the current onMapReady pass; onMapLoaded checks it to learn whether any
   * were placed.
   */
  final ArrayList<Marker> markers = new ArrayList<Marker>();

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_map_debug, container, false);
    ButterKnife.bind(this, v);
    if (getArguments() != null) {
      selectedLocationPosition = getArguments().getInt(DebugMainFragment.SELECTED_LOCATION_ID);
    }
    debugMap.onCreate(savedInstanceState);
    // initiates the load on the map
    debugMap.getMapAsync(this);
    return v;
  }

  @SuppressWarnings("MissingPermission")
  @Override
  public void onMapReady(final GoogleMap map) {
    // Cleared first because onMapReady can run again; the markers list is cleared along with it.
    map.clear();
    markers.clear();
    List<LocationData> data = LocationUpdateService.getLocationList();
    if (data != null) {
      final LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
      // One-element array so the callback below can read the marker chosen in the loop, since
      // captured locals must be effectively final.
      final Marker[] selectedMarker = new Marker[1];
      for (int i = 0; i < data.size(); i++) {
        LocationData locationData = data.get(i);
        // Fixes with a zero latitude or longitude get no marker and do not widen the bounds, but i
        // still advances, keeping the index aligned with the list rows; if the picked fix is
        // skipped, the camera falls back to the bounds view.
        if (locationData.getLocation().getLatitude() != 0 && locationData.getLocation().getLongitude() != 0) {
          LatLng latLng = new LatLng(locationData.getLocation().getLatitude(), locationData.getLocation().getLongitude());
          final String date = Util.formatPrettyDaySpan(locationData.getDate()) + " @ " + DateFormat.getTimeInstance(3).format(locationData.getDate());
          final String latlng = PulsepointApp.getTranslatedString(R.string.Respond_Debug_Location_LatLng, latLng.latitude, latLng.longitude);
          final MarkerOptions options = new MarkerOptions()
              .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_map_recent))
              .position(latLng)
              .title(date + "\n" + latlng);

          Marker marker = map.addMarker(options);
          markers.add(marker);
          if (i == selectedLocationPosition) {
            selectedMarker[0] = marker;
          }
          boundBuilder.include(latLng);
        }

      }
      // Camera moves wait for the loaded callback because newLatLngBounds needs the map laid out.
      // A picked marker gets zoom level 14; otherwise all markers are fitted with 14 pixels of
      // padding, and the markers check keeps build from running with no points.
      map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
        @Override
        public void onMapLoaded() {
          if (selectedMarker[0] != null) {
            // selected from the list
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedMarker[0].getPosition(), 14));
          } else if (!markers.isEmpty()) {
            // standard
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 14));
          }

        }
      });
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The null check covers calls that arrive while the view is unbound.
    if (debugMap != null) {
      debugMap.onSaveInstanceState(outState);
    }
  }

  @Override
  public void onDestroy() {
    if (debugMap != null) {
      debugMap.onDestroy();
    }
    super.onDestroy();
  }

  @Override
  public void onResume() {
    // The MapView is resumed before the fragment's super call and, in onPause, paused before it.
    if (debugMap != null) {
      debugMap.onResume();
    }
    super.onResume();
  }

  @Override
  public void onPause() {
    if (debugMap != null) {
      debugMap.onPause();
    }
    super.onPause();
  }
}
