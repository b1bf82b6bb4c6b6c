/*
 * Drives the incident detail screen, and the screens it opens, through Robolectric against the
 * test server from AppTest. Each check compares what is shown with the server's incident data, or
 * with the requests the app sent, which server.recorded returns as JSON objects. Most tests open
 * the screen with open(), which builds the intent from an entry of server.data(). Helpers then
 * read visible text, personnel rows, status choices and map markers. Tests that act as a
 * professional responder must call registerAsProfessional before opening any incident, and every
 * view filled from a server reply is read only after waitFor.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.services.GcmIntentService;
import mobi.zallenex.ui.views.agencies.AgencyUnitStatusActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentMapActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentPostAttachmentActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentStreetViewPanoActivity;
import mobi.zallenex.ui.views.verifiedresponder.VerifiedRegActivity;

public class IncidentDetailTest extends AppTest {

    /**
     * Runs before every test so that no test inherits followed agencies, a location agency, or
     * server settings left by an earlier one.
     */
    @Before
    public void freshSettings() {
        // The tests of a class share the app's statics; a fresh process would start without the
        // settings an earlier test registered.
        ServerSettingsManager.resetSettings();
        PulsepointApp.resetMyAgencies();
        PulsepointApp.setCurrentLocationAgency(null);
    }

    @Test
    public void anIncidentShowsItsTypeAddressTimeAndUnitsAndAPostImageOpensThePagerAtThatImage() {
        // Seconds are dropped so the stored time matches the minute-precision text the screen
        // shows; Instant.toString writes ISO-8601 with a trailing Z.
        Instant received = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        // This edits the live JSON the server answers with, so it must happen before open()
        // triggers the detail fetch.
        incident("1001").addProperty("CallReceivedDateTime", received.toString());
        IncidentDetailActivity detail = open("1001");
        // shown() returns null until the view is both visible and non-empty, so this waits for the
        // unit rows to be filled.
        waitFor(() -> shown(detail, R.id.transport_time) != null);

        assertEquals("Structure Fire", shown(detail, R.id.call_type_description));
        assertEquals("1200 ORCHARD LN, ALDER VALLEY, CA", shown(detail, R.id.address));
        // The formatter uses the JVM's default zone, like a device clock; for example, a received
        // minute of 14:05 local gives "Today 2:05 PM".
        assertEquals("Today " + new SimpleDateFormat("h:mm a", Locale.US).format(Date.from(received)), shown(detail, R.id.call_received));
        // Each status row holds the units in that state, comma-joined, and a transporting unit
        // carries its destination in parentheses.
        assertEquals("BC1", shown(detail, R.id.enroute_time));
        assertEquals("E11, T11", shown(detail, R.id.onscene_time));
        assertEquals("M11 (Alder Valley General)", shown(detail, R.id.transport_time));

        RecyclerView images = detail.findViewById(R.id.incident_post_attachments);
        // Clicking the second thumbnail (index 1) must open the pager positioned on that same
        // image.
        images.getChildAt(1).performClick();
        IncidentPostAttachmentActivity pager = next(IncidentPostAttachmentActivity.class);
        ViewPager2 pages = pager.findViewById(R.id.incident_post_attachment_pager);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertEquals(1, pages.getCurrentItem());
        // Only the current page's large image is requested at first; the other page's image is
        // requested once the pager moves to it.
        waitFor(() -> largeImageLoaded("1001-street.jpg"));
        assertFalse(largeImageLoaded("1001-roof.jpg"));
        pages.setCurrentItem(0);
        waitFor(() -> largeImageLoaded("1001-roof.jpg"));
    }

    @Test
    public void theNarrativeListsItsOldestEntryFirstUntilTheOrderIsFlipped() {
        IncidentDetailActivity detail = open("1001");
        ViewGroup narrative = detail.findViewById(R.id.incident_timeline);
        // Entries arrive asynchronously, so this waits for both rows before reading their order.
        waitFor(() -> narrative.getChildCount() == 2);
        String older = "Smoke showing from the roof of a one-story warehouse.";
        assertEquals(older, ((TextView) narrative.getChildAt(0).findViewById(R.id.incident_narrative_text)).getText().toString());
        // The sort toggle reverses the list, so the older entry moves from index 0 to index 1.
        detail.findViewById(R.id.narrative_sort_mode).performClick();
        assertEquals(older, ((TextView) narrative.getChildAt(1).findViewById(R.id.incident_narrative_text)).getText().toString());
    }

    @Test
    public void theUnitButtonOfAnIncidentOfTheNearbyAgencyOpensItsLegend() {
        // Places the device inside the agency's area, so Home lists its incidents without the
        // agency being followed.
        locateDeviceAt(37.30, -121.95);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The list can hold rows that are not Incident objects, which is why the loop below checks
        // instanceof before comparing ids.
        waitFor(() -> home.findViewById(R.id.incident_list) != null && ((ListView) home.findViewById(R.id.incident_list)).getCount() > 1);
        ListView list = home.findViewById(R.id.incident_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Incident && "1001".equals(((Incident) list.getAdapter().getItem(i)).getIncidentId())) {
                // A fresh row view from getView is passed with position and id both set to i, as a
                // real tap would pass them.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        IncidentDetailActivity detail = next(IncidentDetailActivity.class);
        View unitsInfo = detail.findViewById(R.id.units_info);
        waitFor(() -> unitsInfo.getVisibility() == View.VISIBLE);
        unitsInfo.performClick();
        AgencyUnitStatusActivity legend = next(AgencyUnitStatusActivity.class);
        waitFor(() -> texts(legend.getWindow().getDecorView()).contains("Battalion chief"));
    }

    @Test
    public void aProfessionalResponderSetsRespondingWhichTheServerKeepsUntilCleared() {
        // Registration must come first; otherwise the status panel is read for an unregistered
        // device.
        registerAsProfessional();
        IncidentDetailActivity detail = open("1001");
        waitFor(() -> "Dispatched".equals(shown(detail, R.id.incident_response_status_label)));

        List<String> choices = chooseStatus(detail, "Responding");
        // A device with no status of its own gets three choices; once a status is set, "Clear My
        // Status" is added as a fourth.
        assertEquals(List.of("Responding", "On Scene", "Unavailable"), choices);
        waitFor(() -> server.recorded("/personnel").size() == 1);
        JsonObject posted = server.recorded("/personnel").get(0);
        assertEquals("AVF24-001001", posted.get("incidentNumber").getAsString());
        assertEquals("AVF01", posted.get("agencyID").getAsString());
        // "Responding" is posted as status id 1, and clearing later posts -1.
        assertEquals(1, posted.get("agencyPersonnelStatusID").getAsInt());

        // Reopening reads the status back from the server, which shows that the choice was stored
        // there and not only on screen.
        IncidentDetailActivity reloaded = open("1001");
        waitFor(() -> "Responding".equals(shown(reloaded, R.id.incident_response_status_label)));
        // personnel() flattens each group's label followed by its names; the device's own entry
        // carries the "(You)" suffix.
        assertTrue(personnel(reloaded).containsAll(List.of("Responding", "Jordan Reyes (You)", "On Scene", "Sam Okafor")));

        assertEquals(List.of("Responding", "On Scene", "Unavailable", "Clear My Status"), chooseStatus(reloaded, "Clear My Status"));
        waitFor(() -> server.recorded("/personnel").size() == 2);
        assertEquals(-1, server.recorded("/personnel").get(1).get("agencyPersonnelStatusID").getAsInt());
        IncidentDetailActivity cleared = open("1001");
        waitFor(() -> "Dispatched".equals(shown(cleared, R.id.incident_response_status_label)));
        // After clearing, only the other responder's group remains.
        assertEquals(List.of("On Scene", "Sam Okafor"), personnel(cleared));
    }

    @Test
    public void theUnitButtonShowsTheAgencysLegendFromTheServer() {
        IncidentDetailActivity detail = open("1001");
        View unitsInfo = detail.findViewById(R.id.units_info);
        waitFor(() -> unitsInfo.getVisibility() == View.VISIBLE);
        unitsInfo.performClick();

        AgencyUnitStatusActivity legend = next(AgencyUnitStatusActivity.class);
        waitFor(() -> texts(legend.getWindow().getDecorView()).contains("Battalion chief"));
        // The legend reads as the agency name, two column headers, then code and description
        // pairs, in the server's order.
        assertEquals(List.of("ALDER VALLEY FD", "Unit", "Description", "E", "Engine", "T", "Ladder truck",
                "M", "Medic unit (paramedic ambulance)", "BC", "Battalion chief"), texts(legend.getWindow().getDecorView()));
        TextView linked = (TextView) ((LinearLayout) legend.findViewById(R.id.agency_unit_legend_item_container)).getChildAt(4).findViewById(R.id.unit_description_label);
        // The description in that row is linked; tapping it must start a VIEW intent for the
        // agency's URL.
        linked.performClick();
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://aldervalleyfire.example/command"), browser.getData());
    }

    @Test
    public void theMapOfAnIncidentOpensOnItsPosition() {
        IncidentDetailActivity detail = open("1003");
        waitFor(() -> shown(detail, R.id.address) != null);
        // For a device that is not registered as a professional, tapping the map opens the plain
        // incident map.
        detail.findViewById(R.id.incident_detail_map_container).performClick();

        IncidentMapActivity map = next(IncidentMapActivity.class);
        GoogleMap googleMap = map(map);
        // The camera is centred on the incident's coordinates, and its single marker sits at the
        // same point.
        assertEquals(new LatLng(37.3050, -121.9600), googleMap.getCameraPosition().target);
        assertEquals(1, googleMap.getMarkers().size());
        assertEquals(new LatLng(37.3050, -121.9600), googleMap.getMarkers().get(0).getPosition());
        assertEquals(List.of("MAIN ST & CEDAR AVE, ALDER VALLEY, CA"), texts(map.findViewById(R.id.header_title)));
    }

    @Test
    public void aProfessionalResponderSeesTheStreetViewAndTheIncidentsUnitsOnItsMap() {
        // Puts a panorama near the incident, so the street view lookup has one to find.
        StreetViewPanorama.addPanorama("pano-orchard-1200", new LatLng(37.2963, -121.9441));
        registerAsProfessional();
        IncidentDetailActivity detail = open("1001");
        View thumbnail = detail.findViewById(R.id.streetViewThumbnail);
        // The thumbnail's image request passes the incident address as its location parameter,
        // which the next line checks.
        waitFor(() -> thumbnail.getVisibility() == View.VISIBLE && !server.recorded("/maps/api/streetview").isEmpty());
        assertEquals("1200 ORCHARD LN, ALDER VALLEY, CA", server.recorded("/maps/api/streetview").get(0).get("location").getAsString());
        // For a professional with a panorama available, the same map tap opens the street view
        // screen instead.
        detail.findViewById(R.id.incident_detail_map_container).performClick();

        IncidentStreetViewPanoActivity streetView = next(IncidentStreetViewPanoActivity.class);
        waitFor(() -> streetView.findViewById(R.id.street_view_container).getVisibility() == View.VISIBLE);
        GoogleMap googleMap = map(streetView);
        streetView.findViewById(R.id.map_settings_button).performClick();
        // The map settings sheet is added as a fragment, so this waits until the fragment manager
        // holds one.
        waitFor(() -> !streetView.getSupportFragmentManager().getFragments().isEmpty());
        View sheet = streetView.getSupportFragmentManager().getFragments().get(0).getView();
        // label() returns the text view; its parent row is the part that takes the click.
        waitFor(() -> label(sheet, "Units") != null);
        ((View) label(sheet, "Units").getParent()).performClick();

        // Three markers are expected; the unit tags E11 and BC1 are checked below.
        waitFor(() -> googleMap.getMarkers().size() == 3);
        // The unit layer request carries the incident id, which ties the units to this incident.
        assertEquals("1001", server.recorded("/map_layers").get(0).get("incidentid").getAsString());
        List<String> tags = new ArrayList<>();
        for (Marker marker : googleMap.getMarkers()) {
            tags.add(String.valueOf(marker.getTag()));
        }
        assertTrue(tags.containsAll(List.of("Units-U-E11", "Units-U-BC1")));
        assertEquals(1, googleMap.getPolylines().size());
        // One route line, drawn between the two points from the server data.
        assertEquals(List.of(new LatLng(37.2962, -121.9442), new LatLng(37.2990, -121.9500)), googleMap.getPolylines().get(0).getPoints());
    }

    @Test
    public void aHistoryEntryOpensTheEarlierIncidentAtItsServerPosition() {
        IncidentDetailActivity detail = open("1001");
        LinearLayout history = detail.findViewById(R.id.incident_history);
        // The history list is filled from the server, so this waits for its single entry.
        waitFor(() -> history.getChildCount() == 1);
        assertEquals("Fire Alarm", ((TextView) history.getChildAt(0).findViewById(R.id.incident_history_text)).getText().toString());
        history.getChildAt(0).performClick();

        IncidentDetailActivity earlier = next(IncidentDetailActivity.class);
        // The earlier incident is closed, so its cleared row is filled; this waits for that row.
        waitFor(() -> shown(earlier, R.id.cleared_time) != null);
        assertEquals("AVF24-000987", shown(earlier, R.id.agency_incident_number));
        assertEquals("E11", shown(earlier, R.id.cleared_time));
        assertEquals("CLOSED", shown(earlier, R.id.header_title));
        // The marker stands at the position from the server's data for the earlier incident.
        assertEquals(List.of(new LatLng(37.2962, -121.9442)), positions(map(earlier)));
    }

    @Test
    public void aPushOpensTheIncidentAndFetchesTheDevicesSettings() {
        // A push shaped like a GCM receive broadcast; the service reads the incident id, agency
        // and text from these extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender-1").putExtra("id", "1002").putExtra("agencyid", "AVF01").putExtra("type", "ME")
                .putExtra("text", "Medical Emergency").putExtra("address", "450 BIRCH ST, ALDER VALLEY, CA")
                .putExtra("agencyname", "Alder Valley FD");
        // Runs one start command with flags 0 and start id 1, which is enough to handle the push
        // once.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The notification's content intent may hold several intents; the last one is built into
        // the detail screen here.
        Intent[] tapped = shadowOf(notification.contentIntent).getSavedIntents();

        IncidentDetailActivity detail = Robolectric.buildActivity(IncidentDetailActivity.class, tapped[tapped.length - 1]).setup().get();
        waitFor(() -> shown(detail, R.id.dispatch_time) != null);
        assertEquals("450 BIRCH ST, ALDER VALLEY, CA", shown(detail, R.id.address));
        // The expected dispatch text is compared exactly as the data gives it.
        assertEquals("?E12", shown(detail, R.id.dispatch_time));
        assertEquals("M12", shown(detail, R.id.enroute_time));
        assertEquals(List.of(new LatLng(37.3010, -121.9480)), positions(map(detail)));
        // Opening from a push also fetches the device's settings, exactly once.
        waitFor(() -> server.recorded("/settings").size() == 1);
    }

    @Test
    public void aRefreshTheServerCannotAnswerStopsTheSpinner() {
        IncidentDetailActivity detail = open("1001");
        waitFor(() -> shown(detail, R.id.address) != null);
        // Removes the incident from the server's data, so the refresh fetch cannot find it.
        server.data().getAsJsonArray("incidents").remove(incident("1001"));

        SwipeRefreshLayout swipe = detail.findViewById(R.id.incident_swipe_container);
        // setRefreshing(true) stands for the user's swipe, and onRefresh is then called directly,
        // as the layout would call it.
        swipe.setRefreshing(true);
        detail.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        // Two requests are expected: the first load and the failed refresh. The spinner must still
        // stop after the failure.
        assertEquals(2, server.recorded("/incidents/1001").size());
    }

    /**
     * Linear search by the "ID" field. It returns the live JsonObject, so edits change what the
     * server serves, and it throws AssertionError when no entry matches.
     */
    private JsonObject incident(String id) {
        for (var e : server.data().getAsJsonArray("incidents")) {
            if (id.equals(e.getAsJsonObject().get("ID").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError("no incident " + id);
    }

    /** Opens an incident of Alder Valley FD with the extras the home list gives. */
    private IncidentDetailActivity open(String id) {
        // Coordinates and call type come from the data entry; the status is fixed at "ACTIVE".
        JsonObject incident = incident(id);
        Intent intent = new Intent(app(), IncidentDetailActivity.class)
                .putExtra("selectedIncidentId", id)
                .putExtra("selectedAgencyId", "AVF01")
                .putExtra("selectedLat", incident.get("Latitude").getAsDouble())
                .putExtra("selectedLng", incident.get("Longitude").getAsDouble())
                .putExtra("selectedIncidentType", incident.get("PulsePointIncidentCallType").getAsString())
                .putExtra("selectedStatus", "ACTIVE");
        // setup() takes the activity through create, start and resume, so its first load is
        // already under way on return.
        return Robolectric.buildActivity(IncidentDetailActivity.class, intent).setup().get();
    }

    /** Registers the device through the app's registration link with the data's professional token. */
    private void registerAsProfessional() {
        // The token in this link is the one the test data accepts as professional.
        Uri link = Uri.parse("zallenex://register_verified?token=VR-AVF-PRO-7731&agency=Alder%20Valley%20FD&id=1101&vrtype=professional");
        VerifiedRegActivity registration = Robolectric.buildActivity(VerifiedRegActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        registration.findViewById(R.id.register_submit).performClick();
        // The activity finishes once registration has succeeded, so later tests see a registered
        // device.
        waitFor(registration::isFinishing);
    }

    /** Taps the status panel and picks a status; returns the choices the dialog offered. */
    private static List<String> chooseStatus(IncidentDetailActivity detail, String status) {
        detail.findViewById(R.id.incident_response_status).performClick();
        // The status panel opens a list dialog; the latest alert dialog is the one just shown.
        ListView list = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        List<String> choices = texts(list.getAdapter(), list);
        // The chosen status is clicked at its index in the offered list, so the status must be one
        // of the offered choices.
        shadowOf(list).performItemClick(choices.indexOf(status));
        return choices;
    }

    /** The personnel rows: each group's label, then its people one a line. */
    private static List<String> personnel(IncidentDetailActivity detail) {
        LinearLayout rows = detail.findViewById(R.id.personnel_list);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            lines.add(((TextView) rows.getChildAt(i).findViewById(R.id.personnelLabel)).getText().toString());
            // Names are newline-separated in one text view, so splitting on "\n" gives one entry
            // per person.
            lines.addAll(List.of(((TextView) rows.getChildAt(i).findViewById(R.id.personnelIDs)).getText().toString().split("\n")));
        }
        return lines;
    }

    /** The text of a view when it is shown, else null. */
    private static String shown(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Hidden or empty views both give null, so waitFor(shown(...) != null) waits for the view
        // to appear and be filled.
        return view.isShown() && view.getText().length() > 0 ? view.getText().toString() : null;
    }

    private boolean largeImageLoaded(String file) {
        for (JsonObject query : server.recorded("/incident_posts/" + file)) {
            // Only requests with x=600 count as the large image; requests with any other x value
            // are not counted.
            if ("600".equals(query.get("x").getAsString())) {
                return true;
            }
        }
        return false;
    }

    private static GoogleMap map(Activity activity) {
        // A one-slot array carries the map out of the callback, because the lambda cannot assign
        // to a local variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.incident_detail_map)).getMapAsync(m -> map[0] = m);
        // Also waits for at least one marker, so callers get a map that is already populated.
        waitFor(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    private static List<LatLng> positions(GoogleMap map) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    /**
     * Depth-first search that returns the first view, in child order, whose text equals the given
     * string; it returns null when none matches.
     */
    private static TextView label(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = label(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
