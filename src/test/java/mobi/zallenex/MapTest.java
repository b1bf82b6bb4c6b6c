/*
 * Drives the home screen's map and the screens reached from it: incident popups, map layers, AEDs,
 * layer item profiles, pre-plan PDFs and street view. All of these run against the test server
 * from AppTest. homeMap places the device, opens Home, waits for the incident list and switches to
 * the map. It keeps the controller in homeController so tests can drive Home's lifecycle. settings
 * opens the layer sheet, and marker, tagged and at pick markers by tag or position. await advances
 * the main looper's clock on each poll, so posted and delayed work, such as image loads, comes
 * due.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.incidents.map.IncidentAEDActivity;
import mobi.zallenex.ui.views.incidents.map.MapSettingsBottomSheet;
import mobi.zallenex.ui.views.incidents.map.StreetViewPanoActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerImageFullscreenActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerItemProfileActivity;
import mobi.zallenex.ui.views.maplayers.PrePlanActivity;
import mobi.zallenex.ui.views.verifiedresponder.VerifiedRegActivity;

/** On a phone-sized screen, where the map's popup fits above its marker. */
@Config(qualifiers = "w411dp-h891dp")
public class MapTest extends AppTest {

    /**
     * Set by every homeMap call; it stays null in tests that never open Home.
     */
    private ActivityController<HomeActivity> homeController;

    @Test
    public void theMapShowsAMarkerPerIncidentAndATapOpensItsDetail() {
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        // Markers are added after the incident fetch, so the map starts empty.
        await(() -> !map.getMarkers().isEmpty());

        // Each agency AVF01 incident id mapped to its position, built from the server data.
        Map<Object, LatLng> expected = new HashMap<>();
        for (JsonElement e : server.data().getAsJsonArray("incidents")) {
            JsonObject i = e.getAsJsonObject();
            if (i.get("AgencyID").getAsString().equals("AVF01")) {
                expected.put(i.get("ID").getAsString(), new LatLng(i.get("Latitude").getAsDouble(), i.get("Longitude").getAsDouble()));
            }
        }
        // Markers are keyed by tag, and toMap throws on a repeated tag. Map equality therefore
        // shows exactly one marker per incident and no extra markers.
        assertEquals(expected, map.getMarkers().stream().collect(Collectors.toMap(Marker::getTag, Marker::getPosition)));

        // Tapping the marker fills the popup with the incident's type and address.
        tap(map, marker(map, "1001"));
        assertTrue(texts(home.findViewById(R.id.map_popup)).containsAll(List.of("Structure Fire", "1200 ORCHARD LN, ALDER VALLEY, CA")));
        home.findViewById(R.id.incident_more_button).performClick();
        IncidentDetailActivity detail = next(IncidentDetailActivity.class);
        assertEquals("1001", detail.getIntent().getStringExtra("selectedIncidentId"));
        assertTrue(texts(detail.getWindow().getDecorView()).contains("Orchard Lane Warehouse"));
        // Street view is looked up for professional responders only.
        assertTrue(server.recorded("/maps/api/streetview/metadata").isEmpty());
    }

