/*
 * Shows one incident on a Google map, with a Street View panorama above it when a panorama id is
 * passed and the screen is in portrait, and overlays the map layers, unit positions and AEDs the
 * user has switched on. onCreate reads the intent, starts the panorama and map asynchronously and
 * starts a popup-tracking loop. Every time the camera goes idle, fetchMapLayers asks the REST
 * client for data inside the visible bounds. A Units response starts a five-second poll that
 * animates unit markers and keeps lines from units to the incident. Tapping a marker fills a
 * shared popup, and a 16 ms runnable keeps that popup pinned above the marker's screen position.
 */
package mobi.zallenex.ui.views.incidents.detail;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.AED;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.models.MapLayer;
import mobi.zallenex.models.MapLayerItem;
import mobi.zallenex.models.incident.ActiveIncident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AEDList;
import mobi.zallenex.services.models.GooglePlacesResponse;
import mobi.zallenex.services.models.MapLayerDataResponse;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.incidents.map.IncidentAEDActivity;
import mobi.zallenex.ui.views.incidents.map.IncidentMapFragment;
import mobi.zallenex.ui.views.incidents.map.MapSettingsBottomSheet;
import mobi.zallenex.ui.views.maplayers.MapLayerImageFullscreenActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerItemProfileActivity;
import mobi.zallenex.ui.views.maplayers.PrePlanActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.FabricEventsTracker;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IncidentStreetViewPanoActivity extends BaseActivity
  implements OnStreetViewPanoramaReadyCallback, MapSettingsBottomSheet.HasMapSettingsDialog {

    /**
     * Intent extra holding the Street View panorama id; the panorama is loaded only when this is
     * non-null and the device is in portrait.
     */
    public static final String STREET_VIEW_PANOID_KEY = "org.pulsepoint.panoID";
    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry the camera center and zoom
     * across recreation.
     */
    public static final String CAMERA_CENTER_LAT_DEVICE_KEY = "key.center.lat";
    public static final String CAMERA_CENTER_LNG_DEVICE_KEY = "key.center.lng";
    public static final String CAMERA_ZOOM_DEVICE_KEY = "key.zooom";
    /**
     * Intent extra that shows the navigation button and moves the settings button down to make
     * room for it.
     */
    public static final String SHOW_NAVIGATION_KEY = "org.pulsepoint.showNavButton";

    /**
     * Assigned inside the getMapAsync callback of initMapIfNeeded; addUnitLineToIncident reads it
     * directly, so it relies on the map having been delivered first.
     */
    private GoogleMap googleMap;
    /**
     * Layer type to (item id to marker); lets a refetch skip items that already have a marker, and
     * lets hideMapLayer remove a whole layer.
     */
    private HashMap<String,HashMap<String,Marker>> markersByLayerType = new HashMap<>();
    /**
     * Keyed by marker tag, "layerType-itemId" for layer items and the AEDMapItem tag for AEDs;
     * showWindowForMarker resolves a clicked marker to its data through this map.
     */
    private final Map<String, MapItem> itemMap = new HashMap<>();
    private String id;
    private String address;
    private String panoID;
    private boolean showNav;
    /**
     * Defaults to -1 when the extra is missing; addUnitLineToIncident skips drawing only when a
     * coordinate is exactly 0.
     */
    private double lat;
    private double lng;

    // additional incident parameters
    private String headerTxt;
    /**
     * Passed to IncidentType.getIcon to choose the incident marker icon.
     */
    private String selectedIncidentType;

    // cluster manager used for AED markers
    private ClusterManager<IncidentMapFragment.AEDMapItem> mClusterManager;

    /**
     * Created from the cluster manager's MarkerManager, so clicks on layer and unit markers reach
     * their listener through the MarkerManager set as the map's click listener.
     */
    MarkerManager.Collection normalMarkersCollection;

    @BindView(R.id.streetViewContainer)
    LinearLayout streetViewContainer;

    @BindView(R.id.map_overlay)
    RelativeLayout mapOverlay;

    @BindView(R.id.map_popup)
    RelativeLayout map_popup;
    @BindView(R.id.mapNavigationButton)
    ImageView mapNavigationButton;
    @BindView(R.id.mapSettingsButton)
    ImageView mapSettingsButton;

    @BindView(R.id.mapAEDName)
    TextView mapAEDName;
    @BindView(R.id.mapAEDDesc)
    TextView mapAEDDesc;
    @BindView(R.id.mapAEDImage)
    ImageView mapAEDImage;
    @BindView(R.id.mapAEDIncludes)
    TextView mapAEDIncludes;
    @BindView(R.id.mapAEDAccess)
    LinearLayout mapAEDAccess;
    @BindView(R.id.mapAEDContent)
    LinearLayout mapAEDContent;
    @BindView(R.id.mapAEDAccessImage)
    ImageView mapAEDAccessImage;
    @BindView(R.id.mapAEDAccessLabel)
    TextView mapAEDAccessLabel;
    @BindView(R.id.mapLayerContent)
    LinearLayout mapLayerContent;
    @BindView(R.id.mapLayerName)
    TextView mapLayerName;
    @BindView(R.id.layerMoreButton)
    LinearLayout layerMoreButton;
    @BindView(R.id.moreInfoTxt)
    RelativeLayout moreInfoTxt;

    /**
     * Poll handler and runnable for the Units layer; the runnable is non-null only while unit
     * polling is set up, which is what onResume checks before restarting it.
     */
    private Handler unitPollHandler;
    private Runnable unitPollUpdater;

    /**
     * Tags of AED items added to the cluster manager; hideAEDs uses them to drop the matching
     * itemMap entries.
     */
    private final List<String> aedMarkers = new ArrayList<>();

    // handler to position the overlay
    private Handler handler;

    // position of the marker the popup follows
    private LatLng trackedLocation;

    // marker relative positioners
    private Runnable positionUpdaterRunnable;
    /**
     * Pixel height of the tapped marker's icon, subtracted in positionPopUp so the popup sits
     * above the icon rather than over it.
     */
    private int markerHeight = 0;
    /**
     * Half the popup width and the full popup height, refreshed by InfoWindowLayoutListener after
     * each layout pass.
     */
    private int popupXOffset;
    private int popupYOffset;

    /**
     * Kept in a field so onDestroy can unregister the same listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
    /**
     * Animators keyed by Marker.getId(), so a new move for a marker can cancel the one still
     * running.
     */
    private final Map<String, ValueAnimator> markerAnimators = new HashMap<>();

    // the currently selected MapLayer item (null if none are selected)
    private String selectedMapLayer = null;

    // the currently selected AED item (null if none are selected)
    private String selectedAEDId = null;

    /**
     * Camera center and zoom, updated on every camera idle and written out in onSaveInstanceState.
     */
    private LatLng cameraCenter;
    private Float cameraZoom;
    /**
     * True only after a restore from saved state; initMapIfNeeded applies the saved camera once
     * and then clears it.
     */
    private boolean adjustCamera = false;

    /**
     * Latest AED list from the server; stays null until the first successful AED response.
     */
    private List<AED> aedList = null;

    // keeps the AED popup image target reachable while it loads
    private Target aedImageTarget;

    /**
     * Unit-to-incident lines keyed by Marker.getId(), not by item id, which matches the key used
     * by markerAnimators.
     */
    private HashMap<String, Polyline> linesByUnit = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ButterKnife must bind before any @BindView field is touched below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_street_view);
        ButterKnife.bind(this);
        id = getIntent().getStringExtra("org.pulsepoint.incident");
        address = getIntent().getStringExtra("org.pulsepoint.address");
        // -1 is the fallback when the caller omits a coordinate.
        lat = getIntent().getDoubleExtra("org.pulsepoint.lat", -1);
        lng = getIntent().getDoubleExtra("org.pulsepoint.lng", -1);
        panoID = getIntent().getStringExtra(STREET_VIEW_PANOID_KEY);
        headerTxt = getIntent().getStringExtra("selectedStatus");
        selectedIncidentType = getIntent().getStringExtra("selectedIncidentType");
        showNav = getIntent().getBooleanExtra(SHOW_NAVIGATION_KEY, false);
        // Defaults to the incident location at zoom 15; a saved state below overrides both.
        cameraCenter = new LatLng(lat, lng);
        cameraZoom = 15.0f;
        // restore if set
        if (savedInstanceState != null) {
            // onSaveInstanceState always writes all four keys together and sets this flag to true,
            // so a restore always brings back a complete camera.
            adjustCamera = savedInstanceState.getBoolean("key.adjustCamera", false);
            cameraZoom = savedInstanceState.getFloat(CAMERA_ZOOM_DEVICE_KEY);
            double cameraLat = savedInstanceState.getDouble(CAMERA_CENTER_LAT_DEVICE_KEY);
            double cameraLng = savedInstanceState.getDouble(CAMERA_CENTER_LNG_DEVICE_KEY);
            cameraCenter = new LatLng(cameraLat, cameraLng);
        }
        initHeader(address);
        // reposition the settings button below the navigation button
        // if showing the navigation button
        if (showNav) {
            mapNavigationButton.setVisibility(View.VISIBLE);
            // Converts dp to px with rounding: at density 2.0 the 38 dp button becomes (int)(76 +
            // 0.5) = 76 px square, and the 110 dp top margin becomes 220 px.
            float scale = getResources().getDisplayMetrics().density;
            int sizeDps = 38;
            int sizePixels = (int) (sizeDps * scale + 0.5f);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams ( sizePixels, sizePixels);
            int topMarginDps = 110;
            int topMarginPixels = (int) (topMarginDps * scale + 0.5f);
            p.topMargin = topMarginPixels;
            int rightDps = 12;
            int rightPixels = (int) (rightDps * scale + 0.5f);
            p.rightMargin = rightPixels;
            // Pins the settings button to the top end corner, so the top margin alone decides its
            // vertical position.
            p.addRule(RelativeLayout.ALIGN_PARENT_END);
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mapSettingsButton.setLayoutParams(p);
        }
        // setup the panoramic image if available
        if (panoID != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            StreetViewPanoramaFragment streetViewPanoramaFragment =
                    (StreetViewPanoramaFragment) getFragmentManager()
                            .findFragmentById(R.id.streetviewpanorama);
            // Delivers the panorama to onStreetViewPanoramaReady.
            streetViewPanoramaFragment.getStreetViewPanoramaAsync(this);
        } else {
            streetViewContainer.setVisibility(View.GONE);
        }
        infoWindowLayoutListener = new InfoWindowLayoutListener();
        // Records the popup size on every layout pass so positionPopUp can center it.
        map_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        // make sure clicks don't go through to the map
        map_popup.setOnTouchListener((v, event) -> true);
        mapSettingsButton.setColorFilter(getResources().getColor(R.color.PulsePoint_Blue_300));
        // MapView needs its lifecycle forwarded, and onCreate must run before getMapAsync in
        // initMapIfNeeded.
        if (getMapView() != null) {
            getMapView().onCreate(savedInstanceState);
        }
        // Initializes the Maps SDK before BitmapDescriptorFactory is used in the map callbacks.
        MapsInitializer.initialize(this);
        // The incident counts as active when the passed status text equals the translated
        // Respond_Active string, which picks the active or recent marker icon.
        initMapIfNeeded(new LatLng(lat, lng), headerTxt.equals(PulsepointApp.getTranslatedString(R.string.Respond_Active)), selectedIncidentType);
        // Main-looper handler driving the popup-tracking loop; the runnable reschedules itself
        // every 16 ms until onDestroy removes it.
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);
        // Created in onCreate, so the unit poll runs on the main thread and its marker updates
        // happen on the UI thread.
        unitPollHandler = new Handler();
    }

    /**
     * Saves current camera parameters to restore later...
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Always true, so a recreated activity restores this camera instead of jumping back to the
        // incident.
        bundle.putBoolean("key.adjustCamera", true);
        bundle.putFloat(CAMERA_ZOOM_DEVICE_KEY, cameraZoom);
        bundle.putDouble(CAMERA_CENTER_LAT_DEVICE_KEY, cameraCenter.latitude);
        bundle.putDouble(CAMERA_CENTER_LNG_DEVICE_KEY, cameraCenter.longitude);
    }

    @Override
    public void onResume() {
        getMapView().onResume();
        super.onResume();
        // The settings button is hidden in landscape and shown again in portrait on each resume.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            mapSettingsButton.setVisibility(View.GONE);
        } else {
            mapSettingsButton.setVisibility(View.VISIBLE);
        }
        // Restarts unit polling that onPause stopped, but only if the Units layer had set up a
        // runnable.
        if (unitPollUpdater != null) this.unitPollHandler.post(this.unitPollUpdater);
    }

    @Override
    public void onPause() {
        getMapView().onPause();
        super.onPause();
        // Stops the unit poll while paused; the runnable is kept so onResume can post it again.
        if (this.unitPollHandler != null) this.unitPollHandler.removeCallbacks(unitPollUpdater);
    }

    @Override
    public void onDestroy() {
        getMapView().onDestroy();
        super.onDestroy();
        // Removes the same listener instance registered in onCreate.
        this.map_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        if(handler != null){
            // Stops the popup-tracking loop; handler is then set to null.
            handler.removeCallbacks(positionUpdaterRunnable);
            handler = null;
        }
        if (this.unitPollHandler != null) {
            // Nulling the handler also stops a poll callback already in flight from posting itself
            // again, since the runnable checks for null.
            this.unitPollHandler.removeCallbacks(unitPollUpdater);
            this.unitPollHandler = null;
        }
    }

    private MapView getMapView() {
        // Looks up the view on every call instead of caching it.
        return (MapView) findViewById(R.id.incident_detail_map);
    }


    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama pano) {
        // Fires after setPosition below resolves, or fails to resolve, the panorama id.
        pano.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
            @Override
            public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                // A null location means no panorama exists for the id, so the whole Street View
                // area is hidden.
                if (location == null) {
                    streetViewContainer.setVisibility(View.GONE);
                } else {
                    // compute heading, then update the camera position
                    double dist = SphericalUtil.computeHeading(location.position, new LatLng(lat, lng));
                    StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera.Builder()
                            .zoom(pano.getPanoramaCamera().zoom)
                            .bearing((float) dist)
                            .build();
                    // A duration of 0 jumps to the new bearing instantly, keeping the current
                    // panorama zoom.
                    pano.animateTo(camera, 0);
                    streetViewContainer.setVisibility(View.VISIBLE);
                }
            }
        });
        // Triggers the change listener above once the panorama loads.
        pano.setPosition(panoID);
    }

    /**
     * Initializes collections of Markers
     */
    private void initMapIfNeeded(final LatLng loc, final boolean isActive, final String incidentType) {
        // All map setup happens inside this callback, after the GoogleMap is ready.
        getMapView().getMapAsync(googleMap -> {
            IncidentStreetViewPanoActivity.this.googleMap = googleMap;
            mClusterManager = new ClusterManager<>(IncidentStreetViewPanoActivity.this, googleMap);
            // AED clustering uses the renderer defined in IncidentMapFragment.
            mClusterManager.setRenderer(new IncidentMapFragment.AEDClusterRenderer(IncidentStreetViewPanoActivity.this, googleMap, mClusterManager));
            // Each time panning or zooming ends, layers are refetched for the new bounds; the
            // moveCamera call below also produces an idle event, which performs the first fetch.
            googleMap.setOnCameraIdleListener(IncidentStreetViewPanoActivity.this::fetchMapLayers);
            mClusterManager.setOnClusterItemClickListener(aedMapItem -> {
                // Landscape padding is applied before the popup opens so the popup is not covered
                // at the top.
                final LatLng position = aedMapItem.getPosition();
                adjustCenterOfMapForLandscape();
                showWindowForMarker(position, aedMapItem.getTag());
                // Returning false leaves the click unconsumed.
                return false;
            });
            mClusterManager.setOnClusterClickListener(cluster -> {
                // hide the info window if open - since we cant track it
                map_popup.setVisibility(View.GONE);
                trackedLocation = cluster.getPosition();
                // zoom in one level on the cluster
                final float newZoom = googleMap.getCameraPosition().zoom + 1f;
                // Zooms in one level, centering 0.0001 degrees north of the cluster; returning
                // true consumes the click.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(cluster.getPosition().latitude +  0.0001, cluster.getPosition().longitude), newZoom), 500, null);
                return true;
            });
            normalMarkersCollection = mClusterManager.getMarkerManager().newCollection();
            normalMarkersCollection.setOnMarkerClickListener(marker -> {
                final LatLng position = marker.getPosition();
                adjustCenterOfMapForLandscape();
                // Tags on these markers are the "layerType-itemId" strings set when they were
                // added, matching the itemMap keys.
                showWindowForMarker(position, marker.getTag().toString());
                return false;
            });
            // INVISIBLE keeps the popup's layout, and the tracking loop stops repositioning it
            // because it checks for VISIBLE.
            googleMap.setOnMapClickListener(position -> map_popup.setVisibility(View.INVISIBLE));
            googleMap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.setIndoorEnabled(true);
            // The MarkerManager forwards each marker click to the collection that owns the marker,
            // which is either the cluster manager or normalMarkersCollection.
            googleMap.setOnMarkerClickListener(mClusterManager.getMarkerManager());
            // A restored camera is used once; otherwise the map opens on the incident at zoom 15.
            if (adjustCamera) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, cameraZoom));
            } else {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 15.0f));
            }
            adjustCamera = false;
            selectMapType(PulsepointApp.LocalSettings.isViewAsMap());
            // initialize the default for the marker
            int markerResource = IncidentType.getIcon(IncidentStreetViewPanoActivity.this,
                    (isActive) ? IncidentType.IconType.MAP_ACTIVE : IncidentType.IconType.MAP_RECENT,
                    incidentType);
            // add the marker for the current incident
            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(markerResource)).position(loc));
            // make sure we have permission to enable location
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            } else {
                // request the permission, no location for now
                requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, 1);
            }
        });
    }

    public void navigateToIncident() {
        // Builds a turn-by-turn URI from the incident coordinates, e.g. lat 37.5, lng -122.1 gives
        // "google.navigation:q=37.5,-122.1", and restricts the intent to the Google Maps package.
        Uri gmmIntentUri = Uri.parse("google.navigation:q="+ lat + "," + lng);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    /**
     * Enumerate the selected MapLayers and fetch data for each one
     * from the REST API.
     */
    private void fetchMapLayers() {
        // Runs on every camera idle.
        getMapView().getMapAsync(googleMap -> {
            // fetch map layer data based on user preferences
            final Set<String> selectedMapLayers = PulsepointApp.LocalSettings.getSavedMapLayers();
            // Skips the request when the user has no general layers selected.
            if (selectedMapLayers.size() > 0) {
                fetchMapLayerData(googleMap, selectedMapLayers);
            }
            if (PulsepointApp.LocalSettings.hasMapShowingAEDs())
                // fetch AED map layer data
                fetchAEDLayer(googleMap);
            // Stores the current camera so onSaveInstanceState can save what the user last looked
            // at.
            cameraZoom = googleMap.getCameraPosition().zoom;
            cameraCenter = googleMap.getCameraPosition().target;
        });
    }

    private void fetchMapLayerData(final GoogleMap googleMap,
                                   final Set<String> selectedMapLayers) {
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // Despite the name, the string is minLat,maxLat,minLng,maxLng; e.g. SW (37.70,-122.50) and
        // NE (37.80,-122.40) give "37.7,37.8,-122.5,-122.4".
        final String reqNECorner = bounds.southwest.latitude      // min lat
                + "," + bounds.northeast.latitude                 // max lat
                + "," + bounds.southwest.longitude                // min lng
                + "," + bounds.northeast.longitude;               // max lng
        // Joins the layer names with a trailing comma, e.g. {Units, Hydrant} becomes
        // "Units,Hydrant," in the set's iteration order.
        StringBuilder selectedLayers = new StringBuilder();
        for (String mapLayer: selectedMapLayers) {
            selectedLayers.append(mapLayer).append(",");
        }
        // cancel the poll task execution when we're fetching new data
        if(this.unitPollUpdater != null && selectedMapLayers.contains("Units")){
            this.unitPollHandler.removeCallbacks(this.unitPollUpdater);
        }
        RestClient.getPulsePointApiClient().getIncidentMapLayerData(
                DeviceID.getDeviceID().toString(),
                reqNECorner,
                selectedLayers.toString(),
                id,
                new Callback<MapLayerDataResponse>() {
                    @Override
                    public void success(MapLayerDataResponse mapLayerDataResponse, Response response) {
                        HashMap<String, ArrayList<MapLayerItem>> layers = mapLayerDataResponse.getLayers();
                        for (String layerType : layers.keySet()) {
                            ArrayList<MapLayerItem> layer = layers.get(layerType);
                            if (layer != null) {
                                // Layers are drawn only at or above their minimum zoom; below it,
                                // their markers are removed.
                                if (googleMap.getCameraPosition().zoom >= MapLayer.getMinZoom(layerType)) {
                                    HashMap<String, Marker> markers = markersByLayerType.get(layerType);
                                    // The first response for a layer type creates its marker map,
                                    // which is stored at the end of the loop.
                                    if (markers == null) {
                                        markers = new HashMap<>();
                                    }
                                    for (MapLayerItem item : layer) {
                                        // if we dont have an existing marker for it, add a new one
                                        if (!markers.containsKey(item.getId())) {
                                            // Item positions arrive as a "lat,lng" string.
                                            String[] latLng = item.getLatLng().split(",");
                                            MarkerOptions markerOptions = new MarkerOptions()
                                                    .position(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                            Marker newMarker = normalMarkersCollection.addMarker(markerOptions);
                                            // The tag uses the same "layerType-itemId" format as
                                            // the itemMap key, so click lookup and hideMapLayer
                                            // can find the item.
                                            newMarker.setTag(layerType + "-" + item.getId());
                                            if (layerType.equals("Units")) {
                                                // Units get a generated icon that includes the unit
                                                // name, and a z-index of 300 so they draw above
                                                // other layer pins at 100.
                                                BitmapDescriptor unitMarkerView = IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(), MapLayer.getPinImageResource(item.getIconType()), item.getName());
                                                newMarker.setIcon(unitMarkerView);
                                                newMarker.setZIndex(300f);
                                                if (!linesByUnit.containsKey(newMarker.getId())) {
                                                    for (MapLayerItem.RelatedData data : item.getIncidentRelatedData()) {
                                                        // The containsKey check inside the loop means only
                                                        // the first related-data entry with showLine draws a
                                                        // line.
                                                        if (data.showLine() && !linesByUnit.containsKey(newMarker.getId())) {
                                                            Polyline line = addUnitLineToIncident(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                                            // A null line, which happens when an incident
                                                            // coordinate is 0, is simply not recorded.
                                                            if (line != null) linesByUnit.put(newMarker.getId(), line);
                                                        }
                                                    }
                                                }
                                            } else {
                                                newMarker.setIcon(BitmapDescriptorFactory.fromResource(MapLayer.getPinImageResource(item.getIconType())));
                                                newMarker.setZIndex(100f);
                                            }
                                            markers.put(item.getId(), newMarker);
                                            itemMap.put(layerType + "-" + item.getId(), item);
                                        }
                                    }
                                    markersByLayerType.put(layerType, markers);
                                    // Each successful fetch that includes Units restarts polling
                                    // with the new bounds string.
                                    if (layerType.equals("Units")) startUnitPolling(reqNECorner);
                                } else {
                                    // zoomed too far out - hide the associated Map Layer
                                    hideMapLayer(layerType);
                                }
                            }
                        }
                    }

                    // Errors are ignored; if the poll was cancelled above, it stays stopped until
                    // a later successful fetch.
                    @Override
                    public void failure(RetrofitError retrofitError) {
                    }
                }
        );
    }

    private Polyline addUnitLineToIncident(LatLng unitLatLng) {
        // Black line on the normal map and white on hybrid, matching the recoloring done in
        // onMapClick and onSatClick.
        int color = R.color.PulsePoint_Black_500_Mask;
        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            color = R.color.PulsePoint_White_500_Mask;
        }
        // Returns null when either incident coordinate is exactly 0; otherwise it draws a 5 px
        // geodesic line from the incident to the unit.
        if ( this.lat != 0 && this.lng != 0 ){
            PolylineOptions lineOptions = new PolylineOptions()
                    .add(new LatLng(this.lat, this.lng))
                    .add(unitLatLng)
                    .width(5)
                    .color(getResources().getColor(color))
                    .geodesic(true);
            return googleMap.addPolyline(lineOptions);
        }
        return null;
    }

    private void startUnitPolling(final String reqNECorner) {
        // Cancels any existing poll chain so that only one runnable keeps rescheduling.
        if (this.unitPollHandler != null && this.unitPollUpdater != null) this.unitPollHandler.removeCallbacks(this.unitPollUpdater);
        this.unitPollUpdater = new Runnable() {
            @Override
            public void run() {
                // Fetches first, then reschedules 5000 ms later; the bounds stay fixed to the
                // string captured when polling started.
                fetchUnitMapLayer(reqNECorner);
                if (unitPollHandler != null) {
                    // queue the unit data fetch to run again in 5 seconds
                    unitPollHandler.postDelayed(this, 5000);
                }
            }
        };
        if (this.unitPollHandler != null) {
            // The first poll runs right away instead of waiting five seconds.
            this.unitPollHandler.post(this.unitPollUpdater);
        }
    }

    private void fetchUnitMapLayer(final String reqNECorner) {
        RestClient.getPulsePointApiClient().getIncidentMapLayerData(
                DeviceID.getDeviceID().toString(),
                reqNECorner,
                "Units",
                id,
                new Callback<MapLayerDataResponse>() {
                    @Override
                    public void success(MapLayerDataResponse mapLayerDataResponse, Response response) {
                        HashMap<String, ArrayList<MapLayerItem>> layers = mapLayerDataResponse.getLayers();
                        ArrayList<MapLayerItem> layer = layers.get("Units");
                        HashMap<String, Marker> markers = markersByLayerType.get("Units");

                        if (markers == null) {
                            markers = new HashMap<>();
                        }

                        // A missing or empty Units list leaves existing markers and lines
                        // untouched.
                        if (layer != null && !layer.isEmpty()) {
                            // Marker ids whose items report a visible line this round; lines for
                            // any other marker are removed after the loop.
                            ArrayList<String> showLineUnits = new ArrayList<>();
                            for (MapLayerItem item : layer) {
                                String[] latLng = item.getLatLng().split(",");

                                Marker marker = markers.get(item.getId());
                                // A unit not seen before gets a new marker, tagged and registered
                                // the same way as in fetchMapLayerData.
                                if (marker == null) {
                                    BitmapDescriptor unitMarkerView = IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(),
                                            MapLayer.getPinImageResource(item.getIconType()),
                                            item.getName());
                                    MarkerOptions markerOptions = new MarkerOptions()
                                            .icon(unitMarkerView)
                                            .position(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                    Marker newMarker = normalMarkersCollection.addMarker(markerOptions);
                                    newMarker.setTag("Units-" + item.getId());
                                    newMarker.setZIndex(300f);
                                    if (!linesByUnit.containsKey(newMarker.getId())) {
                                        for (MapLayerItem.RelatedData data : item.getIncidentRelatedData()) {
                                            if (data.showLine()) {
                                                Polyline line = addUnitLineToIncident(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                                if (line != null) linesByUnit.put(newMarker.getId(), line);
                                                // Only the first related-data entry with showLine
                                                // draws a line.
                                                break;
                                            }
                                        }
                                    }
                                    if (item.hasLineVisible()) showLineUnits.add(newMarker.getId());
                                    markers.put(item.getId(), newMarker);
                                    itemMap.put("Units-" + item.getId(), item);
                                    // A fresh marker already sits at the reported position, so the
                                    // update path below is skipped.
                                    continue;
                                }

                                // marker exists - need to update its position
                                // update the icon to the latest niff-naff
                                BitmapDescriptor unitMarkerView = IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(),
                                        MapLayer.getPinImageResource(item.getIconType()),
                                        item.getName());
                                // The icon is regenerated on every poll so changes to the unit's
                                // name or icon type show up.
                                marker.setIcon(unitMarkerView);
                                marker.setZIndex(300f);
                                // A unit that has just gained a showLine entry gets its line drawn
                                // here.
                                if (!linesByUnit.containsKey(marker.getId())) {
                                    for (MapLayerItem.RelatedData data : item.getIncidentRelatedData()) {
                                        if (data.showLine()) {
                                            Polyline line = addUnitLineToIncident(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                            if (line != null) linesByUnit.put(marker.getId(), line);
                                            break;
                                        }
                                    }
                                }

                                if (item.hasLineVisible()) showLineUnits.add(marker.getId());

                                // Exact double comparison, so the marker is animated only when the
                                // server reports a changed position.
                                if (marker.getPosition().latitude != Double.parseDouble(latLng[0])
                                        || marker.getPosition().longitude != Double.parseDouble(latLng[1])) {
                                    animateMarker(marker, new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                }
                            }
                            // Remove line for units no longer attached to the incident
                            HashMap<String, Polyline> updatedLinesByUnit = new HashMap<>();
                            for (String unit: linesByUnit.keySet()) {
                                Polyline line = linesByUnit.get(unit);
                                if (!showLineUnits.contains(unit)) {
                                    if (line != null) {
                                        line.remove();
                                    }
                                } else {
                                    updatedLinesByUnit.put(unit, line);
                                }
                            }
                            linesByUnit = new HashMap<>(updatedLinesByUnit);
                            markersByLayerType.put("Units", markers);
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                    }
                }
        );
    }

    private void animateMarker(Marker marker, LatLng toPosition) {
        // The Marker id is used both for the animator map and to find the unit's line in
        // linesByUnit.
        final String id = marker.getId();

        // Cancelling a running animation stops two animators from fighting over the marker; the
        // new one starts from wherever the marker is at that moment.
        if (markerAnimators.containsKey(id)) {
            ValueAnimator existingAnimator = markerAnimators.get(id);
            if (existingAnimator != null && existingAnimator.isRunning()) {
                existingAnimator.cancel();
            }
        }

        final LatLng startPosition = marker.getPosition();
        final LatLng endPosition = toPosition;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        // Five seconds, the same length as the poll interval, so each move spans the time until
        // the next update.
        valueAnimator.setDuration(5000);
        valueAnimator.setInterpolator(new LinearInterpolator());

        valueAnimator.addUpdateListener(valueAnimator1 -> {
            float v = valueAnimator1.getAnimatedFraction();
            // Straight-line interpolation in degrees, e.g. start lat 10.0, end 10.5 at fraction
            // 0.4 gives 10.2.
            double lat = startPosition.latitude + (endPosition.latitude - startPosition.latitude) * v;
            double lng = startPosition.longitude + (endPosition.longitude - startPosition.longitude) * v;
            LatLng newPosition = new LatLng(lat, lng);
            marker.setPosition(newPosition);

            // The line keeps its first point, the incident, and its end follows the moving marker.
            Polyline line = IncidentStreetViewPanoActivity.this.linesByUnit.get(id);
            if (line != null) {
                List<LatLng> points = new ArrayList<>();
                points.add(line.getPoints().get(0));
                points.add( new LatLng(lat, lng) );
                line.setPoints(points);
            }
        });

        // Replaces any earlier animator for this marker.
        markerAnimators.put(id, valueAnimator);
        valueAnimator.start();
    }

    /**
     * Hide Markers of a given map type
     */
    public void hideMapLayer(String layerType) {
        // Removes each marker from the map and its itemMap entry; the marker tag is the same
        // "layerType-itemId" string used as the key.
        HashMap<String, Marker> markerSet = markersByLayerType.get(layerType);
        if ( markerSet != null) {
            for (Marker m : markerSet.values()) {
                itemMap.remove(m.getTag());
                m.remove();
            }
            markersByLayerType.remove(layerType);
        }
        // selectedMapLayer holds a marker tag, so a substring match on the layer type closes the
        // popup when it shows an item from this layer.
        if (hasMapLayerSelected() && getSelectedMapLayer().contains(layerType))
            map_popup.setVisibility(View.GONE);
        // Hiding Units also removes every unit line and stops polling; nulling the runnable keeps
        // onResume from restarting it.
        if (layerType.equals("Units")) {
            for (String unit: linesByUnit.keySet()) {
                Polyline line = linesByUnit.get(unit);
                if (line != null) line.remove();
            }
            this.linesByUnit = new HashMap<>();
            if (this.unitPollHandler != null)
                this.unitPollHandler.removeCallbacks(unitPollUpdater);
            this.unitPollUpdater = null;
        }
    }

    /**
     * Shows the AED Markers on the map on call back from web service
     */
    private void fetchAEDLayer(final GoogleMap googleMap) {
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        // Same minLat,maxLat,minLng,maxLng format as in fetchMapLayerData.
        final String reqNECorner = bounds.southwest.latitude      // min lat
                + "," + bounds.northeast.latitude                 // max lat
                + "," + bounds.southwest.longitude                // min lng
                + "," + bounds.northeast.longitude;               // max lng
        RestClient.getPulsePointV2ApiClient().getAEDLayerData(
                DeviceID.getDeviceID().toString(),
                reqNECorner,
                new Callback<AEDList>() {
                    @Override
                    public void success(AEDList response, Response r) {
                        aedList = response.getAeds();
                        // The setting is checked again because AEDs may have been turned off while
                        // the request was pending.
                        if (PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
                            showAEDs();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) { /* silently fail */ }
                }
        );
    }

    private void showAEDs() {
        // Clears all cluster items and adds the whole list again, so each fetch replaces the
        // previous AED set.
        mClusterManager.clearItems();
        if(this.aedList != null) {
            for (AED aed : this.aedList) {
                // Skips AEDs whose coordinates are both 0.
                if (aed.getLongitude()!=0 || aed.getLatitude() != 0){
                    IncidentMapFragment.AEDMapItem aedMapItem = new IncidentMapFragment.AEDMapItem(aed);
                    final String tag = aedMapItem.getTag();
                    mClusterManager.addItem(aedMapItem);
                    aedMarkers.add(tag);
                    itemMap.put(tag, aed);
                }
            }
            // cluster() is needed for added or removed items to show on the map.
            mClusterManager.cluster();
        }
    }

    private void hideAEDs() {
        // remove all AED markers
        if (!Util.isNullOrEmpty(aedMarkers)) {
            for (String aedMarker : aedMarkers) {
                itemMap.remove(aedMarker);
            }
            aedMarkers.clear();
            mClusterManager.clearItems();
        }

        mClusterManager.cluster();
        // The popup closes only if it currently shows an AED.
        if (hasAEDSelected())
            map_popup.setVisibility(View.GONE);
    }

    //Adjust map to accomodate for landscape
    private void adjustCenterOfMapForLandscape(){
        // Adds 300 px of top padding in landscape, which moves the map's effective center down;
        // portrait resets the padding to none.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getMapView().setPadding(0,300,0,0);
        } else {
            getMapView().setPadding(0,0,0,0);
        }
    }

    /**
     * Shows the window for the given marker
     */
    public void showWindowForMarker(final LatLng position, String markerTag) {
        // The tracking loop reads this on its next tick to place the popup.
        this.trackedLocation = position;
        // An unknown tag gives null, and fillMapPopup then shows the popup with both content
        // sections hidden.
        final MapItem item = itemMap.get(markerTag);
        // The icon height used for offsetting depends on the item: the active incident icon, a
        // hydrant icon for tags containing "Hydrant", and the recent incident icon otherwise.
        if(item instanceof ActiveIncident){
            this.markerHeight = getResources().getDrawable(R.drawable.me_map_active).getIntrinsicHeight();
        }
        else if(markerTag.contains("Hydrant")){
            this.markerHeight = getResources().getDrawable(R.drawable.hydrant_yellow_map).getIntrinsicHeight();
        }
        else {
            this.markerHeight = getResources().getDrawable(R.drawable.me_map_recent).getIntrinsicHeight();
        }
        fillMapPopup(item, markerTag);
    }

    private void fillMapPopup(MapItem item, String markerTag) {
        // Both sections are hidden first so that only the one matching the item type is shown.
        mapAEDContent.setVisibility(View.GONE);
        mapLayerContent.setVisibility(View.GONE);
        if (item instanceof AED) {
            final AED aed = (AED) item;
            // The AED name, not an id, is stored as the selection; hasAEDSelected only checks that
            // it is non-empty.
            setSelectedAED(aed.getName());
            // The popup views are reused, so optional rows are reset each time.
            mapAEDAccess.setVisibility(View.GONE);
            moreInfoTxt.setVisibility(View.GONE);
            mapAEDName.setText(aed.getName());
            mapAEDDesc.setText((aed.getDescription() == null) ? "" : aed.getDescription().toUpperCase());
            // Co-located AEDs show what else is included and the "more info" row.
            if (aed.isColocated()) {
                mapAEDIncludes.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Includes, aed.getColocatedText()));
                moreInfoTxt.setVisibility(View.VISIBLE);
            }
            // Private AEDs always show restricted access; public ones with a place id ask the
            // Places service about opening hours.
            if (aed.isPrivate()){
                mapAEDAccessImage.setImageResource(R.drawable.pulsepoint_error_white);
                mapAEDAccessLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_RestrictedAccess));
                mapAEDAccess.setVisibility(View.VISIBLE);
            } else if (!Util.isNullOrEmpty(aed.getPlacedID())) {
                RestClient.getGoogleAPIServiceAPIService().isOpenNow(aed.getPlacedID(), new Callback<GooglePlacesResponse>() {
                    @Override
                    public void success(GooglePlacesResponse o, Response response) {
                        FabricEventsTracker.logGooglePlaceAEDStatus(o);
                        // The access row stays hidden when the place reports no hours or the
                        // request fails.
                        if (o.hasHours()) {
                            if (o.isOpenNow()) {
                                mapAEDAccessImage.setImageResource(R.drawable.pulsepoint_clock_white);
                                mapAEDAccessLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_OpenNow));
                            } else {
                                mapAEDAccessImage.setImageResource(R.drawable.pulsepoint_clock_white);
                                mapAEDAccessLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_ClosedNow));
                            }
                            mapAEDAccess.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void failure(RetrofitError error) { /* silently fail */ }
                });
            }
            // The placeholder icon depends on two flags, private or public and co-located or not,
            // giving four variants.
            int aedDefaultImage;
            if (aed.isPrivate()) {
                if (aed.isColocated()) {
                    aedDefaultImage = R.drawable.aed_map_private_plus;
                } else {
                    aedDefaultImage = R.drawable.aed_map_private;
                }
            } else {
                if (aed.isColocated()) {
                    aedDefaultImage = R.drawable.aed_map_public_plus;
                } else {
                    aedDefaultImage = R.drawable.aed_map_public;
                }
            }
            Picasso aedMarkerImage = RestClient.getPulsePointImageLoader(this);
            // Requests the AED image at size 50, showing the placeholder while it loads.
            aedMarkerImage.load(RestClient.getPulsePointImageURL(aed.getImageStr(), this, 50))
                    .placeholder(aedDefaultImage).into(aedImageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            mapAEDImage.setImageBitmap(bitmap);
                            // The full-image screen opens only after a bitmap has loaded.
                            mapAEDImage.setOnClickListener(v -> showAEDImage(aed));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            mapAEDImage.setImageResource(aedDefaultImage);
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            mapAEDImage.setImageResource(aedDefaultImage);
                            // Clears any click listener left from an earlier AED while the new
                            // image loads.
                            mapAEDImage.setOnClickListener(null);
                        }
                    });
            mapAEDContent.setVisibility(View.VISIBLE);
        } else if (item instanceof MapLayerItem) {
            final MapLayerItem layerItem = (MapLayerItem) item;
            // The marker tag becomes the selection, which hideMapLayer matches against the layer
            // type.
            setSelectedMapLayer(markerTag);
            if(markerTag.startsWith("Units-")){
                // Unit popups show "name (last updated)" through the positional format arguments.
                mapLayerName.setText(String.format("%1$s (%2$s)", layerItem.getName(), layerItem.getPrettyLastUpdated()));
            } else {
                mapLayerName.setText(layerItem.getName());
            }
            // The "more" button is shown only when the item has attachments or info text.
            if((layerItem.getAttachments() != null && !layerItem.getAttachments().isEmpty()) ||
                    (layerItem.getInfo() != null && !layerItem.getInfo().isEmpty())){
                layerMoreButton.setVisibility(View.VISIBLE);
                layerMoreButton.setOnClickListener(v -> {
                    // Checked in order: a single pre-plan opens PrePlanActivity, a single image
                    // opens full screen, and anything else opens the profile screen with all item
                    // details.
                    if (layerItem.hasOnePrePlan()) {
                        // this has only one prePlan attachment - display that rather then showing more info
                        Intent profileIntent = new Intent(this, PrePlanActivity.class);
                        profileIntent.putExtra("key.map.layer.preplan.url",
                                layerItem.getAttachments().get(0).getFileName());
                        profileIntent.putExtra("key.map.layer.preplan.title", layerItem.getName());
                        profileIntent.putExtra("key.map.layer.preplan.id", layerItem.getId());
                        startActivity(profileIntent);
                    } else if (layerItem.hasOneImage()) {
                        // this has only one image - display the image, instead of go to profile
                        Intent intent = new Intent(this, MapLayerImageFullscreenActivity.class);
                        intent.putExtra("key.map.layer.image.url",
                                layerItem.getAttachments().get(0).getMediaURL(this));
                        this.startActivity(intent);
                    } else {
                        // push to Profile screen
                        Intent profileIntent = new Intent(this, MapLayerItemProfileActivity.class);
                        profileIntent.putExtra("key.map.layer.name", layerItem.getName());
                        profileIntent.putExtra("key.map.layer.id", layerItem.getId());
                        profileIntent.putExtra("key.map.layer.info", layerItem.getInfo());
                        profileIntent.putExtra("key.map.layer.attachment", layerItem.getAttachments());
                        profileIntent.putExtra("key.map.layer.latlng", layerItem.getLatLng());
                        profileIntent.putExtra("key.map.layer.icon.type", layerItem.getIconType());
                        startActivity(profileIntent);
                    }
                });
            } else {
                layerMoreButton.setVisibility(View.GONE);
            }
            mapLayerContent.setVisibility(View.VISIBLE);
        }
        // The popup becomes visible here, and the tracking loop sets its position on its next
        // tick.
        map_popup.setVisibility(View.VISIBLE);
    }

    private void showAEDImage(AED aed) {
        Intent intent = new Intent(this , IncidentAEDActivity.class);
        intent.putExtra("org.pulsepoint.aed.image" , aed.getImageStr());
        intent.putExtra("org.pulsepoint.aed.name" , aed.getName());
        this.startActivity(intent);
    }


    /**
     * Helper class to detect the popup size for positioning
     */
    private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Half the width centers the popup horizontally on the marker, and the full height places
         * its bottom edge at the anchor point.
         */
        @Override
        public void onGlobalLayout() {
            IncidentStreetViewPanoActivity.this.popupXOffset = IncidentStreetViewPanoActivity.this.map_popup.getWidth()/2;
            IncidentStreetViewPanoActivity.this.popupYOffset = IncidentStreetViewPanoActivity.this.map_popup.getHeight();
        }
    }

    /**
     * Polls the tracked marker's screen position every 16 ms and moves the popup only when that
     * position changes.
     */
    private class PositionUpdaterRunnable implements Runnable {
        /**
         * MIN_VALUE never matches a real screen point, so the first pass always positions the
         * popup.
         */
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            // Reschedules before doing any work, so the loop keeps running whether or not a popup
            // is visible.
            handler.postDelayed(this, 16);
            if(trackedLocation != null && map_popup.getVisibility() == View.VISIBLE){
                getMapView().getMapAsync(googleMap -> {
                    Projection projection = googleMap.getProjection();
                    final Point p = projection.toScreenLocation(trackedLocation);
                    // Skipping unchanged points avoids setting layout params on every frame.
                    if(lastXPosition !=  p.x || lastYPosition != p.y){
                        positionPopUp(p);
                        lastXPosition = p.x;
                        lastYPosition = p.y;
                    }
                });
            }
        }
    }

    /**
     * Position the popup window above the incident marker.
     */
    private void positionPopUp(Point p) {
        // Assumes map_popup sits inside an AbsoluteLayout, since its params are cast to that type.
        AbsoluteLayout.LayoutParams mParams = (AbsoluteLayout.LayoutParams) map_popup.getLayoutParams();
        // Centers horizontally, e.g. p.x 540 with a 400 px wide popup gives 540 - 200 = 340.
        mParams.x = p.x - this.popupXOffset;
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // Vertical anchor minus popup height and marker height, plus a fixed pixel offset of
            // 156 in landscape and 136 in portrait; e.g. portrait p.y 800, height 300, marker 64
            // gives 800 - 300 - 64 + 136 = 572.
            mParams.y = p.y - this.popupYOffset - this.markerHeight + 156;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // In landscape each repositioning also gives the map overlay a -292 px top margin.
            layoutParams.setMargins(0,-292,0,0);
            mapOverlay.setLayoutParams(layoutParams);
        } else {
            mParams.y = p.y - this.popupYOffset - this.markerHeight + 136;
        }
        map_popup.setLayoutParams(mParams);
    }


    public void mapSettingsClick() {
        // The bottom sheet calls back into this activity through toggleMapLayer, onMapClick and
        // onSatClick.
        final MapSettingsBottomSheet dialogFragment = new MapSettingsBottomSheet();
        dialogFragment.show(getSupportFragmentManager(), "");
    }

    @Override
    public void toggleMapLayer(String layer) {
        // AEDs use their own boolean setting, separate from the saved layer set.
        if (layer.equals("AED")) {
            if (!PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
                PulsepointApp.LocalSettings.setMapAEDs(true);
                // Turning AEDs on fetches them at once instead of waiting for the next camera
                // idle.
                getMapView().getMapAsync(this::fetchAEDLayer);
            } else {
                PulsepointApp.LocalSettings.setMapAEDs(false);
                hideAEDs();
            }
        } else {
            final Set<String> selectedMapLayers = PulsepointApp.LocalSettings.getSavedMapLayers();
            // A new set is built and saved instead of changing the set returned by the settings.
            final Set<String> newLayers = new HashSet<>();

            // if the layer is already in the set, remove it; otherwise add it
            if(!selectedMapLayers.contains(layer)) {
                newLayers.addAll(selectedMapLayers);
                newLayers.add(layer);
                PulsepointApp.LocalSettings.setSavedMapLayers(newLayers);
                // Only the newly added layer is fetched; layers already on the map are left alone.
                Set<String> newLayer = new HashSet<>();
                newLayer.add(layer);
                getMapView().getMapAsync(googleMap -> fetchMapLayerData(googleMap, newLayer));
            } else {
                for (String selected: selectedMapLayers) {
                    if(!selected.equals(layer))
                        newLayers.add(selected);
                }
                PulsepointApp.LocalSettings.setSavedMapLayers(newLayers);
                // Removing a layer clears its markers at once, and for Units also its lines and
                // polling.
                hideMapLayer(layer);
            }
        }
    }

    @Override
    public void onMapClick() {
        // Acts only on an actual switch, and recolors existing unit lines to the color
        // addUnitLineToIncident uses for the normal map.
        if (!PulsepointApp.LocalSettings.isViewAsMap()) {
            selectMapType(true);
            PulsepointApp.LocalSettings.setMapView(true);
            for (String unit: linesByUnit.keySet()) {
                Polyline line = linesByUnit.get(unit);
                line.setColor(getResources().getColor(R.color.PulsePoint_Black_500_Mask));
            }
        }
    }

    @Override
    public void onSatClick() {
        // Switching to satellite recolors unit lines white, the color used on hybrid maps.
        if (PulsepointApp.LocalSettings.isViewAsMap()) {
            selectMapType(false);
            PulsepointApp.LocalSettings.setMapView(false);
            for (String unit: linesByUnit.keySet()) {
                Polyline line = linesByUnit.get(unit);
                line.setColor(getResources().getColor(R.color.PulsePoint_White_500_Mask));
            }
        }
    }

    private void selectMapType(final boolean isMap) {
        // Satellite view uses the hybrid type, which is what addUnitLineToIncident checks to
        // choose the line color.
        getMapView().getMapAsync(googleMap -> googleMap.setMapType(isMap ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID));
    }

    public void setSelectedAED(String selectedAEDId) {
        // AED and layer selections are mutually exclusive; setting one clears the other.
        this.selectedMapLayer = null;
        this.selectedAEDId = selectedAEDId;

    }

    private String getSelectedAEDId() {
        return this.selectedAEDId;
    }

    private boolean hasAEDSelected() {
        final String layer = getSelectedAEDId();
        // Any non-empty stored name counts as a selection.
        return (!Util.isNullOrEmpty(layer));
    }

    public void setSelectedMapLayer(String selectedMapLayer) {
        // Stores the marker tag and clears any AED selection.
        this.selectedMapLayer = selectedMapLayer;
        this.selectedAEDId = null;
    }

    private String getSelectedMapLayer() {
        return this.selectedMapLayer;
    }

    private boolean hasMapLayerSelected() {
        final String layer = getSelectedMapLayer();
        return (!Util.isNullOrEmpty(layer));
    }
}
