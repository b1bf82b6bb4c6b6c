/*
 * Shows agency coverage areas on a Google map, next to a swipeable pager of agency cards, and
 * keeps the map and the pager in step. The agency list arrives once from the REST client. After
 * that, every time the camera goes idle, determineAgenciesInView picks the agencies whose boundary
 * boxes overlap the visible region, appends them to the pager and hands them to drawAgencyLayers.
 * Above zoom 9 an agency is drawn as its fetched GeoJSON polygon; at 9 or below it is drawn as a
 * circle around its boundary box. A change of zoom wipes the overlays and the drawn-state maps.
 * Clicking a shape or swiping a card moves the highlight and the pager to the same agency.
 */
package mobi.zallenex.ui.views.agencies;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.ButterKnife;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.Feature;
import com.google.maps.android.data.Layer;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.agency.ShapeAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencyShape;
import mobi.zallenex.services.models.AgencyShapeList;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencyCoverageMapActivity extends BaseActivity {

    /**
     * Filled in by the view binding; this activity forwards its lifecycle calls to it.
     */
    MapView mapView;

    ViewPager2 agencyPager;
    private AgencyPagerAdapter pagerAdapter;

    /**
     * Stays null until getMapAsync delivers the map; determineAgenciesInView returns early while
     * it is null.
     */
    private GoogleMap googleMap = null;
    /**
     * These four managers are shared by every GeoJsonLayer drawn at the current zoom.
     * drawAgencyLayers creates them on its first clearing pass and replaces them on each later
     * clear.
     */
    private MarkerManager markerManager = null;
    private GroundOverlayManager groundOverlayManager = null;
    private PolygonManager polygonManager = null;
    private PolylineManager polylineManager = null;
    /**
     * Full agency list from the server. It stays null until the request succeeds, and
     * initMapIfNeeded uses that null to decide whether to pan to the device location.
     */
    private List<ShapeAgency> agencies = null;
    /**
     * Shape JSON cached by shape id. It survives clears, so a zoom change can redraw polygons
     * without another request.
     */
    private Map<String, JSONObject> agencyShapes = new HashMap<>();
    /**
     * Agency ids drawn since the last clear, in draw order. An id is added as soon as its shape is
     * requested, so a pending fetch is not requested twice; while the list is empty, the next
     * agency drawn becomes the selected one.
     */
    private List<String> agencyIDsDrawn = new ArrayList<>();
    /**
     * GeoJSON layer per agency id, used by PolygonClicked to restyle an agency.
     */
    private Map<String, GeoJsonLayer> polygonsDrawn = new HashMap<>();
    /**
     * Zoom of the last draw. Because it starts at 0, the first draw always clears unless the
     * camera is exactly at zoom 0.
     */
    private float previousZoomLevel = 0;
    /**
     * Ids of the currently highlighted polygon and circle, so the next selection can restore their
     * normal style; the empty string means none.
     */
    private String previouslySelectedAgencyPolygon = "";
    private String previouslySelectedAgencyBoundary = "";
    /**
     * Circle per agency id, used by CircleClicked to restyle an agency.
     */
    private Map<String, Circle> circlesDrawn = new HashMap<>();
    /**
     * Counts how many times the overlays were cleared, so shape responses requested before a clear
     * are not drawn after it.
     */
    private int clearCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_coverage_map);
        ButterKnife.bind(this);
        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_CoverageMap));
        if (mapView != null) {
            mapView.onCreate(savedInstanceState);
        }

        MapsInitializer.initialize(this);
        // getMapAsync inside initMapIfNeeded completes later, so googleMap may still be null while
        // the rest of onCreate runs.
        initMapIfNeeded();
        pagerAdapter = new AgencyPagerAdapter(this);
        // Keeps one card on each side of the current one built.
        agencyPager.setOffscreenPageLimit(1);
        agencyPager.setAdapter(pagerAdapter);
        // Swiping to a card highlights the same agency on the map. It picks polygon or circle with
        // the same zoom > 9 test that drawAgencyLayers uses, so the lookup searches the map that
        // holds the current shapes.
        agencyPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                ShapeAgency agency = pagerAdapter.getItem(position);
                if (agency != null) {
                    if (googleMap.getCameraPosition().zoom > 9) {
                        PolygonClicked(agency.getId());
                    } else {
                        CircleClicked(agency.getId());
                    }
                }
            }
        });

        // The sandbox setting chooses the endpoint. Both paths store the list and call
        // determineAgenciesInView, which does nothing if the map is not ready yet; the camera idle
        // listener covers that case later.
        if (PulsepointApp.LocalSettings.isSandbox()) {
            RestClient.getPulsePointApiClient().getAllAgencies_Sandbox(DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                @Override
                public void success(AgencyShapeList result, Response response) {
                    agencies = result.getAgencies();
                    determineAgenciesInView();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });
        } else {
            RestClient.getPulsePointApiClient().getAllAgencies(DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                @Override
                public void success(AgencyShapeList result, Response response) {
                    agencies = result.getAgencies();
                    determineAgenciesInView();
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });
        }
    }

    private void initMapIfNeeded() {
        AgencyCoverageMapActivity activity = this;
        // Runs from onCreate and again on every onResume, so the traffic and map-type settings
        // from LocalSettings are reapplied and the listeners re-registered each time the activity
        // returns.
        mapView.getMapAsync(googleMap -> {
            this.googleMap = googleMap;
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
            googleMap.setMapType(PulsepointApp.LocalSettings.isViewAsMap() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);
            // Every pan or zoom ends here and triggers a recount and redraw of the agencies in
            // view.
            googleMap.setOnCameraIdleListener(() -> determineAgenciesInView());
            googleMap.setOnCircleClickListener(circle -> {
                // The circle tag is the agency id set in drawAgencyBoundary.
                AgencyCoverageMapActivity.this.CircleClicked(circle.getTag().toString());
            });
            // The my-location layer is turned on only if the permission was already granted; no
            // request is made here.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            // Only while the agency list has not arrived does the camera move to the last known
            // location. A bounds built from that one point would zoom fully in, which
            // panCameraToFit caps at 11; a null location leaves the camera where it is.
            if (agencies == null) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                FusedLocationProviderClient mLocationClient = LocationServices.getFusedLocationProviderClient(activity);
                mLocationClient.getLastLocation().addOnSuccessListener(activity, location -> {
                    if (location != null) {
                        LatLng myLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        builder.include(myLocation);
                        panCameraToFit(builder, googleMap);
                    }
                });
            }
        });
    }


    private void determineAgenciesInView() {
        if (agencies == null || googleMap == null) return;
        List<ShapeAgency> areas = new ArrayList<>();
        LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        LatLng centerMap = bounds.getCenter();
        // Agencies without a boundary box are skipped, so drawAgencyBoundary can rely on a
        // non-null box.
        for (ShapeAgency agency : agencies) {
            LatLngBounds agencyBounds = agency.getBoundaryBox();
            if (agencyBounds != null) {
                // The agency box is passed as outer and the visible region as inner.
                if (within(agencyBounds, bounds)) {
                    areas.add(agency);
                }
            }
        }
        // Sorting by distance from the view centre happens only while nothing is drawn, so the
        // nearest agency comes first and becomes the selected one. Emptiness is tested before
        // drawAgencyLayers runs, so a clear done by that same call does not cause a sort.
        if (agencyIDsDrawn.size() == 0) {
            Collections.sort(areas, new Comparator<ShapeAgency>() {
                @Override
                public int compare(ShapeAgency a, ShapeAgency b) {
                    return Double.compare(SphericalUtil.computeDistanceBetween(centerMap, a.getCenter()), SphericalUtil.computeDistanceBetween(centerMap, b.getCenter()));
                }
            });
        }
        // The pager only grows; agencies that leave the view keep their cards.
        pagerAdapter.updateItems(areas);
        drawAgencyLayers(areas);
    }

    private void drawAgencyLayers(List<ShapeAgency> agencies) {
        // Exact float comparison: any change of zoom, even a fractional one, clears everything. A
        // pan at the same zoom keeps the existing shapes and adds only the new ones.
        if (previousZoomLevel != googleMap.getCameraPosition().zoom) {
            googleMap.clear();
            clearCount++;
            agencyIDsDrawn.clear();
            polygonsDrawn.clear();
            circlesDrawn.clear();
            // The new managers are the ones the GeoJsonLayers drawn after this clear are built
            // with.
            markerManager = new MarkerManager(googleMap);
            groundOverlayManager = new GroundOverlayManager(googleMap);
            polygonManager = new PolygonManager(googleMap);
            polylineManager = new PolylineManager(googleMap);
        }
        for (ShapeAgency agency : agencies) {
            if (!agencyIDsDrawn.contains(agency.getId())) {
                if (googleMap.getCameraPosition().zoom > 9) {
                    // Passing size() == 0 means only the first agency drawn in a pass after a
                    // clear or at start is selected.
                    drawAgencyShape(agency, agencyIDsDrawn.size() == 0);
                } else {
                    drawAgencyBoundary(agency, agencyIDsDrawn.size() == 0);
                }
                // Recorded before any shape fetch finishes, so this pass and later passes at the
                // same zoom skip the agency.
                agencyIDsDrawn.add(agency.getId());
            }
        }
        previousZoomLevel = googleMap.getCameraPosition().zoom;
    }

    private void drawAgencyShape(ShapeAgency agency, boolean isSelected) {
        // Shapes are cached by shape id; a hit draws at once, without a request.
        JSONObject shape = agencyShapes.get(agency.getShapeId());
        if (shape != null) {
            drawPolygon(agency.getId(), shape, isSelected);
        } else {
            // Snapshot taken so the response can tell whether a clear happened while it was in
            // flight.
            final int requestedClearCount = clearCount;
            RestClient.getPulsePointApiClient().getAgencyShape(agency.getShapeId(), "1", new Callback<AgencyShape>() {
                @Override
                public void success(AgencyShape shape, Response response) {
                    if (shape != null) {
                        shape.setAgencyId(agency.getId());
                        JSONObject json = shape.getJson();
                        // The shape is cached even when it arrives after a clear, so the next draw
                        // at high zoom finds it locally.
                        agencyShapes.put(agency.getShapeId(), json);
                        // isSelected was captured when the request was made; the polygon is drawn
                        // only if the overlays have not been cleared since then.
                        if (requestedClearCount == clearCount) {
                            drawPolygon(agency.getId(), json, isSelected);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });
        }
    }

    /**
     * Restores the previously highlighted circle to stroke width 2 and normal colours, gives the
     * circle for id width 3 and selected colours, and moves the pager to that agency. Choosing the
     * same id twice simply re-highlights it, because the restore runs first.
     */
    private void CircleClicked(String id) {
        Circle previousSelected = circlesDrawn.get(previouslySelectedAgencyBoundary);
        if (previousSelected != null) {
            previousSelected.setStrokeColor(getStrokeColor(false));
            previousSelected.setFillColor(getFillColor(false));
            previousSelected.setStrokeWidth(2);
        }
        Circle circle = circlesDrawn.get(id);
        if (circle != null) {
            circle.setStrokeColor(getStrokeColor(true));
            circle.setFillColor(getFillColor(true));
            circle.setStrokeWidth(3);
        }
        // getItemPosition returns -1 when the id has no card.
        agencyPager.setCurrentItem(pagerAdapter.getItemPosition(id));
        previouslySelectedAgencyBoundary = id;
    }

    /**
     * Same steps as CircleClicked, but for GeoJSON layers. The default polygon style applies to
     * every polygon feature in the layer.
     */
    private void PolygonClicked(String id) {
        GeoJsonLayer previouslySelected = polygonsDrawn.get(previouslySelectedAgencyPolygon);
        if (previouslySelected != null) {
            previouslySelected.getDefaultPolygonStyle().setStrokeColor(getStrokeColor(false));
            previouslySelected.getDefaultPolygonStyle().setFillColor(getFillColor(false));
            previouslySelected.getDefaultPolygonStyle().setStrokeWidth(2);
        }
        GeoJsonLayer layer = polygonsDrawn.get(id);
        if (layer != null) {
            layer.getDefaultPolygonStyle().setStrokeColor(getStrokeColor(true));
            layer.getDefaultPolygonStyle().setFillColor(getFillColor(true));
            layer.getDefaultPolygonStyle().setStrokeWidth(3);
        }
        agencyPager.setCurrentItem(pagerAdapter.getItemPosition(id));
        previouslySelectedAgencyPolygon = id;
    }

    private void drawPolygon(String agencyId, JSONObject json, boolean isSelected) {
        // Built with the managers current at draw time, which drawAgencyLayers replaces on each
        // clear.
        GeoJsonLayer layer = new GeoJsonLayer(googleMap, json, markerManager, polygonManager, polylineManager, groundOverlayManager);
        GeoJsonPolygonStyle style = layer.getDefaultPolygonStyle();
        if (isSelected) {
            style.setStrokeColor(getStrokeColor(true));
            style.setFillColor(getFillColor(true));
            style.setStrokeWidth(3);
            // A selected polygon becomes the one to restore on the next selection. The adapter is
            // re-attached before the pager jumps to its card.
            previouslySelectedAgencyPolygon = agencyId;
            agencyPager.setAdapter(pagerAdapter);
            agencyPager.setCurrentItem(pagerAdapter.getItemPosition(agencyId));
        } else {
            style.setStrokeColor(getStrokeColor(false));
            style.setFillColor(getFillColor(false));
            style.setStrokeWidth(2);
        }
        layer.setOnFeatureClickListener(new Layer.OnFeatureClickListener() {
            @Override
            public void onFeatureClick(Feature feature) {
                // The click handler reads the feature's agencyId property, not this method's
                // agencyId argument.
                PolygonClicked(feature.getProperty("agencyId"));
            }
        });
        layer.addLayerToMap();
        // Stored under the agency id so PolygonClicked and the page callback can find it.
        polygonsDrawn.put(agencyId, layer);
    }

    /**
     * Selected fill is always the red 700 mask. Unselected fill follows isViewAsMap, which also
     * picks the normal or hybrid map type in initMapIfNeeded: grey on the normal map, red 500 on
     * hybrid.
     */
    private int getFillColor(boolean isSelected) {
        if (isSelected) return getResources().getColor(R.color.PulsePoint_Red_700_Mask);
        if (PulsepointApp.LocalSettings.isViewAsMap())
            return getResources().getColor(R.color.PulsePoint_Grey_700_Mask);
        return getResources().getColor(R.color.PulsePoint_Red_500_Mask);
    }

    /**
     * Stroke colours follow the same rule as the fills: red 700 when selected, otherwise grey 900
     * on the normal map and red 900 on hybrid.
     */
    private int getStrokeColor(boolean isSelected) {
        if (isSelected) return getResources().getColor(R.color.PulsePoint_Red_700);
        if (PulsepointApp.LocalSettings.isViewAsMap())
            return getResources().getColor(R.color.PulsePoint_Grey_900);
        return getResources().getColor(R.color.PulsePoint_Red_900);
    }


    private void drawAgencyBoundary(ShapeAgency agency, boolean isSelected) {
        LatLngBounds bounds = agency.getBoundaryBox();
        LatLng center = bounds.getCenter();
        // The radius is the distance from the box centre to its northeast corner, so the circle
        // encloses the whole box. For example, a box 0.2° tall and 0.2° wide at the equator gives
        // about 15.7 km.
        double radius = SphericalUtil.computeDistanceBetween(center, bounds.northeast);
        Circle circle = googleMap.addCircle(new CircleOptions().center(center).radius(radius)
                .strokeWidth(2)
                .clickable(true)
                .strokeColor(getStrokeColor(false))
                .fillColor(getFillColor(false)));
        // The tag lets the circle click listener find the agency id.
        circle.setTag(agency.getId());
        if (isSelected) {
            circle.setStrokeColor(getStrokeColor(true));
            circle.setFillColor(getFillColor(true));
            circle.setStrokeWidth(3);
            previouslySelectedAgencyBoundary = agency.getId();
            agencyPager.setAdapter(pagerAdapter);
            agencyPager.setCurrentItem(pagerAdapter.getItemPosition(agency.getId()));
        }
        circlesDrawn.put(agency.getId(), circle);

    }


    /**
     * Returns true when the two boxes overlap: either corner of inner lies in outer, or the strict
     * comparisons show that both the latitude ranges and the longitude ranges intersect. Example:
     * outer lat 10–20, lng 30–40 and inner lat 15–25, lng 35–45 give 25>10, 45>30, 15<20, 35<40,
     * so the result is true.
     */
    private boolean within(LatLngBounds outer, LatLngBounds inner) {
        if (outer.contains(inner.southwest) || outer.contains(inner.northeast)) {
            return true;
        }
        if ((inner.northeast.latitude > outer.southwest.latitude &&
                inner.northeast.longitude > outer.southwest.longitude &&
                inner.southwest.latitude < outer.northeast.latitude &&
                inner.southwest.longitude < outer.northeast.longitude)) {
            return true;
        }
        return false;
    }

    /**
     * Holds the card list, which grows only by appending agencies whose id is not already present;
     * nothing is ever removed.
     */
    private class AgencyPagerAdapter extends FragmentStateAdapter {

        private List<ShapeAgency> agencies = new ArrayList<>();

        public AgencyPagerAdapter(FragmentActivity fragActivity) {
            super(fragActivity);
        }

        public void updateItems(List<ShapeAgency> items) {
            // Compares each new id with every existing one, so duplicates within a single call are
            // also kept out.
            for (ShapeAgency newItem : items) {
                boolean found = false;
                for (ShapeAgency existingItem : agencies) {
                    if (newItem.getId().equals(existingItem.getId())) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    agencies.add(newItem);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public Fragment createFragment(int position) {
            ShapeAgency agency = agencies.get(position);
            // Null is returned only when the list holds a null entry.
            if (agency != null) {
                return AgencyCardFragment.newInstance(agency.getAgencyLogo(), agency.getAgencyName(), agency.getId());
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return agencies.size();
        }

        /**
         * Linear search by id that returns -1 when the agency has no card.
         */
        public int getItemPosition(String id) {
            for (int i = 0; i < agencies.size(); i++) {
                if (agencies.get(i).getId().equals(id)) {
                    return i;
                }
            }
            return -1;
        }

        public ShapeAgency getItem(int position) {
            // Null comes back only for an empty list; a position past the end still throws from
            // List.get.
            if (agencies.size() == 0) return null;
            return agencies.get(position);
        }
    }

    /**
     * Fits the camera to the bounds with 30 dp padding, then caps zoom at 11 so a bounds built
     * from a single point does not zoom to the maximum.
     */
    private void panCameraToFit(final LatLngBounds.Builder boundBuilder, final GoogleMap map) {
        try {
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), Util.dpToPx(this, 30)));
            if (map.getCameraPosition().zoom > 11) {
                map.moveCamera(CameraUpdateFactory.zoomTo(11));
            }
        } catch (IllegalStateException ise) {
            // The map has not been laid out yet; retry once layout completes
            if (mapView.getViewTreeObserver().isAlive()) {
                mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener is removed first so the retry runs only once.
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        map.moveCamera(CameraUpdateFactory.newLatLngBounds(boundBuilder.build(), Util.dpToPx(AgencyCoverageMapActivity.this, 30)));
                        if (map.getCameraPosition().zoom > 11) {
                            map.moveCamera(CameraUpdateFactory.zoomTo(11));
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MapView needs its host's lifecycle calls forwarded to it.
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies map settings and listeners, as described at initMapIfNeeded.
        initMapIfNeeded();
        mapView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

}
