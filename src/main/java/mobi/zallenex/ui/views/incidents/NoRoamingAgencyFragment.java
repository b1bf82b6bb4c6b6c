/*
 * Shows an empty-state incidents screen with a map, a CPR notification toggle and prompts for when
 * location is off or not allowed. onCreateView inflates and binds the layout and requests the map
 * asynchronously. The map callback branches on the fine-location permission: it either centres on
 * the device's last location or masks the map and disables the toggle. The button handlers open
 * agency search, the system location settings or the permission request, and
 * onRequestPermissionsResult follows up on refusals with dialogs. The MapView gets its create,
 * resume, pause and destroy calls forwarded from the fragment.
 */
package mobi.zallenex.ui.views.incidents;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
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
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;

public class NoRoamingAgencyFragment extends Fragment {
    @BindView(R.id.content)
    LinearLayout content;
    @BindView(R.id.map_container)
    RelativeLayout map_container;
    @BindView(R.id.map_view)
    MapView incidentMapView;
    @BindView(R.id.settings_item_toggle)
    ToggleButton cpr_toggle;
    @BindView(R.id.location_mask)
    LinearLayout location_mask;
    @BindView(R.id.location_denied)
    LinearLayout location_denied;
    @BindView(R.id.empty_description)
    TextView empty_description;
    @BindView(R.id.empty_title)
    TextView empty_title;
    @BindView(R.id.cpr_label)
    TextView cpr_label;

