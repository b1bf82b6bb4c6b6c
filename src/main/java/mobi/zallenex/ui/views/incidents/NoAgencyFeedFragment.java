/*
 * Screen shown when no agency feed is set up: a map centred on the user's last known location, a
 * toggle for CPR notifications, and buttons to configure an agency, open location settings or
 * request location permission. Once the map is ready, it checks fine location permission. With
 * permission, the location layer is enabled and the camera follows the last known fix. Without it,
 * or with location services off, the map is frozen and the text and toggle switch to a
 * location-denied state. Permission results for the in-screen request and for background location
 * are handled at the end.
 */
package mobi.zallenex.ui.views.incidents;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.agencies.AgencyFeedActivity;

public class NoAgencyFeedFragment extends Fragment {

    private GoogleMap map;
    /**
     * Survives view recreation on the same fragment instance, so a rebuilt map can jump to the
     * previous fix before a new one arrives.
     */
    private LatLng lastKnownLocation;

    @BindView(R.id.location_denied) LinearLayout location_denied;
    @BindView(R.id.map_view) MapView incidentMapView;

    @BindView(R.id.location_mask) LinearLayout location_mask;
    @BindView(R.id.map_container) RelativeLayout map_container;

    @BindView(R.id.settings_item_toggle) ToggleButton cpr_toggle;
    @BindView(R.id.cpr_label) TextView cpr_label;

    @BindView(R.id.content) LinearLayout content;
    @BindView(R.id.empty_title) TextView empty_title;
    @BindView(R.id.empty_description) TextView empty_description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_agency_feed_empty, container, false);
        ButterKnife.bind(this, view);

        incidentMapView.onCreate(savedInstanceState);
        // Runs once the map is ready, after onCreateView has returned; every use of map below is
        // reached only from here.
        incidentMapView.getMapAsync(googleMap -> {
            boolean isViewAsMap = PulsepointApp.LocalSettings.isViewAsMap();
            map = googleMap;
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setIndoorEnabled(true);
            // View-as-map true gives the normal map; false gives hybrid imagery.
            map.setMapType(isViewAsMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Enabled only after the permission check, because enabling the location layer
                // without location permission throws a security exception.
                map.setMyLocationEnabled(true);
                initKnownLocation();
            } else {
                setNoLocationAccess();
            }
        });

        cpr_toggle.setChecked(ServerSettingsManager.isCPREnabled());

        // In landscape the map container is hidden, but map setup still runs.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            map_container.setVisibility(View.GONE);

        return view;
    }

    private void initKnownLocation() {
        // Moves to the cached fix at once; on the first load the value is null and this step is
        // skipped.
        if (lastKnownLocation != null) {
            CameraUpdate lastPosition = CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 14f);
            moveCamera(lastPosition);
        }

        // Permission alone is not enough; with device location services off, the screen falls back
        // to the denied state.
        if (!PulsepointApp.isLocationEnabled(getActivity()))
            setNoLocationAccess();
        else {
            FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(getActivity());
            // Tying the listener to the activity removes it when the activity stops; a null
            // location, possible when no fix is cached, leaves the camera where it is.
            client.getLastLocation().addOnSuccessListener(getActivity(), location -> {
                if (location != null) {
                    lastKnownLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    CameraUpdate staticPosition = CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 14f);
                    moveCamera(staticPosition);
                }
            });
        }
    }

    private void setNoLocationAccess() {
        //Update Map
        map.getUiSettings().setAllGesturesEnabled(false);

        // Disabling the location layer also needs the permission, and this method runs as well
        // when permission is granted but location services are off.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(false);

        location_denied.setVisibility(View.VISIBLE);

        //Update Text
        empty_title.setText(R.string.Respond_Agency_LocationDenied_Title);
        empty_description.setText(R.string.Respond_Agency_LocationDenied_Description);

        //Update Toggle
        cpr_toggle.setEnabled(false);
        // The toggle is disabled and drawn at half opacity so it reads as unavailable.
        cpr_toggle.setAlpha(0.5f);

        cpr_label.setText(R.string.Respond_Agency_LocationDisabled_CPR);
    }

    @OnClick(R.id.configure_agency_btn) public void onConfigureClick() {
        startActivity(new Intent(getActivity(), AgencyFeedActivity.class));
    }

    @OnClick(R.id.enable_location_services_btn) public void enableLocationServices() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    @OnClick(R.id.enable_location_access_btn) public void enableLocationAccess() {
        // Request code 5 is matched in onRequestPermissionsResult.
        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 5);
    }

    private void setCPRNotification(boolean enabled) {
        ServerSettingsManager.setCPR(enabled);
        // Sets the toggle explicitly because a click has already flipped its own checked state.
        cpr_toggle.setChecked(enabled);

        Intent locationService = new Intent(getActivity(), LocationUpdateService.class);
        if (enabled)
            getActivity().startService(locationService);
        else
            getActivity().stopService(locationService);

        // The warning is shown only when enabling and when checkLocationPermission returns true.
        if (enabled && PulsepointApp.checkLocationPermission(getActivity(), getFragmentManager()))
            PulsePointDialogs.showCPRNotificationWarning((BaseActivity) getActivity(), content);
    }

    @OnClick(R.id.settings_item_toggle) public void onCPRClick() {
        // The stored setting, not the toggle's state, decides the new value.
        setCPRNotification(!ServerSettingsManager.isCPREnabled());
    }

    private void moveCamera(CameraUpdate cameraUpdate) {
        try {
            map.moveCamera(cameraUpdate);
        } catch (IllegalStateException e) {
            //The view may not be laid out yet; wait until it is and try again.
            if (incidentMapView.getViewTreeObserver().isAlive()) {
                incidentMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing itself first makes the listener fire once; a retry that fails
                        // again goes through moveCamera's catch and waits for another layout pass.
                        incidentMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        try {
                            moveCamera(cameraUpdate);
                        } catch (IllegalStateException ignored) { }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView needs the fragment's lifecycle events forwarded to it.
        incidentMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        incidentMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        if (incidentMapView != null)
            incidentMapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 5) {
            // Shows the allow-location dialog only when neither fine nor coarse location was
            // granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                PulsePointDialogs.showAllowLocation(getActivity(), getFragmentManager());
        } else if (requestCode == 505 && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // Reached for request code 505 only on API levels above Pie, where background location
            // is a separate permission.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // The instructional dialog is shown only when background access is missing and CPR
                // is turned on.
                if (ServerSettingsManager.isCPREnabled())
                    PulsePointDialogs.showInstructionalAllowAlwaysLocation(getActivity(), getFragmentManager());
            }
        }
    }

}
