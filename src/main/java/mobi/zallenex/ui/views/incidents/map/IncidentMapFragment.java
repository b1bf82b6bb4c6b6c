/*
 * Shows active and recent incidents, AEDs and optional server-supplied map layers on a Google Map,
 * and keeps one popup view pinned above the map position the user last tapped. Once the MapView
 * hands over the map, onMapReady wires a ClusterManager for AEDs and a plain marker collection for
 * incidents and layer items, and every camera idle fetches the saved layers and, if enabled, the
 * AEDs for the visible bounds. The host pushes incident data through loadIncidentItems, which
 * either rebuilds the map from scratch or, while something is selected, swaps only the incident
 * markers so the popup survives. itemMap links each marker tag to its model object and is shared
 * by the popup filler, the layer-hiding code and the refresh paths. A five-second poll moves the
 * Units layer, and a 16 ms main-thread loop keeps the popup over its marker.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.ui.IconGenerator;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.AED;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.models.MapLayer;
import mobi.zallenex.models.MapLayerItem;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.ShapeAgency;
import mobi.zallenex.models.incident.ActiveIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.models.incident.IncidentType.IconType;
import mobi.zallenex.models.incident.RecentIncident;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AEDList;
import mobi.zallenex.services.models.GooglePlacesResponse;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.services.models.MapLayerDataResponse;
import mobi.zallenex.services.models.StreetViewResponse;
import mobi.zallenex.ui.views.incidents.IncidentFragment;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerImageFullscreenActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerItemProfileActivity;
import mobi.zallenex.ui.views.maplayers.PrePlanActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.FabricEventsTracker;
import mobi.zallenex.utils.Util;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Incident Map UI
 *
 */
public class IncidentMapFragment extends Fragment implements IncidentFragment, MapSettingsBottomSheet.HasMapSettingsDialog, OnMapReadyCallback {

    //The activity that must use this fragment must implement these methods
    public interface HasIncidentMapFragment {
        /**
         * Called from the list button; the host is expected to leave the map for the incident
         * list.
         */
        void switchToList();
        /**
         * Checked before getSelectedAgency in toggleMapLayer, so the AED view event is logged only
         * when an agency exists.
         */
        boolean hasAgencySelected();
        Agency getSelectedAgency();
        /**
         * Invoked on every onResume, not just the first, so the host hears about each return to
         * the map.
         */
        void onIncidentMapFragmentLoaded();
    }
    /**
     * Used both as the delay between Units polls and as the marker animation length, so a moving
     * unit reaches its reported position just as the next poll arrives.
     */
    public static final int POLLING_INTERVAL = 5 * 1000; // refresh map every 5 seconds for units

    /**
     * onSaveInstanceState always writes true under this key, so onCreateView sets adjustCamera
     * only when the fragment is rebuilt from saved state; loadIncidentItems then leaves the camera
     * where the MapView restored it, once.
     */
    public static final String ROTATE_DEVICE_KEY = "key.adjustCamera";

    /**
     * Assigned only in onMapReady; selectMapType, addUnitLineToIncident,
     * adjustCenterOfMapForLandscape and the popup loop use it without a null check and rely on the
     * map being ready.
     */
    private GoogleMap googleMap;
    /**
     * Created in onCreateView on the calling thread's looper and nulled in onDestroyView; the poll
     * runnable stops reposting once it is null.
     */
    private Handler unitPollHandler;
    /**
     * The current Units poll loop, or null when the Units layer has never loaded or was hidden;
     * onResume restarts it only when it is non-null.
     */
    private Runnable unitPollUpdater;
    /**
     * Keyed by Marker.getId(), so each marker has at most one animator; a newer move cancels the
     * running one.
     */
    private final Map<String, ValueAnimator> markerAnimators = new HashMap<>();
    /**
     * Layer name to (layer item id to marker); used to skip items already on the map and to remove
     * a whole layer in hideMapLayer.
     */
    private HashMap<String, HashMap<String, Marker>> markersByLayerType = new HashMap<>();
    /**
     * Keyed by the unit's Marker.getId(), not the layer item id; a value can be null when a line
     * could not be drawn, so readers check for null.
     */
    private HashMap<String, Polyline> linesByUnit = new HashMap<>();
    /**
     * Kept so onDestroyView can unregister the same listener instance from the popup's tree
     * observer.
     */
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;

    /**
     * All BindView fields are filled by ButterKnife.bind in onCreateView and are not usable before
     * it.
     */
    @BindView(R.id.mapContainer) MapView mapContainer;
    @BindView(R.id.map_item_icon) ImageView mapItemIcon;
    @BindView(R.id.map_item_alarm_level) ImageView mapItemAlarmLevel;
    @BindView(R.id.map_item_agency) TextView mapItemAgency;
    @BindView(R.id.verified_responder_icon) ImageView verified_responder_icon;
    @BindView(R.id.map_incident_type) TextView mapIncidentType;
    @BindView(R.id.map_incident_address) TextView mapIncidentAddress;
    @BindView(R.id.map_incident_units) TextView mapIncidentUnits;

    @BindView(R.id.map_aed_name) TextView mapAEDName;
    @BindView(R.id.map_aed_image) ImageView mapAEDImage;
    @BindView(R.id.map_aed_desc) TextView mapAEDDesc;
    @BindView(R.id.map_aed_access) LinearLayout mapAEDAccess;
    @BindView(R.id.map_aed_access_image) ImageView mapAEDAccessImage;
    @BindView(R.id.map_aed_access_label) TextView mapAEDAccessLabel;
    @BindView(R.id.map_aed_includes) TextView mapAEDIncludes;

    @BindView(R.id.map_item_time) TextView mapItemTime;
    @BindView(R.id.map_item_prettydate) TextView mapItemPrettyDate;
    @BindView(R.id.map_item_agency_time) TextView map_item_agency_time;
    @BindView(R.id.map_item_agency_timezone) TextView map_item_agency_timezone;

    @BindView(R.id.map_settings_button) ImageView mapSettingsButton;

    /**
     * The three content sections inside map_popup; fillMapPopup hides all three and shows only the
     * one matching the tapped item's type.
     */
    @BindView(R.id.map_incident_content) LinearLayout mapIncidentContent;
    @BindView(R.id.map_aed_content) LinearLayout mapAEDContent;
    @BindView(R.id.map_layer_content) LinearLayout mapLayerContent;
    @BindView(R.id.map_layer_name) TextView mapLayerName;
    /**
     * positionPopUp casts its layout params to AbsoluteLayout.LayoutParams, so this view must sit
     * inside an AbsoluteLayout.
     */
    @BindView(R.id.map_popup) RelativeLayout map_popup;

    /**
     * Shown only for co-located AEDs, where it carries the "includes" text.
     */
    @BindView(R.id.moreInfo_layout) RelativeLayout moreInfoTxt;
    @BindView(R.id.layer_more_button) LinearLayout layerMoreButton;
    @BindView(R.id.incident_more_button) LinearLayout incidentMoreButton;

    /**
     * The active incidents of the last load; addUnitLineToIncident searches this list for a line's
     * end point, so lines can only reach active incidents.
     */
    private List<ActiveIncident> liveItems;
    @SuppressWarnings("FieldCanBeLocal") private List<RecentIncident> recentItems;
    /**
     * Created in onMapReady; its MarkerManager also owns normalMarkersCollection, so both AED and
     * incident clicks go through one listener on the map.
     */
    private ClusterManager<AEDMapItem> mClusterManager;
    /**
     * Main-looper handler that drives PositionUpdaterRunnable; nulled in onDestroyView.
     */
    private Handler handler;
    /**
     * The last AED response; null until the first successful fetch, which showAEDs tolerates.
     */
    private List<AED> aedList = null;
    /**
     * Tags that showAEDs put into itemMap, so hideAEDs can remove exactly those entries and no
     * incident or layer entries.
     */
    @SuppressWarnings("FieldCanBeLocal") private final List<String> aedMarkers = new ArrayList<>();
    /**
     * Maps a marker tag to its model: the bare incident id for incidents, "<layer>-<item id>" for
     * layer items (for example "Units-42") and the AED id for AEDs. Marker and cluster item tags
     * use the same strings, so a click can find its model.
     */
    private final Map<String, MapItem> itemMap = new HashMap<>();

    /**
     * The three setters below each clear the other two, so at most one of these selections is set
     * at a time.
     */
    private String selectedIncidentId = null;
    private String selectedAEDId = null;
    private String selectedMapLayer = null;

    private HasIncidentMapFragment activityListener;

    /**
     * Half the popup's width and its full height in pixels, refreshed on every layout pass; both
     * stay 0 until the first layout.
     */
    private int popupXOffset;
    private int popupYOffset;