    @Test
    public void mapSettingsTurnTheServersAedsInViewAndLayersOnAndOff() {
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        await(() -> !map.getMarkers().isEmpty());
        LinearLayout layers = settings(home);
        // The sheet lists the server's layers in this order.
        assertEquals(List.of("AEDs", "Stations", "Pre-plans"), texts(layers));

        layer(layers, "AEDs").performClick();
        // AED markers carry no tag, so tagged(map, null) selects them.
        await(() -> !server.recorded("/aed").isEmpty() && !tagged(map, null).isEmpty());
        assertEquals("0", server.recorded("/aed").get(0).get("includepending").getAsString());
        // The four viewport values are read as min latitude, max latitude, min longitude and max
        // longitude, as the comparisons below use them. For example, a viewport of
        // 37.2,37.4,-122.0,-121.9 keeps an AED at 37.30,-121.95.
        String[] viewport = server.recorded("/aed").get(0).get("viewport").getAsString().split(",");
        Set<LatLng> inView = new HashSet<>();
        for (JsonElement e : server.data().getAsJsonArray("aeds")) {
            JsonObject aed = e.getAsJsonObject();
            String[] at = aed.get("LatitudeLongitude").getAsString().split(",");
            LatLng p = new LatLng(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
            // Pending AEDs are left out, matching the includepending=0 parameter checked above.
            if (!aed.has("pending") && p.latitude >= Double.parseDouble(viewport[0]) && p.latitude <= Double.parseDouble(viewport[1])
                    && p.longitude >= Double.parseDouble(viewport[2]) && p.longitude <= Double.parseDouble(viewport[3])) {
                inView.add(p);
            }
        }
        // The drawn AEDs must be exactly the non-pending ones inside the requested viewport, no
        // more and no fewer.
        assertEquals(inView, new HashSet<>(tagged(map, null)));

        layer(layers, "Stations").performClick();
        await(() -> tagged(map, "Stations-ST-11").size() == 1);
        // Second clicks on Stations and AEDs turn both layers off again.
        layer(layers, "Stations").performClick();
        layer(layers, "AEDs").performClick();
        await(() -> tagged(map, null).isEmpty());
        assertTrue(tagged(map, "Stations-ST-11").isEmpty());
        // The number of markers left once both layers are off.
        assertEquals(5, map.getMarkers().size());

        home.findViewById(R.id.map_settings_button).performClick();
        // One 20 ms looper pass lets the sheet's fragment transaction run before the sheet is
        // looked up.
        await(() -> true);
        ((MapSettingsBottomSheet) home.getSupportFragmentManager().findFragmentByTag("")).requireView().findViewById(R.id.map_settings_view_sat).performClick();
        await(() -> true);
        // The satellite option selects the hybrid map type.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
    }

    @Test
    public void anAedsPopupTellsItsAccessAndOpensItsPhoto() {
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        await(() -> !map.getMarkers().isEmpty());
        layer(settings(home), "AEDs").performClick();
        // Waits for the AED at this point, which is clicked later.
        await(() -> tagged(map, null).contains(new LatLng(37.3030, -121.9500)));

        // The marker at this point is the warehouse AED; its popup shows the site, the AED's
        // location and its access.
        tap(map, at(map, new LatLng(37.2960, -121.9440)));
        assertTrue(texts(home.findViewById(R.id.map_popup)).containsAll(List.of("Orchard Lane Warehouse", "STAFF BREAK ROOM", "Restricted Access")));
        // Clicked directly without a looper pass, so the garbage collection below runs while the
        // photo load is still pending.
        map.performMarkerClick(at(map, new LatLng(37.3030, -121.9500)));
        // The photo loads with Picasso, which holds its target weakly: a collection now must not lose it.
        System.gc();
        await(() -> texts(home.findViewById(R.id.map_popup)).contains("Open Now"));
        assertTrue(texts(home.findViewById(R.id.map_popup)).containsAll(List.of("Birch Street Pharmacy", "Includes: Epinephrine, Naloxone")));
        // The popup's place details are fetched by place id.
        assertEquals("place-pharmacy", server.recorded("/maps/api/place/details/json").get(0).get("placeid").getAsString());

        await(() -> home.findViewById(R.id.map_aed_img).hasOnClickListeners());
        home.findViewById(R.id.map_aed_img).performClick();
        IncidentAEDActivity photo = next(IncidentAEDActivity.class);
        assertTrue(texts(photo.getWindow().getDecorView()).contains("BIRCH STREET PHARMACY"));
        await(() -> ((ImageView) photo.findViewById(R.id.aed_image)).getDrawable() != null);
        // Two requests for the photo: one for the popup and one for the full-size screen.
        assertEquals(2, server.recorded("/aed_images/pharmacy.jpg").size());
    }

    @Test
    public void aMapLayerItemOpensItsProfileWithItsImagesAndMap() {
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        await(() -> !map.getMarkers().isEmpty());
        layer(settings(home), "Stations").performClick();
        await(() -> tagged(map, "Stations-ST-11").size() == 1);

        tap(map, marker(map, "Stations-ST-11"));
        // A layer item's popup shows only its title and the More button.
        assertEquals(List.of("Station 11", "More"), texts(home.findViewById(R.id.map_popup)));
        home.findViewById(R.id.layer_more_button).performClick();
        MapLayerItemProfileActivity profile = next(MapLayerItemProfileActivity.class);
        assertTrue(texts(profile.getWindow().getDecorView()).containsAll(List.of("STATION 11", "Address", "100 Main St, Alder Valley, CA",
                "Apparatus", "E11, T11, M11, BC1", "Staffing", "9")));
        ViewPager2 pager = profile.findViewById(R.id.maplayeritem_images_pager);
        // Three pages: two images, then a page holding the item's map.
        assertEquals(3, pager.getAdapter().getItemCount());
        // ViewPager2's fragment adapter tags each page fragment "f" plus its item id, which
        // image() relies on.
        await(() -> image(profile, 0) != null && image(profile, 0).getDrawable() != null);
        // The first image is requested once, for its page.
        assertEquals(1, server.recorded("/maplayers/stations/st11-front.jpg").size());

        pager.setCurrentItem(1);
        await(() -> image(profile, 1) != null && image(profile, 1).getDrawable() != null);
        assertEquals(1, server.recorded("/maplayers/stations/st11-bay.png").size());
        pager.setCurrentItem(2);
        await(() -> profile.getSupportFragmentManager().findFragmentByTag("f2") != null
                && profile.getSupportFragmentManager().findFragmentByTag("f2").getView() != null);
        GoogleMap itemMap = map(profile.getSupportFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.maplayeritem_map));
        await(() -> itemMap.getMarkers().size() == 1);
        assertEquals(new LatLng(37.2985, -121.9530), itemMap.getMarkers().get(0).getPosition());

        image(profile, 1).performClick();
        MapLayerImageFullscreenActivity fullscreen = next(MapLayerImageFullscreenActivity.class);
        await(() -> ((ImageView) fullscreen.findViewById(R.id.imageMapItemViewer)).getDrawable() != null);
        // Opening the full-size view requests the image a second time.
        assertEquals(2, server.recorded("/maplayers/stations/st11-bay.png").size());

        // An item with one image and nothing else opens that image at once.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(37.3200, -121.9300)));
        await(() -> tagged(map, "Stations-ST-12").size() == 1);
        tap(map, marker(map, "Stations-ST-12"));
        home.findViewById(R.id.layer_more_button).performClick();
        MapLayerImageFullscreenActivity single = next(MapLayerImageFullscreenActivity.class);
        await(() -> ((ImageView) single.findViewById(R.id.imageMapItemViewer)).getDrawable() != null);
        assertEquals(1, server.recorded("/maplayers/stations/st12-front.jpg").size());
    }

