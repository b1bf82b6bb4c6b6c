/*
 * Map screen for incidents and AED locations. onCreate builds the map, a user-location overlay,
 * the buttons and both overlays. It then calls downloadIncidents, which first shows any cached
 * recent and live lists and then starts a download of each. The centerMap flag decides whether new
 * data recentres the map. It starts true on a fresh launch and is set false once the user or the
 * first location fix moves the map. The AED overlay is added or removed by a toggle button, and
 * its list and visibility survive a restart through the saved instance state.
 */
package mobi.zallenex.incidents;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.UiUtils;

/**
 * MapView for Incidents
 *
 */
public class IncidentsMapActivity extends MapActivity implements DownloadReadyCallback<List<AEDInfo>> {

    private static final String TAG = "IncidentMap";
    private static final String AED_LIST = "aed.list";
    private static final String SHOW_AED = "show.list";
    private MapView mapView;
    /**
     * Auto-centring flag; set false once the map has been moved to the user's location, after
     * which incident data no longer recentres the map.
     */
    private Boolean centerMap;
    /**
     * Incident to centre on; resolved from focusedIncidentId once its data is in a cached list.
     */
    private IncidentInfo focusedIncident;
    /**
     * Id passed in the launching intent's "incident" extra, or null when the screen was opened
     * without one.
     */
    private String focusedIncidentId;
    private IncidentOverlays incidentOverlay;
    private AedOverlay aedOverlay;
    private ProgressBar progressBar;
    private MyLocationOverlay myLocationOverlay;
    private ImageButton checkAED;
    /**
     * Whether the AED overlay is meant to be shown; it also picks the button icon and what the
     * next button press does.
     */
    private boolean showAED;
    /**
     * On an agency change both overlays are emptied so pins from the old agency do not linger; the
     * AED list becomes empty rather than null, and the AED button downloads again for an empty list.
     */
    private BroadcastReceiver agencyChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (incidentOverlay != null) {
                incidentOverlay.clear();
            }
            if (aedOverlay != null) {
                aedOverlay.setAedList(new ArrayList<AEDInfo>());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.incident_map_layout);
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.setSatellite(false);

        progressBar = (ProgressBar) findViewById(R.id.map_progress_bar);
        myLocationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(myLocationOverlay);
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(agencyChanged, new IntentFilter("agency.changed"));

        checkAED = ((ImageButton) findViewById(R.id.img_aeds));
        ImageButton imgIncidents = ((ImageButton) findViewById(R.id.img_incidents));
        ImageButton imgLocation = ((ImageButton) findViewById(R.id.img_location));
        CheckBox chkSat = ((CheckBox) findViewById(R.id.chk_satellite));