    /**
     * Map coordinate the popup follows; set by marker and cluster taps and read every 16 ms by
     * PositionUpdaterRunnable.
     */
    private LatLng trackedPosition;

    /** Picasso holds a Target weakly, so the field keeps the AED photo's target until it is called back. */
    private Target aedImageTarget;

    /**
     * Kept so onDestroyView can remove the same runnable from handler.
     */
    private Runnable positionUpdaterRunnable;

    /**
     * Holds incident and layer-item markers; it comes from the cluster manager's MarkerManager so
     * taps on these markers and on AED clusters share one dispatcher.
     */
    MarkerManager.Collection normalMarkersCollection;

    /**
     * Street View panorama id from the most recent successful check, handed to
     * StreetViewPanoActivity when the incident icon is tapped.
     */
    private String getPanoId;

    /**
     * Set false in onPause; moveCamera() then skips exactly one camera update and sets it back to
     * true.
     */
    private boolean moveCamera = true;
    /**
     * Pixel height of the tapped pin's drawable, subtracted in positionPopUp so the popup sits
     * above the pin, not over it.
     */
    private int markerHeight = 0;
    private boolean adjustCamera = false;

    /**
     * About one frame at 60 Hz, so the popup keeps pace with camera movement.
     */
    public static final int POPUP_POSITION_REFRESH_INTERVAL = 16; // in ms
    /**
     * Z-order: unit pins (300) draw over incident pins (200), which draw over other layer pins
     * (100).
     */
    public static final int Marker_Pin_Incident_Z_Index = 200;
    public static final int Marker_Layer_Z_Index = 100;
    public static final int Marker_Layer_Unit_Z_Index = 300;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public IncidentMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_incident_map, container, false);
        // Must run before any BindView field is touched below.
        ButterKnife.bind(this, view);

        infoWindowLayoutListener = new InfoWindowLayoutListener();
        // The listener measures map_popup on every layout pass, keeping popupXOffset and
        // popupYOffset current when its content changes size.
        map_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);

        // Prevents map pins from becoming selected when the user taps on the popover
        map_popup.setOnTouchListener((v, event) -> true);

        mapSettingsButton.setColorFilter(getResources().getColor(R.color.PulsePoint_Blue_300));

        // Sets the selected incident based on the incoming parameter
        if (getArguments() != null) {
            // A missing argument gives null, which leaves nothing selected; setSelectedIncident
            // also clears any AED or layer selection.
            setSelectedIncident(getArguments().getString("selectedIncidentId"));
        }

        // retrieve view data
        if (savedInstanceState != null) {
            // Because the saved flag is always true, adjustCamera becomes true whenever saved
            // state exists and stays false on a fresh start.
            adjustCamera = savedInstanceState.getBoolean(ROTATE_DEVICE_KEY, false);
        }

        unitPollHandler = new Handler();
        // MapView needs its lifecycle forwarded by hand; onCreate must run before getMapAsync,
        // which calls onMapReady once the map is loaded.
        mapContainer.onCreate(savedInstanceState);
        mapContainer.getMapAsync(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Forwarding to the MapView lets it restore its own camera and state when the fragment is
        // recreated.
        super.onSaveInstanceState(outState);

        if (mapContainer != null) {
            mapContainer.onSaveInstanceState(outState);
        }

        // save view data
        outState.putBoolean(ROTATE_DEVICE_KEY, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        // The popup loop starts at once and reposts itself every 16 ms until onDestroyView removes
        // it; it does nothing until a marker is tapped.
        handler.post(positionUpdaterRunnable);
    }

    @Override
    public void onDestroyView() {
        if (mapContainer != null) {
            // The MapView is destroyed before the fragment's own view teardown, matching the
            // manual lifecycle forwarding above.
            mapContainer.onDestroy();
        }
        super.onDestroyView();

        // Removes the listener added in onCreateView from the popup's tree observer.
        map_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        if (handler != null) {
            handler.removeCallbacks(positionUpdaterRunnable);
            handler = null;
        }

        if (unitPollHandler != null) {
            // Nulling the handler also stops a poll runnable that is mid-run, since it reposts
            // only while the handler exists.
            unitPollHandler.removeCallbacks(unitPollUpdater);
            unitPollHandler = null;
        }
    }

    @OnClick({R.id.map_show_list_button})
    public void showList() {
        activityListener.switchToList();
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        try {
            // The cast enforces the host contract at attach time; the rethrown exception names the
            // offending activity.
            activityListener = (HasIncidentMapFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HasIncidentMapFragment");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to its old activity.
        activityListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mapContainer != null) {
            mapContainer.onResume();
            // Settings may have changed while paused, so map type and traffic are reapplied once
            // the map is available, and the Units poll that onPause cancelled is started again if
            // one existed.
            mapContainer.getMapAsync(map -> {
                selectMapType(PulsepointApp.LocalSettings.isViewAsMap());
                map.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
                if (unitPollUpdater != null) {
                    unitPollHandler.post(unitPollUpdater);
                }
            });
        }
        // Called on every resume, not only after the first load.
        activityListener.onIncidentMapFragmentLoaded();

        // The settings button is hidden in landscape and shown in portrait.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mapSettingsButton.setVisibility(View.GONE);
        } else {
            mapSettingsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        if (mapContainer != null) {
            mapContainer.onPause();
        }
        super.onPause();
        // Makes the next moveCamera() call a no-op, so the first data load after returning does
        // not move the camera.
        moveCamera = false;
        if (unitPollHandler != null) {
            // Only the pending callbacks are removed; unitPollUpdater itself is kept so onResume
            // can restart the loop.
            unitPollHandler.removeCallbacks(unitPollUpdater);
        }
    }

    /**
     * Requests marker data for the given layers inside the visible region, adds markers for items
     * not yet on the map and drops layers below their minimum zoom.
     */
    private void fetchMapLayerData(Set<String> availableLayers) {
        mapContainer.getMapAsync(googleMap -> {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            // The box is "southLat,northLat,westLng,eastLng"; for example SW (37.7,-122.5) and NE
            // (37.8,-122.4) give "37.7,37.8,-122.5,-122.4".
            String boundingBox = bounds.southwest.latitude + "," +
                    bounds.northeast.latitude + "," +
                    bounds.southwest.longitude + "," +
                    bounds.northeast.longitude;
            float zoom = googleMap.getCameraPosition().zoom;
            StringBuilder layers = new StringBuilder();
            for (String layerName : availableLayers) {
                // Layers visible at this zoom are joined with a trailing comma, so layers A and B
                // give "A,B,"; layers too far out are removed from the map and not requested.
                if (zoom >= MapLayer.getMinZoom(layerName)) {
                    layers.append(layerName).append(",");
                } else {
                    hideMapLayer(layerName);
                }
            }
            // Unit polling stops while a fetch that asks for Units is pending. It is restarted
            // when the response contains Units.
            if (unitPollUpdater != null && availableLayers.contains("Units")) {
                unitPollHandler.removeCallbacks(unitPollUpdater);
            }
            // When every layer is below its minimum zoom nothing is requested; hideMapLayer has
            // already cleared them.
            if (layers.length() > 0) {
                RestClient.getPulsePointApiClient().getMapLayerData(DeviceID.getDeviceID().toString(),
                    boundingBox, layers.toString(), new retrofit.Callback<MapLayerDataResponse>() {
                    @Override
                    public void success(MapLayerDataResponse mapLayerDataResponse, Response response) {
                        // A reply that comes after the fragment has left its activity is dropped.
                        if (!isAdded()) return;
                        // The camera may have moved while the request was pending, so each
                        // returned layer is checked against the current zoom again before markers
                        // are added.
                        HashMap<String, ArrayList<MapLayerItem>> layerItemMap = mapLayerDataResponse.getLayers();
                        for (String currentLayerType : layerItemMap.keySet()) {
                            ArrayList<MapLayerItem> currentLayer = layerItemMap.get(currentLayerType);
                            if (currentLayer != null) {
                                if(googleMap.getCameraPosition().zoom >= MapLayer.getMinZoom(currentLayerType)) {
                                    // The existing marker map is reused so markers already placed
                                    // stay; a new one is created the first time a layer loads.
                                    HashMap<String, Marker> markers = markersByLayerType.get(currentLayerType);
                                    if (markers == null) {
                                        markers = new HashMap<>();
                                    }
                                    for (MapLayerItem layerItem : currentLayer) {
                                        // Items already on the map are skipped, so this path never
                                        // moves an existing marker; unit positions are updated by
                                        // fetchUnitMapLayer.
                                        if (!markers.containsKey(layerItem.getId())) {
                                            // The position arrives as "lat,lng", for example
                                            // "37.77,-122.42" gives latLng[0] = "37.77" and
                                            // latLng[1] = "-122.42".
                                            String[] latLng = layerItem.getLatLng().split(",");
                                            MarkerOptions markerOptions = new MarkerOptions()
                                                    .position(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));

                                            Marker marker = normalMarkersCollection.addMarker(markerOptions);
                                            // The tag "<layer>-<id>" is also the itemMap key
                                            // written below, which is how a tap finds this item.
                                            marker.setTag(currentLayerType + "-" + layerItem.getId());

                                            if (currentLayerType.equals("Units")) {
                                                // Unit pins are rendered bitmaps that show the
                                                // unit's name under its icon.
                                                marker.setIcon(createCustomUnitMarker(requireContext(),
                                                     MapLayer.getPinImageResource(layerItem.getIconType()), layerItem.getName()));
                                                marker.setZIndex(Marker_Layer_Unit_Z_Index);

                                                if (!linesByUnit.containsKey((marker.getId()))) {
                                                    // A line is drawn for each related incident flagged
                                                    // to show one; a null result, when the incident is
                                                    // not among the active ones or has no position, is
                                                    // not stored.
                                                    for (MapLayerItem.RelatedData relatedData : layerItem.getIncidentRelatedData()) {
                                                        if (relatedData.showLine()) {
                                                            Polyline line = addUnitLineToIncident(relatedData.getId(), new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                                            if (line != null) {
                                                                linesByUnit.put(marker.getId(), line);
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                marker.setIcon(BitmapDescriptorFactory.fromResource(MapLayer.getPinImageResource(layerItem.getIconType())));
                                                marker.setZIndex(Marker_Layer_Z_Index);
                                            }

                                            markers.put(layerItem.getId(), marker);
                                            itemMap.put(currentLayerType + "-" + layerItem.getId(), layerItem);
                                        }
                                    }
                                    // Stores the map back, which matters when it was created above
                                    // for a layer's first load.
                                    markersByLayerType.put(currentLayerType, markers);

                                    if (currentLayerType.equals("Units")) {
                                        // Any successful response containing Units starts a fresh
                                        // poll loop, which also resumes a poll paused when this
                                        // fetch began.
                                        startUnitPolling();
                                    }
                                } else {
                                    // A layer the user zoomed out of while the request was pending
                                    // is removed instead of drawn.
                                    hideMapLayer(currentLayerType);
                                }
                            }
                        }
                    }

                    // Failures are ignored; if this request asked for Units, the paused poll stays
                    // stopped until a later fetch succeeds.
                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }
        });
    }

    /**
     * Replaces the Units poll loop: fetches now, then every POLLING_INTERVAL ms while
     * unitPollHandler exists.
     */
    private void startUnitPolling() {
        // The old runnable is cancelled first, so only one poll loop runs.
        if (unitPollUpdater != null && unitPollHandler != null) {
            unitPollHandler.removeCallbacks(unitPollUpdater);
        }
        unitPollUpdater = new Runnable() {
            @Override
            public void run() {
                // The fetch runs before the repost, so the first update is immediate once the
                // runnable is posted.
                fetchUnitMapLayer();

                if (unitPollHandler != null) {
                    unitPollHandler.postDelayed(this, POLLING_INTERVAL);
                }
            }
        };
        if (unitPollHandler != null) {
            // The first run is posted rather than called inline, so it runs on the handler's
            // thread after the current work.
            unitPollHandler.post(unitPollUpdater);
        }
    }

    /**
     * Requests only the Units layer for the visible bounds and, unlike fetchMapLayerData, also
     * updates units already on the map: icons are re-rendered, moved units are animated and lines
     * no longer flagged are removed.
     */
    private void fetchUnitMapLayer() {
        mapContainer.getMapAsync(googleMap -> {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            String boundingBox = bounds.southwest.latitude + "," +
                    bounds.northeast.latitude + "," +
                    bounds.southwest.longitude + "," +
                    bounds.northeast.longitude;

            RestClient.getPulsePointApiClient().getMapLayerData(DeviceID.getDeviceID().toString(),
                boundingBox, "Units", new retrofit.Callback<MapLayerDataResponse>() {
                @Override
                public void success(MapLayerDataResponse mapLayerDataResponse, Response response) {
                    // A reply that comes after the fragment has left its activity is dropped.
                    if (!isAdded()) return;
                    HashMap<String, ArrayList<MapLayerItem>> layerItemMap = mapLayerDataResponse.getLayers();
                    ArrayList<MapLayerItem> currentLayer = layerItemMap.get("Units");
                    // New markers go into the existing map, which is written back at the end so
                    // later polls and hideMapLayer see them.
                    HashMap<String, Marker> markers = markersByLayerType.get("Units");
                    if (markers == null) {
                        markers = new HashMap<>();
                    }

                    // An empty or missing Units list returns here, leaving every current unit
                    // marker and line in place.
                    if (currentLayer == null || currentLayer.isEmpty()) {
                        return;
                    }

                    // Marker ids whose item reports a visible line this round; any line in
                    // linesByUnit whose marker is not listed is removed after the loop.
                    List<String> relatedLineMarkerIds = new ArrayList<>();

                    for (MapLayerItem layerItem : currentLayer) {
                        String[] latLng = layerItem.getLatLng().split(",");
                        Marker existingMarker = markers.get(layerItem.getId());

                        // A unit seen for the first time gets a new marker, tag and itemMap entry,
                        // like in fetchMapLayerData.
                        if (existingMarker == null) {
                            MarkerOptions markerOptions = new MarkerOptions()
                                .icon(createCustomUnitMarker(requireContext(), MapLayer.getPinImageResource(layerItem.getIconType()), layerItem.getName()))
                                .position(new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));

                            Marker marker = normalMarkersCollection.addMarker(markerOptions);
                            marker.setTag("Units-" + layerItem.getId());
                            marker.setZIndex(Marker_Layer_Unit_Z_Index);

                            if (!linesByUnit.containsKey(marker.getId())) {
                                for (MapLayerItem.RelatedData relatedData : layerItem.getIncidentRelatedData()) {
                                    if (relatedData.showLine()) {
                                        Polyline cachedLine = addUnitLineToIncident(relatedData.getId(), new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                        // Stored even when addUnitLineToIncident returns null; the
                                        // cleanup and animation code check for null.
                                        linesByUnit.put(marker.getId(), cachedLine);
                                    }
                                }
                            }

                            if (layerItem.hasLineVisible()) {
                                relatedLineMarkerIds.add(marker.getId());
                            }

                            markers.put(layerItem.getId(), marker);
                            itemMap.put("Units-" + layerItem.getId(), layerItem);
                        } else {
                            // The icon is rebuilt on every poll so a changed name or icon type
                            // shows up.
                            existingMarker.setIcon(createCustomUnitMarker(requireContext(), MapLayer.getPinImageResource(layerItem.getIconType()), layerItem.getName()));
                            existingMarker.setZIndex(Marker_Layer_Unit_Z_Index);

                            if (!linesByUnit.containsKey(existingMarker.getId())) {
                                for (MapLayerItem.RelatedData relatedData : layerItem.getIncidentRelatedData()) {
                                    if (relatedData.showLine()) {
                                        Polyline cachedLine = addUnitLineToIncident(relatedData.getId(), new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                                        linesByUnit.put(existingMarker.getId(), cachedLine);
                                    }
                                }
                            }

                            if (layerItem.hasLineVisible()) {
                                relatedLineMarkerIds.add(existingMarker.getId());
                            }

                            // Exact coordinate comparison: an unchanged position leaves the marker
                            // still, and any change, for example 37.70 to 37.71, starts a move
                            // that lasts one poll interval.
                            if (existingMarker.getPosition().latitude != Double.parseDouble(latLng[0]) ||
                                existingMarker.getPosition().longitude != Double.parseDouble(latLng[1])) {
                                // Animate the existing marker to its new position
                                animateMarker(existingMarker, new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
                            }
                        }
                    }

                    // Only lines of markers in relatedLineMarkerIds are kept; for example with
                    // lines for m1 and m2 and only m1 listed, m2's polyline is removed from the
                    // map and linesByUnit ends up holding m1 alone.
                    HashMap<String, Polyline> cleanupLinesByUnit = new HashMap<>();

                    for (String markerId : linesByUnit.keySet()) {
                        Polyline line = linesByUnit.get(markerId);
                        if (relatedLineMarkerIds.contains(markerId)) {
                            cleanupLinesByUnit.put(markerId, line);
                        } else if (line != null) {
                            line.remove();
                        }
                    }

                    linesByUnit = new HashMap<>(cleanupLinesByUnit);
                    markersByLayerType.put("Units", markers);
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        });
    }

    /**
     * Renders the unit marker layout off-screen into a bitmap; the view is never attached, so it
     * only needs a Context and can be static. A new bitmap is made on each call, and polling calls
     * it for every unit every interval.
     */
    public static BitmapDescriptor createCustomUnitMarker(Context context, int iconRes, String markerText) {
        LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
        // No parent is passed because the view is only drawn into a bitmap, never attached.
        @SuppressLint("InflateParams") View markerView = inflater.inflate(R.layout.custom_unit_marker, null);

        ImageView markerImage = markerView.findViewById(R.id.marker_icon);
        markerImage.setImageResource(iconRes);

        TextView markerLabel = markerView.findViewById(R.id.marker_text);
        markerLabel.setText(markerText);

        // Measure and layout must run before draw; UNSPECIFIED lets the layout take its natural
        // size, and a zero measured size would make Bitmap.createBitmap throw.
        markerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());

        Bitmap markerBitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(), markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(markerBitmap);
        markerView.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(markerBitmap);
    }

    /*
    * Creates a polyline from the unit to the incident related to it
    */
    private Polyline addUnitLineToIncident(String incidentId, LatLng unit) {
        // Lines are white-masked on the hybrid map or in night mode and black-masked otherwise, so
        // they stand out against the background.
        boolean isNightMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        int lineColor = (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID || isNightMode) ? R.color.PulsePoint_White_500_Mask : R.color.PulsePoint_Black_500_Mask;

        ActiveIncident selectedIncident = null;
        // A linear search of the active incidents only; recent incidents never receive a unit
        // line.
        if (liveItems != null) {
            for (ActiveIncident iItem : liveItems) {
                if (iItem.getIncidentId().equals(incidentId)) {
                    selectedIncident = iItem;
                    break;
                }
            }
        }

        // An incident with either coordinate equal to 0 is treated as having no position and gets
        // no line.
        if (selectedIncident != null && selectedIncident.getLatitude() != 0 && selectedIncident.getLongitude() != 0) {
            LatLng incident = new LatLng(selectedIncident.getLatitude(), selectedIncident.getLongitude());

            // The incident is the first point on purpose: animateMarker keeps point 0 and replaces
            // point 1 with the unit's moving position.
            PolylineOptions lineOptions = new PolylineOptions()
                .add(incident, unit)
                .width(5)
                .color(getResources().getColor(lineColor))
                .geodesic(true);

            return googleMap.addPolyline(lineOptions);
        }

        // Null means no line; callers either skip it or store the null.
        return null;
    }

    /**
     * Slides a marker linearly to finalPosition over one poll interval and drags the unit's line
     * along with it.
     */
    private void animateMarker(Marker marker, LatLng finalPosition) {
        String markerId = marker.getId();

        // Cancelling leaves the marker at its interpolated spot, and the new animation starts from
        // there, so rapid updates never make a marker jump back.
        if (markerAnimators.containsKey(markerId)) {
            ValueAnimator existingAnimator = markerAnimators.get(markerId);
            if (existingAnimator != null && existingAnimator.isRunning()) {
                existingAnimator.cancel(); // Cancel the ongoing animation
            }
        }

        final LatLng startPosition = marker.getPosition();

        // Animates a fraction from 0 to 1 over POLLING_INTERVAL ms at constant speed.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
        valueAnimator.setDuration(POLLING_INTERVAL);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            float v = animation.getAnimatedFraction();

            // Interpolate the position
            double lat = startPosition.latitude + v * (finalPosition.latitude - startPosition.latitude);
            double lng = startPosition.longitude + v * (finalPosition.longitude - startPosition.longitude);

            // Update the marker position
            marker.setPosition(new LatLng(lat, lng));

            // Update the polyline to follow the marker
            Polyline polyline = linesByUnit.get(markerId);
            if (polyline != null) {
                List<LatLng> points = new ArrayList<>();
                points.add(polyline.getPoints().get(0)); // Keep the incident's start point
                points.add(new LatLng(lat, lng)); // Update to the marker's new position
                polyline.setPoints(points);
            }
        });

        // Replaces any earlier animator for this marker; finished animators stay in the map until
        // replaced.
        markerAnimators.put(markerId, valueAnimator);

        valueAnimator.start();
    }

    /**
     * Runs on every camera idle and from loadIncidentItems, refetching saved layers and AEDs for
     * whatever region is now visible.
     */
    private void fetchMapLayers() {
        Set<String> layers = PulsepointApp.LocalSettings.getSavedMapLayers();
        // With no saved layers no layer request is made; AEDs depend only on their own setting.
        if (!layers.isEmpty()) {
            fetchMapLayerData(layers);
        }

        if (PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
            fetchAEDLayer();
        }
    }

    /*
    * Position the popup above the appropriate marker
    */
    public void showWindowForMarker(LatLng position, String tag) {
        // The position is stored first so the popup loop can start tracking it; the tag selects
        // the model from itemMap.
        this.trackedPosition = position;
        MapItem mapItem = itemMap.get(tag);

        // The pin height is taken from the active pin, the hydrant pin (by tag substring) or the
        // recent pin; AEDs, units and other layers use the recent pin's height.
        if (mapItem instanceof ActiveIncident) {
            markerHeight = getResources().getDrawable(R.drawable.me_map_active).getIntrinsicHeight();
        } else if (tag.contains("Hydrant")) {
            markerHeight = getResources().getDrawable(R.drawable.hydrant_yellow_map).getIntrinsicHeight();
        } else {
            markerHeight = getResources().getDrawable(R.drawable.me_map_recent).getIntrinsicHeight();
        }

        // A tag missing from itemMap gives null, so no content section is shown, but fillMapPopup
        // still makes the popup visible.
        fillMapPopup(mapItem, tag);
    }

    private void fillMapPopup(MapItem mapItem, String tag) {
        // All sections are hidden first so only the one matching this item ends up visible.
        mapAEDContent.setVisibility(View.GONE);
        mapIncidentContent.setVisibility(View.GONE);
        mapLayerContent.setVisibility(View.GONE);

        // Covers active and recent incidents alike.
        if (mapItem instanceof Incident) {
            final Incident incident = (Incident)mapItem;
            // Selecting the incident clears AED and layer selections; loadIncidentItems reads this
            // to decide whether to keep the popup across a refresh.
            setSelectedIncident(incident.getIncidentId());

            final int incidentTypeIcon = IncidentType.getIcon(getActivity(), IconType.LIST, incident.getIncidentType());
            mapItemIcon.setImageResource(incidentTypeIcon);
            // Cleared so a Street View click handler from a previously shown incident does not
            // carry over.
            mapItemIcon.setOnClickListener(null);
            // The Street View check runs only for professional VR setups and active incidents with
            // a full address.
            if (ServerSettingsManager.hasProfessionalVRType() &&
               incident.hasFullAddress() && incident.isActive()) {
                // API call with the address to check if it has a panoID for StreetView
                RestClient.getGoogleAPIServiceAPIService().hasStreetView(incident.getAddress(), new retrofit.Callback<StreetViewResponse>() {
                    @Override
                    public void success(StreetViewResponse jsonResponse, Response response) {
                        // On a hit, the panorama id goes into the shared field, the Street View
                        // image replaces the type icon (shown as placeholder while loading), and
                        // tapping the icon opens the panorama.
                        if (jsonResponse.hasStreetView()) {
                            setMarkerStreetViewID(jsonResponse.getPanoId());
                            Picasso.with(getActivity()).load(RestClient.getStreetViewURL(Uri.encode(incident.getAddress())))
                                    .placeholder(incidentTypeIcon).into(mapItemIcon);
                            mapItemIcon.setOnClickListener(v -> showStreetViewImage(incident));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }

            final int alarmLevelIcon = incident.getAlarmLevelIcon(getActivity());
            // An icon id of 0 means no alarm level; INVISIBLE keeps the view's space so the layout
            // does not shift.
            if (alarmLevelIcon != 0) {
                mapItemAlarmLevel.setVisibility(View.VISIBLE);
                mapItemAlarmLevel.setImageResource(alarmLevelIcon);
            } else {
                mapItemAlarmLevel.setVisibility(View.INVISIBLE);
            }
            mapIncidentType.setText(incident.getIncidentTypeDescription());
            mapIncidentAddress.setText(incident.getAddress());
            mapIncidentUnits.setText(incident.getFormattedUnits(PulsepointApp.getContext()));

            verified_responder_icon.setVisibility(View.GONE);
            // The agency initial is shown only in feed, on-duty or roaming-multiple modes and only
            // when the incident has an agency; the verified icon also needs a professional VR
            // agency and is never shown in on-duty mode.
            if ( (PulsepointApp.LocalSettings.isSelectedAgencyFeed() ||
                  PulsepointApp.LocalSettings.isSelectedAgencyOnDuty() ||
                  PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple()) &&
                 (incident.getAgency() != null) ) {
                mapItemAgency.setVisibility(View.VISIBLE);
                mapItemAgency.setText(incident.getAgency().getInitial());
                if (ServerSettingsManager.isProfessionalVRType(incident.getAgency()) &&
                    (   PulsepointApp.LocalSettings.isSelectedAgencyFeed() ||
                        PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple())) {
                    verified_responder_icon.setVisibility(View.VISIBLE);
                }
            } else {
                mapItemAgency.setVisibility(View.GONE);
            }

            mapItemTime.setText(incident.getTime(DateFormat.is24HourFormat(getActivity())));
            mapItemPrettyDate.setVisibility(View.GONE);
            map_item_agency_time.setVisibility(View.GONE);
            map_item_agency_timezone.setVisibility(View.GONE);
            // Either the agency's local time and time zone is shown, when the incident asks for it
            // and no multi-agency mode is active, or a relative day span is shown instead.
            if ( incident.shouldShowAgencyTime() &&
                (   !PulsepointApp.LocalSettings.isSelectedAgencyFeed() &&
                    !PulsepointApp.LocalSettings.isSelectedAgencyOnDuty() &&
                    !PulsepointApp.LocalSettings.isSelectedAgencyRoamingMultiple())) {
                map_item_agency_time.setVisibility(View.VISIBLE);
                map_item_agency_timezone.setVisibility(View.VISIBLE);
                map_item_agency_time.setText(Incident.getAgencyTime(incident.getCallReceivedTime(),
                        DateFormat.is24HourFormat(getActivity()), incident.getAgencyId()));
                map_item_agency_timezone.setText(incident.getAgencyTimeZone(incident.getCallReceivedTime()));
            } else {
                mapItemPrettyDate.setVisibility(View.VISIBLE);
                mapItemPrettyDate.setText(Util.formatPrettyDaySpan(incident.getCallReceivedTime()));
            }

            // The listener captures this incident, so the detail screen opens the item that was
            // shown even if the selection changes later; agency extras are added only when an
            // agency exists.
            incidentMoreButton.setOnClickListener(v -> {
                Intent incidentMoreInfoIntent = new Intent(getActivity(), IncidentDetailActivity.class);
                incidentMoreInfoIntent.putExtra("selectedIncidentId", incident.getIncidentId());
                incidentMoreInfoIntent.putExtra("selectedAgencyId", incident.getAgencyId());
                incidentMoreInfoIntent.putExtra("selectedCallTypeDescription", incident.getIncidentTypeDescription());
                incidentMoreInfoIntent.putExtra("selectedAgencyCallTypeDesc", incident.getAgencyIncidentCallTypeDescription());
                incidentMoreInfoIntent.putExtra("selectedCommonPlace", incident.getCommonPlaceName());
                incidentMoreInfoIntent.putExtra("selectedAddress", incident.getAddress());
                if (incident.getAgency() != null) incidentMoreInfoIntent.putExtra("selectedAgencyName", incident.getAgency().getAgencyName());
                if (incident.getAgency() != null) incidentMoreInfoIntent.putExtra("selectedAgencyLogo", incident.getAgency().getAgencyLogo());
                incidentMoreInfoIntent.putExtra("selectedLat", incident.getLatitude());
                incidentMoreInfoIntent.putExtra("selectedLng", incident.getLongitude());
                incidentMoreInfoIntent.putExtra("selectedIncidentType", incident.getIncidentType());
                incidentMoreInfoIntent.putExtra("selectedStatus",PulsepointApp.getTranslatedString(incident.isActive() ? R.string.Respond_Active : R.string.Respond_Closed));
                if (incident.getAgency() != null) incidentMoreInfoIntent.putExtra("selectedAgencyShortName", incident.getAgency().getShortName());
                startActivity(incidentMoreInfoIntent);
            });

            mapIncidentContent.setVisibility(View.VISIBLE);
        } else if (mapItem instanceof AED) {
            final AED aed = (AED)mapItem;
            // The selection is keyed by the AED's name, which clears incident and layer
            // selections.
            setSelectedAED(aed.getName());

            // The access row and more-info row are reset here and shown again only by the
            // conditions below.
            mapAEDAccess.setVisibility(View.GONE);
            moreInfoTxt.setVisibility(View.GONE);
            mapAEDName.setText(aed.getName());
            // A null description shows as empty; otherwise it is upper-cased.
            mapAEDDesc.setText(aed.getDescription() == null ? "" : aed.getDescription().toUpperCase());

            if (aed.isColocated()) {
                mapAEDIncludes.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Includes, aed.getColocatedText()));
                moreInfoTxt.setVisibility(View.VISIBLE);
            }

            // Private AEDs show a restricted-access label and skip the places lookup; a public one
            // with a place id asks for opening hours, and the access row stays hidden when there
            // is no place id, no hours or the call fails.
            if (aed.isPrivate()) {
                mapAEDAccessImage.setImageResource(R.drawable.pulsepoint_error_white);
                mapAEDAccessLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_RestrictedAccess));
                mapAEDAccess.setVisibility(View.VISIBLE);
            } else {
                if (!Util.isNullOrEmpty(aed.getPlacedID())) {
                    // Retrieve google places information for this AED.
                    RestClient.getGoogleAPIServiceAPIService().isOpenNow(aed.getPlacedID(), new retrofit.Callback<GooglePlacesResponse>() {
                        @Override
                        public void success(GooglePlacesResponse gPlace, Response response) {
                            FabricEventsTracker.logGooglePlaceAEDStatus(gPlace);

                            if (gPlace.hasHours()) {
                                if (gPlace.isOpenNow()) {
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
                        public void failure(RetrofitError error) {
                            // Ignore
                        }
                    });
                }
            }

            // Four icons, chosen by access and co-location: private or public, with a plus variant
            // when co-located; AEDMapItem uses the same table.
            final int aedIcon = aed.isPrivate() ?
                aed.isColocated() ? R.drawable.aed_map_private_plus : R.drawable.aed_map_private :
                aed.isColocated() ? R.drawable.aed_map_public_plus : R.drawable.aed_map_public;
            // onPrepareLoad shows the type icon and removes the click handler, so the photo can be
            // tapped only once it has loaded; on failure the type icon stays.
            RestClient.getPulsePointImageLoader(getActivity())
                    .load(RestClient.getPulsePointImageURL(aed.getImageStr(), getActivity(), 50))
                    .placeholder(aedIcon)
                    .into(aedImageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            mapAEDImage.setImageBitmap(bitmap);
                            mapAEDImage.setOnClickListener(v -> showAEDImage(aed));
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) { mapAEDImage.setImageResource(aedIcon); }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            mapAEDImage.setImageResource(aedIcon);
                            mapAEDImage.setOnClickListener(null);
                        }
                    });

            mapAEDContent.setVisibility(View.VISIBLE);
        } else if (mapItem instanceof MapLayerItem) {
            final MapLayerItem mapLayerItem = (MapLayerItem)mapItem;
            // The selection is the full tag, such as "Units-42", which hideMapLayer matches
            // against a layer name by substring.
            setSelectedMapLayer(tag);
            // Unit popups append the last-update time, formatted as "name (updated)".
            if (tag.startsWith("Units-")) {
                mapLayerName.setText(String.format("%1$s (%2$s)", mapLayerItem.getName(), mapLayerItem.getPrettyLastUpdated()));
            } else {
                mapLayerName.setText(mapLayerItem.getName());
            }

            // The more button appears only when the item has attachments or info text.
            if ((mapLayerItem.getAttachments() != null && !mapLayerItem.getAttachments().isEmpty()) ||
                (mapLayerItem.getInfo() != null && !mapLayerItem.getInfo().isEmpty())) {
                layerMoreButton.setVisibility(View.VISIBLE);
                layerMoreButton.setOnClickListener(v -> {
                    // The more button opens a single pre-plan directly, then a single image full
                    // screen, and otherwise a profile screen with all info and attachments.
                    if (mapLayerItem.hasOnePrePlan()) {
                        Intent prePlanIntent = new Intent(getActivity(), PrePlanActivity.class);
                        prePlanIntent.putExtra("key.map.layer.preplan.url", mapLayerItem.getAttachments().get(0).getFileName());
                        prePlanIntent.putExtra("key.map.layer.preplan.title", mapLayerItem.getName());
                        prePlanIntent.putExtra("key.map.layer.preplan.id", mapLayerItem.getId());
                        startActivity(prePlanIntent);
                    } else if (mapLayerItem.hasOneImage()) {
                        Intent imageIntent = new Intent(getActivity(), MapLayerImageFullscreenActivity.class);
                        imageIntent.putExtra("key.map.layer.image.url", mapLayerItem.getAttachments().get(0).getMediaURL(getActivity()));
                        startActivity(imageIntent);
                    } else {
                        Intent attachmentInfoIntent = new Intent(getActivity(), MapLayerItemProfileActivity.class);
                        attachmentInfoIntent.putExtra("key.map.layer.name", mapLayerItem.getName());
                        attachmentInfoIntent.putExtra("key.map.layer.id", mapLayerItem.getId());
                        attachmentInfoIntent.putExtra("key.map.layer.info", mapLayerItem.getInfo());
                        attachmentInfoIntent.putExtra("key.map.layer.attachment", mapLayerItem.getAttachments());
                        attachmentInfoIntent.putExtra("key.map.layer.latlng", mapLayerItem.getLatLng());
                        attachmentInfoIntent.putExtra("key.map.layer.icon.type", mapLayerItem.getIconType());
                        startActivity(attachmentInfoIntent);
                    }
                });
            } else {
                layerMoreButton.setVisibility(View.GONE);
            }

            mapLayerContent.setVisibility(View.VISIBLE);
        }

        // Reached for every item type, including an item that matched none of the branches above.
        map_popup.setVisibility(View.VISIBLE);
    }

    /**
     * Adds markers for the given incidents and returns bounds that cover them, or null when none
     * could be placed. Incidents at (0,0) and hidden medical incidents add no marker and do not
     * count.
     */
    public LatLngBounds.Builder loadWithNoMarkersSelected(List<RecentIncident> recent, List<ActiveIncident> active) {
        Marker lastMarker = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int markerCount = 0;

        if (recent != null) {
            for (Incident r : recent) {
                Marker m = addMarker(r, IconType.MAP_RECENT);
                if (m != null) {
                    markerCount++;
                    lastMarker = m;
                    builder.include(lastMarker.getPosition());
                }
            }
        }
        if (active != null) {
            for (Incident a : active) {
                Marker m = addMarker(a, IconType.MAP_ACTIVE);
                if (m != null) {
                    markerCount++;
                    lastMarker = m;
                    builder.include(lastMarker.getPosition());
                }
            }
        }

        if (markerCount == 0) {
            return null;
        } else if (markerCount == 1) {
            // A single marker is padded by 0.005 degrees each way so the camera does not zoom onto
            // one point: a marker at (37.0, -122.0) yields bounds (36.995, -122.005) to (37.005,
            // -121.995).
            builder.include(new LatLng(lastMarker.getPosition().latitude + 0.005, lastMarker.getPosition().longitude + 0.005));
            builder.include(new LatLng(lastMarker.getPosition().latitude - 0.005, lastMarker.getPosition().longitude - 0.005));
        }
        return builder;
    }

    /**
     * Adds incident markers and returns the one for the selected incident, or null when it is
     * absent or filtered out. Recent incidents are added only when that setting is on, except the
     * selected one, which is always added; active incidents are always added.
     */
    public Marker updateMarkers(List<RecentIncident> recent, List<ActiveIncident> active) {
        Marker selectedMarker = null;
        if (recent != null) {
            for (Incident r : recent) {
                if (hasIncidentSelected() && getSelectedIncidentId().equals(r.getIncidentId())) {
                    selectedMarker = addMarker(r, IconType.MAP_RECENT);
                } else if (PulsepointApp.LocalSettings.hasMapShowingRecentIncidents()) {
                    addMarker(r, IconType.MAP_RECENT);
                }
            }
        }
        if (active != null) {
            for (Incident a : active) {
                Marker tempMarker = addMarker(a, IconType.MAP_ACTIVE);
                // Active incidents are checked after recent ones, so an id present in both lists
                // returns the active marker.
                if (hasIncidentSelected() && getSelectedIncidentId().equals(a.getIncidentId())) {
                    selectedMarker = tempMarker;
                }
            }
        }
        return selectedMarker;
    }

    /**
     * Clearing the selection makes the next loadIncidentItems take the full rebuild path and, with
     * moveCamera reset, move the camera to the new agency.
     */
    @Override public void loadAgency(Agency a) {
        setSelectedIncident(null);
        moveCamera = true;
        map_popup.setVisibility(View.GONE);
    }

    @Override public void loadIncidentItems(final Agency bounds, IncidentsList incidents, boolean keepBounds) {
        mapContainer.getMapAsync(map -> {
            // Stored before any marker work because addUnitLineToIncident searches liveItems.
            liveItems = incidents.getActiveIncidents();
            recentItems = incidents.getRecentIncidents();

            // With a selection, the map is not cleared, so the popup survives a refresh; only the
            // incident markers of the last load are removed before the new ones are added.
            if (hasIncidentSelected() || hasAEDSelected() || hasMapLayerSelected()) {
                // Iterates a copy because markers are removed from the collection inside the loop;
                // only markers whose model is an Incident go, while layer and AED markers stay.
                for (Marker old : new ArrayList<>(normalMarkersCollection.getMarkers())) {
                    if (itemMap.get(String.valueOf(old.getTag())) instanceof Incident) normalMarkersCollection.remove(old);
                }
                // With an AED or layer selected, layers and incidents are refreshed and the camera
                // is left alone.
                if (hasAEDSelected() || hasMapLayerSelected()) {
                    fetchMapLayers();
                    updateMarkers(recentItems, liveItems);
                } else {
                    fetchMapLayers();
                    // With an incident selected, its popup is reopened on the new marker; if it
                    // has gone, the camera moves to the agency unless this load follows
                    // recreation.
                    Marker selectedMarker = updateMarkers(recentItems, liveItems);
                    if (selectedMarker != null) {
                        selectedMarker.showInfoWindow();
                        showWindowForMarker(selectedMarker.getPosition(), selectedMarker.getTag().toString());
                    } else if (!adjustCamera) {
                        moveCameraToAgency(bounds, map);
                    }
                }
            } else {
                List<RecentIncident> incidentsList = recentItems;
                // Recent incidents are dropped from the rebuild when the setting hides them.
                if (!PulsepointApp.LocalSettings.hasMapShowingRecentIncidents()) {
                    incidentsList = null;
                }
                // map.clear removes every marker and polyline, so the tracking maps are emptied to
                // match before layers and AEDs are fetched again.
                map.clear();
                markersByLayerType.clear();
                linesByUnit.clear();
                itemMap.clear();

                aedMarkers.clear();
                fetchMapLayers();

                // The camera fits all incident markers, or falls back to the agency when there are
                // none; both are skipped right after recreation.
                LatLngBounds.Builder builder = loadWithNoMarkersSelected(incidentsList, liveItems);
                if (!adjustCamera) {
                    if ((builder != null) && (!Util.isNullOrEmpty(incidentsList) || !Util.isNullOrEmpty(liveItems))) {
                        moveCameraToAllMarkers(builder, map);
                    } else {
                        moveCameraToAgency(bounds, map);
                    }
                }
            }
            // adjustCamera applies to one load only.
            adjustCamera = false;
        });
    }

    /**
     * Places one incident marker tagged with the bare incident id and records it in itemMap;
     * returns null when it cannot be placed.
     */
    private Marker addMarker(Incident incident, IconType iconType) {
        // Only (0,0) counts as having no position here; an incident with one zero coordinate still
        // gets a marker.
        if (incident.getLongitude() != 0 || incident.getLatitude() != 0) {
            // Medical incidents are dropped when the user has hidden them.
            if (!PulsepointApp.LocalSettings.hasMedicalIncidentsShowing() && incident.isMedical()) {
                return null;
            }

            int incidentTypeIcon = IncidentType.getIcon(getActivity(), iconType, incident.getIncidentType());

            MarkerOptions markerOptions = new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(incidentTypeIcon))
                .position(new LatLng(incident.getLatitude(), incident.getLongitude()));

            Marker m = normalMarkersCollection.addMarker(markerOptions);
            m.setTag(incident.getIncidentId());
            m.setZIndex(Marker_Pin_Incident_Z_Index);
            itemMap.put(incident.getIncidentId(), incident);
            return m;
        }

        return null;
    }

    /*
    * Enables the "Show my location" layer on the map
    */
    private void setupMyLocationButton() {
        // setMyLocationEnabled throws SecurityException without location permission; in that case
        // the layer simply stays off.
        try {
            googleMap.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            // ignore
        }
    }

    /**
     * The click listeners return false, so the map centers on the tapped marker; in landscape a
     * 300 px top padding moves that center lower and leaves room for the popup above it.
     */
    private void adjustCenterOfMapForLandscape() {
        // Move the center of the map
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            googleMap.setPadding(0, 300, 0, 0);
        } else {
            googleMap.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * A ShapeAgency with a zero latitude or longitude is centered on its shape at zoom 9; any
     * other agency goes to its own point at zoom 14.
     */
    private void moveCameraToAgency(Agency bounds, GoogleMap map) {
        if ((bounds.getLatitude() == 0 ||
            bounds.getLongitude() == 0) &&
            (bounds instanceof ShapeAgency)) {
            LatLng center = ((ShapeAgency) bounds).getCenter();
            moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.latitude, center.longitude), 9), map);
        } else {
            moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(bounds.getLatitude(), bounds.getLongitude()), 14), map);
        }
    }

    private void moveCameraToAllMarkers(LatLngBounds.Builder bounds, GoogleMap map) {
        // 30 px of padding keeps edge markers off the screen border.
        moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 30), map);
    }

    // Skips a single camera move after the fragment has been paused
    private void moveCamera(CameraUpdate update, GoogleMap map) {
        // newLatLngBounds throws IllegalStateException before the map has been laid out; the move
        // is then retried with the same map once the MapView calls back.
        try {
            if (moveCamera) {
                map.moveCamera(update);
            } else {
                // The skipped update re-arms the flag, so only one move after onPause is dropped.
                moveCamera = true;
            }
        } catch (IllegalStateException ise) {
            // retry once the map is available
            mapContainer.getMapAsync(newMap -> {
                try {
                    moveCamera(update, map);
                } catch (Exception ignored) {}
            });
        }
    }

    @OnClick(R.id.map_settings_button) public void mapSettingsClick() {
        MapSettingsBottomSheet bottomSheet = new MapSettingsBottomSheet();
        // Shown with an empty tag through the fragment manager.
        bottomSheet.show(getFragmentManager(), "");
    }

    /**
     * Flips one layer on or off. "AED" toggles the AED setting: turning it on logs the view when
     * an agency is selected and fetches AEDs, turning it off clears them. Any other tag toggles
     * its membership in the saved layer set; adding fetches only that layer and removing hides it.
     */
    @Override public void toggleMapLayer(String tag) {
        if (tag.equals("AED")) {
            if (!PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
                if (activityListener.hasAgencySelected()) FabricEventsTracker.logMapAEDsViewEvent(activityListener.getSelectedAgency().getAgencyId());
                PulsepointApp.LocalSettings.setMapAEDs(true);
                fetchAEDLayer();
            } else {
                PulsepointApp.LocalSettings.setMapAEDs(false);
                hideAEDs();
            }
        } else {
            Set<String> layers = PulsepointApp.LocalSettings.getSavedMapLayers();
            // A fresh set is written back rather than changing the one returned by
            // getSavedMapLayers.
            Set<String> newLayers = new HashSet<>();
            if (!layers.contains(tag)) {
                newLayers.addAll(layers);
                newLayers.add(tag);

                PulsepointApp.LocalSettings.setSavedMapLayers(newLayers);

                Set<String> layerData = new HashSet<>();
                layerData.add(tag);

                fetchMapLayerData(layerData);
            } else {
                for (String oldLayer : layers) {
                    if (!oldLayer.equals(tag)) {
                        newLayers.add(oldLayer);
                    }
                }
                PulsepointApp.LocalSettings.setSavedMapLayers(newLayers);
                hideMapLayer(tag);
            }
        }
    }

    /**
     * Removes a layer's markers and their itemMap entries and hides the popup if it shows an item
     * of this layer; for Units it also removes every unit line and ends polling for good, so
     * onResume does not restart it.
     */
    public void hideMapLayer(String tag) {
        HashMap<String, Marker> markers = markersByLayerType.get(tag);
        if (markers != null) {
            Collection<Marker> layerMarkers = markers.values();
            for (Marker marker : layerMarkers) {
                // The tag is the same "<layer>-<id>" string used as the itemMap key, so this
                // removes the matching entry.
                itemMap.remove(marker.getTag());
                marker.remove();
            }
            markersByLayerType.remove(tag);
        }
        // Matches by substring, so a selection of "Units-42" is closed when "Units" is hidden.
        if (hasMapLayerSelected() && selectedMapLayer.contains(tag)) {
            map_popup.setVisibility(View.GONE);
        }

        if (tag.equals("Units")) {
            for (String markerId : linesByUnit.keySet()) {
                Polyline line = linesByUnit.get(markerId);
                if (line != null) {
                    line.remove();
                }
            }
            linesByUnit = new HashMap<>();
            if (unitPollHandler != null) {
                unitPollHandler.removeCallbacks(unitPollUpdater);
            }
            unitPollUpdater = null;
        }
    }

    @Override public void onMapClick() {
        // Switches only when satellite view is active, then repaints unit lines black to suit the
        // plain map.
        if (!PulsepointApp.LocalSettings.isViewAsMap()) {
            selectMapType(true);
            PulsepointApp.LocalSettings.setMapView(true);
            for (Polyline line : linesByUnit.values()) {
                if (line != null) {
                    line.setColor(getResources().getColor(R.color.PulsePoint_Black_500_Mask));
                }
            }
        }
    }

    @Override public void onSatClick() {
        // Switches only from plain map to hybrid, then repaints unit lines white to stand out on
        // imagery.
        if (PulsepointApp.LocalSettings.isViewAsMap()) {
            selectMapType(false);
            PulsepointApp.LocalSettings.setMapView(false);
            for (Polyline line : linesByUnit.values()) {
                if (line != null) {
                    line.setColor(getResources().getColor(R.color.PulsePoint_White_500_Mask));
                }
            }
        }
    }

    /*
    * Public setter for the selected Incident
    */
    public void setSelectedIncident(String selectedIncidentId) {
        selectedAEDId = null;
        selectedMapLayer = null;
        this.selectedIncidentId = selectedIncidentId;
    }

    private String getSelectedIncidentId() {
        return selectedIncidentId;
    }

    private boolean hasIncidentSelected() {
        // An empty string counts as no selection, the same as null.
        return (!Util.isNullOrEmpty(getSelectedIncidentId()));
    }

    /*
    * Public setter for the selected AED
    */
    public void setSelectedAED(String selectedAEDId) {
        selectedIncidentId = null;
        selectedMapLayer = null;
        this.selectedAEDId = selectedAEDId;
    }

    private String getSelectedAEDId() {
        return selectedAEDId;
    }

    private boolean hasAEDSelected() {
        return (!Util.isNullOrEmpty(getSelectedAEDId()));
    }

    /*
    * Public setter for the selected Map Layer
    */
    public void setSelectedMapLayer(String selectedMapLayer) {
        selectedIncidentId = null;
        this.selectedMapLayer = selectedMapLayer;
        selectedAEDId = null;
    }

    private String getSelectedMapLayer() {
        return selectedMapLayer;
    }

    private boolean hasMapLayerSelected() {
        return (!Util.isNullOrEmpty(getSelectedMapLayer()));
    }

    private void showStreetViewImage(Incident incident) {
        // Uses the panorama id from the most recent Street View check.
        Intent streetViewPanoIntent = new Intent(getActivity(), StreetViewPanoActivity.class);
        streetViewPanoIntent.putExtra("org.pulsepoint.address", incident.getAddress());
        streetViewPanoIntent.putExtra("org.pulsepoint.lat", incident.getLatitude());
        streetViewPanoIntent.putExtra("org.pulsepoint.lng", incident.getLongitude());
        streetViewPanoIntent.putExtra("org.pulsepoint.panoID", getPanoId);
        startActivity(streetViewPanoIntent);
    }

    private void showAEDImage(AED aed) {
        Intent aedItemIntent = new Intent(getActivity(), IncidentAEDActivity.class);
        aedItemIntent.putExtra("org.pulsepoint.aed.image", aed.getImageStr());
        aedItemIntent.putExtra("org.pulsepoint.aed.name", aed.getName());
        startActivity(aedItemIntent);
    }

    /**
     * true selects the normal map and false the hybrid map; the setting stores the same boolean.
     */
    private void selectMapType(boolean normal) {
        googleMap.setMapType(normal ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Fetches AEDs for the visible region from the v2 client and stores them; they are drawn only
     * if the setting is still on when the reply arrives, since the user may have turned AEDs off
     * meanwhile.
     */
    private void fetchAEDLayer() {
        mapContainer.getMapAsync(googleMap -> {
            LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
            String boundingBox = bounds.southwest.latitude + "," +
                    bounds.northeast.latitude + "," +
                    bounds.southwest.longitude + "," +
                    bounds.northeast.longitude;

            RestClient.getPulsePointV2ApiClient().getAEDLayerData(DeviceID.getDeviceID().toString(), boundingBox, new retrofit.Callback<AEDList>() {
                @Override
                public void success(AEDList aedDataResponse, Response response) {
                    aedList = aedDataResponse.getAeds();
                    if (PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
                        showAEDs();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        });
    }

    /**
     * Rebuilds the AED cluster set from aedList; clearing first keeps repeated fetches from adding
     * the same AEDs twice.
     */
    private void showAEDs() {
        mClusterManager.clearItems();

        if (aedList != null) {
            for (AED aed : aedList) {
                // AEDs at (0,0) have no usable position and are skipped.
                if (aed.getLongitude() == 0 && aed.getLatitude() == 0) {
                    continue;
                }

                AEDMapItem aedMapItem = new AEDMapItem(aed);
                String aedTag = aedMapItem.getTag();

                mClusterManager.addItem(aedMapItem);
                aedMarkers.add(aedTag);
                itemMap.put(aedTag, aed);
            }
            // cluster() must run after adding items for the renderer to redraw.
            mClusterManager.cluster();
        }
    }

    private void hideAEDs() {
        // Only the itemMap entries added by showAEDs are removed; cluster() runs even when there
        // was nothing to clear.
        if (!Util.isNullOrEmpty(aedMarkers)) {
            for (String aedTag : aedMarkers) {
                itemMap.remove(aedTag);
            }
            aedMarkers.clear();
            mClusterManager.clearItems();
        }
        mClusterManager.cluster();
        // A popup showing an AED is closed once AEDs are hidden.
        if (hasAEDSelected()) {
            map_popup.setVisibility(View.GONE);
        }
    }

    public void setMarkerStreetViewID(String panoID) {
        this.getPanoId = panoID;
    }

    @Override public void onMapReady(GoogleMap map) {
        // Stored before anything else because the helper methods called below read the field.
        googleMap = map;
        Context context  = requireContext();

        // The cluster manager must exist before normalMarkersCollection, which is created from its
        // MarkerManager further down.
        mClusterManager = new ClusterManager<>(context, googleMap);
        mClusterManager.setRenderer(new AEDClusterRenderer(context, googleMap, mClusterManager));
        // Fetch map layers when the camera stops moving
        googleMap.setOnCameraIdleListener(this::fetchMapLayers);

        // Handles AED pin click events
        mClusterManager.setOnClusterItemClickListener(item -> {
            adjustCenterOfMapForLandscape();
            showWindowForMarker(item.getPosition(), item.getTag());
            // Returning false lets the map run its default tap behavior, centering on the marker.
            return false;
        });

        // Zooms in on a clicked AED cluster
        mClusterManager.setOnClusterClickListener(cluster -> {
            map_popup.setVisibility(View.GONE);
            trackedPosition = cluster.getPosition();
            // Zooms one level in on the cluster, centered a hair north of it, over 500 ms;
            // returning true replaces the default tap behavior.
            float zoom = googleMap.getCameraPosition().zoom + 1;
            LatLng center = new LatLng(cluster.getPosition().latitude + 0.0001, cluster.getPosition().longitude);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(center, zoom), 500, null);
            return true;
        });

        // Handles incident and map layer marker click events
        normalMarkersCollection = mClusterManager.getMarkerManager().newCollection();
        // Incident and layer taps reuse showWindowForMarker with the marker's tag, which is the
        // itemMap key.
        normalMarkersCollection.setOnMarkerClickListener(marker -> {
            adjustCenterOfMapForLandscape();
            showWindowForMarker(marker.getPosition(), marker.getTag().toString());
            return false;
        });

        // Handle map click for dismiss views
        googleMap.setOnMapClickListener(latLng -> map_popup.setVisibility(View.INVISIBLE));

        googleMap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
        selectMapType(PulsepointApp.LocalSettings.isViewAsMap());
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setIndoorEnabled(true);

        // The MarkerManager dispatches each tap to the collection that owns the marker, reaching
        // either the cluster manager or normalMarkersCollection.
        googleMap.setOnMarkerClickListener(mClusterManager.getMarkerManager());

        // The location layer is enabled only when permission is already granted; otherwise it is
        // requested with request code 1.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            setupMyLocationButton();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    // Custom render for AED pins and clusters
    public static class AEDClusterRenderer extends DefaultClusterRenderer<AEDMapItem> {
        /**
         * One generator is reused for every cluster icon.
         */
        private final IconGenerator mClusterIconGenerator;
        private Context context;

        public AEDClusterRenderer(Context context, GoogleMap map, ClusterManager<AEDMapItem> clusterManager) {
            super(context, map, clusterManager);
            this.context=context;
            mClusterIconGenerator = new IconGenerator(this.context);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<AEDMapItem> cluster, MarkerOptions markerOptions) {
            // The first makeIcon call passes the cluster size as text and its bitmap is discarded;
            // the bitmap from the second call becomes the cluster icon.
            mClusterIconGenerator.setBackground(this.context.getResources().getDrawable(R.drawable.aed_map_cluster));
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            @SuppressLint("InflateParams") View multiProfile = inflater.inflate(R.layout.map_aed_cluster, null);
            mClusterIconGenerator.setContentView(multiProfile);
            mClusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()));
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon()));
        }

        @Override
        protected void onBeforeClusterItemRendered(AEDMapItem aedItem, MarkerOptions markerOptions) {
            // The icon is set before super so the library sees the chosen icon.
            markerOptions.icon(BitmapDescriptorFactory.fromResource(aedItem.getIconResId()));
            super.onBeforeClusterItemRendered(aedItem, markerOptions);
        }
    }

    // Custom object with the information for the AED cluster render
    public static class AEDMapItem implements ClusterItem {
        /**
         * Built once per AED; the tag is the AED id, which is also its itemMap key, so a tap finds
         * the AED.
         */
        private LatLng mPosition;
        private String mTitle;
        private String mSnippet;
        private String mTag;
        private int mIconResId;

        public AEDMapItem(AED aed) {
            // Same four-way icon choice as the popup: private or public, with a plus variant when
            // co-located.
            int res = aed.isPrivate() ?
                aed.isColocated() ? R.drawable.aed_map_private_plus : R.drawable.aed_map_private :
                aed.isColocated() ? R.drawable.aed_map_public_plus : R.drawable.aed_map_public;
            mPosition = new LatLng(aed.getLatitude(), aed.getLongitude());
            mTitle = "";
            mSnippet = "";
            mTag = aed.getId();
            mIconResId = res;
        }

        @Override
        public LatLng getPosition() { return mPosition; }

        @Override
        public String getTitle() { return mTitle; }

        @Override
        public String getSnippet() { return mSnippet; }

        public String getTag() { return mTag; }

        private int getIconResId() { return mIconResId; } }

    // Places the popup above the tracked marker's screen position
    private void positionPopUp(final Point point) {
        AbsoluteLayout.LayoutParams params;
        params = (AbsoluteLayout.LayoutParams) map_popup.getLayoutParams();
        // Centers the popup horizontally on the point and places its bottom 10 px below the pin's
        // top: with the point at (500, 800), a 300x200 popup and a 60 px pin, x = 350 and y = 800
        // - 200 - 60 + 10 = 550.
        params.x = point.x - popupXOffset;
        params.y = point.y - popupYOffset - markerHeight + 10;
        map_popup.setLayoutParams(params);
    }

    private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            // Recomputed on each layout because the popup's size changes with its content;
            // positionPopUp reads these values.
            popupXOffset = map_popup.getWidth() / 2;
            popupYOffset = map_popup.getHeight();
        }
    }

    // Periodically update the position of the popup for the appropriate marker
    private class PositionUpdaterRunnable implements Runnable {
        /**
         * MIN_VALUE makes the first visible check always differ, so the popup is placed at once.
         */
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            // The repost comes first, so the 16 ms loop continues whichever branch runs below.
            handler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);

            if ((trackedPosition != null) && (map_popup.getVisibility() == View.VISIBLE)) {
                // Converts the tracked coordinate to screen pixels for the current camera.
                Point targetPoint = googleMap.getProjection().toScreenLocation(trackedPosition);

                // The layout params are set only when the point moved, which avoids a layout pass
                // on every frame.
                if ((lastXPosition != targetPoint.x) || (lastYPosition != targetPoint.y)) {
                    positionPopUp(targetPoint);
                    lastXPosition = targetPoint.x;
                    lastYPosition = targetPoint.y;
                }
            }
        }
    }
}