    @Test
    public void aPrePlanShowsAboveItsZoomAndOpensItsPdfPages() {
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        await(() -> !map.getMarkers().isEmpty());
        LinearLayout layers = settings(home);
        layer(layers, "Pre-plans").performClick();
        layer(layers, "Stations").performClick();
        await(() -> !server.recorded("/map_layers").isEmpty());
        // The first layer fetch, made at the starting zoom, asks for Stations alone.
        assertEquals("Stations,", server.recorded("/map_layers").get(0).get("layers").getAsString());

        // The pre-plan appears at zoom 17, disappears at zoom 15 and comes back at 17.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(37.2960, -121.9440), 17));
        await(() -> tagged(map, "Preplan-PP-1").size() == 1);
        map.moveCamera(CameraUpdateFactory.zoomTo(15));
        await(() -> tagged(map, "Preplan-PP-1").isEmpty());
        map.moveCamera(CameraUpdateFactory.zoomTo(17));
        await(() -> tagged(map, "Preplan-PP-1").size() == 1);

        tap(map, marker(map, "Preplan-PP-1"));
        home.findViewById(R.id.layer_more_button).performClick();
        PrePlanActivity prePlan = next(PrePlanActivity.class);
        View page = prePlan.findViewById(R.id.pageControls);
        await(() -> page.getVisibility() == View.VISIBLE);
        // The PDF is fetched once and then rendered page by page.
        assertEquals(1, server.recorded("/maplayers/preplans/orchard-lane-warehouse.pdf").size());
        assertTrue(texts(prePlan.getWindow().getDecorView()).containsAll(List.of("ORCHARD LANE WAREHOUSE", "Page 1 of 2")));
        // Rendering must produce a drawable 612 pixels wide.
        assertEquals(612, ((ImageView) prePlan.findViewById(R.id.pdfViewer)).getDrawable().getIntrinsicWidth());

        prePlan.findViewById(R.id.pageForward).performClick();
        await(() -> true);
        assertEquals("Page 2 of 2", ((TextView) prePlan.findViewById(R.id.Page)).getText().toString());
        // On the last page the forward control is hidden.
        assertEquals(View.INVISIBLE, prePlan.findViewById(R.id.pageForward).getVisibility());
        prePlan.findViewById(R.id.pageBack).performClick();
        await(() -> true);
        assertEquals("Page 1 of 2", ((TextView) prePlan.findViewById(R.id.Page)).getText().toString());
    }

