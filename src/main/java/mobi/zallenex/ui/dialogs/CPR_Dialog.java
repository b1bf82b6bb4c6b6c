/*
 * Presents a full-screen popup asking the user to respond to a CPR incident, showing the place
 * name, the address and a map centred on the location. The constructor inflates the layout once
 * and wires both buttons. show stores the incident those buttons act on, so it must run before a
 * press can send a response. Accepting sends a response, records the incident locally, logs an
 * analytics event and opens the active CPR screen; declining sends a response and logs the event.
 * Both buttons then dismiss the popup.
 */
package mobi.zallenex.ui.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.CPRIncidentResponse;
import mobi.zallenex.ui.views.cprmode.ActiveCPRActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CPR_Dialog {

    /**
     * Set by show and read by the button handlers; it stays null until show has run.
     */
    private CPRIncident incident;

    final Activity activity;
    final View content;
    final PopupWindow dialog;

    /**
     * The tag becomes the "from" value of each cpr_response analytics event. The map view receives
     * onCreate and onResume once, here, because a MapView draws only after these lifecycle calls
     * are forwarded to it.
     */
    public CPR_Dialog(Activity owner, String tag) {
        activity = owner;
        content = owner.getLayoutInflater().inflate(R.layout.dialog_cpr, null);
        dialog = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        content.findViewById(R.id.button_positive).setOnClickListener(v -> {
            // respond to nearby call then launching active mode
            if (incident != null) {
                // The server reply goes to doNothing, so a failed send is not reported, and the
                // local record on the next line is made regardless.
                RestClient.getPulsePointApiClient().sendCPRIncidentResponse( new CPRIncidentResponse(
                        incident.getIncidentId(),
                        "1"
                ), doNothing);
                PulsepointApp.addCPRIncidentResponse(incident.getIncidentId());
            }
            if (PulsepointApp.getFirebaseAnalytics() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("from", tag);
                bundle.putString("response", "yes");
                PulsepointApp.getFirebaseAnalytics().logEvent("cpr_response", bundle);
            }

            activity.startActivity(ActiveCPRActivity.createIntent(activity, incident));
            dismiss();
        });

        // Declining sends its response but, unlike accepting, records nothing locally and opens no
        // other screen.
        content.findViewById(R.id.button_negative).setOnClickListener(v -> {
            // respond in reject
            if (incident != null) {
                RestClient.getPulsePointApiClient().sendCPRIncidentResponse( new CPRIncidentResponse(
                        incident.getIncidentId(),
                        "3"
                ), doNothing);
            }
            if (PulsepointApp.getFirebaseAnalytics() != null) {
                Bundle bundle = new Bundle();
                bundle.putString("from", tag);
                bundle.putString("response", "no");
                PulsepointApp.getFirebaseAnalytics().logEvent("cpr_response", bundle);
            }
            dismiss();
        });

        ((MapView) content.findViewById(R.id.dialog_map)).onCreate(null);
        ((MapView) content.findViewById(R.id.dialog_map)).onResume();
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @SuppressWarnings("SameParameterValue")
    public void show(View view, CPRIncident incident) {
        // Making the popup focusable lets it take input, such as the back key, while it is shown.
        dialog.setFocusable(true);

        this.incident = incident;
        String name = incident.getCommonPlaceName();
        String address = incident.getAddress();
        LatLng latLng = new LatLng(incident.getLatitude(), incident.getLongitude());

        ((TextView) content.findViewById(R.id.dialog_placename)).setText(name);
        ((TextView) content.findViewById(R.id.dialog_address)).setText(address);

        ((MapView) content.findViewById(R.id.dialog_map)).getMapAsync(googleMap -> {
            // The map is reconfigured on every show, so clear removes the previous incident's
            // marker before the new one is added.
            googleMap.clear();
            googleMap.setTrafficEnabled(true);
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setIndoorEnabled(true);
            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            // The my-location layer is enabled only when fine location permission is granted,
            // since enabling it without that permission throws a SecurityException.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            googleMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_map_active))
                    .position(latLng));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18.0f));
        });

        // Skipping the popup for a finishing activity avoids attaching a window to an activity
        // that is going away.
        if (!activity.isFinishing()) {
            dialog.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
    }

    private void dismiss() {
        dialog.dismiss();
    }

    /**
     * One shared callback serves both response requests, and it acts on neither success nor
     * failure.
     */
    private Callback<?> doNothing = new Callback() {
        @Override
        public void success(Object o, Response response) {
        }
        @Override
        public void failure(RetrofitError error) {
        }
    };
}