        chkSat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mapView.setSatellite(isChecked);
            }
        });

        // After a configuration change this returns what onRetainNonConfigurationInstance gave
        // back, false, so auto-centring stays off. On a fresh start it is null and becomes true
        // below.
        centerMap = (Boolean) getLastNonConfigurationInstance();
        if (centerMap == null) {
            centerMap = true;
        }

        imgIncidents.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // When AEDs are hidden, the list is downloaded only if none is held. The overlay is shown
        // at once either way and fills when the download callback passes the list on. When AEDs
        // are shown, the button hides them.
        checkAED.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // add/remove the AED overlay
                if (!showAED) {
                    // download the AED list if we haven't done it yet
                    if (aedOverlay.getAedList() == null || aedOverlay.getAedList().isEmpty()) {
                        final PulsePointAsyncTask.AEDListTask awtask = new PulsePointAsyncTask.AEDListTask(new DownloadReadyCallback<List<AEDInfo>>() {
                            @Override
                            public void onDownloadReady(List<AEDInfo> aedInfos) {
                                // Hides the progress bar before adding pins.
                                showProgress(false);
                                addAedOverlayItems(aedInfos);
                            }
                        }, view.getContext());
                        awtask.setOnErrorCallback(new CallbackAsyncTask.ErrorCallback() {
                            @Override
                            public void onError(Throwable error) {
                                showProgress(false);
                                UiUtils.logAndShowPulsePointConnectionError(error, IncidentsMapActivity.this);
                            }
                        });
                        showProgress(true);
                        awtask.execute();
                    }
                    addAedOverlay();
                } else {
                    removeAedOverlay();
                }
            }
        });
        imgLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With a known fix the map moves now and auto-centring stops; without one the move
                // waits for the first fix.
                if (myLocationOverlay.getMyLocation() != null) {
                    centerMap = false;
                    mapView.getController().animateTo(myLocationOverlay.getMyLocation());
                } else {
                    onFirstMyLocationFix();
                }
            }
        });
        // Must run after checkAED is assigned, since restoring shown AEDs changes that button's
        // icon.
        createAedOverlay(savedInstanceState);

        // id of the incident to center the map on
        if (getIntent().getExtras() != null) {
            // The id is only stored here; it is resolved in downloadIncidents once a cached or
            // downloaded list contains it.
            focusedIncidentId = getIntent().getExtras().getString("incident");
        }
        try {
            // retrieve a drawable from our asset library to use as the map pin
            Drawable defaultMarker = createDefaultMarker();
            this.incidentOverlay = new IncidentOverlays(mapView, defaultMarker, this);
            mapView.getOverlays().add(this.incidentOverlay);
        } catch (IOException e) {
            // On a read failure a toast is shown and incidentOverlay is not created.
            UiUtils.showToastErrorMessage(e.toString(), e, IncidentsMapActivity.this);
        }

        downloadIncidents();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(agencyChanged);
        super.onDestroy();
    }

    private void onFirstMyLocationFix() {
        // notify me when location is first updated
        myLocationOverlay.runOnFirstFix(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        centerMap = false;
                        mapView.getController().animateTo(myLocationOverlay.getMyLocation());
                    }
                });
            }
        });
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is saved as Serializable so createAedOverlay can restore it without downloading
        // again.
        outState.putSerializable(AED_LIST, (Serializable) aedOverlay.getAedList());
        outState.putBoolean(SHOW_AED, showAED);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Location updates run only while the screen is in the foreground; onResume turns them
        // back on.
        myLocationOverlay.disableMyLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        myLocationOverlay.enableMyLocation();
        mapView.invalidate();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This false comes back in onCreate as the centerMap value, turning auto-centring off
        // after a configuration change.
        return false;
    }

    /**
     * Called when the AED list has been downloaded
     *
     * @param aedInfos
     */
    @Override
    public void onDownloadReady(List<AEDInfo> aedInfos) {
        // Hides the progress bar, then passes the list to addAedOverlayItems, which ignores a null
        // or empty list.
        showProgress(false);
        addAedOverlayItems(aedInfos);
    }

    private Drawable createDefaultMarker() throws IOException {
        // The stream is closed only after the drawable has been decoded from it; an open or read
        // failure goes to the caller as IOException.
        InputStream is = getResources().getAssets().open("map_pins/RES_log@2x.png");
        Drawable defaultMarker = Drawable.createFromStream(is, "RES_log@2x.png");
        is.close();
        return defaultMarker;
    }

    private void createAedOverlay(Bundle savedState) {
        // The AED pins also use bottom-centre bounds, so the icon's tip marks the location.
        this.aedOverlay = new AedOverlay(IncidentOverlays.boundCenterBottom(AEDInfo.getSmallAEDIcon(IncidentsMapActivity.this)), mapView);
        if (savedState != null) {
            List<AEDInfo> aedList = (List<AEDInfo>) savedState.getSerializable(AED_LIST);
            // If AEDs were shown, the saved list is put back on the map and the button shows its
            // hide icon. Otherwise the list is only kept, so a later press of the button does not
            // need a download.
            this.showAED = savedState.getBoolean(SHOW_AED, false);
            if (this.showAED) {
                addAedOverlayItems(aedList);
                this.checkAED.setImageDrawable(getResources().getDrawable(R.drawable.img_hide_aed));
            } else {
                aedOverlay.setAedList(aedList);
            }
        }
    }

    private void downloadIncidents() {
        /**
         * Data Download Callback
         */
        DownloadReadyCallback<IncidentInfoList> callBack = new DownloadReadyCallback<IncidentInfoList>() {
            @Override
            public void onDownloadReady(IncidentInfoList incidents) {
                try {
                    // Each result is cached in the static live or recent slot first, so a later
                    // launch of this screen can show it at once.
                    if (incidents.isLive()) {
                        IncidentInfoList.setLiveIncidents(incidents);
                    } else {
                        IncidentInfoList.setRecentIncidents(incidents);
                    }
                    showProgress(false);
                    if (incidents.size() > 0) {
                        incidentOverlay.addOverlayItems(incidents);
                    }
                    // The focus is set only once; the first download that contains the requested
                    // id centres the map and opens its dialog.
                    if (focusedIncident == null) {
                        IncidentInfo focused = IncidentInfoList.getIncidentFromId(focusedIncidentId);
                        if (focused != null) {
                            focusedIncident = focused;
                            focusIncident();
                        }
                    }
                    centerMap();
                } catch (Exception e) {
                    showProgress(false);
                    UiUtils.showToastErrorMessage(e.getMessage(), e, IncidentsMapActivity.this);
                }
            }
        };

        CallbackAsyncTask.ErrorCallback errorCallback = new CallbackAsyncTask.ErrorCallback() {
            @Override
            public void onError(Throwable error) {
                showProgress(false);
                UiUtils.logAndShowPulsePointConnectionError(error, IncidentsMapActivity.this);
            }
        };

        // Cached lists from an earlier download are shown at once, and the requested incident is
        // focused if it is already known. Both downloads then start to bring the data up to date,
        // and their pins are merged without duplicates.
        IncidentInfo focused = IncidentInfoList.getIncidentFromId(focusedIncidentId);
        if (focused != null) {
            focusedIncident = focused;
        }
        if (IncidentInfoList.getRecentIncidents() != null) {
            addIncidentsToOverlay(IncidentInfoList.getRecentIncidents());
        }
        if (IncidentInfoList.getLiveIncidents() != null) {
            addIncidentsToOverlay(IncidentInfoList.getLiveIncidents());
        }
        if (focusedIncident != null) {
            focusIncident();
        }
        executeTask(errorCallback, new PulsePointAsyncTask.RecentIncidentsTask(callBack, this));
        executeTask(errorCallback, new PulsePointAsyncTask.LiveIncidentsTask(callBack, this));
    }

    /**
     * Center the map on the focused incident.
     */
    private void focusIncident() {
        // Does nothing once auto-centring is off. Otherwise it zooms to three levels below the
        // maximum and opens the incident's details dialog.
        if (centerMap) {
            MapController controller = mapView.getController();
            controller.setCenter(new GeoPoint(focusedIncident.getLatitudeE6(), focusedIncident.getLongitudeE6()));
            controller.setZoom(mapView.getMaxZoomLevel() - 3);
            incidentOverlay.focus(focusedIncident.getIncidentId());
        }
    }

    /**
     * Execute a download and set the error callback.
     *
     * @param errorCallback
     * @param task
     */
    private void executeTask(CallbackAsyncTask.ErrorCallback errorCallback, PulsePointAsyncTask<Void, IncidentInfoList> task) {
        // The progress bar is shown per task, and each callback hides it whether the task succeeds
        // or fails.
        showProgress(true);
        task.setOnErrorCallback(errorCallback);
        task.execute();
    }

    /**
     * Add the given list of incidents to the incident map overlay.
     *
     * @param incidents
     */
    private void addIncidentsToOverlay(IncidentInfoList incidents) {
        // An empty list leaves the map as it is, with no pins added and no recentring.
        if (incidents.size() > 0) {
            incidentOverlay.addOverlayItems(incidents);
            centerMap();
        }
    }

    /**
     * Center the map on selected incidents.
     */
    private void centerMap() {
        // Runs only while auto-centring is on and no single incident is focused. With no pins it
        // goes to the user's location; otherwise it fits the map to all the pins.
        if (centerMap) {
            mapView.invalidate();
            if (focusedIncident == null) {
                if (incidentOverlay.size() == 0) {
                    // no incidents - try to center of my current location
                    if (myLocationOverlay.getMyLocation() != null) {
                        mapView.getController().animateTo(myLocationOverlay.getMyLocation());
                    } else {
                        onFirstMyLocationFix();
                    }
                } else {
                    // center on all the incidents
                    GeoPoint centerPoint = incidentOverlay.getCenter();
                    // A bounding box is grown from the overlay's getCenter point. topLat ends as
                    // the smallest latitude and bottomLat as the largest, each in microdegrees.
                    int topLat = centerPoint.getLatitudeE6();
                    int bottomLat = centerPoint.getLatitudeE6();
                    int leftLon = centerPoint.getLongitudeE6();
                    int rightLon = centerPoint.getLongitudeE6();
                    for (int x = 0; x < incidentOverlay.size(); x++) {
                        OverlayItem item = incidentOverlay.getItem(x);
                        if (topLat > item.getPoint().getLatitudeE6()) {
                            topLat = item.getPoint().getLatitudeE6();
                        } else if (bottomLat < item.getPoint().getLatitudeE6()) {
                            bottomLat = item.getPoint().getLatitudeE6();
                        }
                        if (leftLon > item.getPoint().getLongitudeE6()) {
                            leftLon = item.getPoint().getLongitudeE6();
                        } else if (rightLon < item.getPoint().getLongitudeE6()) {
                            rightLon = item.getPoint().getLongitudeE6();
                        }
                    }
                    // Example: pins at latitude 37000000 and 38000000 give a centre of 37500000
                    // and a latitude span of 1000000. The sum of two microdegree values stays far
                    // inside the int range.
                    int centerLat = (topLat + bottomLat) / 2;
                    int centerLong = (leftLon + rightLon) / 2;
                    int latSpan = bottomLat - topLat;
                    int longSpan = rightLon - leftLon;
                    MapController controller = mapView.getController();
                    controller.setCenter(new GeoPoint(centerLat, centerLong));
                    controller.zoomToSpan(latSpan, longSpan);
                }
            }
        }
    }

    private void addAedOverlayItems(List<AEDInfo> aedInfos) {
        // A null or empty list is ignored, leaving any list already held and the overlay's
        // presence unchanged.
        if (aedInfos != null && aedInfos.size() > 0) {
            aedOverlay.setAedList(aedInfos);
            addAedOverlay();
            mapView.invalidate();
        }
    }

    private void addAedOverlay() {
        this.showAED = true;
        this.checkAED.setImageDrawable(this.getResources().getDrawable(R.drawable.img_hide_aed));
        // The contains check keeps the overlay from being added twice when both the button and the
        // download callback call this.
        if (!mapView.getOverlays().contains(aedOverlay)) {
            mapView.getOverlays().add(aedOverlay);
            mapView.invalidate();
        }
    }

    private void removeAedOverlay() {
        this.showAED = false;
        this.checkAED.setImageDrawable(this.getResources().getDrawable(R.drawable.img_show_aed));
        // The open balloon is hidden before the overlay is removed, so no balloon stays on the map
        // without its pin.
        aedOverlay.hideBalloon();
        mapView.getOverlays().remove(aedOverlay);
        mapView.invalidate();
    }

    /**
     * Show/hide the progress bar.
     *
     * @param show
     */
    public void showProgress(boolean show) {
        // Public so the download callbacks can call it; GONE also frees the bar's layout space.
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

}