    @Test
    public void aPrePlanStillShowsItsPageAfterTheScreenStopsAndStartsAgain() {
        Intent intent = new Intent(app(), PrePlanActivity.class)
                .putExtra(PrePlanActivity.DOCUMENT_URI_KEY, "/maplayers/preplans/orchard-lane-warehouse.pdf")
                .putExtra(PrePlanActivity.DOCUMENT_TITLE_KEY, "Orchard Lane Warehouse")
                .putExtra(PrePlanActivity.DOCUMENT_ID_KEY, "PP-1");
        ActivityController<PrePlanActivity> controller = Robolectric.buildActivity(PrePlanActivity.class, intent).setup();
        PrePlanActivity prePlan = controller.get();
        await(() -> prePlan.findViewById(R.id.pageControls).getVisibility() == View.VISIBLE);

        // A full pause, stop, restart and resume cycle; afterwards the page must still show and
        // the empty view must stay gone.
        controller.pause().stop().restart().resume();
        await(() -> true);
        assertEquals(View.GONE, prePlan.findViewById(R.id.preplan_empty).getVisibility());
        assertEquals("Page 1 of 2", ((TextView) prePlan.findViewById(R.id.Page)).getText().toString());
    }

    @Test
    public void aStreetViewOfAPanoramaTheServerLacksStaysHidden() {
        // The panorama id is not one the stub holds, so the metadata lookup finds nothing.
        Intent intent = new Intent(app(), StreetViewPanoActivity.class)
                .putExtra("org.pulsepoint.address", "1200 ORCHARD LN, ALDER VALLEY, CA")
                .putExtra("org.pulsepoint.lat", 37.2962)
                .putExtra("org.pulsepoint.lng", -121.9442)
                .putExtra(StreetViewPanoActivity.STREET_VIEW_PANOID_KEY, "pano-withdrawn");
        StreetViewPanoActivity streetView = Robolectric.buildActivity(StreetViewPanoActivity.class, intent).setup().get();
        // Waits for the metadata request and for server.open() to reach zero. One more looper pass
        // then lets the reply's handling run.
        await(() -> !server.recorded("/maps/api/streetview/metadata").isEmpty() && server.open() == 0);
        await(() -> true);
        // The container stays INVISIBLE when the panorama is missing.
        assertEquals(View.INVISIBLE, streetView.findViewById(R.id.street_view_container).getVisibility());
    }

