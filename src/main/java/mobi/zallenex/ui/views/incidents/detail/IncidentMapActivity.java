/*
 * Shows one incident on a Google map, with optional overlays drawn on top: saved map layers and
 * AED points, both fetched for the visible viewport, and unit markers that are re-polled every 5
 * seconds, slide to their new positions and can draw lines to the incident. onCreate reads the
 * intent extras and any saved camera state, then initMapIfNeeded wires the map listeners once the
 * map is ready. Each time the camera goes idle, fetchMapLayers refetches the layer data and
 * records the camera for onSaveInstanceState. A marker tap looks the marker's tag up in itemMap
 * and fills a popup, which a main-looper runnable moves every 16 ms to follow the marker.
 * markersByLayerType, itemMap and linesByUnit are shared by the fetch, poll and hide paths, so
 * hideMapLayer removes a layer's markers, item entries, lines and polling together.
 */
package mobi.zallenex.ui.views.incidents.detail;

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

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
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

// Displays the location of an incident on a map
public class IncidentMapActivity extends BaseActivity implements MapSettingsBottomSheet.HasMapSettingsDialog {
	/**
	 * Intent extra keys read in onCreate; callers pass the incident id, coordinates, address and
	 * navigation-button flag under these names.
	 */
	public static final String MAP_VIEW_INCIDENT_KEY = "org.pulsepoint.incident";
	public static final String MAP_VIEW_LAT_KEY = "org.pulsepoint.lat";
	public static final String MAP_VIEW_LNG_KEY = "org.pulsepoint.lng";
	public static final String MAP_VIEW_ADDRESS_KEY = "org.pulsepoint.address";
	public static final String SHOW_NAVIGATION_KEY = "org.pulsepoint.showNavButton";
	/**
	 * Floating info card; positionPopUp places it through AbsoluteLayout params, using the offsets
	 * that InfoWindowLayoutListener measures from its size.
	 */
	RelativeLayout map_popup;
	/**
	 * Given a negative top margin by positionPopUp whenever the popup is placed in landscape.
	 */
	RelativeLayout mapOverlay;
	// Map Layer content view
	LinearLayout mapLayerContent;
	TextView mapLayerName;
	LinearLayout layerMoreButton;
	// Map AED content view
	LinearLayout mapAEDContent;
	TextView mapAEDName;
	TextView mapAEDDesc;
	TextView mapAEDIncludes;
	ImageView mapAEDImage;
	LinearLayout mapAEDAccess;
	ImageView mapAEDAccessImage;
	TextView mapAEDAccessLabel;
	RelativeLayout moreInfoTxt;
	ImageView mapSettingsButton;
	ImageView mapNavigationButton;
	// Layer Markers currently visible on the map
	MarkerManager.Collection normalMarkersCollection;
	// Variables for information popup
	private Handler handler;
	/**
	 * Re-posts itself every 16 ms on handler to keep the popup over its marker; onDestroy removes
	 * it.
	 */
	private Runnable positionUpdaterRunnable;
	// Map position the information popup is anchored to
	private LatLng trackedPosition;
	/**
	 * Runs unitPollUpdater; created in onCreate and nulled in onDestroy, so an already-queued poll
	 * run sees null and stops re-posting.
	 */
	private Handler unitPollHandler;
	// Used for determining the exact offset of the popup relative to the marker on the map,
	// based on the popup size and the height of the markers
	private int popupXOffset;
	private int popupYOffset;

	/**
	 * Intrinsic height of the tapped marker's drawable, subtracted in positionPopUp so the card
	 * sits above the pin rather than over it.
	 */
	private int markerHeight = 0;
	// Map Layers mapped by layer id
	private HashMap<String, HashMap<String, Marker>> markersByLayerType = new HashMap<>();
	// Store references from a Marker to the relevant MapItem
	private final Map<String, MapItem> itemMap = new HashMap<>();
	// List of AED's currently visible on the screen
	private List<AED> aedList = null;
	/**
	 * Tags of the AED items added to itemMap, so hideAEDs can remove exactly those entries.
	 */
	private final List<String> aedMarkers = new ArrayList<>();
	/**
	 * Groups AED items into clusters; its MarkerManager also owns normalMarkersCollection and
	 * receives every marker click on the map.
	 */
	private ClusterManager<IncidentMapFragment.AEDMapItem> mClusterManager;
	/**
	 * Set when getMapAsync delivers in initMapIfNeeded; addUnitLineToIncident reads it, so lines
	 * can only be drawn once the map is ready.
	 */
	private GoogleMap googleMap;
	/**
	 * Incident id, sent with every map-layer request so the server can relate units to this
	 * incident.
	 */
	private String id;
	private String address;
	/**
	 * Whether the incident navigation button should be shown.
	 */
	private boolean showNav;
	// Currently selected AED (if any)
	private String selectedAEDId = null;
	// Currently selcted MapLayer (if any)
	private String selectedMapLayer = null;
	/**
	 * Value of the "selectedStatus" extra; onCreate calls equals on it, so the extra must be
	 * present.
	 */
	private String headerTxt;
	private String selectedIncidentType;
	/**
	 * Incident coordinates, defaulting to -1 when the extras are missing; used for the incident
	 * marker, the navigation URI and the fixed end of each unit line.
	 */
	private double lat;
	private double lng;
	/**
	 * True only after a restore, so the first map-ready callback uses the saved camera instead of
	 * the incident position; cleared after that one use.
	 */
	private boolean adjustCamera = false;
	// Marker animations and unit lines
	private final Map<String, ValueAnimator> markerAnimators = new HashMap<>(); // Track marker animations
	/**
	 * Keyed by Marker id, not by item id, with at most one line per unit marker; the unit poll
	 * replaces the whole map each round.
	 */
	private HashMap<String, Polyline> linesByUnit = new HashMap<>();
	/**
	 * Updated on every camera idle and written out by onSaveInstanceState.
	 */
	private LatLng cameraCenter;
	private Float cameraZoom;
	/**
	 * Null while units are not being polled; onResume re-posts it, so polling resumes after a
	 * pause.
	 */
	private Runnable unitPollUpdater;