    /**
     * Set only inside the getMapAsync callback; the helpers that use it run from that callback or
     * later.
     */
    private GoogleMap map;
    /**
     * Assigned only from a successful last-location lookup, so it stays null until a fix arrives.
     */
    private LatLng lastKnownLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState)  {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.fragment_home_empty, root, false);
        ButterKnife.bind(this, contentView);
        // The MapView must get forwarded lifecycle calls, starting with onCreate and the saved
        // state here; resume, pause and destroy are forwarded further down.
        incidentMapView.onCreate(savedInstanceState);

        // move camera to last known position, this will be nil to start
        incidentMapView.getMapAsync(googleMap -> {
            // A true view-as-map setting picks the normal road map, and false picks hybrid
            // satellite imagery.
            boolean showMap = PulsepointApp.LocalSettings.isViewAsMap();
            map = googleMap;
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setIndoorEnabled(true);
            googleMap.setMapType(showMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

            // Only fine location is checked here. If it is granted, the location dot is enabled
            // and the camera is centred. Otherwise the denied panel is shown, even when coarse
            // location is granted.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
                initKnownLocation();
            } else
                setLocationAccessDenied();
        });

        // The toggle starts from the stored setting; clicks later flip that stored value, not the
        // widget's own state.
        cpr_toggle.setChecked(ServerSettingsManager.isCPREnabled());

        // In landscape the map container is hidden, but the map is still created and its callback
        // still runs.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            map_container.setVisibility(View.GONE);
        }

        // Replaces the title and description with the follow-agency prompt. If the map callback
        // finds location off or denied, its texts replace these.
        if (!PulsepointApp.LocalSettings.hasRoamingAgencyShowing())
            setRoamingOff();

        return contentView;
    }

    /**
     * Centres on the cached fix first, if there is one. It then either switches to the disabled
     * state when device location is off, or asks the fused provider for the last location and
     * re-centres on it at zoom 14.
     */
    private void initKnownLocation() {
        if (lastKnownLocation != null)
            moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 14.0f));

        if (!PulsepointApp.isLocationEnabled(getActivity()))
            setLocationDisabled();
        else {
            FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(getActivity());
            //noinspection MissingPermission
            locationClient.getLastLocation().addOnSuccessListener(getActivity(), location -> {
                if (location != null) {
                    lastKnownLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    moveCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 14.0f));
                }
            });
        }
    }

    private void setRoamingOff() {
        empty_title.setText(R.string.Respond_FTU_FollowAgency_Headline);
        empty_description.setText("Follow your favorite agencies to view real-time emergency activity.");
    }

    /**
     * Freezes map gestures, shows the location-off mask and greys the CPR toggle to half opacity.
     * The permission check guards setMyLocationEnabled, which needs that permission.
     */
    private void setLocationDisabled() {
        map.getUiSettings().setAllGesturesEnabled(false);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(false);
        location_mask.setVisibility(View.VISIBLE);
        empty_title.setText(R.string.Respond_Agency_LocationDisabled_Title);
        empty_description.setText(R.string.Respond_Agency_LocationDisabled_Description);
        cpr_toggle.setEnabled(false);
        cpr_toggle.setAlpha(0.5f);
        cpr_label.setText(R.string.Respond_Agency_LocationDisabled_CPR);
    }

    /**
     * Same steps as the disabled state, but it shows the denied panel and titles; the CPR label
     * reuses the location-disabled string.
     */
    private void setLocationAccessDenied() {
        map.getUiSettings().setAllGesturesEnabled(false);
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            map.setMyLocationEnabled(false);
        location_denied.setVisibility(View.VISIBLE);
        empty_title.setText(R.string.Respond_Agency_LocationDenied_Title);
        empty_description.setText(R.string.Respond_Agency_LocationDenied_Description);
        cpr_toggle.setEnabled(false);
        cpr_toggle.setAlpha(0.5f);
        cpr_label.setText(R.string.Respond_Agency_LocationDisabled_CPR);
    }


    @SuppressWarnings("unused")
    @OnClick(R.id.add_button)
    public void onAddClick() {
        Intent addAgencyIntent = new Intent(getActivity(), AgencySearchActivity.class);
        // This extra asks the search screen to open straight into search.
        addAgencyIntent.putExtra("jumpToSearch", true);
        startActivity(addAgencyIntent);
        // do not animate
        getActivity().overridePendingTransition(0, 0);
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.location_services_button)
    public void enableLocationServices() {
        // After returning from the settings, location is not checked again, because that check
        // runs only in the map callback.
        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.location_access_button)
    public void enableLocationAccess() {
        // Request code 5 is matched in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 5);
    }

    /**
     * Saves the new value, mirrors it on the toggle, then starts or stops the location update
     * service to match. The warning dialog appears only when turning CPR on and the location
     * permission check passes.
     */
    private void setCPRNotification(boolean cpr) {
        ServerSettingsManager.setCPR(cpr);
        cpr_toggle.setChecked(cpr);
        Intent updateService = new Intent(getActivity(), LocationUpdateService.class);
        if (cpr)
            getActivity().startService(updateService);
        else
            getActivity().stopService(updateService);

        if (cpr && PulsepointApp.checkLocationPermission(getActivity(), getFragmentManager())) {
            PulsePointDialogs.showCPRNotificationWarning((BaseActivity)getActivity(), content);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.settings_item_toggle)
    public void onCPRClick() {
        // Flips the stored setting instead of reading the toggle, and setChecked then forces the
        // widget to that result.
        setCPRNotification(!ServerSettingsManager.isCPREnabled());
    }

    //try to move the base map
    private void moveCamera(CameraUpdate newCamera) {
        try {
            map.moveCamera(newCamera);
        } catch (IllegalStateException exception) {
            //if we cant move then we probably havent finished inflating the map, lets try again at the end
            if (incidentMapView.getViewTreeObserver().isAlive()) {
                incidentMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first, so each failed attempt retries once.
                        // A second failure is caught inside that moveCamera call, which registers
                        // a fresh one-shot listener.
                        incidentMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        try {
                            moveCamera(newCamera);
                        } catch (IllegalStateException e) {

                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        incidentMapView.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
        incidentMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // The field is nulled after destroying, so the null check in onDestroy skips a second
        // destroy once the view is gone.
        if (incidentMapView != null) {
            incidentMapView.onDestroy();
            incidentMapView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (incidentMapView != null) {
            incidentMapView.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // If neither fine nor coarse location is granted after the request, a dialog asks the user
        // to allow location.
        if (requestCode == 5) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                PulsePointDialogs.showAllowLocation(getActivity(), getFragmentManager());
        }
        // Above Android 9, if background location is missing while CPR is enabled, a dialog
        // explains how to allow location all the time.
        if (requestCode == 505) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED && ServerSettingsManager.isCPREnabled())
                    PulsePointDialogs.showInstructionalAllowAlwaysLocation(getActivity(), getFragmentManager());
            }
        }
    }
}