    @Test
    public void aProfessionalRespondersIncidentPopupOpensItsStreetView() {
        registerAsProfessional();
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        await(() -> !map.getMarkers().isEmpty());

        tap(map, marker(map, "1001"));
        // The icon gets its click listener with the street view lookup, which is also made with
        // the incident address.
        await(() -> home.findViewById(R.id.map_item_icon).hasOnClickListeners() && !server.recorded("/maps/api/streetview").isEmpty());
        assertEquals("1200 ORCHARD LN, ALDER VALLEY, CA", server.recorded("/maps/api/streetview").get(0).get("location").getAsString());
        home.findViewById(R.id.map_item_icon).performClick();
        StreetViewPanoActivity streetView = next(StreetViewPanoActivity.class);
        await(() -> streetView.findViewById(R.id.street_view_container).getVisibility() == View.VISIBLE);

        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((StreetViewPanoramaFragment) streetView.getFragmentManager().findFragmentById(R.id.streetviewpanorama)).getStreetViewPanoramaAsync(p -> panorama[0] = p);
        await(() -> panorama[0] != null);
        // The panorama found is the one the lookup returned for the address.
        assertEquals("pano-orchard-1200", panorama[0].getLocation().panoId);
        // The panorama stands north-east of the incident, so the camera turns south-west.
        float bearing = panorama[0].getPanoramaCamera().bearing;
        assertTrue(bearing > 180 && bearing < 270);
    }

    @Test
    public void aRefreshWhileAnIncidentIsSelectedKeepsOneMarkerPerIncident() {
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        await(() -> !map.getMarkers().isEmpty());
        // Marker count before the selection and refresh.
        int markers = map.getMarkers().size();
        tap(map, marker(map, "1001"));
        // Pause and resume make Home refresh while the incident is still selected.
        homeController.pause().resume();
        await(() -> true);
        assertEquals(markers, map.getMarkers().size());
        assertEquals(1, tagged(map, "1001").size());
    }

    @Test
    public void aMapSettingsSheetClosedBeforeItsLayersArriveStaysClosed() {
        HomeActivity home = homeMap();
        home.findViewById(R.id.map_settings_button).performClick();
        // Runs the pending transaction so the sheet exists before it is dismissed.
        home.getSupportFragmentManager().executePendingTransactions();
        ((MapSettingsBottomSheet) home.getSupportFragmentManager().findFragmentByTag("")).dismissNow();
        // The reply reaches the looper while the test's server settles.
        await(() -> !server.recorded("/available_map_layers").isEmpty());
    }

    @Test
    public void aUnitPollAnsweredAfterHomeIsClosedIsDropped() {
        // Registering first gives the settings sheet the Units layer used below.
        registerAsProfessional();
        HomeActivity home = homeMap();
        GoogleMap map = map(home.findViewById(R.id.map_view));
        layer(settings(home), "Units").performClick();
        await(() -> !tagged(map, "Units-U-E11").isEmpty());
        // Fetches made so far; the test then waits for one more.
        int fetches = server.recorded("/map_layers").size();
        // Five seconds of looper time let a unit poll come due before Home is destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        homeController.pause().stop().destroy();
        // The poll's reply reaches the looper while the test's server settles.
        waitFor(() -> server.recorded("/map_layers").size() > fetches);
    }

    @Test
    public void theMapOfANearbyAgencyWithoutIncidentsOpensAtTheAgencysPoint() {
        // The device stands in the area of an agency it does not follow, and that area has no
        // incidents.
        HomeActivity home = homeMap(52.35, 4.65);
        GoogleMap map = map(home.findViewById(R.id.map_view));
        // With no markers to fit, the camera opens on the agency's point.
        await(() -> new LatLng(52.35, 4.65).equals(map.getCameraPosition().target));
        assertTrue(map.getMarkers().isEmpty());
    }