	/** Picasso holds a Target weakly, so the field keeps the AED photo's target until it is called back. */
	private Target aedImageTarget;

	@SuppressWarnings("MissingPermission")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs the base setup before the layout is inflated and bound.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_incident_map_view);
		ButterKnife.bind(this);

		// Get the incident ID, latitude and longitude associated with the incident
		// being viewed
		this.id = getIntent().getStringExtra(MAP_VIEW_INCIDENT_KEY);
		this.address = getIntent().getStringExtra(MAP_VIEW_ADDRESS_KEY);
		// -1 is the fallback when the caller passes no coordinates.
		this.lat = getIntent().getDoubleExtra(MAP_VIEW_LAT_KEY, -1);
		this.lng = getIntent().getDoubleExtra(MAP_VIEW_LNG_KEY, -1);
		this.headerTxt = getIntent().getStringExtra("selectedStatus");
		this.selectedIncidentType = getIntent().getStringExtra("selectedIncidentType");
		this.showNav = getIntent().getBooleanExtra(SHOW_NAVIGATION_KEY, false);

		//initialize camera position variables
		cameraCenter = new LatLng(lat, lng);
		cameraZoom = 15f;

		// Restores the camera written by onSaveInstanceState; the keys must match the ones used
		// there exactly.
		if (savedInstanceState != null) {
			adjustCamera = savedInstanceState.getBoolean("key.adjustCamera", false);
			cameraZoom = savedInstanceState.getFloat("key.zooom");
			cameraCenter = new LatLng(savedInstanceState.getDouble("key.center.lat"), savedInstanceState.getDouble("key.center.lng"));
		}

		initHeader(address);

		// Show the navigation button and move the map settings button below it
		if (showNav) {
			mapNavigationButton.setVisibility(View.VISIBLE);

			// Converts dp to px; at density 2.0 the button becomes 76 px square with a 220 px top
			// margin and a 24 px right margin, which moves it below the navigation button.
			float pixelDensity = getResources().getDisplayMetrics().density;
			int sizeDp = 38;
			int marginTopDp = 110;
			int marginRightDp = 12;

			int size = Math.round(sizeDp * pixelDensity);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
			params.topMargin = Math.round(marginTopDp * pixelDensity);
			params.rightMargin = Math.round(marginRightDp * pixelDensity);
			params.addRule(RelativeLayout.ALIGN_PARENT_END);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			mapSettingsButton.setLayoutParams(params);
		}

		// Measure the popup once laid out so it can be positioned over markers
		infoWindowLayoutListener = new InfoWindowLayoutListener();
		// The listener fires on every layout pass, so the popup offsets stay current if its size
		// changes.
		map_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
		// Consume any touches on the popup so they don't pass through to the map below
		map_popup.setOnTouchListener((v, e) -> true);
		mapSettingsButton.setColorFilter(getResources().getColor(R.color.PulsePoint_Blue_300));
		// MapView needs onCreate forwarded with the saved state before getMapAsync is used.
		if (getMapView() != null) {
			getMapView().onCreate(savedInstanceState);
		}

		// Initialised before initMapIfNeeded, whose map callback builds marker icons with
		// BitmapDescriptorFactory.
		MapsInitializer.initialize(this);
		// The incident counts as active when its status text equals the translated Active string,
		// which selects the active rather than the recent icon.
		initMapIfNeeded(new LatLng(this.lat, this.lng), this.headerTxt.equals(PulsepointApp.getTranslatedString(R.string.Respond_Active)), selectedIncidentType);

		// Main-looper handler; posting now starts the 16 ms popup-tracking loop immediately.
		handler = new Handler(Looper.getMainLooper());
		positionUpdaterRunnable = new PositionUpdaterRunnable();
		handler.post(positionUpdaterRunnable);
		// Bound to the looper of the thread running onCreate, which is the main thread, so poll
		// runs and marker changes happen on the UI thread.
		unitPollHandler = new Handler();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Always true, so any later restore uses the saved camera rather than recentering on the
		// incident.
		savedInstanceState.putBoolean("key.adjustCamera", true);
		savedInstanceState.putFloat("key.zooom", cameraZoom);
		savedInstanceState.putDouble("key.center.lat", cameraCenter.latitude);
		savedInstanceState.putDouble("key.center.lng", cameraCenter.longitude);
	}

	@Override
	public void onResume() {
		// MapView requires each lifecycle call to be forwarded to it.
		getMapView().onResume();
		super.onResume();

		// Disable map settings in landscape
		final int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mapSettingsButton.setVisibility(View.GONE);
		} else {
			mapSettingsButton.setVisibility(View.VISIBLE);
		}

		// Restarts a unit poll that onPause stopped.
		if (unitPollUpdater != null) unitPollHandler.post(unitPollUpdater);
	}

	@Override
	public void onPause() {
		getMapView().onPause();
		super.onPause();

		// Stops unit polling while the activity is not visible.
		if (unitPollHandler != null) unitPollHandler.removeCallbacks(unitPollUpdater);
	}

	@Override
	public void onDestroy() {
		getMapView().onDestroy();
		super.onDestroy();

		// Removes the same listener instance added in onCreate, kept in infoWindowLayoutListener
		// for this purpose.
		map_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);

		if (handler != null) {
			// Both loops re-post themselves, so they keep running until their callbacks are
			// removed.
			handler.removeCallbacks(positionUpdaterRunnable);
			handler = null;
		}
		if (unitPollHandler != null) {
			unitPollHandler.removeCallbacks(unitPollUpdater);
			unitPollHandler = null;
		}
	}

	/**
	 * Looks the view up on every call instead of caching it.
	 */
	private MapView getMapView() {
		return findViewById(R.id.incident_detail_map);
	}

	private void initMapIfNeeded(LatLng latLng, boolean isActive, String incidentType) {
		// All map setup waits for the asynchronous map; nothing in this lambda runs until the map
		// is ready.
		getMapView().getMapAsync(googleMap -> {
			this.googleMap = googleMap;
			mClusterManager = new ClusterManager<>(this, googleMap);
			mClusterManager.setRenderer(new IncidentMapFragment.AEDClusterRenderer(this, googleMap, mClusterManager));
			// Refetches layers and AEDs after every pan or zoom, including the idle that follows
			// the initial moveCamera below.
			googleMap.setOnCameraIdleListener(this::fetchMapLayers);
			mClusterManager.setOnClusterItemClickListener(item -> {
				adjustCenterOfMapForLandscape();
				showWindowForMarker(item.getPosition(), item.getTag());
				// Returning false lets the map's default marker-click handling run after the popup
				// is shown.
				return false;
			});
			mClusterManager.setOnClusterClickListener(cluster -> {
				map_popup.setVisibility(View.GONE);
				trackedPosition = cluster.getPosition();
				// Zooms one level deeper than now, for example from 14 to 15, animated over 500
				// ms.
				float zoom = (googleMap.getCameraPosition().zoom) + 1;
				// Zoom in on the cluster, slightly offset from its exact position
				LatLng correctedPosition = new LatLng(cluster.getPosition().latitude + 0.0001, cluster.getPosition().longitude);
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(correctedPosition, zoom), 500, null);
				// True consumes the click, so clusters never get the default marker behaviour.
				return true;
			});

			// Create a MarkerCollection
			normalMarkersCollection = mClusterManager.getMarkerManager().newCollection();
			normalMarkersCollection.setOnMarkerClickListener(marker -> {
				adjustCenterOfMapForLandscape();
				// Layer marker tags have the form "layerId-itemId", the same key used in itemMap.
				showWindowForMarker(marker.getPosition(), marker.getTag().toString());
				return false;
			});

			// Close the infocard if the user taps the map somewhere other than on a marker
			googleMap.setOnMapClickListener(latlng -> map_popup.setVisibility(View.INVISIBLE));

			// Enable traffic layer
			googleMap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
			googleMap.getUiSettings().setZoomControlsEnabled(false);
			googleMap.getUiSettings().setMapToolbarEnabled(false);
			googleMap.setIndoorEnabled(true);
			// Without this the collection and cluster click listeners would never fire.
			googleMap.setOnMarkerClickListener(mClusterManager.getMarkerManager());
			if (adjustCamera)
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraCenter, cameraZoom));
			else
				googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15f));
			// The saved camera is used only once, on the first map-ready callback.
			adjustCamera = false;
			selectMapType(PulsepointApp.LocalSettings.isViewAsMap());
			// Add Marker
			IncidentType.IconType iconType = isActive ? IncidentType.IconType.MAP_ACTIVE : IncidentType.IconType.MAP_RECENT;
			int iIcon = IncidentType.getIcon(this, iconType, incidentType);
			// The incident marker is added straight to the map, outside normalMarkersCollection
			// and itemMap, so hideMapLayer never removes it.
			googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(iIcon)).position(latLng));
			// Start location services
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				googleMap.setMyLocationEnabled(true);
			} else requestPermissions(
					new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
		});
	}

	// Request navigation for the incident address
	@OnClick(R.id.map_navigation_btn)
	public void navigateToIncident() {
		// Builds a navigation URI from the incident coordinates; setPackage limits the intent to
		// the Google Maps app.
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + lat + "," + lng);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		mapIntent.setPackage("com.google.android.apps.maps");
		startActivity(mapIntent);
	}

	private void fetchMapLayers() {
		getMapView().getMapAsync(googleMap -> {
			// Layer ids the user has enabled, read fresh on each idle so toggles take effect on
			// the next camera move.
			Set<String> layerTypeIds = PulsepointApp.LocalSettings.getSavedMapLayers();
			// Get the configured map layers
			if (layerTypeIds.size() > 0) {
				fetchMapLayerData(googleMap, layerTypeIds);
			}

			// Fetch the AED layer data as well
			if (PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
				fetchAEDLayer(googleMap);
			}

			// Records the camera after each idle so onSaveInstanceState writes the latest view.
			this.cameraZoom = googleMap.getCameraPosition().zoom;
			this.cameraCenter = googleMap.getCameraPosition().target;
		});
	}

	private void fetchMapLayerData(final GoogleMap googleMap, Set<String> layerTypeIds) {
		LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
		// Despite its name the string is south lat, north lat, west lng, east lng; bounds
		// SW(37.7,-122.5) to NE(37.8,-122.4) give "37.7,37.8,-122.5,-122.4".
		String swLatLng = latLngBounds.southwest.latitude + "," + latLngBounds.northeast.latitude + "," + latLngBounds.southwest.longitude + "," + latLngBounds.northeast.longitude;
		//get a string of all the ids
		float zoom = googleMap.getCameraPosition().zoom;
		StringBuilder allIdsStr = new StringBuilder();
		for (String layerId : layerTypeIds) {
			// Layers whose minimum zoom is above the current zoom are hidden and left out of the
			// request; at zoom 15 a layer with minimum 16 is removed.
			if (zoom >= MapLayer.getMinZoom(layerId)) {
				// Ids are joined with a trailing comma, e.g. "Hydrant,Units,".
				allIdsStr.append(layerId).append(",");
			} else {
				hideMapLayer(layerId);
			}
		}

		// Cancel the existing unit update process
		if (unitPollUpdater != null && layerTypeIds.contains("Units")) unitPollHandler.removeCallbacks(unitPollUpdater);
		// No request is sent when every layer is below its minimum zoom.
		if (allIdsStr.length() > 0) {
			RestClient.getPulsePointApiClient().getIncidentMapLayerData(DeviceID.getDeviceID().toString(), swLatLng, allIdsStr.toString(), id, new Callback<MapLayerDataResponse>() {
				@Override
				public void success(MapLayerDataResponse mapLayersData, Response response) {
					//process each layer type in the data response
					HashMap<String, ArrayList<MapLayerItem>> allLayersById = mapLayersData.getLayers();
					for (String layerId : allLayersById.keySet()) {
						ArrayList<MapLayerItem> layerData = allLayersById.get(layerId);
						//make sure we have an object
						if (layerData != null) {
							// Zoom is checked again on arrival because the camera may have moved
							// while the request was in flight.
							final float cameraZoom = googleMap.getCameraPosition().zoom;
							//if we are above the threshold for this layer type
							if (cameraZoom >= MapLayer.getMinZoom(layerId)) {
								//get our existing index map for that layer type
								HashMap<String, Marker> index = markersByLayerType.get(layerId);
								//if it doesnt exist, create it
								if (index == null) {
									index = new HashMap<>();
								}
								//process each item in the layer data
								for (MapLayerItem item : layerData) {
									//if this layer item is not in the map currently, add it
									if (!index.containsKey(item.getId())) {
										//build a marker at the specified location
										String[] coords = item.getLatLng().split(",");
										double lat = Double.parseDouble(coords[0]);
										double lng = Double.parseDouble(coords[1]);
										MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(lat, lng));
										Marker marker = normalMarkersCollection.addMarker(markerOptions);
										// The tag matches the itemMap key, which is how a marker
										// click finds its item.
										marker.setTag(layerId + "-" + item.getId());
										//assign the correct pin image
										if (layerId.equals("Units")) {
											marker.setIcon(IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(), MapLayer.getPinImageResource(item.getIconType()), item.getName()));
											// Unit markers use z-index 300 and other layers 100,
											// so units draw on top.
											marker.setZIndex(300f);

											// Only one line is kept per unit marker; the first
											// related entry that asks for a line draws it.
											if (!linesByUnit.containsKey(marker.getId())) {
												for (MapLayerItem.RelatedData relatedData: item.getIncidentRelatedData()) {
													if (relatedData.showLine()) {
														Polyline line = addUnitLineToIncident(new LatLng(lat, lng));
														if (line != null) {
															linesByUnit.put(marker.getId(), line);
															break;
														}
													}
												}
											}
										} else {
											marker.setIcon(BitmapDescriptorFactory.fromResource(MapLayer.getPinImageResource(item.getIconType())));
											marker.setZIndex(100f);
										}
										//add it to our index
										index.put(item.getId(), marker);
										//and add it to the item map
										itemMap.put(layerId + "-" + item.getId(), item);
									}
								}
								//put our updated index back into the markersByLayerType map
								markersByLayerType.put(layerId, index);

								if (layerId.equals("Units")) {
									// Starts polling with this request's viewport;
									// startUnitPolling replaces any runnable already queued.
									startUnitPolling(swLatLng);
								}
							} else {
								//otherwise, we want to remove this layer type from the map if it is there
								hideMapLayer(layerId);
							}
						}
					}
				}

				@Override
				public void failure(RetrofitError error) {
					//failed to get data from server
				}
			});
		}
	}

	/**
	 * Draws a two-point geodesic line from the incident to a unit; the colour is a white mask on
	 * hybrid maps and a black mask otherwise, matching the recolouring in onMapClick and
	 * onSatClick.
	 */
	private Polyline addUnitLineToIncident(LatLng unitLatLng) {

		int width = 5;
		int lineColor = googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID ? R.color.PulsePoint_White_500_Mask : R.color.PulsePoint_Black_500_Mask;

		// Returns null when either incident coordinate is exactly 0, so callers must allow for a
		// missing line.
		if (lat == 0 || lng == 0) {
			return null;
		}

		PolylineOptions line =
				new PolylineOptions().add(new LatLng(lat, lng))
						.add(unitLatLng)
						.width(width)
						.color(getResources().getColor(lineColor))
						.geodesic(true);

		return googleMap.addPolyline(line);
	}

	/**
	 * Each run fetches units and re-posts itself after 5000 ms, always for the viewport captured
	 * here, until its callbacks are removed.
	 */
	private void startUnitPolling(final String viewport) {
		if (unitPollUpdater != null) unitPollHandler.removeCallbacks(unitPollUpdater);
		unitPollUpdater = new Runnable() {
			@Override
			public void run() {
				fetchUnitMapLayer(viewport);
				// A null handler means onDestroy ran, so the loop ends.
				if (unitPollHandler != null) unitPollHandler.postDelayed(this, 5000);
			}
		};

		unitPollHandler.post(unitPollUpdater);
	}

	/**
	 * Refreshes only the Units layer: creates markers for new units, moves known ones with an
	 * animation and trims lines that are no longer wanted.
	 */
	private void fetchUnitMapLayer(String viewport) {
		RestClient.getPulsePointApiClient().getIncidentMapLayerData(DeviceID.getDeviceID().toString(), viewport, "Units", id, new Callback<MapLayerDataResponse>() {
			@Override
			public void success(MapLayerDataResponse mapLayersData, Response response) {

				HashMap<String, ArrayList<MapLayerItem>> allLayersById = mapLayersData.getLayers();
				ArrayList<MapLayerItem> layerData = allLayersById.get("Units");
				HashMap<String, Marker> index = markersByLayerType.get("Units");
				if (index == null) {
					index = new HashMap<>();
				}

				// An empty response leaves the existing markers and lines unchanged and does not
				// write the index back.
				if (layerData == null || layerData.isEmpty()) { return; }

				// Markers whose item still wants its line visible; lines for all other markers are
				// removed after the loop.
				List<String> incidentRelatedUnitMarkerIds = new ArrayList<>(); // Marker ids representing units related to this incident

				for (MapLayerItem item: layerData) {
					String[] coords = item.getLatLng().split(",");
					double lat = Double.parseDouble(coords[0]);
					double lng = Double.parseDouble(coords[1]);
					Marker marker = index.get(item.getId());
					if (marker == null) {
						MarkerOptions markerOptions = new MarkerOptions().icon(IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(), MapLayer.getPinImageResource(item.getIconType()), item.getName())).position(new LatLng(lat, lng));
						marker = normalMarkersCollection.addMarker(markerOptions);
						marker.setTag("Units-" + item.getId());
						marker.setZIndex(300f);

						// Stops at the first entry asking for a line, whether or not a line could
						// be drawn.
						if (!linesByUnit.containsKey(marker.getId())) {
							for (MapLayerItem.RelatedData relatedData: item.getIncidentRelatedData()) {
								if (relatedData.showLine()) {
									Polyline line = addUnitLineToIncident(new LatLng(lat, lng));
									if (line != null) linesByUnit.put(marker.getId(), line);
									break;
								}
							}
						}

						// Keep track of markers that have polylines
						if (item.hasLineVisible()) { incidentRelatedUnitMarkerIds.add(marker.getId()); }

						//add it to our index
						index.put(item.getId(), marker);
						//and add it to the item map
						itemMap.put("Units-" + item.getId(), item);
					} else {
						// Known unit: the icon is rebuilt each poll so name or icon-type changes
						// show up.
						marker.setIcon(IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(), MapLayer.getPinImageResource(item.getIconType()), item.getName()));
						marker.setZIndex(300);

						if (!linesByUnit.containsKey(marker.getId())) {
							for (MapLayerItem.RelatedData relatedData: item.getIncidentRelatedData()) {
								if (relatedData.showLine()) {
									Polyline line = addUnitLineToIncident(new LatLng(lat, lng));
									if (line != null) linesByUnit.put(marker.getId(), line);
									break;
								}
							}
						}

						// Keep track of markers that have polylines
						if (item.hasLineVisible()) { incidentRelatedUnitMarkerIds.add(marker.getId()); }

						// Animate to the new position
						animateMarker(marker, new LatLng(lat, lng));
					}
				}

				// Keeps only lines whose marker was listed this round; lines for units missing
				// from the response or no longer showing a line are removed from the map, although
				// their markers stay.
				Map<String, Polyline> updatedLinesMap = new HashMap<>();

				// Remove any polylines for markers that are not related to the current incident
				for (String id : linesByUnit.keySet()) {
					Polyline line = linesByUnit.get(id);
					if (incidentRelatedUnitMarkerIds.contains(id)) {
						updatedLinesMap.put(id, line);
					} else {
						if (line != null) line.remove();
					}
				}

				// linesByUnit gets a fresh map, so animation frames look their line up on every
				// update instead of holding an old reference.
				linesByUnit = new HashMap<>(updatedLinesMap);

				//put our updated index back into the markersByLayerType map
				markersByLayerType.put("Units", index);
			}

			@Override
			public void failure(RetrofitError error) {
				//failed to get data from server
			}
		});

	}

	//update a Marker to the new location on the map with an animation, and also redraw polylines respectively
	private void animateMarker(final Marker marker, final LatLng toPosition) {

		// Animators are keyed by marker id; a new target cancels the running one, so the marker
		// moves on from where it stopped instead of jumping.
		final String markerId = marker.getId();

		if (markerAnimators.containsKey(markerId)) {
			ValueAnimator animator= markerAnimators.get(markerId);
			if (animator != null && animator.isRunning()) {
				animator.cancel();
			}
		}

		// Read after the cancel, so it is the position the previous animation reached.
		final LatLng startPosition = marker.getPosition();
		final long duration = 5000;

		ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
		animator.setDuration(duration);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(animation -> {
			float v = animation.getAnimatedFraction();
			// Linear interpolation; from (37.70,-122.40) to (37.71,-122.38) at fraction 0.5 the
			// marker sits at (37.705,-122.39).
			double lat = startPosition.latitude + (toPosition.latitude - startPosition.latitude) * v;
			double lng = startPosition.longitude + (toPosition.longitude - startPosition.longitude) * v;
			LatLng newPosition = new LatLng(lat, lng);
			marker.setPosition(newPosition);
			// Fetched on every frame because the poll may have replaced or removed this marker's
			// line.
			Polyline line = linesByUnit.get(markerId);
			if(line != null) {
				List<LatLng> updatedPoints = new ArrayList<>();
				// Point 0 is the incident end and stays fixed; only the unit end follows the
				// marker.
				updatedPoints.add(line.getPoints().get(0));
				updatedPoints.add(new LatLng(lat, lng));
				line.setPoints(updatedPoints);
			}
		});

		markerAnimators.put(markerId, animator);
		animator.start();
	}

	public void hideMapLayer(String layerId) {
		//remove all the markers on the map of that type
		HashMap<String, Marker> index = markersByLayerType.get(layerId);
		if (index != null) {
			for (Marker marker : index.values()) {
				itemMap.remove(marker.getTag());
				marker.remove();
			}

			//remove the index from our map
			markersByLayerType.remove(layerId);
		}

		// Selected layer tags start with the layer id, so the popup closes when it shows an item
		// of the layer being hidden.
		if (hasMapLayerSelected() && getSelectedMapLayer().contains(layerId)) {
			map_popup.setVisibility(View.GONE);
		}

		// For units, also removes every line, stops polling and nulls the updater so onResume does
		// not restart it.
		if (layerId.equals("Units")) {
			for (String id : linesByUnit.keySet()) {
				Polyline line = linesByUnit.get(id);
				if (line != null) line.remove();
			}
			linesByUnit = new HashMap<>();
			if (unitPollHandler != null) unitPollHandler.removeCallbacks(unitPollUpdater);
			unitPollUpdater = null;
		}

	}

	private void fetchAEDLayer(GoogleMap googleMap) {
		LatLngBounds llb = googleMap.getProjection().getVisibleRegion().latLngBounds;
		// Same south, north, west, east viewport format as fetchMapLayerData, sent to the v2
		// client.
		String viewport = llb.southwest.latitude + "," + llb.northeast.latitude + "," + llb.southwest.longitude + "," + llb.northeast.longitude;
		RestClient.getPulsePointV2ApiClient().getAEDLayerData(DeviceID.getDeviceID().toString(), viewport, new Callback<AEDList>() {
			@Override
			public void success(AEDList aedData, Response response) {
				IncidentMapActivity.this.aedList = aedData.getAeds();
				// Checked again because the user may have turned AEDs off while the request was in
				// flight.
				if (PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
					showAEDs();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				//failed to get data from server
			}
		});
	}

	private void showAEDs() {
		// Rebuilds the clusters from aedList each time, skipping AEDs at exactly (0,0).
		mClusterManager.clearItems();
		if (aedList != null) {
			for (AED aed : aedList) {
				if (aed.getLongitude() == 0 && aed.getLatitude() == 0) { continue; }
				IncidentMapFragment.AEDMapItem items = new IncidentMapFragment.AEDMapItem(aed);
				String tag = items.getTag();
				mClusterManager.addItem(items);
				aedMarkers.add(tag);
				itemMap.put(tag, aed);
			}
			// Clustering and rendering happen only on this call, after all items are added.
			mClusterManager.cluster();
		}
	}

	private void hideAEDs() {
		// Removes only the item entries this class added for AEDs, leaving layer items in itemMap.
		if (!Util.isNullOrEmpty(aedMarkers)) {
			for (String key : aedMarkers) {
				itemMap.remove(key);
			}
			aedMarkers.clear();
			mClusterManager.clearItems();
		}
		// Re-clusters even when nothing was removed, so rendered AED markers are cleared from the
		// map.
		mClusterManager.cluster();
		// Closes the card when it shows an AED.
		if (hasAEDSelected()) {
			map_popup.setVisibility(View.GONE);
		}
	}

	private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

		@Override
		public void onGlobalLayout() {
			// The offsets place the card's bottom centre on the anchor point; a 300×200 px card
			// gives offsets 150 and 200.
			popupXOffset = map_popup.getWidth() / 2;
			popupYOffset = map_popup.getHeight();
		}
	}

	/**
	 * Periodically updates the position of the information popup
	 */
	private class PositionUpdaterRunnable implements Runnable {

		// The last screen co-ordinate of the tracked position
		// Integer min value is used as an initial value so the first update always repositions the popup
		private int lastXPosition = Integer.MIN_VALUE;
		private int lastYPosition = Integer.MIN_VALUE;

		@Override
		public void run() {
			// Re-posts before doing any work, so the loop keeps running about 60 times a second
			// even while the popup is hidden.
			handler.postDelayed(this, 16);
			if (trackedPosition != null && map_popup.getVisibility() == View.VISIBLE) {
				getMapView().getMapAsync(googleMap -> {
					Point pos = googleMap.getProjection().toScreenLocation(trackedPosition);

					// Only update the screen positioning if the position has changed
					if (lastXPosition != pos.x || lastYPosition != pos.y) {
						// Moves the card only when the marker's screen point changed, avoiding a
						// layout pass on every tick.
						positionPopUp(pos);
						lastXPosition = pos.x;
						lastYPosition = pos.y;
					}
				});
			}
		}
	}

	private void adjustCenterOfMapForLandscape() {
		final int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 300 px of top padding in landscape, cleared in portrait, set before each marker
			// popup is shown.
			getMapView().setPadding(0, 300, 0, 0);
		} else {
			getMapView().setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * Show popup window for the relevant marker
	 *
	 * @param markerCoords position of the marker the popup is shown for
	 * @param tag tag of the marker
	 */
	public void showWindowForMarker(final LatLng markerCoords, String tag) {

		// Set the tracked position
		trackedPosition = markerCoords;
		// The marker that has been clicked
		MapItem item = itemMap.get(tag);
		// Incident or Aed?
		if (item instanceof ActiveIncident) {
			// Marker height depends on the item type or on "Hydrant" in the tag, so the card
			// clears pins of different sizes.
			markerHeight = getResources().getDrawable(R.drawable.me_map_active).getIntrinsicHeight();
		} else if (tag.contains("Hydrant")) {
			markerHeight = getResources().getDrawable(R.drawable.hydrant_yellow_map).getIntrinsicHeight();
		} else {
			markerHeight = getResources().getDrawable(R.drawable.me_map_recent).getIntrinsicHeight();
		}
		fillMapPopup(item, tag);
	}

	private void fillMapPopup(MapItem mapItem, String tag) {

		// Both sections are hidden first and only the matching one is shown again; for a tag
		// missing from itemMap the card opens with neither.
		mapAEDContent.setVisibility(View.GONE);
		mapLayerContent.setVisibility(View.GONE);

		if (mapItem instanceof AED) {
			AED aed = (AED) mapItem;
			// The AED name is stored as the selection, which clears any selected layer item.
			setSelectedAED(aed.getName());

			// The card's views are reused between taps, so the optional rows are reset before
			// being shown again.
			mapAEDAccess.setVisibility(View.GONE);
			moreInfoTxt.setVisibility(View.GONE);

			mapAEDName.setText(aed.getName());
			String desc = aed.getDescription();
			mapAEDDesc.setText(desc == null ? "" : desc.toUpperCase());

			// Show the 'includes' info text?
			if (aed.isColocated()) {
				String includesText = PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Includes, aed.getColocatedText());
				mapAEDIncludes.setText(includesText);
				moreInfoTxt.setVisibility(View.VISIBLE);
			}

			// Is AED access restricted?
			if (aed.isPrivate()) {
				mapAEDAccessImage.setImageResource(R.drawable.pulsepoint_error_white);
				mapAEDAccessLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_RestrictedAccess));
				mapAEDAccess.setVisibility(View.VISIBLE);
			} else if (!Util.isNullOrEmpty(aed.getPlacedID())) {
				String placeID = aed.getPlacedID();
				// The access row appears only if the place response reports opening hours;
				// otherwise it stays hidden.
				RestClient.getGoogleAPIServiceAPIService().isOpenNow(placeID, new Callback<GooglePlacesResponse>() {
					@Override
					public void success(GooglePlacesResponse resp, Response response) {
						FabricEventsTracker.logGooglePlaceAEDStatus(resp);
						if (resp.hasHours()) {
							if (resp.isOpenNow()) {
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
						//need to handle failure case
					}
				});
			}

			// Show AED image
			final int aedIcon;
			// Four placeholder icons, chosen by private or public access and by whether other
			// equipment is listed with the AED.
			if (aed.isPrivate()) {
				if (aed.isColocated()) aedIcon = R.drawable.aed_map_private_plus;
				else aedIcon = R.drawable.aed_map_private;
			} else {
				if (aed.isColocated())
					aedIcon = R.drawable.aed_map_public_plus;
				else aedIcon = R.drawable.aed_map_public;
			}
			final String AED_image = aed.getImageStr();
			String bestImageUrl = RestClient.getPulsePointImageURL(AED_image, this, 50);
			RestClient.getPulsePointImageLoader(this).load(bestImageUrl).placeholder(aedIcon).
					into(aedImageTarget = new Target() {
						@Override
						public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
							mapAEDImage.setImageBitmap(b);
							mapAEDImage.setOnClickListener(v -> showAEDImage(aed));
						}

						@Override
						public void onBitmapFailed(Drawable errorDrawable) {
							mapAEDImage.setImageResource(aedIcon);
						}

						@Override
						public void onPrepareLoad(Drawable placeHolderDrawable) {
							mapAEDImage.setImageResource(aedIcon);
							// Clears the previous AED's image click while loading; it is set again
							// once the bitmap arrives.
							mapAEDImage.setOnClickListener(null);
						}
					});

			mapAEDContent.setVisibility(View.VISIBLE);
		} else if (mapItem instanceof MapLayerItem) {
			MapLayerItem mapLayerItem = (MapLayerItem)mapItem;
			// The full tag is stored, so hideMapLayer can match it by layer id.
			setSelectedMapLayer(tag);
			if(tag.startsWith("Units-")) {
				// Unit items show their name followed by the last-updated text in parentheses.
				mapLayerName.setText(String.format("%1$s (%2$s)", mapLayerItem.getName(), mapLayerItem.getPrettyLastUpdated()));
			} else {
				mapLayerName.setText(mapLayerItem.getName());
			}

			// The More button appears only when the item has attachments or non-empty info.
			if((mapLayerItem.getAttachments() != null && !mapLayerItem.getAttachments().isEmpty()) ||
					(mapLayerItem.getInfo() != null && !mapLayerItem.getInfo().isEmpty())) {
				layerMoreButton.setVisibility(View.VISIBLE);

				layerMoreButton.setOnClickListener(view -> {
					// If this layer item has one preplan, show that
					if (mapLayerItem.hasOnePrePlan()) {
						Intent mapLayerPrePlanIntent = new Intent(this, PrePlanActivity.class);
						mapLayerPrePlanIntent.putExtra("key.map.layer.preplan.url", mapLayerItem.getAttachments().get(0).getFileName());
						mapLayerPrePlanIntent.putExtra("key.map.layer.preplan.title", mapLayerItem.getName());
						mapLayerPrePlanIntent.putExtra("key.map.layer.preplan.id", mapLayerItem.getId());
						startActivity(mapLayerPrePlanIntent);
					} else if (mapLayerItem.hasOneImage()) {
						// If the itemt has an image, show that
						Intent imageViewIntent = new Intent(this, MapLayerImageFullscreenActivity.class);
						String mediaURL = mapLayerItem.getAttachments().get(0).getMediaURL(this);
						imageViewIntent.putExtra("key.map.layer.image.url", mediaURL);
						startActivity(imageViewIntent);
					} else {
						// Otherwise profile page
						Intent mapLayerProfileIntent = new Intent(this, MapLayerItemProfileActivity.class);
						mapLayerProfileIntent.putExtra("key.map.layer.name", mapLayerItem.getName());
						mapLayerProfileIntent.putExtra("key.map.layer.id", mapLayerItem.getId());
						mapLayerProfileIntent.putExtra("key.map.layer.info", mapLayerItem.getInfo());
						mapLayerProfileIntent.putExtra("key.map.layer.attachment", mapLayerItem.getAttachments());
						mapLayerProfileIntent.putExtra("key.map.layer.latlng", mapLayerItem.getLatLng());
						mapLayerProfileIntent.putExtra("key.map.layer.icon.type", mapLayerItem.getIconType());
						startActivity(mapLayerProfileIntent);
					}
				});

			} else {
				layerMoreButton.setVisibility(View.GONE);
			}

			mapLayerContent.setVisibility(View.VISIBLE);
		}

		// Shown last so the card appears fully filled; PositionUpdaterRunnable then moves it over
		// trackedPosition.
		map_popup.setVisibility(View.VISIBLE);
	}

	private void showAEDImage(AED aed) {
		Intent aedIntent = new Intent(this, IncidentAEDActivity.class);
		aedIntent.putExtra("org.pulsepoint.aed.image", aed.getImageStr());
		aedIntent.putExtra("org.pulsepoint.aed.name", aed.getName());
		startActivity(aedIntent);
	}

	private void positionPopUp(Point pos) {
		// The popup sits in an AbsoluteLayout, so x and y are absolute pixel positions in that
		// layout.
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) map_popup.getLayoutParams();
		params.x = pos.x - popupXOffset;
		final int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Portrait example: marker at (500, 800), card 300×200, marker height 60 gives x = 350
			// and y = 800 − 200 − 60 + 136 = 676; landscape adds 156 instead of 136.
			params.y = pos.y - popupYOffset - markerHeight + 156;
			LinearLayout.LayoutParams paramsLay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			paramsLay.setMargins(0, -292, 0, 0);
			mapOverlay.setLayoutParams(paramsLay);
		} else {
		  	params.y = pos.y - popupYOffset - markerHeight + 136;
		}
		map_popup.setLayoutParams(params);
	}

	/**************************************************************************
	 * Map Layers
	**************************************************************************/

	@OnClick(R.id.map_settings_btn)
	public void mapSettingsClick() {
		// The sheet calls back into this activity through HasMapSettingsDialog: toggleMapLayer,
		// onMapClick and onSatClick.
		new MapSettingsBottomSheet().show(getSupportFragmentManager(), "");
	}

	@Override
	public void toggleMapLayer(String sLayerId) {
		// AEDs are stored as a separate setting: turning them on fetches the current viewport,
		// turning them off clears the clusters.
		if (sLayerId.equals("AED")) {
			if (!PulsepointApp.LocalSettings.hasMapShowingAEDs()) {
				PulsepointApp.LocalSettings.setMapAEDs(true);
				getMapView().getMapAsync(this::fetchAEDLayer);
			} else {
				PulsepointApp.LocalSettings.setMapAEDs(false);
				hideAEDs();
			}
		} else {
			//load the current selected layers from the preferences
			Set<String> layerTypeIds = PulsepointApp.LocalSettings.getSavedMapLayers();
			Set<String> newIds = new HashSet<>();
			//if the layer we are toggling is not currently active, add it
			if (!layerTypeIds.contains(sLayerId)) {
				newIds.addAll(layerTypeIds);
				newIds.add(sLayerId);
				PulsepointApp.LocalSettings.setSavedMapLayers(newIds);
				//add the map data
				Set<String> temp = new HashSet<>();
				temp.add(sLayerId);
				getMapView().getMapAsync(googleMap -> fetchMapLayerData(googleMap, temp));

			} else { //otherwise, remove it
				// Disabling a layer saves the set without it, then removes its markers, lines and
				// polling.
				for (String existingId : layerTypeIds) {
					if (!existingId.equals(sLayerId)) {
						newIds.add(existingId);
					}
				}
				PulsepointApp.LocalSettings.setSavedMapLayers(newIds);
				hideMapLayer(sLayerId);
			}
		}
	}

	@Override
	public void onMapClick() {
		// Switches only when the type actually changes, and recolours existing unit lines to the
		// colour addUnitLineToIncident uses for a normal map.
		if (!PulsepointApp.LocalSettings.isViewAsMap()) {
			selectMapType(true);
			PulsepointApp.LocalSettings.setMapView(true);

			for (Polyline line : linesByUnit.values()) {
				line.setColor(getResources().getColor(R.color.PulsePoint_Black_500_Mask));
			}
		}
	}

	@Override
	public void onSatClick() {
		if (PulsepointApp.LocalSettings.isViewAsMap()) {
			selectMapType(false);
			PulsepointApp.LocalSettings.setMapView(false);

			// Hybrid imagery is dark, so unit lines switch to the white mask.
			for (Polyline line : linesByUnit.values()) {
				line.setColor(getResources().getColor(R.color.PulsePoint_White_500_Mask));
			}
		}
	}

	private void selectMapType(boolean isMapView) {
		// Applied asynchronously once the map is ready.
		getMapView().getMapAsync(googleMap -> googleMap.setMapType(isMapView ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID));
	}

	public void setSelectedAED(String selectedAEDId) {
		// AED and layer selections exclude each other; setting one clears the other.
		this.selectedMapLayer = null;
		this.selectedAEDId = selectedAEDId;
	}

	private String getSelectedAEDId() {
		return selectedAEDId;
	}

	private boolean hasAEDSelected() {
		return !Util.isNullOrEmpty(getSelectedAEDId());
	}

	public void setSelectedMapLayer(String selectedMapLayer) {
		this.selectedMapLayer = selectedMapLayer;
	    this.selectedAEDId = null;
	}

	private String getSelectedMapLayer() {
		return selectedMapLayer;
	}

	private boolean hasMapLayerSelected() {
		return !Util.isNullOrEmpty(getSelectedMapLayer());
	}

	/**
	 * Kept so onDestroy can remove the same listener instance that onCreate added.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;

}
