/*
 * Shows incidents, and optionally AED locations, as markers on a Google map, with buttons that
 * switch between a normal and a hybrid map and turn the AED layer on or off. The hosting activity
 * must implement HasIncidentMapFragment: it supplies the selected agency and is told on each
 * resume. loadIncidentItems clears the map, re-adds the AED markers if that layer is on, and adds
 * the incident markers. It then moves the camera to the selected incident, to fit all markers, or
 * to the agency. itemMap ties each marker id to its model so the info window adapter and the click
 * listener can look it up.
 */
package mobi.zallenex.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.adapters.MapInfoWindowAdapter;
import mobi.zallenex.models.AED;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.models.incident.ActiveIncident;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.models.incident.RecentIncident;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AEDList;
import mobi.zallenex.services.models.IncidentsList;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class IncidentMapFragment extends Fragment implements IncidentFragment {

    // views
    @InjectView(R.id.map_view)          MapView         incidentMapView;
    @InjectView(R.id.map_root)          RelativeLayout  mapContainer;
    @InjectView(R.id.map_map_button)    RelativeLayout  mapButton;
    @InjectView(R.id.map_map_text)      TextView        mapText;
    @InjectView(R.id.map_satellite_button) RelativeLayout satButton;
    @InjectView(R.id.map_satellite_text) TextView       satText;
    @InjectView(R.id.map_aed_button)    LinearLayout    aedButton;
    @InjectView(R.id.map_aed_icon)      ImageView       aedIcon;
    @InjectView(R.id.map_aed_text)      TextView        aedText;

    /**
     * Set once in initMapAsNeeded; if getMap returns null, no map setup is done.
     */
    private GoogleMap map;
    /**
     * True while the AED layer is on; toggleAEDs flips it only as its last step.
     */
    private boolean showingAEDs = false;
    /**
     * The cached AEDs for the current agency; null means not fetched yet, which makes toggling the
     * layer on start a fetch.
     */
    private List<AED> aedList = null;
    /**
     * Holds only the AED markers, so they can be removed without touching the incident markers.
     */
    private List<Marker> aedMarkers = new ArrayList<Marker>();
    
    /**
     * Keyed by Marker id and holds both incidents and AEDs. It is shared with
     * MapInfoWindowAdapter, so every marker added or removed here must also be added to or removed
     * from this map.
     */
    private Map<String, MapItem> itemMap = new HashMap<String, MapItem>();
    
    // map prefs
    protected static final String PREF_MAP_TYPE_ID= "map_type_id";
    /**
     * True shows the normal map and false the hybrid one; saved in prefs under PREF_MAP_TYPE_ID.
     */
    private boolean viewAsMap = true;
    
    // marker helper member to indicate the current incident selected
    private String selectedIncidentId = null;
    
    // flag to indicate if we need to move the camera when adding items
    private boolean moveCamera = true;
    
    // parent listener
    private HasIncidentMapFragment activityListener;

    /**
     * The app's preferences, read for the map type in onCreateView and written by the map and
     * satellite buttons.
     */
    private final SharedPreferences prefs = PulsepointApp.getPref();

    // key for the selected agency id
    private static final String SELECTED_AGENCY_ID_KEY = "selectedAgencyIdKey";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentContainer, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view for its container to attach.
        View view = inflater.inflate(R.layout.fragment_home_map, parentContainer, false);
        // Must run before any injected field is used, including incidentMapView on the next line.
        ButterKnife.inject(this, view);
        
        // A MapView needs its lifecycle calls forwarded, and onCreate must come before getMap in
        // initMapAsNeeded.
        incidentMapView.onCreate(savedInstanceState);
        
        // view type preference
        boolean isMapType = this.prefs.getBoolean(PREF_MAP_TYPE_ID, this.viewAsMap);
        // The default is viewAsMap's initial true, so with no saved preference the normal map
        // stays; only a saved false selects satellite.
        if (!isMapType) { this.viewAsMap = false; }

        // Runs after viewAsMap is settled, so selectMapType styles the buttons and sets the map
        // type from the saved choice.
        this.initMapAsNeeded();

        // load any arguments
        if (this.getArguments() != null) {
            // getString returns null when the key is absent, which leaves no incident selected.
            String selectedIncidentId = this.getArguments().getString("selectedIncidentId");
            this.setSelectedIncident(selectedIncidentId);
        }
        return view;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        if (!(activity instanceof HasIncidentMapFragment)) {
        	// Logs and throws at attach time, so a host that lacks the interface fails at once
        	// rather than at its first callback.
        	String warnLog = activity.toString() + " must implement HasIncidentMapFragment";
        	Crashlytics.log(Log.ERROR, "GeneralLog", warnLog);
            throw new ClassCastException(warnLog);
        }
        this.activityListener = (HasIncidentMapFragment) activity;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        this.activityListener = null;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        this.incidentMapView.onResume();
        // Tells the host on every resume, not only the first one.
        this.activityListener.onIncidentMapFragmentLoaded();
    }
    
    /*****************************************
     **** Map Configuration
     *****************************************/
    private void initMapAsNeeded() {
        // Does its work only once: after a map has been obtained, later calls do nothing.
        if (this.map == null) {
            // Initializes the Maps API so that BitmapDescriptorFactory and CameraUpdateFactory can
            // be used.
            MapsInitializer.initialize(this.getActivity());
            // getMap can return null, in which case every step below is skipped.
            this.map = this.incidentMapView.getMap();

            // check if map is created successfully or not
            if (this.map != null) {
                // disable the + zoom buttons
                this.map.getUiSettings().setZoomControlsEnabled(false);

                // show user location
                this.map.setMyLocationEnabled(true);
                this.map.setIndoorEnabled(true);

                // custom info window for this context
                this.map.setInfoWindowAdapter(new MapInfoWindowAdapter(itemMap, this.getActivity(), this));

                // Acts only for AED markers that have a non-empty image string; taps on incident
                // info windows do nothing.
                this.map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(Marker marker) {
                        // Gives null for an unknown id, which fails the instanceof test below.
                        MapItem item = itemMap.get(marker.getId());

                        if(item instanceof AED && !Util.isNullOrEmpty(((AED) item).getImageStr())) {
                            showAEDImage(((AED) item).getImageStr());
                        }
                    }
                });

                // Applies the saved map type and button styling once the map exists.
                selectMapType();
            }
        }
    }
    
    /**
     * Adds every incident marker and gathers their positions into a bounds builder for the caller.
     * Incidents at 0,0 get no marker and add nothing, so if all are at 0,0 the builder stays empty
     * and its build() throws IllegalStateException, which loadIncidentItems catches. For example,
     * with two recent incidents, one at 0,0, the builder holds one point.
     */
    public LatLngBounds.Builder loadWithNoMarkersSelected(final List<RecentIncident> items, 
                                                   List<ActiveIncident> activeIncidents) {
        // we dont have a selected incident, let the map adjust to all the markers
        Marker marker;
        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        if (items != null) {
            for (Incident item : items) {
                marker = this.addMarker(item, IncidentType.IconType.MAP_RECENT);  //add all markers onto the map
                if (marker != null) {
                    boundBuilder.include(marker.getPosition());
                }
            }
        }

        if(activeIncidents != null) {
            // do the same for active
            for (Incident item : activeIncidents) {
                marker = this.addMarker(item, IncidentType.IconType.MAP_ACTIVE);  //add all markers onto the map
                if (marker != null) {
                    boundBuilder.include(marker.getPosition());
                }
            }
        }

        return boundBuilder;
    }

    /*
     * Add the incident markers to the map and return the one of the selected incident
     */
    public Marker updateMarkers(List<RecentIncident> recentIncidents, List<ActiveIncident> activeIncidents) {
        // Adds markers the same way as loadWithNoMarkersSelected, but returns the marker whose
        // incident id matches the selected one instead of building bounds. Active incidents are
        // checked after recent ones, so an id found in both lists selects the active marker. If
        // the selected incident is at 0,0, addMarker returns null, so null comes back and the
        // caller falls back to the agency.
        Marker selectedMarker = null;
        // add recent incidents to map and check if one is selected
        if(recentIncidents != null) {

            for(Incident item : recentIncidents) {
                Marker marker = this.addMarker(item, IncidentType.IconType.MAP_RECENT);
                // is this the marker we want to select?
                if (hasIncidentSelected() && getSelectedIncidentId().equals(item.getIncidentId())) {
                    selectedMarker = marker;
                }
            }
        }

        // add active incidents to map and check if one is selected
        if(activeIncidents != null) {
            for(Incident item : activeIncidents) {
                Marker marker = this.addMarker(item, IncidentType.IconType.MAP_ACTIVE);
                // is this the marker we want to select?
                if (hasIncidentSelected() && getSelectedIncidentId().equals(item.getIncidentId())) {
                    selectedMarker = marker;
                }
            }
        }

        return selectedMarker;
    }
    
    /************************************************************
     *******     UI EVENT HANDLERS  
     ***********************************************************/
    @Override
    public void loadAgency(Agency agency) {
        // clear any existing selected incident
        this.setSelectedIncident(null);

        // load any selected AEDs for the new agency selection
        if(this.showingAEDs) { this.getAEDList(); } else { this.aedList = null; }
    }

    /*******************************************
     **** Map Overlay Functions
     *******************************************/
    @Override
    public void loadIncidentItems(Agency agency, IncidentsList items, boolean maintainScrollPosition) {
        // clear the map
        map.clear();
        // Cleared together with the map so itemMap never holds ids of removed markers.
        itemMap.clear();
        // map.clear has already removed these markers, so only the list needs emptying.
        this.aedMarkers.clear();

        // if manually turned on, reinit the AED overlays
        if(this.showingAEDs) { this.showAEDs(); }

        // Either list may be null; both helper methods skip a null list.
        List<RecentIncident> recentItems = items.getRecentIncidents();
        List<ActiveIncident> activeIncidents = items.getActiveIncidents();

        // see if we need to find a selected incident
        if (!this.hasIncidentSelected()) {
            // With no selection, the camera fits all markers.
            LatLngBounds.Builder boundBuilder = this.loadWithNoMarkersSelected(recentItems, activeIncidents);

            // Both lists null or empty means there is nothing to fit, so the camera centres on the
            // agency instead.
            boolean isEmptyList = Util.isNullOrEmpty(items.getRecentIncidents())
                    && Util.isNullOrEmpty(items.getActiveIncidents());

            if(isEmptyList) {
                this.moveCameraToAgency(agency);
            }
            else {
                try {
                    // boundBuilder.build() runs before moveCamera's own try block, so an empty
                    // builder (every incident at 0,0) throws here and falls back to the agency.
                    this.moveCameraToAllMarkers(boundBuilder);
                } catch (IllegalStateException e) {  // no incident had usable coordinates
                    this.moveCameraToAgency(agency);
                }
            }
        }
        else {
            // update markers
            Marker markerToSelect = this.updateMarkers(recentItems, activeIncidents);

            // display the infowindow and move the camera to the selected marker
            if (markerToSelect != null) {
                // Opens the selected marker's info window, then centres on it.
                markerToSelect.showInfoWindow();
                this.moveCameraToMarker(markerToSelect);
            }
            else {
                // The selected id matched no incident, or that incident had no marker, so the
                // agency is shown instead.
                this.moveCameraToAgency(agency);
            }
        }
    }
    
    /**
     * Returns null and adds nothing when both coordinates are exactly 0; otherwise it adds the
     * marker and records it in itemMap.
     */
    private Marker addMarker(final Incident item, IncidentType.IconType iconType) {
        Marker marker = null;
        // prevent 0,0 latlons from getting added to the map
        if (!(item.getLongitude() == 0 && item.getLatitude() == 0)) {
            // get marker's pin icon resource
            int iconResourceId = IncidentType.getIcon(this.getActivity(), iconType, item.getIncidentType());
            // The pin icon depends on both the recent/active icon set and the incident type; the
            // title is the type's description.
            MarkerOptions markerOption = new MarkerOptions()
            		.icon(BitmapDescriptorFactory.fromResource(iconResourceId))
            		.position(new LatLng(item.getLatitude(), item.getLongitude()))
            		.title(item.getIncidentTypeDescription(this.getActivity()));
            marker = this.map.addMarker(markerOption);
            // Registered so the info window adapter and click listener can find the incident from
            // the marker.
            this.itemMap.put(marker.getId(), item);
        }
        return marker;
    }
    
    /**********************************************************
     **** MAP POSITIONING
     **********************************************************/
    private void moveCameraToMarker(Marker markerToSelect) {
        // Centres on the marker at zoom level 14.
        CameraUpdate camUpdate = 
                        CameraUpdateFactory.newLatLngZoom(
                                markerToSelect.getPosition(),
                                14.0F);
        this.moveCamera(camUpdate);
    }
    
    /**
     * Uses the same zoom level 14 as for a selected marker.
     */
    private void moveCameraToAgency(Agency agency) {
        CameraUpdate camUpdate = 
                        CameraUpdateFactory.newLatLngZoom(
                                new LatLng(agency.getLatitude(), agency.getLongitude()), 
                                14.0F);
        this.moveCamera(camUpdate);
    }
    
    /**
     * 30 is the padding in pixels around the fitted bounds.
     */
    private void moveCameraToAllMarkers(LatLngBounds.Builder boundBuilder) {
        // bounds and padding
        CameraUpdate camUpdate = 
                        CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), 30);
        this.moveCamera(camUpdate);
    }
    
    /**
     * All camera moves pass through here. After onPause sets the flag false, the next move is
     * skipped and the flag is set true again. For example: pause, then resume and load, leaves the
     * camera where it was, and the load after that moves it. If the map view has not been measured
     * yet, moving to bounds throws IllegalStateException, and the move is retried once after the
     * next layout.
     */
    private void moveCamera(final CameraUpdate camUpdate) {
        // only move the camera if necessary
        try {
            if (this.moveCamera) {
                this.map.moveCamera(camUpdate);
            }
            else {
                this.moveCamera = true;
            }
        } catch (IllegalStateException e) {  //catch unmeasured view exceptions
            // try again once the view has been laid out
            if (this.incidentMapView.getViewTreeObserver().isAlive()) {
                this.incidentMapView.getViewTreeObserver().addOnGlobalLayoutListener(
                               new ViewTreeObserver.OnGlobalLayoutListener() {
                                  @Override
                                  public void onGlobalLayout() {
                                      // Below API 16 only the older removeGlobalOnLayoutListener
                                      // name exists. The listener is removed before anything else
                                      // so it runs only once.
                                      if (Build.VERSION.SDK_INT < 16) {
                                          incidentMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                      } 
                                      else {
                                          incidentMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                      }
                                      // try to move the map one last time
                                      try {
                                          // A second failure is ignored, so there is at most one
                                          // retry.
                                          moveCamera(camUpdate);
                                      } catch (IllegalStateException e) {}
                                  }
                              });
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        this.incidentMapView.onPause();
        // Makes moveCamera skip the first camera move after the fragment comes back.
        this.moveCamera = false;
    }
    
    @Override
    public void onDestroy() {
        // incidentMapView is set only once onCreateView has injected the views.
        if (this.incidentMapView != null) { this.incidentMapView.onDestroy(); }
        super.onDestroy();
    }
    
    @OnClick(R.id.map_aed_button)
    public void toggleAEDs() {
        // Turning AEDs on fetches them only the first time. After that the cached list is reused
        // until the agency changes (loadAgency refetches or drops the cached list).
        if (!this.showingAEDs) {
        	// style
            this.toggleAEDButtonStyle(true);

            // Logs an analytics event each time the layer is turned on; the agency id is attached
            // only when an agency is selected.
            CustomEvent radioEvent = new CustomEvent("View Map AEDs");
            if(this.activityListener.hasAgencySelected()){
                radioEvent.putCustomAttribute("Agency",
                		this.activityListener.getSelectedAgency().getAgencyId());
            }
            Answers.getInstance().logCustom(radioEvent);

        	// fetch AEDs if necessary
            if (this.aedList == null) {
            	// The fetch is asynchronous. Its callback runs after the flip of showingAEDs at
            	// the end of this method, so it sees the layer as on and adds the markers.
            	this.getAEDList();
            }
            else {
            	this.showAEDs();
            }
        }
        else {
        	// Turning off removes only the AED markers and their itemMap entries; aedList stays
        	// cached.
        	this.toggleAEDButtonStyle(false);
            
            // remove the AED markers from the map
            if (!Util.isNullOrEmpty(this.aedMarkers)) {
                for (Marker m : this.aedMarkers) {
                    this.itemMap.remove(m.getId());
                    m.remove();
                }
                this.aedMarkers.clear();
            }
        }
        // Flipped last, so both branches above test the state from before the click.
        this.showingAEDs = !this.showingAEDs;
    }
    
    @OnClick(R.id.map_map_button)
    public void onMapClick() {
        // Does nothing if the normal map is already showing, so repeated taps neither restyle nor
        // write prefs.
        if (!this.viewAsMap) { 
        	this.viewAsMap = true;
            this.selectMapType(); 
            // commit writes the choice synchronously so the next onCreateView reads it back.
            this.prefs.edit().putBoolean(PREF_MAP_TYPE_ID, this.viewAsMap).commit();
        }
    }

    @OnClick(R.id.map_satellite_button)
    public void onSatClick() {
        // Mirrors onMapClick for the hybrid map and only acts when switching.
        if (this.viewAsMap) {
        	this.viewAsMap = false;
        	this.selectMapType(); 
            this.prefs.edit().putBoolean(PREF_MAP_TYPE_ID, this.viewAsMap).commit();
        }
    }
    /********************************************************
     *********  END UI EVENT HANDLERS
     ********************************************************/
    
    /************************************************************
     **** HELPERS 
     ***********************************************************/

    /*
    * Helper methods for setting the selected incident
    */
    public void setSelectedIncident(String id) {
        // Null or an empty string both count as no selection in hasIncidentSelected.
        this.selectedIncidentId = id;
    }

    private String getSelectedIncidentId() {
        return this.selectedIncidentId;
    }

    private boolean hasIncidentSelected() {
        String id = this.getSelectedIncidentId();
        return !Util.isNullOrEmpty(id);
    }
    
    private void showAEDImage(String imageStr) {
        // Inflates the photo viewer into mapContainer with attachToRoot true, so it overlays the
        // map.
        this.getActivity().getLayoutInflater().inflate(
                R.layout.incident_map_aed_photo_viewer, mapContainer, true);
        
        final ViewGroup aedViewer = 
                (ViewGroup) mapContainer.findViewById(R.id.aed_photo_root);
        
        aedViewer.findViewById(R.id.close_button)
                 .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button removes this viewer from the container.
                mapContainer.removeView(aedViewer);
            }
        });
        
        ImageView aedPhoto = (ImageView) aedViewer.findViewById(R.id.aed_photo);
        // Builds the image URL from imageStr, with 500 as the size argument, and loads it into the
        // photo view.
        RestClient.getPulsePointImageLoader(this.getActivity())
                  .load(RestClient.getPulsePointImageURL(
                                  imageStr, this.getActivity(), 500))
                  .into(aedPhoto);
    }
    
    
    /*****************************************
     **** MAP TYPES
     ****************************************/
    
    private void selectMapType() {
        // The map button shows as pressed when viewAsMap is true, and the satellite button when it
        // is false; the last argument picks which drawable set is used.
        this.toggleMapTypeButtonAndText(this.mapButton, this.mapText, this.viewAsMap, true);
        this.toggleMapTypeButtonAndText(this.satButton, this.satText, !this.viewAsMap, false);
        // The satellite choice uses the hybrid type, and the map choice uses the normal type.
        this.map.setMapType((!this.viewAsMap) ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }
    
    /*
     * Handles the button/text styling when displaying the different map types
     */
    private void toggleMapTypeButtonAndText(View button, TextView textView, boolean on, boolean isMap) {
    	int newButtonDrawable;
    	// For example, on=true with isMap=false gives the pressed satellite drawable and white
    	// text; off gives the plain drawable and black text.
    	if (on) {
    		newButtonDrawable = isMap ? R.drawable.mapview_map_toggle_pressed : R.drawable.mapview_satellite_toggle_pressed;
            textView.setTextColor(this.getResources().getColor(R.color.white));
    	}
    	else {
    		newButtonDrawable = isMap ? R.drawable.mapview_map_toggle : R.drawable.mapview_satellite_toggle;
            textView.setTextColor(this.getResources().getColor(R.color.black));
    	}
    	button.setBackgroundResource(newButtonDrawable);
    }
    
    
    /*****************************************
     **** AEDs
     ****************************************/
    private void getAEDList() {
        // With no agency selected, nothing is fetched and aedList stays as it was.
        if (this.activityListener.hasAgencySelected()) {
            // The Retrofit callback runs later, so showingAEDs may change before it arrives.
            RestClient.getPulsePointApiClient().getAEDs(
            		this.activityListener.getSelectedAgency().getAgencyId(),
                    new Callback<AEDList>() {
                @Override
                public void success(AEDList aedInfos, Response arg1) {
                    // Cached even if the layer was turned off meanwhile, so the next toggle on
                    // shows it without fetching.
                    aedList = aedInfos.getAeds();
                    if(showingAEDs) {  // make sure they havent toggled it off while loading
                        // Removes any AED markers already drawn, such as those for a previous
                        // agency, so showAEDs does not duplicate them.
                        for (Marker m : aedMarkers) {
                            itemMap.remove(m.getId());
                            m.remove();
                        }
                        aedMarkers.clear();
                        showAEDs();
                    }
                }
                @Override
                public void failure(RetrofitError retorfitError) {
                	// Failure is only logged; the cache and the markers stay as they were.
                	Crashlytics.log(Log.ERROR, "GeneralLog", retorfitError.toString());
                }
            });
            
            // style
            this.toggleAEDButtonStyle(true);
        }
    }

    /**
     * Does nothing when aedList is null. AEDs at exactly 0,0 are skipped, just as incidents are.
     */
    private void showAEDs() {
        // add the AEDs to the map
        if (this.aedList != null) {
            Marker marker;
            for (AED aed : this.aedList) {
                if (!(aed.getLongitude() == 0 && aed.getLatitude() == 0)) {
                    // display the proper icon
                    int iconResourceId;
                    // Four icons cover the combinations of private or public and with or without a
                    // bleeding control kit.
                    if (aed.getIsPrivate()) {
                        if (aed.hasBleedingControlKit()) {
                            iconResourceId = 
                                    R.drawable.mapview_pin_aed_bleeding_kit_icon_private;
                        }
                        else {
                            iconResourceId = R.drawable.map_pin_aed_icon_private;
                        }
                    }
                    else {
                        if (aed.hasBleedingControlKit()) {
                            iconResourceId = R.drawable.mapview_pin_aed_bleeding_kit_icon;
                        }
                        else {
                            iconResourceId = R.drawable.mapview_pin_aed_icon;
                        }
                    }
                    // AED markers get no title.
                    marker = map.addMarker(new MarkerOptions()
                               .position(new LatLng(aed.getLatitude(), aed.getLongitude()))
                               .icon(BitmapDescriptorFactory.fromResource(iconResourceId)));
                    // Tracked in both collections, so toggling the layer off and refetching can
                    // remove them again.
                    this.aedMarkers.add(marker);
                    this.itemMap.put(marker.getId(), aed);
                }
            }
        }
    }

    /**
     * true gives the pressed background, pressed icon and white text; false gives the plain ones
     * and black text.
     */
    private void toggleAEDButtonStyle(boolean on) {
        aedButton.setBackgroundResource(on ? R.drawable.mapview_aeds_pressed : R.drawable.mapview_aeds);
        aedIcon.setImageDrawable(this.getResources().getDrawable(on ? R.drawable.mapview_aeds_icon_pressed : R.drawable.mapview_aeds_icon));
        aedText.setTextColor(this.getResources().getColor(on ? R.color.white : R.color.black));
    }

    
    // parent must implement this to orchestrate this fragment
    public interface HasIncidentMapFragment {
        /**
         * Called from onResume every time the fragment resumes.
         */
        public void onIncidentMapFragmentLoaded();
        /**
         * Checked before getSelectedAgency in toggleAEDs and getAEDList.
         */
        public boolean hasAgencySelected();
        public Agency getSelectedAgency();
    }
}