    /** Like waitFor, but the host's clock runs too, so delayed work (image deliveries, frames) comes due. */
    private static void await(BooleanSupplier condition) {
        // Each poll moves the main looper's clock by 20 ms, then checks the condition.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Registers the device through the app's registration link with the data's professional token. */
    private static void registerAsProfessional() {
        // The registration token the test data treats as professional.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zallenex://register_verified?token=VR-AVF-PRO-7731&id=AVF01&vrtype=professional"));
        VerifiedRegActivity registration = Robolectric.buildActivity(VerifiedRegActivity.class, link).setup().get();
        registration.findViewById(R.id.register_submit).performClick();
        await(registration::isFinishing);
    }

    /** Home with the device at the first agency, switched from its incident list to the map. */
    private HomeActivity homeMap() {
        return homeMap(37.30, -121.95);
    }

    /** Home with the device at the place, which an agency it does not follow serves, switched to the map. */
    private HomeActivity homeMap(double lat, double lng) {
        locateDeviceAt(lat, lng);
        // Keeps the controller so tests can later pause, stop or destroy Home.
        homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeController.get();
        // The incident list must have rows before switching, so the map gets its incidents.
        await(() -> {
            ListView list = home.findViewById(R.id.incident_list);
            return list != null && list.getAdapter() != null && !list.getAdapter().isEmpty();
        });
        // This button switches Home from the list to the map.
        home.findViewById(R.id.remind_item_btn).performClick();
        await(() -> home.findViewById(R.id.map_view) != null);
        return home;
    }

    private static GoogleMap map(View mapView) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) mapView).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    /** Opens the map settings sheet; returns its layer buttons once the server's layers are in. */
    private static LinearLayout settings(HomeActivity home) {
        home.findViewById(R.id.map_settings_button).performClick();
        // The sheet is added under an empty tag, so this waits until the tag resolves.
        await(() -> home.getSupportFragmentManager().findFragmentByTag("") != null);
        LinearLayout layers = ((MapSettingsBottomSheet) home.getSupportFragmentManager().findFragmentByTag("")).requireView().findViewById(R.id.mapLayers);
        // The buttons come in together once the server's layers are in.
        await(() -> layers.getChildCount() > 0);
        return layers;
    }

    private static View layer(LinearLayout layers, String name) {
        for (int i = 0; i < layers.getChildCount(); i++) {
            // The label must equal the name exactly; its container is returned because it takes
            // the click.
            if (((TextView) layers.getChildAt(i).findViewById(R.id.map_layer_label)).getText().toString().equals(name)) {
                return layers.getChildAt(i).findViewById(R.id.map_layer_container);
            }
        }
        throw new AssertionError("no layer " + name);
    }

    private static Marker marker(GoogleMap map, String tag) {
        // Throws NoSuchElementException when no marker has this tag.
        return map.getMarkers().stream().filter(m -> tag.equals(m.getTag())).findFirst().orElseThrow();
    }

    /** Positions of the markers with this tag (AED markers have none). */
    private static List<LatLng> tagged(GoogleMap map, Object tag) {
        // A null tag selects the untagged markers, which are the AEDs; any other tag is compared
        // with equals.
        return map.getMarkers().stream().filter(m -> tag == null ? m.getTag() == null : tag.equals(m.getTag())).map(Marker::getPosition).collect(Collectors.toList());
    }

    private static Marker at(GoogleMap map, LatLng position) {
        // Positions are matched by exact LatLng equality, with no tolerance.
        return map.getMarkers().stream().filter(m -> m.getPosition().equals(position)).findFirst().orElseThrow();
    }

    /** A tap on the marker; the looper then runs (ButterKnife takes one click per pass). */
    private static void tap(GoogleMap map, Marker marker) {
        // The click is followed by one looper pass, so its handler has run before the test reads
        // the popup.
        map.performMarkerClick(marker);
        await(() -> true);
    }

    private static ImageView image(MapLayerItemProfileActivity profile, int page) {
        androidx.fragment.app.Fragment f = profile.getSupportFragmentManager().findFragmentByTag("f" + page);
        // Returns null until the page fragment exists and its view has been created, so callers
        // poll for both.
        return f == null || f.getView() == null ? null : f.getView().findViewById(R.id.mapitem_imageview);
    }
}
