/*
 * Home screen for an agency that offers only CPR alerts: a map centred on the agency, a
 * description naming it, and a toggle that turns CPR notifications on or off. The agency id comes
 * from the fragment arguments, and the map is configured once it is ready asynchronously. Turning
 * the toggle on needs fine location permission; it stores the choice through the server settings
 * manager, starts the location update service and shows a warning. Turning it off stops the
 * service. The MapView's lifecycle calls are forwarded from the fragment's own.
 */
package mobi.zallenex.ui.views.incidents;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;

public class CPROnlyAgencyFragment extends Fragment {

    private GoogleMap map;
    private Agency selectedAgency;

    @BindView(R.id.map_view) MapView incidentMapView;

    @BindView(R.id.map_container) RelativeLayout map_container;
    @BindView(R.id.settings_item_toggle) ToggleButton cpr_toggle;

    @BindView(R.id.content) LinearLayout content;
    @BindView(R.id.cpr_only_description) TextView cpr_only_description;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_home_cpr_only, container, false);
        ButterKnife.bind(this, view);

        // Without arguments, or with an id that finds no agency, selectedAgency stays null and the
        // map keeps its default camera and description.
        if (getArguments() != null)
            selectedAgency = PulsepointApp.getMyAgencyById(getArguments().getString("selectedAgencyId"));

        // MapView needs the host's lifecycle events forwarded, starting with onCreate here and
        // continuing in onResume, onPause and onDestroyView.
        incidentMapView.onCreate(savedInstanceState);
        incidentMapView.getMapAsync(googleMap -> {
            boolean isViewAsMap = PulsepointApp.LocalSettings.isViewAsMap();
            map = googleMap;
            map.getUiSettings().setZoomControlsEnabled(false);
            map.setIndoorEnabled(true);
            // View-as-map true gives the normal map; false gives hybrid imagery.
            map.setMapType(isViewAsMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

            if (selectedAgency != null) {
                // Zoom level 14, centred on the agency's stored latitude and longitude.
                CameraUpdate staticPosition = CameraUpdateFactory.newLatLngZoom(new LatLng(selectedAgency.getLatitude(), selectedAgency.getLongitude()), 14f);
                moveCamera(staticPosition);

                cpr_only_description.setText(PulsepointApp.getTranslatedString(R.string.Respond_Home_CPROnly_Description, selectedAgency.getInitial()));
            }
        });

        cpr_toggle.setChecked(ServerSettingsManager.isCPREnabled());

        // In landscape the map is hidden entirely, leaving only the text and the toggle.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            map_container.setVisibility(View.GONE);

        return view;
    }

    private void setCPRNotification(boolean enabled) {
        ServerSettingsManager.setCPR(enabled);
        // Sets the toggle explicitly so it matches the stored setting even when a click has
        // already flipped it.
        cpr_toggle.setChecked(enabled);

        Intent locationService = new Intent(getActivity(), LocationUpdateService.class);
        if (enabled)
            getActivity().startService(locationService);
        else
            getActivity().stopService(locationService);

        if (enabled)
            PulsePointDialogs.showCPRNotificationWarning((BaseActivity) getActivity(), content);
    }

    @OnClick(R.id.settings_item_toggle) public void onCPRClick() {
        // Clicking has already flipped the toggle, so the stored setting, not the toggle, decides
        // which way to go.
        if (!ServerSettingsManager.isCPREnabled()) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                setCPRNotification(true);
            else {
                // Without fine location permission, CPR is kept off and the toggle is reset before
                // permission is requested, so the switch never shows on while permission is
                // missing.
                setCPRNotification(false);
                requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 2);
            }
        } else {
            setCPRNotification(false);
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
        if (incidentMapView != null)
            incidentMapView.onDestroy();
        super.onDestroyView();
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
                        // The listener removes itself first so it fires once; a retry that fails
                        // again goes through moveCamera's own catch and waits for another layout
                        // pass.
                        incidentMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        try {
                            moveCamera(cameraUpdate);
                        } catch (IllegalStateException ignored) { }
                    }
                });
            }
        }
    }

}
