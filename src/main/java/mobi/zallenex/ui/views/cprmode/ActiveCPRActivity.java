/*
 * Shows a live CPR response screen for one incident: a hybrid map with the incident pin, nearby
 * AED markers and responding unit markers, plus header text, a street-view thumbnail, and toggles
 * for the metronome, AED visibility and agency radio. The incident arrives in the launching
 * intent, and onResume renders it and starts a handler loop that every twenty seconds fetches
 * active CPR incidents, re-renders the first one and reloads unit markers; the loop stops with a
 * done dialog when the list comes back empty. Markers are indexed by marker id in itemMap so a tap
 * can fill an overlay popup, which a second 16 ms main-thread loop keeps pinned to the tapped
 * marker's screen point. Radio toggle state follows callbacks from the shared radio manager, which
 * the activity registers with in onCreate and leaves in onDestroy.
 */
package mobi.zallenex.ui.views.cprmode;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import co.mobiwise.library.radio.RadioListener;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.AED_Legacy;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.models.MapLayer;
import mobi.zallenex.models.MapLayerItem;
import mobi.zallenex.models.PulsePointLocation;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.services.MetronomeService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AEDList_Legacy;
import mobi.zallenex.services.models.CPRIncidentList;
import mobi.zallenex.services.models.GenericResponse;
import mobi.zallenex.services.models.GooglePlacesResponse;
import mobi.zallenex.services.models.MapLayerDataResponse;
import mobi.zallenex.services.models.StreetViewResponse;
import mobi.zallenex.ui.dialogs.Info_Dialog;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.PulsePointActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.incidents.map.IncidentAEDActivity;
import mobi.zallenex.ui.views.incidents.map.IncidentMapFragment;
import mobi.zallenex.ui.views.incidents.map.StreetViewPanoActivity;
import mobi.zallenex.ui.views.more.CPRHowToActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.FabricEventsTracker;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ActiveCPRActivity extends PulsePointActivity implements RadioListener {
    /**
     * Intent extra key under which createIntent stores the serialized incident and onResume reads
     * it back.
     */
    private static final String INCIDENT_INFO = "incident.info";
    /**
     * Milliseconds between a resume and the first poll; POLLING_DELAY spaces every poll after
     * that.
     */
    private static final int INITIAL_POLLING_DELAY = 5000;
    /**
     * Tick of the popup-position loop in milliseconds, roughly one frame at 60 fps.
     */
    private static final int POPUP_POSITION_REFRESH_INTERVAL = 16;
    private static final int POLLING_DELAY = 20000;
    /**
     * Overlay popup placed by AbsoluteLayout coordinates in positionPopUp; its measured size feeds
     * popupXOffset and popupYOffset.
     */
    @BindView(R.id.map_popup)
    RelativeLayout map_popup;
    @BindView(R.id.map_aed_Content)
    LinearLayout mapAEDContent;
    @BindView(R.id.map_cpr_goto_details)
    RelativeLayout moreInfoTxt;
    @BindView(R.id.map_AED_Name)
    TextView mapAEDName;
    @BindView(R.id.map_aed_Description)
    TextView mapAEDDesc;
    @BindView(R.id.map_aed_Code)
    TextView mapAEDAccessCode;
    @BindView(R.id.map_aed_Includes)
    TextView mapAEDIncludes;
    @BindView(R.id.map_aed_IconAccess)
    ImageView mapAEDAccessImage;
    @BindView(R.id.map_aed_Access)
    LinearLayout mapAEDAccess;
    @BindView(R.id.map_aed_AccessTxt)
    TextView mapAEDAccessLabel;
    @BindView(R.id.map_aed_IconPic)
    ImageView mapAEDImage;
    @BindView(R.id.txtCPRIncidentName)
    TextView cprIncidentName;
    @BindView(R.id.txtCPRIncidentAddress)
    TextView cprIncidentAddress;
    @BindView(R.id.txtCPRIncidentTime)
    TextView cprIncidentTime;
    @BindView(R.id.cprCPRContainer)
    LinearLayout cprCPRContainer;
    @BindView(R.id.cprVerifiedContainer)
    LinearLayout cprVerifiedContainer;
    @BindView(R.id.cprMetronomeContainer)
    LinearLayout cprMetronomeContainer;
    @BindView(R.id.cprAEDsContainer)
    RelativeLayout cprAEDContainer;
    @BindView(R.id.cprAEDcount)
    TextView cprAEDcount;
    @BindView(R.id.cprRadioContainer)
    LinearLayout cprRadioContainer;
    @BindView(R.id.cprDetailsContainer)
    LinearLayout cprDetailsContainer;
    @BindView(R.id.map_navButton)
    ImageView mapNavigationButton;
    @BindView(R.id.metronomeButton)
    ToggleButton btnMetronome;
    @BindView(R.id.AEDButton)
    ToggleButton btnAEDS;
    @BindView(R.id.radioButton)
    ToggleButton btnRadio;
    @BindView(R.id.cprSelectedAgencyLogo)
    ImageView incidents_item_icon;
    @BindView(R.id.activity_activeCPR_holder)
    ViewGroup container;
    /**
     * Incident now on screen. refreshCPRIncident assigns it only after comparing the old and new
     * coordinates. It stays null until the first incident is rendered, and the click handlers
     * dereference it.
     */
    private CPRIncident currentIncident;
    /**
     * Agency of currentIncident; it gates the radio button, radio playback and the verified-only
     * containers and map-layer endpoint.
     */
    private Agency currentAgency;
    /**
     * Assigned in onMapReady. addUnitLineToIncident and the popup-position loop use it directly
     * rather than through getMapAsync.
     */
    private GoogleMap googleMap;
    private MapView mapView;
    private Handler pollingHandler;
    private Runnable pollingRunnable;
    /**
     * Half the popup's width and its full height, refreshed by InfoWindowLayoutListener, so the
     * popup is centred horizontally over the tracked point with its bottom edge near it.
     */
    private int popupXOffset;
    private int popupYOffset;
    /**
     * Marker id to model (AED or unit layer item) used by fillMapPopup. refreshMap clears it
     * together with the map, so ids from removed markers never linger.
     */
    private final Map<String, MapItem> itemMap = new HashMap<>();
    private boolean showAEDs = false;
    private boolean radioOn = false;
    private boolean metronomeOn = false;
    private ViewTreeObserver.OnGlobalLayoutListener infoWindowLayoutListener;
    /**
     * Geographic position of the last tapped marker; the position loop converts it to screen
     * pixels on each tick.
     */
    private LatLng trackedPosition;
    private Handler handler;
    private Runnable positionUpdaterRunnable;
    /**
     * Latest AED list from fetchNearestAED. It is kept across redraws so toggling AED visibility
     * can redraw without a new request.
     */
    private List<AED_Legacy> nearestAEDs;
    /**
     * Layer name to (unit item id to marker). Only the "Units" layer is used here; it lets later
     * polls move existing markers instead of adding duplicates.
     */
    private HashMap<String, HashMap<String, Marker>> markersByLayerType = new HashMap<>();
    /**
     * Marker id to the polyline joining that unit to the incident. Values can be null because
     * addUnitLineToIncident may return null.
     */
    private HashMap<String, Polyline> linesByUnit = new HashMap<>();
    /**
     * Marker id to its most recent move animator, so a new move can cancel one still running for
     * the same marker.
     */
    private final Map<String, ValueAnimator> markerAnimators = new HashMap<>();
    /**
     * Kept in a field because Picasso holds targets weakly; a local target could be collected
     * before the AED photo loads.
     */
    private Target aedImageTarget;

    /**
     * Builds the launch intent with the incident as a serializable extra, which onResume reads
     * back with getSerializableExtra.
     */
    public static Intent createIntent(Context context, CPRIncident cprIncident) {
        Intent intent = new Intent(context, ActiveCPRActivity.class);
        intent.putExtra(INCIDENT_INFO, cprIncident);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_active_cpr);
        // Must run before anything below touches a @BindView field.
        ButterKnife.bind(this);

        initMap(savedInstanceState);
        initHeader();

        initPollingHandler();
        // Registers for radio callbacks so the toggle tracks playback; onDestroy unregisters.
        PulsepointApp.getRadioManager().registerListener(this);
        // Reflects radio playback that may already be running from another screen.
        btnRadio.setChecked(PulsepointApp.getRadioManager().isPlaying());
        // Tints the placeholder white; the street-view load in refreshCPRIncident clears the tint
        // once a photo arrives.
        incidents_item_icon.setColorFilter(getResources().getColor(R.color.PulsePoint_White_500));

        infoWindowLayoutListener = new InfoWindowLayoutListener();
        map_popup.getViewTreeObserver().addOnGlobalLayoutListener(infoWindowLayoutListener);
        // Consuming every touch keeps taps on the popup from reaching views beneath it, such as
        // the map, whose click listener hides the popup.
        map_popup.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        // Starts the popup-position loop at once. It reposts itself every 16 ms until onDestroy
        // removes it.
        handler = new Handler(Looper.getMainLooper());
        positionUpdaterRunnable = new PositionUpdaterRunnable();
        handler.post(positionUpdaterRunnable);

        // AED markers start visible; AEDClick flips this flag and the toggle together.
        showAEDs = true;
        btnAEDS.setChecked(true);
    }

    /**
     * Sets the translated title and makes the back arrow open HomeActivity. It throws when the
     * layout has no header title view.
     */
    private void initHeader() {
        TextView textView = findViewById(R.id.header_title);
        if (textView == null) {
            throw new ClassCastException(toString() + " must include common header");
        }
        textView.setText(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Title));

        findViewById(R.id.common_header_back).setOnClickListener(view -> {
            startActivity(new Intent(ActiveCPRActivity.this, HomeActivity.class));
        });
    }

    /**
     * Asks the server for AEDs near the incident id. On success with a non-null list it stores the
     * list, redraws the map with a camera fit and shows the count. On failure, or with no
     * incident, it hides the AED button; a success with a null list leaves the button as it was.
     * refreshCPRIncident calls refreshMap just before this, so the map is drawn once with the
     * previous list and again when this list arrives.
     */
    private void fetchNearestAED(Incident currentIncident) {
        if (currentIncident != null) {
            RestClient.getPulsePointApiClient().getNearestAEDs(currentIncident.getIncidentId(), new Callback<AEDList_Legacy>() {
                @Override
                public void success(AEDList_Legacy aedList, Response response) {
                    List<AED_Legacy> aeds = aedList.getAeds();
                    if (aeds != null) {
                        nearestAEDs = aeds;
                        refreshMap(currentIncident);
                        showAEDButton(aeds.size());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    hideAEDButton();
                }
            });
        } else {
            hideAEDButton();
        }
    }

    /**
     * Used only for agencies the server settings mark as verified: shows the badge, metronome and
     * details containers and hides the CPR how-to container.
     */
    private void showVerifiedButton() {
        cprVerifiedContainer.setVisibility(View.VISIBLE);
        cprMetronomeContainer.setVisibility(View.VISIBLE);
        cprDetailsContainer.setVisibility(View.VISIBLE);
        cprCPRContainer.setVisibility(View.GONE);
    }

    private void showAEDButton(int numAEDs) {
        cprAEDContainer.setVisibility(View.VISIBLE);
        // The empty-string concatenation turns the count into text, so setText(CharSequence) is
        // used rather than the setText(int) overload that expects a string resource id.
        cprAEDcount.setText("" + numAEDs);
    }


    private void hideAEDButton() {
        cprAEDContainer.setVisibility(View.GONE);
    }

    private void showRadioButton() {
        cprRadioContainer.setVisibility(View.VISIBLE);
    }

    private void hideRadioButton() {
        cprRadioContainer.setVisibility(View.GONE);
    }

    /**
     * The runnable polls and then reposts itself every POLLING_DELAY ms. The chain ends only when
     * stopCPRPolling removes it. Because it reads the pollingHandler field when it runs, it
     * reposts on whichever handler startCPRPolling created last.
     */
    private void initPollingHandler() {
        pollingHandler = new Handler();
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                getLatestCPR();
                pollingHandler.postDelayed(this, POLLING_DELAY);
            }
        };
    }

    private void initMap(Bundle savedInstanceState) {
        mapView = findViewById(R.id.map_view);
        // The MapView needs onCreate with the saved state before getMapAsync; onResume, onPause
        // and onDestroy forward the remaining lifecycle calls.
        mapView.onCreate(savedInstanceState);
        // Initialises the Maps SDK so BitmapDescriptorFactory and CameraUpdateFactory can be used
        // before the map is ready.
        MapsInitializer.initialize(this);
        final Activity activity = this;
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMapToolbarEnabled(false);
                map.setIndoorEnabled(true);
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                // Starting zoom; panCameraToFit replaces it once the device location and bounds
                // are known.
                map.moveCamera(CameraUpdateFactory.zoomTo(18f));

                map.setOnMapClickListener(latLng -> {
                    // INVISIBLE rather than GONE keeps the popup laid out, so its measured size
                    // and the offsets taken from it stay valid.
                    map_popup.setVisibility(View.INVISIBLE);
                });

                map.setOnMarkerClickListener(marker -> {
                    showWindowForMarker(marker.getPosition(), marker.getId());
                    // Returning false keeps the map's default marker handling, such as centring on
                    // the marker, after the popup is filled.
                    return false;
                });

                // The my-location layer is enabled only when fine location is already granted; no
                // permission request is made here.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Polling starts before the incident is rendered. The first poll comes after
        // INITIAL_POLLING_DELAY unless the branch below polls at once.
        startCPRPolling();
        // The extra is read on every resume, so after returning from another screen the launch
        // incident is shown again until the next poll replaces it. Without an extra, the latest
        // incident is fetched immediately.
        CPRIncident incident = (CPRIncident) getIntent().getSerializableExtra(INCIDENT_INFO);
        if (incident != null) {
            refreshCPRIncident(incident);
        } else {
            getLatestCPR();
        }
    }

    /**
     * Re-renders the screen for an incident. The map is redrawn, AEDs refetched and the incident
     * registered as active only when there is no current incident or the latitude or longitude
     * differs by exact double comparison. Example: a poll returning the same incident at the same
     * coordinates leaves the map and its AED and unit markers untouched and only refreshes the
     * header, radio and verified rows and the street-view thumbnail.
     */
    private void refreshCPRIncident(final CPRIncident incident) {
        if (incident == null) {
            return;
        }

        final Context context = this;
        boolean refreshMap = false;
        if (currentIncident == null
                || currentIncident.getLatitude() != incident.getLatitude()
                || currentIncident.getLongitude() != incident.getLongitude()) {
            refreshMap = true;
        }
        if (refreshMap) {
            refreshMap(incident);
            fetchNearestAED(incident);
            PulsepointApp.addActiveCPRIncident(incident);
        }

        // Reports the device's last known location together with the incident to the server; both
        // outcomes of the report are ignored.
        LocationServices.getFusedLocationProviderClient(this).getLastLocation().addOnSuccessListener(this, location -> {
            RestClient.getPulsePointApiClient().updateLocation(new PulsePointLocation(location, currentIncident), new Callback<GenericResponse>() {
                @Override
                public void success(GenericResponse genericResponse, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        });

        // Shows how long ago the call was received, as formatted by Util.formatPrettyTimeSpan.
        String time = Util.formatPrettyTimeSpan(incident.getCallReceivedTime());
        cprIncidentTime.setText(time);
        cprIncidentName.setText(incident.getCommonPlaceName());
        cprIncidentAddress.setText(incident.getAddress());
        // Assigned only after the comparison above, which needs the previous incident.
        currentIncident = incident;

        currentAgency = incident.getAgency();

        // The radio row appears only when the agency reports a playable radio feed.
        if (currentAgency != null && currentAgency.canPlayRadio()) {
            showRadioButton();
        } else {
            hideRadioButton();
        }

        if (ServerSettingsManager.isVerifiedForAgency(currentAgency)) {
            showVerifiedButton();
        }

        // Looks up street-view coverage by address. On a hit it loads the photo into the header
        // icon, clears the tint once it loads and makes a tap open the panorama. On a miss or a
        // failed request it restores the tinted placeholder and removes the click listener, so a
        // tap cannot open the previous incident's panorama.
        RestClient.getGoogleAPIServiceAPIService().hasStreetView(incident.getAddress(), new Callback<StreetViewResponse>() {
            @Override
            public void success(StreetViewResponse streetViewResponse, Response response) {
                if (streetViewResponse.hasStreetView()) {
                    Picasso.with(context)
                            .load(RestClient.getStreetViewURL(incident.getAddress()))
                            .placeholder(R.drawable.me_list)
                            .into(incidents_item_icon, new com.squareup.picasso.Callback() {
                                @Override
                                public void onSuccess() {
                                    incidents_item_icon.clearColorFilter();
                                }

                                @Override
                                public void onError() {
                                }
                            });
                    incidents_item_icon.setOnClickListener(v -> {
                        showStreetViewImage(incident, streetViewResponse.getPanoId());
                    });
                } else {
                    Picasso.with(context).load(R.drawable.me_list).into(incidents_item_icon);
                    incidents_item_icon.setColorFilter(getResources().getColor(R.color.PulsePoint_White_500));
                    incidents_item_icon.setOnClickListener(null);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Picasso.with(context).load(R.drawable.me_list).into(incidents_item_icon);
                incidents_item_icon.setColorFilter(getResources().getColor(R.color.PulsePoint_White_500));
                incidents_item_icon.setOnClickListener(null);
            }
        });
    }

    /**
     * Opens StreetViewPanoActivity with the address, coordinates and panorama id under the string
     * keys set below.
     */
    private void showStreetViewImage(Incident incident, String panoId) {
        Intent intent = new Intent(this, StreetViewPanoActivity.class);
        intent.putExtra("org.pulsepoint.address", incident.getAddress());
        intent.putExtra("org.pulsepoint.lat", incident.getLatitude());
        intent.putExtra("org.pulsepoint.lng", incident.getLongitude());
        intent.putExtra("org.pulsepoint.panoID", panoId);
        startActivity(intent);
    }

    /**
     * Default redraw, which also refits the camera.
     */
    private void refreshMap(final Incident incident) {
        refreshMap(incident, true);
    }

    /**
     * Inside getMapAsync it wipes every map object and all marker-id indexes, then draws the
     * incident pin and, when enabled, the AED markers. Unit markers and lines disappear until the
     * next poll's addUpdateUnitMarkers adds them again. With clearAndReload false, as in AEDClick,
     * the camera is not moved.
     */
    private void refreshMap(final Incident incident, boolean clearAndReload) {
        final ActiveCPRActivity activity = this;
        mapView.getMapAsync(map -> {
            // The indexes must be cleared with the map. Stale unit entries would make
            // addUpdateUnitMarkers update markers that no longer exist instead of adding new ones.
            map.clear();
            itemMap.clear();
            markersByLayerType.clear();
            linesByUnit.clear();
            final LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();

            final LatLng incidentLatLng = new LatLng(incident.getLatitude(), incident.getLongitude());

            map.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.me_map_active))
                    .position(incidentLatLng));
            boundBuilder.include(incidentLatLng);

            // The navigation button appears only for incidents with a full address. It starts
            // turn-by-turn navigation to the incident's coordinates, restricted to the maps app
            // package.
            if (incident.hasFullAddress()) {
                mapNavigationButton.setVisibility(View.VISIBLE);
                mapNavigationButton.setOnClickListener(view -> {
                    Uri gmmIntentUri = Uri.parse("google.navigation:q=" + incident.getLatitude() + "," + incident.getLongitude());
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    startActivity(mapIntent);
                });
            } else {
                mapNavigationButton.setVisibility(View.GONE);
            }

            if (showAEDs && !Util.isNullOrEmpty(nearestAEDs)) {
                for (int i = 0; i < nearestAEDs.size(); i++) {
                    final AED_Legacy aed = nearestAEDs.get(i);
                    final LatLng latLng = new LatLng(aed.getLatitude(), aed.getLongitude());
                    // The icon is chosen by two flags, private or public and co-located or not.
                    // For example, a private co-located AED gets aed_map_private_plus and a public
                    // one without extras gets aed_map_public.
                    int res;
                    if (aed.isPrivate()) {
                        if (aed.isColocated()) {
                            res = R.drawable.aed_map_private_plus;
                        } else {
                            res = R.drawable.aed_map_private;
                        }
                    } else {
                        if (aed.isColocated()) {
                            res = R.drawable.aed_map_public_plus;
                        } else {
                            res = R.drawable.aed_map_public;
                        }
                    }
                    Marker aedMarker = map.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(res))
                            .position(latLng));

                    // Only the first AED in the list joins the bounds, so the camera frames the
                    // incident, that AED and the user rather than every AED.
                    if (i == 0) {
                        boundBuilder.include(latLng);
                    }

                    // Indexes the AED by marker id so a tap on the marker can fill the popup.
                    itemMap.put(aedMarker.getId(), aed);
                }
            }

            // The camera is fitted only after the last known location arrives. When it is null, no
            // fit happens and the camera stays where it was.
            if (clearAndReload) {
                LocationServices.getFusedLocationProviderClient(activity).getLastLocation().addOnSuccessListener(activity, location -> {
                    if (location != null) {
                        boundBuilder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                        panCameraToFit(boundBuilder, map);
                    }
                });
            }
        });
    }

    /**
     * Fits the camera to the bounds with 30 dp padding. newLatLngBounds throws
     * IllegalStateException while the map view has no size yet, so the catch retries once after
     * the next layout. Zoom is capped at 17; for example, an incident and an AED 50 m apart could
     * produce a fit near zoom 19, which is pulled back to 17.
     */
    private void panCameraToFit(final LatLngBounds.Builder boundBuilder, final GoogleMap iMap) {
        try {
            iMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), Util.dpToPx(this, 30)));
            if (iMap.getCameraPosition().zoom > 17f) { // needed for single point to 'zoom out'
                iMap.moveCamera(CameraUpdateFactory.zoomTo(17f));
            }
        } catch (IllegalStateException ignored) {
            // map not laid out yet: retry once layout is done
            if (mapView.getViewTreeObserver().isAlive()) {
                // The view tree observer is checked as alive first because adding a listener to a
                // dead observer throws.
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself before acting, so the retry runs once.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        iMap.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), Util.dpToPx(ActiveCPRActivity.this, 30)));
                        if (iMap.getCameraPosition().zoom > 17f) { // needed for single point to 'zoom out'
                            iMap.moveCamera(CameraUpdateFactory.zoomTo(17f));
                        }
                    }
                });
            }
        }
    }

    /**
     * Creates a fresh handler on each resume and schedules the first poll INITIAL_POLLING_DELAY ms
     * later.
     */
    private void startCPRPolling() {
        pollingHandler = new Handler();
        pollingHandler.postDelayed(pollingRunnable, INITIAL_POLLING_DELAY);
    }

    /**
     * Removes the pending poll from the current handler. It is called from onPause and when no
     * active incidents remain.
     */
    private void stopCPRPolling() {
        pollingHandler.removeCallbacks(pollingRunnable);
    }

    /**
     * Requests the "Units" layer for the visible map region. The bounds string is southwest
     * latitude, northeast latitude, southwest longitude, northeast longitude. For example, a
     * region from (37.0, -122.1) to (37.1, -122.0) gives "37.0,37.1,-122.1,-122.0". Verified
     * agencies use the general incident endpoint and others the CPR one. Failures are ignored, so
     * the markers stay as last drawn.
     */
    private void getLatestMapLayers() {
        if (currentIncident != null) {
            mapView.getMapAsync(map -> {
                LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;

                double northBounds = bounds.southwest.latitude;
                double southBounds = bounds.northeast.latitude;
                double eastBounds = bounds.southwest.longitude;
                double westBounds = bounds.northeast.longitude;

                final String boundString = "" + northBounds + ',' + southBounds + ',' + eastBounds + ','
                        + westBounds;
                if (ServerSettingsManager.isVerifiedForAgency(currentAgency)) {
                    RestClient.getPulsePointApiClient().getIncidentMapLayerData(DeviceID.getDeviceID().toString(), boundString, "Units", currentIncident.getIncidentId(), new Callback<MapLayerDataResponse>() {
                        @Override
                        public void success(MapLayerDataResponse mapLayerDataResponse, Response response) {
                            addUpdateUnitMarkers(mapLayerDataResponse);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                } else {
                    RestClient.getPulsePointApiClient().getCPRIncidentMapLayerData(DeviceID.getDeviceID().toString(), boundString, "Units", currentIncident.getIncidentId(), new Callback<MapLayerDataResponse>() {
                        @Override
                        public void success(MapLayerDataResponse mapLayerDataResponse, Response response) {
                            addUpdateUnitMarkers(mapLayerDataResponse);
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                }
            });
        }
    }

    /**
     * Reconciles unit markers with a response, keyed by the item's id. A new item gets a marker at
     * z-index 300, above the default-zero AED and incident markers, and possibly a line to the
     * incident. A known item gets its icon refreshed and an animated move when its position
     * changed. Afterwards, lines are pruned to the units whose item asks for a visible line.
     */
    private void addUpdateUnitMarkers(MapLayerDataResponse data) {
        mapView.getMapAsync(map -> {
            final ArrayList<MapLayerItem> mapItems = data.getLayers().get("Units");
            HashMap<String, Marker> allUnits = markersByLayerType.get("Units");
            if (allUnits == null) {
                allUnits = new HashMap<>();
            }

            // An empty or missing layer returns before pruning lines or storing allUnits, so the
            // current markers and lines stay as they are.
            if (mapItems == null || mapItems.isEmpty()) {
                return;
            }

            final List<String> drawnLines = new ArrayList<>();

            for (MapLayerItem newItem : mapItems) {

                // The position arrives as "lat,lng"; for example "37.5,-122.3" parses to 37.5 and
                // -122.3. A value without a comma or with non-numeric parts throws from the index
                // or from Double.parseDouble.
                String[] latlngs = newItem.getLatLng().split(",");
                Marker oldStatusMarker = allUnits.get(newItem.getId());

                if (oldStatusMarker == null) {
                    Marker marker = map.addMarker(new MarkerOptions()
                            .icon(IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(),
                                    MapLayer.getPinImageResource(newItem.getIconType()), newItem.getName()))
                            .position(new LatLng(Double.parseDouble(latlngs[0]), Double.parseDouble(latlngs[1]))));
                    marker.setZIndex(300f);

                    // A line is created only when this marker has none yet and a related-data
                    // entry asks for one.
                    if (!linesByUnit.containsKey(marker.getId())) {
                        Polyline line = null;

                        for (MapLayerItem.RelatedData rel : newItem.getIncidentRelatedData()) {
                            if (rel.showLine()) {
                                line = addUnitLineToIncident(new LatLng(Double.parseDouble(latlngs[0]), Double.parseDouble(latlngs[1])));
                                linesByUnit.put(marker.getId(), line);
                            }
                        }
                    }

                    // Collects the markers whose line must survive the pruning pass below.
                    if (newItem.hasLineVisible()) {
                        drawnLines.add(marker.getId());
                    }

                    allUnits.put(newItem.getId(), marker);
                    itemMap.put(marker.getId(), newItem);
                } else {
                    oldStatusMarker.setIcon(IncidentMapFragment.createCustomUnitMarker(PulsepointApp.getContext(),
                            MapLayer.getPinImageResource(newItem.getIconType()), newItem.getName()));
                    oldStatusMarker.setZIndex(300f);

                    if (!linesByUnit.containsKey(oldStatusMarker.getId())) {
                        Polyline line = null;

                        for (MapLayerItem.RelatedData rel : newItem.getIncidentRelatedData()) {
                            if (rel.showLine()) {
                                line = addUnitLineToIncident(new LatLng(Double.parseDouble(latlngs[0]), Double.parseDouble(latlngs[1])));
                                linesByUnit.put(oldStatusMarker.getId(), line);
                            }
                        }
                    }

                    if (newItem.hasLineVisible()) {
                        drawnLines.add(oldStatusMarker.getId());
                    }

                    if (oldStatusMarker.getPosition().latitude != Double.parseDouble(latlngs[0]) || oldStatusMarker.getPosition().longitude != Double.parseDouble(latlngs[1])) {
                        // Marker and line move only when the parsed position differs exactly from
                        // the marker's current one.
                        animateMarker(oldStatusMarker, new LatLng(Double.parseDouble(latlngs[0]), Double.parseDouble(latlngs[1])));
                    }
                }
            }

            // Keeps the lines of the markers in drawnLines and removes the others from the map.
            // Example: linesByUnit holds m1 and m2 and drawnLines is [m1], so m2's polyline is
            // removed and only m1 remains.
            HashMap<String, Polyline> allLines = new HashMap<>();
            for (String markId : linesByUnit.keySet()) {
                Polyline poly = linesByUnit.get(markId);
                if (drawnLines.contains(markId)) {
                    allLines.put(markId, poly);
                } else {
                    if (poly != null) {
                        poly.remove();
                    }
                }
            }

            // Builds a new map instead of removing entries while iterating over keySet, which
            // would throw ConcurrentModificationException.
            linesByUnit = new HashMap<>(allLines);
            // Stored so the next poll finds these markers and moves them instead of adding
            // duplicates.
            markersByLayerType.put("Units", allUnits);
        });
    }

    /**
     * Draws a 5 px geodesic line from the incident to a unit, white-masked on the hybrid map and
     * black-masked otherwise for contrast. It returns null when there is no incident or either
     * incident coordinate is exactly 0. The incident point comes first, and animateMarker relies
     * on that order when it keeps point 0.
     */
    private Polyline addUnitLineToIncident(LatLng latLng) {

        int color;

        if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            color = R.color.PulsePoint_White_500_Mask;
        } else {
            color = R.color.PulsePoint_Black_500_Mask;
        }

        if (currentIncident == null || currentIncident.getLatitude() == 0 || currentIncident.getLongitude() == 0) {
            return null;
        }
        PolylineOptions line =
                new PolylineOptions().add(new LatLng(currentIncident.getLatitude(),
                        currentIncident.getLongitude()), latLng).width(5).color(getResources().getColor(color)).geodesic(true);
        return googleMap.addPolyline(line);
    }

    /**
     * Moves a marker linearly over 5 s from its current position, which may be partway through a
     * cancelled animation. Example: from (10, 20) to (10.1, 20.2), at fraction 0.5 the marker sits
     * at (10.05, 20.1). The unit's line is rebuilt each frame, keeping its incident end and moving
     * its unit end with the marker.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition) {
        final String markerID = marker.getId();
        // Cancels the previous animator for this marker so two animations do not fight over its
        // position.
        if (markerAnimators.containsKey(markerID)) {
            final ValueAnimator runningAnimator = markerAnimators.get(markerID);
            if (runningAnimator != null && runningAnimator.isRunning()) {
                runningAnimator.cancel();
            }
        }

        final LatLng startPosition = marker.getPosition();
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.setDuration(5000L);
        valueAnimator.setInterpolator(new LinearInterpolator());

        valueAnimator.addUpdateListener(valueAnimator1 -> {
            float v = valueAnimator1.getAnimatedFraction();
            double lat = startPosition.latitude + (toPosition.latitude - startPosition.latitude) * v;
            double lng = startPosition.longitude + (toPosition.longitude - startPosition.longitude) * v;
            marker.setPosition(new LatLng(lat, lng));

            Polyline poly = linesByUnit.get(markerID);
            if (poly != null) {
                final List<LatLng> points = new ArrayList<>();
                points.add(poly.getPoints().get(0));
                points.add(new LatLng(lat, lng));

                poly.setPoints(points);
            }
        });

        markerAnimators.put(markerID, valueAnimator);
        valueAnimator.start();
    }

    /**
     * Fetches active CPR incidents and renders only the first one, then reloads unit markers. A
     * null or empty list stops polling and shows the CPR-done dialog. Failures are ignored, and
     * the next poll still happens because the runnable reposts itself rather than this callback.
     */
    private void getLatestCPR() {
        final Activity activity = this;
        RestClient.getPulsePointApiClient().getActiveCprIncidents(DeviceID.getDeviceID().toString(), new Callback<CPRIncidentList>() {
            @Override
            public void success(CPRIncidentList cprIncidentList, Response response) {
                List<CPRIncident> mCurrentIncidents = cprIncidentList.getIncidents();
                if (Util.isNullOrEmpty(mCurrentIncidents)) {
                    stopCPRPolling();
                    PulsePointDialogs.showCPRDoneMessage(ActiveCPRActivity.this);
                } else {
                    refreshCPRIncident(mCurrentIncidents.get(0));
                    getLatestMapLayers();
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Opens the full AED photo screen with the AED's image string and name.
     */
    private void showAEDImage(AED_Legacy aed) {
        Intent intent = new Intent(this, IncidentAEDActivity.class);
        intent.putExtra("org.pulsepoint.aed.image", aed.getImageStr());
        intent.putExtra("org.pulsepoint.aed.name", aed.getName());
        startActivity(intent);
    }

    //Events

    @OnClick(R.id.metronomeButton)
    public void MetronomeClick() {
        metronomeOn = !metronomeOn;
        btnMetronome.setChecked(metronomeOn);
        if (metronomeOn) {
            MetronomeService.get().play();
        } else {
            MetronomeService.get().stop();
        }
    }

    /**
     * Redraws without refitting the camera. Because refreshMap clears everything, unit markers
     * vanish until the next poll.
     */
    @OnClick(R.id.AEDButton)
    public void AEDClick() {
        showAEDs = !showAEDs;
        btnAEDS.setChecked(showAEDs);
        refreshMap(currentIncident, false);
    }

    /**
     * The flag and toggle flip first; onRadioStarted and onRadioStopped later set them to the
     * manager's reported state.
     */
    @OnClick(R.id.cpr_radioButton)
    public void RadioClick() {
        radioOn = !radioOn;
        btnRadio.setChecked(radioOn);

        // For an agency without radio, shows an info dialog anchored to the header that names the
        // agency by its initial.
        if (!currentAgency.canPlayRadio()) {
            new Info_Dialog(ActiveCPRActivity.this).show(findViewById(R.id.header_root),
                    PulsepointApp.getTranslatedString(R.string.Respond_Notification_Category_Radio),
                    PulsepointApp.getTranslatedString(R.string.Respond_Error_NoRadioAvailable, currentAgency.getInitial()));
            return;
        }

        toggleRadio();
    }

    @OnClick(R.id.howToButton)
    public void CPRClick() {
        Intent mainIntent = new Intent(this, CPRHowToActivity.class);
        startActivity(mainIntent);
    }

    /**
     * Opens the verified badge screen with the agency id, agency name and incident address.
     */
    @OnClick(R.id.badgeButton)
    public void BadgeClick() {
        Intent intent = new Intent(this, VerifiedBadgeActivity.class);
        intent.putExtra("verified.agency.id", currentAgency.getId());
        intent.putExtra("verified.agency.name", currentAgency.getAgencyName());
        intent.putExtra("verified.incident.address", currentIncident.getAddress());
        startActivity(intent);
    }

    /**
     * Copies the incident's fields into extras for the detail screen, with the status as a
     * translated Active or Closed string.
     */
    @OnClick(R.id.detailsButton)
    public void DetailsClick() {
        Intent mainIntent = new Intent(this, IncidentDetailActivity.class);
        mainIntent.putExtra("selectedIncidentId", currentIncident.getIncidentId());
        mainIntent.putExtra("selectedAgencyId", currentIncident.getAgency().getAgencyId());
        mainIntent.putExtra("selectedCallTypeDescription", currentIncident.getIncidentTypeDescription());
        mainIntent.putExtra("selectedAgencyCallTypeDesc", currentIncident.getAgencyIncidentCallTypeDescription());
        mainIntent.putExtra("selectedCommonPlace", currentIncident.getCommonPlaceName());
        mainIntent.putExtra("selectedAddress", currentIncident.getAddress());
        mainIntent.putExtra("selectedAgencyLogo", currentIncident.getAgency().getAgencyLogo());
        mainIntent.putExtra("selectedAgencyName", currentIncident.getAgency().getAgencyName());
        mainIntent.putExtra("selectedLat", currentIncident.getLatitude());
        mainIntent.putExtra("selectedLng", currentIncident.getLongitude());
        mainIntent.putExtra("selectedIncidentType", currentIncident.getIncidentType());
        mainIntent.putExtra("selectedStatus", PulsepointApp.getTranslatedString(currentIncident.isActive() ? R.string.Respond_Active : R.string.Respond_Closed));
        mainIntent.putExtra("selectedAgencyShortName", currentIncident.getAgency().getShortName());

        startActivity(mainIntent);
    }

    /**
     * The position loop picks up trackedPosition on its next tick and moves the popup there.
     */
    public void showWindowForMarker(LatLng position, String id) {
        this.trackedPosition = position;
        fillMapPopup(id);
    }

    /**
     * Resets and hides the popup, then fills it only for AED items. Unit items and the incident
     * pin, which is absent from itemMap, fail the instanceof check, so the popup stays hidden for
     * them.
     */
    private void fillMapPopup(String id) {
        mapAEDContent.setVisibility(View.GONE);
        map_popup.setVisibility(View.INVISIBLE);
        MapItem mi = itemMap.get(id);

        if (mi instanceof AED_Legacy) {
            final AED_Legacy aed = (AED_Legacy) mi;
            mapAEDAccess.setVisibility(View.GONE);
            moreInfoTxt.setVisibility(View.GONE);

            mapAEDName.setText(aed.getName());
            // A null description shows as empty; otherwise it is upper-cased.
            mapAEDDesc.setText(aed.getDescription() == null ? "" : aed.getDescription().toUpperCase());
            if (aed.hasAccessCode()) {
                mapAEDAccessCode.setText(PulsepointApp.getTranslatedString(R.string.AED_AccessCode) + ": " + aed.getAccessCode());
                mapAEDAccessCode.setVisibility(View.VISIBLE);
            } else {
                mapAEDAccessCode.setVisibility(View.GONE);
            }

            if (aed.isColocated()) {
                mapAEDIncludes.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_Includes, aed.getColocatedText()));
                moreInfoTxt.setVisibility(View.VISIBLE);
            }

            if (aed.isPrivate()) {
                mapAEDAccessImage.setImageResource(R.drawable.pulsepoint_error_white);
                mapAEDAccessLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_RestrictedAccess));
                mapAEDAccess.setVisibility(View.VISIBLE);
            } else {
                // For a public AED with a place id, opening hours are requested. The access row
                // appears only when the response has hours, showing open now or closed now.
                if (!Util.isNullOrEmpty(aed.getPlacedID())) {
                    RestClient.getGoogleAPIServiceAPIService().isOpenNow(aed.getPlacedID(), new Callback<GooglePlacesResponse>() {
                        @Override
                        public void success(GooglePlacesResponse googlePlacesResponse, Response response) {
                            FabricEventsTracker.logGooglePlaceAEDStatus(googlePlacesResponse);
                            if (googlePlacesResponse.hasHours()) {
                                if (googlePlacesResponse.isOpenNow()) {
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
                        }
                    });
                }
            }

            // Same icon mapping as refreshMap, used here as the photo placeholder and as the
            // fallback when loading fails.
            final int aedIcon;
            int res;
            if (aed.isPrivate()) {
                if (aed.isColocated()) {
                    res = R.drawable.aed_map_private_plus;
                } else {
                    res = R.drawable.aed_map_private;
                }
            } else {
                if (aed.isColocated()) {
                    res = R.drawable.aed_map_public_plus;
                } else {
                    res = R.drawable.aed_map_public;
                }
            }

            aedIcon = res;

            aedImageTarget = new com.squareup.picasso.Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    mapAEDImage.setImageBitmap(bitmap);
                    mapAEDImage.setOnClickListener(view -> {
                        showAEDImage(aed);
                    });
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    mapAEDImage.setImageResource(aedIcon);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    mapAEDImage.setImageResource(aedIcon);
                }
            };
            // Clears the previous AED's photo click so it cannot open the wrong AED until this
            // photo loads.
            mapAEDImage.setOnClickListener(null);
            // Loads the AED photo with size parameter 50 into the field-held target.
            RestClient.getPulsePointImageLoader(ActiveCPRActivity.this)
                    .load(RestClient.getPulsePointImageURL(aed.getImageStr(), ActiveCPRActivity.this, 50))
                    .placeholder(aedIcon)
                    .into(aedImageTarget);

            mapAEDContent.setVisibility(View.VISIBLE);
            map_popup.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns to the home screen.
     */
    public void closeCPR() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Starts or stops based on the manager's own isPlaying rather than radioOn, and does nothing
     * for agencies without radio.
     */
    public void toggleRadio() {
        if (!currentAgency.canPlayRadio()) {
            return;
        }

        if (!PulsepointApp.getRadioManager().isPlaying()) {
            playRadio(currentAgency);
        } else {
            cancelRadio();
        }
    }

    public void cancelRadio() {
        PulsepointApp.getRadioManager().stopRadio();
        PulsepointApp.getRadioManager().cancelNotification();
    }

    /**
     * Streams the agency's first radio feed URL, passing its id and name to the manager.
     */
    private void playRadio(final Agency agency) {
        PulsepointApp.getRadioManager().startRadio(agency.getRadioFeedsFirstURL().getUrl(), agency.getAgencyId(), agency.getAgencyName());
    }

    /**
     * Sets the agency name on the notification at once, then loads the agency logo at size 110
     * into target, which updates the notification with the bitmap. The load is posted with
     * runOnUiThread because Picasso's into must run on the main thread.
     */
    public void updateNotification(final Agency agency) {
        updateNotification(agency.getAgencyName());
        final Picasso imageLoader = RestClient.getPulsePointImageLoader(this);
        final String url = RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                imageLoader.load(url).placeholder(R.mipmap.ic_launcher).into(target);
            }
        });
    }

    public void updateNotification(String str) {
        PulsepointApp.getRadioManager().updateNotification("PulsePoint", str, R.mipmap.ic_radio);
    }

    public void updateNotification(String str, Bitmap bitmap) {
        PulsepointApp.getRadioManager().updateNotification("PulsePoint", str, R.mipmap.ic_radio, bitmap);
    }

    /**
     * Field-held for the same reason as aedImageTarget. Before the load it shows a text-only
     * notification; a failed load leaves that notification as it is.
     */
    private final Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            updateNotification(currentAgency.getAgencyName(), bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            updateNotification(currentAgency.getAgencyName());
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        // No polling while the screen is not visible; onResume starts it again.
        stopCPRPolling();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // removeGlobalOnLayoutListener is the deprecated name of removeOnGlobalLayoutListener.
        map_popup.getViewTreeObserver().removeGlobalOnLayoutListener(infoWindowLayoutListener);
        // The popup loop must be removed before handler is nulled, because its run method
        // dereferences handler.
        handler.removeCallbacks(positionUpdaterRunnable);
        handler = null;
        MetronomeService.get().stop();
        PulsepointApp.getRadioManager().unregisterListener(this);
    }

    @Override
    public void onRadioLoading() {
    }

    @Override
    public void onRadioConnected() {
    }

    /**
     * Syncs flag and toggle with the real playback state reported by the radio manager.
     */
    @Override
    public void onRadioStarted() {
        radioOn = true;
        btnRadio.setChecked(true);
    }

    @Override
    public void onRadioStopped() {
        radioOn = false;
        btnRadio.setChecked(false);
    }

    @Override
    public void onMetaDataReceived(String s, String s2) {

    }

    @Override
    public void onError() {
        // Wrapped in runOnUiThread so the toggle is updated on the main thread, whichever thread
        // reports the error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                radioOn = false;
                btnRadio.setChecked(radioOn);
            }
        });
    }

    @Override
    public void onNotificationTap() {
        // Rebuilds the notification with the current incident's agency name and logo.
        updateNotification(currentIncident.getAgency());
    }

    @Override
    public void onRadioNext() {

    }

    /**
     * Recomputes the offsets on every layout pass because the popup's size changes with its
     * content. For example, a 300 by 200 px popup gives offsets 150 and 200.
     */
    private class InfoWindowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        @Override
        public void onGlobalLayout() {
            popupXOffset = map_popup.getWidth() / 2;
            popupYOffset = map_popup.getHeight();
        }
    }

    /**
     * Reposts itself before any check, so the loop keeps running while the popup is hidden. The
     * last positions start at Integer.MIN_VALUE, so the first visible tick always places the
     * popup; after that it moves only when the marker's screen point changes, as during a pan or
     * zoom.
     */
    private class PositionUpdaterRunnable implements Runnable {
        private int lastXPosition = Integer.MIN_VALUE;
        private int lastYPosition = Integer.MIN_VALUE;

        @Override
        public void run() {
            handler.postDelayed(this, POPUP_POSITION_REFRESH_INTERVAL);
            //break early if no point to be drawn
            if (trackedPosition == null || map_popup.getVisibility() != View.VISIBLE) {
                return;
            }

            Point point = googleMap.getProjection().toScreenLocation(trackedPosition);
            if (lastXPosition != point.x || lastYPosition != point.y) {
                positionPopUp(point);
                lastXPosition = point.x;
                lastYPosition = point.y;
            }
        }
    }

    /**
     * Example: point (500, 800) with offsets 150 and 200 gives x = 350 and y = 665. The +65 is in
     * raw pixels and shifts the popup down so it overlaps the marker slightly.
     */
    private void positionPopUp(Point point) {
        final AbsoluteLayout.LayoutParams layoutParams = ((AbsoluteLayout.LayoutParams) map_popup.getLayoutParams());
        layoutParams.x = point.x - popupXOffset;
        layoutParams.y = point.y - popupYOffset + 65;
        map_popup.setLayoutParams(layoutParams);
    }
}
