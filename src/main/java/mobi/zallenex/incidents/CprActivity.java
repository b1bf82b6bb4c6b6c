/*
 * Map screen for one CPR incident: it shows the incident pin, fetches the nearest AED in the
 * background, shows a slide-up details dialog and keeps the map framed around the user, the
 * incident and the AED. The incident, the AED and three flags go into the saved state Bundle, so a
 * recreated activity skips the opening alert and any lookup already finished. Dialogs and a
 * running lookup are torn down when state is saved and rebuilt in onResume. The inner overlay
 * holds the incident pin as item 0 and the AED pin, once known, as item 1.
 */
package mobi.zallenex.incidents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.util.SortedSet;
import java.util.TreeSet;

import mobi.zallenex.R;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

public class CprActivity extends MapActivity {
    public static final String INCIDENT_ID = "incidentid";

    private static final String TAG = "CPR";
    private static final String PROP_CPR_DETAILS_VISIBLE = "cpr_details_visible";
    private static final String PROP_SHOW_GPS_DIALOG = "show_gps_dialog";
    private static final String PROP_NO_AED = "no_aed";
    private MapView mapView;
    private CprItemizedOverlay overlay;
    private MyCprLocationOverlay myLocation;
    private IncidentInfo incident;
    private AEDInfo aed;
    private ProgressDialog progress;
    private PulsePointAsyncTask.NearestAEDTask aedTask;
    private Dialog cprInfo;
    /**
     * Whether the details dialog should be showing; the user clears it by cancelling the dialog
     * and sets it again by tapping the overlay.
     */
    private boolean isCprDetailsVisible = true;
    /**
     * Cleared when the user declines the GPS prompt, so the prompt is not repeated, even after
     * recreation.
     */
    private boolean showEnableGPSDialog = true;
    /**
     * Set from the first-fix callback; until then centerMap leaves the user's own position out.
     */
    private boolean firstFix = false;
    /**
     * Set when the lookup returns no AED, which stops onResume from searching again.
     */
    private boolean noAED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpr_map);
        mapView = (MapView) findViewById(R.id.cpr_mapview);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(true);

        // The explanatory alert appears only on first creation, not after a rotation restores
        // state.
        if (savedInstanceState == null) {
            UiUtils
                    .alert(
                            "The latest CPR incident is active and close to your current location. Please use the following screen to respond with your life saving CPR skills if possible.",
                            this);
        }

        if (savedInstanceState != null) {
            Log.d(TAG, "onCreate: " + savedInstanceState);
            incident = (IncidentInfo) savedInstanceState.getSerializable("incident_info");
            aed = (AEDInfo) savedInstanceState.getSerializable("aed_info");
            noAED = savedInstanceState.getBoolean(PROP_NO_AED);
            showEnableGPSDialog = savedInstanceState.getBoolean(PROP_SHOW_GPS_DIALOG);
            isCprDetailsVisible = savedInstanceState.getBoolean(PROP_CPR_DETAILS_VISIBLE);
        } else {
            // A fresh launch requires the "incident_info" extra; getExtras() returning null here
            // would throw.
            incident = (IncidentInfo) getIntent().getExtras().getSerializable("incident_info");
            isCprDetailsVisible = true;
        }

        myLocation = new MyCprLocationOverlay(this, mapView, incident);
        mapView.getOverlays().add(myLocation);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState: empty incident:" + (incident == null) + " empty aed:  " + (aed == null));
        outState.putSerializable("incident_info", incident);
        outState.putSerializable("aed_info", aed);
        outState.putBoolean(PROP_CPR_DETAILS_VISIBLE, isCprDetailsVisible);
        outState.putBoolean(PROP_SHOW_GPS_DIALOG, showEnableGPSDialog);
        outState.putBoolean(PROP_NO_AED, noAED);
        // Dialogs are dismissed here and nulled, so onResume can build them again for the
        // recreated window.
        if (cprInfo != null) {
            cprInfo.dismiss();
            cprInfo = null;
        }
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        // A lookup cancelled here leaves aed null, so the next onResume starts a new lookup.
        if (aedTask != null && aedTask.getStatus() == AsyncTask.Status.RUNNING) {
            aedTask.cancel();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onPause() {
        // Stops location updates while the screen is not visible; onResume turns them back on.
        myLocation.disableMyLocation();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        try {
            // Runs a lookup only when no AED is known and none has been reported missing.
            if (!noAED && aed == null) {
                createAEDTask();
                aedTask.execute(incident.getIncidentId());
            }
            // Replaces the incident overlay on every resume, so the map holds one incident
            // overlay.
            addOverlay();
            if (isCprDetailsVisible && cprInfo == null) {
                populateCprDetails();
            }
        } catch (IOException e) {
            UiUtils.showToastErrorMessage(e.toString(), e, this);
        }

        enableGps();
        myLocation.enableMyLocation();
        // The fix callback posts centerMap to the UI thread because it moves the map controller.
        myLocation.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                firstFix = true;
                runOnUiThread(new Runnable() {
                    public void run() {
                        centerMap();
                    }
                });
            }
        });
    }

    private void createAEDTask() {
        DownloadReadyCallback<AEDInfo> aedCallback = new DownloadReadyCallback<AEDInfo>() {
            @Override
            public void onDownloadReady(AEDInfo result) {
                aed = result;
                // A null result marks the AED as missing. Otherwise the current dialog is
                // dismissed and rebuilt so it shows the AED text. The callback relies on
                // addOverlay, called in the same onResume, having created overlay.
                if (aed == null) {
                    noAED = true;
                } else {
                    if (cprInfo != null) {
                        cprInfo.dismiss();
                    }
                    overlay.setAedLocation(createAEDOverlayItem());
                    if (isCprDetailsVisible) {
                        populateCprDetails();
                    }
                }
            }
        };

        aedTask = new PulsePointAsyncTask.NearestAEDTask(aedCallback, this);
        aedTask.setOnErrorCallback(new CallbackAsyncTask.ErrorCallback() {
            @Override
            public void onError(Throwable ex) {
                UiUtils.logAndShowPulsePointConnectionError(ex, CprActivity.this);
            }
        });
    }

    /**
     * Builds the incident pin and, when an AED is known, the AED pin, then swaps out any earlier
     * overlay so the map never holds two.
     */
    private void addOverlay() throws IOException {
        // add this overlay to the map...
        OverlayItem incidentLocation = new OverlayItem(new GeoPoint(incident.getLatitudeE6(),
                incident.getLongitudeE6()), incident.getIncidentTypeDescription(), incident.getAddress());
        incidentLocation.setMarker(IncidentOverlays.boundCenterBottom(incident.getSmallIcon(this)));
        OverlayItem aedLocation = createAEDOverlayItem();

        if (overlay != null) {
            mapView.getOverlays().remove(overlay);
        }
        overlay = new CprItemizedOverlay(incident.getSmallIcon(this), incidentLocation, aedLocation);
        mapView.getOverlays().add(overlay);
        centerMap();
    }

    /**
     * Returns null while no AED is known, in which case the overlay shows only the incident.
     */
    private OverlayItem createAEDOverlayItem() {
        OverlayItem aedLocation = null;

        if (aed != null) {
            aedLocation = new OverlayItem(new GeoPoint(aed.getLatitude(), aed.getLongitude()), aed.getName(), aed
                    .getDescription());
            aedLocation.setMarker(IncidentOverlays.boundCenterBottom(AEDInfo.getSmallAEDIcon(this)));
        }
        return aedLocation;
    }

    private void populateCprDetails() {
        // Builds a new dialog on every call. Callers set cprInfo to null or dismiss the old dialog
        // before calling again.
        cprInfo = UiUtils.createSlideUpDialog(R.layout.cpr_details, this);
        cprInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isCprDetailsVisible = false;
            }
        });

        final TextView txtDate = (TextView) cprInfo.findViewById(R.id.cpr_date);
        txtDate.setText(incident.getFormattedCallReceivedTime());

        final TextView txtCommonPlace = (TextView) cprInfo.findViewById(R.id.cpr_common_place_name);
        // The place-name line is hidden when the incident has none.
        if (StringUtils.hasValue(incident.getCommonPlaceName())) {
            txtCommonPlace.setText(incident.getCommonPlaceName());
        } else {
            txtCommonPlace.setVisibility(View.GONE);
        }

        final TextView txtAddress = (TextView) cprInfo.findViewById(R.id.cpr_address);
        txtAddress.setText(incident.getFormattedAddress());

        final TextView txtAEDName = (TextView) cprInfo.findViewById(R.id.aed_description);
        final TextView txtAEDLocation = (TextView) cprInfo.findViewById(R.id.aed_location);
        if (aed != null) {
            txtAEDName.setText("AED: " + aed.getName());
            txtAEDLocation.setText(aed.getDescription());
            txtAEDLocation.setVisibility(View.VISIBLE);
        } else {
            txtAEDName.setText("AED: Not Found");
            txtAEDLocation.setVisibility(View.GONE);
        }
        cprInfo.show();
    }

    private void centerMap() {
        Log.d(TAG, "centerMap");
        // TreeSet keeps values sorted, so first() and last() give the extremes, and it stores
        // equal values once, so a value shared by two points is averaged only once. Example:
        // incident lat 37000000 and AED lat 37010000 give center 37005000 and span 2 * 10000 =
        // 20000. A single point gives span 0. Sums of at most three E6 coordinates stay within int
        // range.
        final SortedSet<Integer> latitudeList = new TreeSet<Integer>();
        final SortedSet<Integer> longitudeList = new TreeSet<Integer>();

        if (firstFix) {
            latitudeList.add(myLocation.getMyLocation().getLatitudeE6());
            longitudeList.add(myLocation.getMyLocation().getLongitudeE6());
        }
        if (incident != null) {
            latitudeList.add(incident.getLatitudeE6());
            longitudeList.add(incident.getLongitudeE6());
        }

        if (aed != null) {
            latitudeList.add(aed.getLatitude());
            longitudeList.add(aed.getLongitude());
        }

        if (latitudeList.size() > 0) {
            int latitudeTotal = 0;
            int longitudeTotal = 0;

            for (final int latitude : latitudeList) {
                latitudeTotal += latitude;
            }
            for (final int longitude : longitudeList) {
                longitudeTotal += longitude;
            }

            // Integer division truncates the average toward zero.
            final int latCenter = latitudeTotal / latitudeList.size();
            final int longCenter = longitudeTotal / longitudeList.size();
            // Doubling the spread leaves a margin, so the outermost pins are not drawn on the edge
            // of the map.
            final int latSpan = (2 * (latitudeList.last() - latitudeList.first()));
            final int longSpan = (2 * (longitudeList.last() - longitudeList.first()));

            final MapController controller = mapView.getController();
            controller.zoomToSpan(latSpan, longSpan);
            controller.animateTo(new GeoPoint(latCenter, longCenter));
        }
    }

    private void enableGps() {
        if (showEnableGPSDialog && !isGpsEnabled()) {
            buildAlertMessageNoGps();
        }
    }

    /**
     * The dialog cannot be dismissed with Back. "Yes" opens location settings but leaves the flag
     * set, so the prompt returns on the next resume if GPS is still off. "No" clears the flag and
     * explains the reduced accuracy.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("GPS is disabled").setMessage("Show Location Settings ?")
                .setCancelable(false).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        showEnableGPSDialog = false;
                        showGpsNotEnabledAlert();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void showGpsNotEnabledAlert() {
        UiUtils
                .alert(
                        "Without GPS a map navigation will not be accurate. You could enable GPS at any time by changing phone \"Location and Security\" settings",
                        this);
    }

    public boolean isGpsEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Item 0 is always the incident; item 1 is the AED, present only when aedLocation is non-null.
     */
    private class CprItemizedOverlay extends ItemizedOverlay<OverlayItem> {
        private OverlayItem incidentLocation;
        private OverlayItem aedLocation;

        public CprItemizedOverlay(Drawable defaultmarker, OverlayItem incidentLocation, OverlayItem aedLocation) {
            super(IncidentOverlays.boundCenterBottom(defaultmarker));
            // Add incident and AED as map overlay:
            this.incidentLocation = incidentLocation;
            this.aedLocation = aedLocation;
            refresh();
        }

        /**
         * Re-centers after the pin changes so the new AED fits in view.
         */
        public void setAedLocation(OverlayItem aedLocation) {
            this.aedLocation = aedLocation;
            refresh();
            centerMap();
        }

        private void refresh() {
            // Focus is reset before populate because the item count can change between 1 and 2;
            // invalidate redraws the map with the new items.
            setLastFocusedIndex(-1);
            populate();
            mapView.invalidate();
        }

        @Override
        protected boolean onTap(int index) {
            boolean result;
            // While details are hidden, any tap reopens the dialog and is consumed; otherwise the
            // default tap handling applies.
            if (!isCprDetailsVisible) {
                isCprDetailsVisible = true;
                populateCprDetails();
                result = true;
            } else {
                result = super.onTap(index);
            }
            return result;
        }

        @Override
        protected OverlayItem createItem(int i) {
            return i == 0 ? incidentLocation : aedLocation;
        }

        public int size() {
            return aedLocation == null ? 1 : 2;
        }
    }
}
