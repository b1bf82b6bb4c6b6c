/*
 * Robolectric tests that drive the agency screens (search, profile, coverage map, station list,
 * the home agency picker) against the replacement server that AppTest starts for each test. Each
 * test builds an activity, acts on its views, then calls waitFor to run the main looper until the
 * server's answers have changed the screen. It then checks the views and the requests the server
 * recorded, such as the "/settings" posts that carry the followed and notified agency ids. The
 * followed-agency list and the server settings are static app state, so every test starts by
 * resetting them. The private helpers open a profile, read list rows, open the home picker, catch
 * started intents and find map polygons.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.ui.views.agencies.AgencyCoverageMapActivity;
import mobi.zallenex.ui.views.agencies.AgencyProfileActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.agencies.AgencyShapeActivity;
import mobi.zallenex.ui.views.cprmode.VerifiedBadgeActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerItemProfileActivity;
import mobi.zallenex.ui.views.maplayers.PrePlanActivity;
import mobi.zallenex.ui.views.maplayers.StationListActivity;
import mobi.zallenex.ui.views.verifiedresponder.VerifiedRegActivity;

public class AgenciesTest extends AppTest {

    /** Each test is a fresh start of the app by a user of a touch screen. */
    @Before
    public void freshStart() {
        // Touch mode makes focus and clicks behave as they do on a touch screen; the search tests
        // start a listing by requesting focus on the text field.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Followed agencies and server settings are static and would otherwise carry a follow from
        // one test into the next one in the same process.
        PulsepointApp.resetMyAgencies();
        ServerSettingsManager.resetSettings();
    }

    @Test
    public void searchingByAWordListsTheMatchingAgenciesAndAnEmptySearchFallsBackToAllAgencies() {
        AgencySearchActivity search = Robolectric.buildActivity(AgencySearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.search_agency_list);
        EditText text = search.findViewById(R.id.search_agency_text);

        text.requestFocus();
        // Focusing the empty field is enough to list all five approved agencies; waitFor keeps
        // running the looper until the server's reply has filled the list.
        waitFor(() -> titles(list).size() == 5);
        assertEquals(List.of("Alder Valley Fire Department", "Brookmere Fire Protection District",
                "Cedar Point CPR Network", "Coral Bay Emergency Services", "Coral Bay Harbour Rescue"), titles(list));

        // Changing the text starts a new search whose reply replaces the rows.
        text.setText("fire");
        waitFor(() -> titles(list).size() == 2);
        assertEquals(List.of("Alder Valley Fire Department", "Brookmere Fire Protection District"), titles(list));
        // The count label holds the row count in parentheses: two matches give "(2)".
        assertEquals("(2)", ((TextView) search.findViewById(R.id.list_count)).getText().toString());
        // Only the last "/searchagencies" request is checked, because focusing the empty field
        // already sent an earlier one with a different token.
        assertEquals("fire", server.recorded("/searchagencies").get(server.recorded("/searchagencies").size() - 1).get("token").getAsString());

        // Row 1 is the second match, so its profile should open with id "1102". next() waits for
        // the started intent and rebuilds the activity from a parcelled copy, so the extra must
        // survive parcelling.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals("1102", next(AgencyProfileActivity.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void searchingForACityWorksInATurkishLocale() {
        Locale locale = Locale.getDefault();
        // Turkish lower-cases "I" and upper-cases "i" differently from English, so any
        // locale-sensitive case change on the search path would break this match.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            AgencySearchActivity search = Robolectric.buildActivity(AgencySearchActivity.class).setup().get();
            ListView list = search.findViewById(R.id.search_agency_list);
            ((EditText) search.findViewById(R.id.search_agency_text)).setText("orchard");
            waitFor(() -> titles(list).size() == 1);
            assertTrue(titles(list).get(0).startsWith("Orchard Hills"));
        } finally {
            // The default locale is process-wide; restoring it in finally keeps a failing
            // assertion from leaving the later tests in Turkish.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void followingFromTheProfilePostsItAndHomeOffersItUntilItIsUnfollowed() {
        AgencyProfileActivity profile = profile("1101");
        profile.findViewById(R.id.btn_following).performClick();
        // The first "/settings" post is the follow itself, because freshStart left the app
        // following nothing.
        waitFor(() -> !server.recorded("/settings").isEmpty());
        assertEquals("AVF01", server.recorded("/settings").get(0).get("AgencyID").getAsString());
        assertTrue(profile.findViewById(R.id.btn_settings).isShown());

        // A new home screen reads the followed list again and shows the followed agency's short
        // name, not its full name, as the selected agency.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> "Alder Valley FD".equals(((TextView) home.findViewById(R.id.selected_agency_shortName)).getText().toString()));
        assertTrue(agencyPicker(home).contains("Alder Valley FD"));

        // Running the looper once more lets the click debounce clear, so the second tap on the
        // same button is not swallowed.
        waitFor(() -> true);
        profile.findViewById(R.id.btn_following).performClick();
        // Unfollowing the only agency posts settings with an empty "AgencyID".
        waitFor(() -> server.recorded("/settings").stream().anyMatch(s -> s.get("AgencyID").getAsString().isEmpty()));
        HomeActivity after = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A new home screen is needed because the earlier one built its picker while the agency
        // was still followed.
        List<String> picker = agencyPicker(after);
        assertFalse(picker.contains("Alder Valley FD"));
        assertTrue(picker.contains("You are not following any agencies."));
    }

    @Test
    public void eachFollowAndUnfollowFromTheProfileLeavesTheServerWithBothListsAsTheUserLeftThem() {
        AgencyProfileActivity profile = profile("1101");
        // Ten rounds, and each tap waits until the server's last settings match before the next
        // one. A post that is lost, or that arrives out of order, leaves the lists wrong and
        // waitFor times out.
        for (int i = 0; i < 10; i++) {
            profile.findViewById(R.id.btn_following).performClick();
            waitForTheServerToFollow("AVF01");
            profile.findViewById(R.id.btn_following).performClick();
            // With no ids, this waits for both lists to be empty, since lastSettings drops empty
            // entries from the split.
            waitForTheServerToFollow();
        }
    }

    @Test
    public void followingAnAgencyWhoseIdBeginsAnotherOnesLeavesTheOthersNotificationsAsTheyWere() {
        // Id 1206 is followed first, so its id CBE031 sits in the notify list before CBE03, which
        // is a prefix of it, is followed.
        profile("1206").findViewById(R.id.btn_following).performClick();
        waitFor(() -> lastSettings("AgencyNotify").equals(List.of("CBE031")));

        AgencyProfileActivity profile = profile("1203");
        profile.findViewById(R.id.btn_following).performClick();
        // Sorted, both lists must read [CBE03, CBE031]. After the unfollow at 251 only CBE031 may
        // remain, so a prefix match that also dropped CBE031 would fail at 252.
        waitForTheServerToFollow("CBE03", "CBE031");
        profile.findViewById(R.id.btn_following).performClick();
        waitForTheServerToFollow("CBE031");
    }

    @Test
    public void followingWhenTheFollowedListCannotBeFetchedKeepsTheAgenciesFollowedBefore() throws Exception {
        profile("1101").findViewById(R.id.btn_following).performClick();
        waitForTheServerToFollow("AVF01");
        AgencyProfileActivity other = profile("1203");
        // The app forgets the list it holds and the server is out of reach when the follow asks for it again.
        PulsepointApp.resetMyAgencies();
        // With the server stopped, the follow's fetch of the followed list fails instead of
        // returning it.
        server.stop();
        other.findViewById(R.id.btn_following).performClick();
        // This only returns once the app has answered the follow's request for the list, whether
        // or not the fetch worked.
        waitForTheFollowedAgencies();
        int posted = postedSettings().size();
        server.start();
        // The next settings the app sends still follow the agency followed before.
        ServerSettingsManager.uploadSettings();
        waitFor(() -> postedSettings().size() > posted);
        // Only AVF01 is expected: the agency followed while the server was down does not appear,
        // and the earlier one is not lost.
        assertEquals(List.of("AVF01"), lastSettings("AgencyID"));
    }

    @Test
    public void theCoverageMapDrawsEachAgencysShapeAndItsCardsPageThroughTheAgenciesNearestTheCentre() {
        // The location is set before the screen opens, so the map can move there before the
        // agencies arrive.
        locateDeviceAt(37.30, -121.95);
        AgencySearchActivity search = Robolectric.buildActivity(AgencySearchActivity.class).setup().get();
        // The header shows its map button once the followed agencies are in.
        waitFor(() -> search.findViewById(R.id.header_map).getVisibility() == View.VISIBLE);
        AgencyCoverageMapActivity coverage;
        // A one-element array lets the getMapAsync lambda hand the map out to the test.
        GoogleMap[] map = new GoogleMap[1];
        // The device knows its location before the agencies arrive: the server answers once the
        // map has moved there.
        synchronized (server) {
            search.findViewById(R.id.header_map).performClick();
            coverage = next(AgencyCoverageMapActivity.class);
            ((MapView) coverage.findViewById(R.id.agency_coverage_map)).getMapAsync(m -> map[0] = m);
            // Zoom 11 marks the camera having moved to the device; the server stays blocked on its
            // lock until then.
            waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 11);
        }
        // Three polygons: one for the first agency's shape and two for the second, whose shape has
        // an island.
        waitFor(() -> map[0].getPolygons().size() == 3);
        // Each shape is fetched once, even though the map and the cards both use it.
        assertEquals(1, server.recorded("/agencyshape/7101").size());
        assertEquals(1, server.recorded("/agencyshape/7102").size());
        // The shapes' own points, which their bounding boxes lack: Alder Valley's northern tip and
        // Brookmere's island.
        assertEquals(3f, polygonWith(map[0], new LatLng(37.37, -121.95)).getStrokeWidth(), 0);
        assertEquals(2f, polygonWith(map[0], new LatLng(37.28, -121.78)).getStrokeWidth(), 0);

        ViewPager2 cards = coverage.findViewById(R.id.agency_pager);
        // Two cards: only the agencies near the map's centre get one, not every polygon's agency.
        assertEquals(2, cards.getAdapter().getItemCount());
        assertTrue(texts(coverage.getWindow().getDecorView()).contains("Alder Valley Fire Department"));
        cards.setCurrentItem(1);
        waitFor(() -> texts(coverage.getWindow().getDecorView()).contains("Brookmere Fire Protection District"));
        assertEquals(3f, polygonWith(map[0], new LatLng(37.28, -121.78)).getStrokeWidth(), 0);
        assertEquals(2f, polygonWith(map[0], new LatLng(37.37, -121.95)).getStrokeWidth(), 0);

        // Clicking a polygon pages the cards back to that agency.
        map[0].performPolygonClick(polygonWith(map[0], new LatLng(37.37, -121.95)));
        waitFor(() -> texts(coverage.getWindow().getDecorView()).contains("Alder Valley Fire Department"));
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; the first child of
        // page 0 is the card's tappable part.
        RecyclerView pages = (RecyclerView) cards.getChildAt(0);
        ((ViewGroup) pages.getLayoutManager().findViewByPosition(0)).getChildAt(0).performClick();
        assertEquals("1101", next(AgencyProfileActivity.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void anAgencysStationsComeFromTheServerAndAStationOpensItsProfileAndPrePlan() {
        // The server serves its data object live, so this edit is seen by the next request. It
        // adds an attachment to the first item of the first map layer, which is Station 11.
        JsonObject station11 = server.data().getAsJsonArray("mapLayers").get(0).getAsJsonObject()
                .getAsJsonArray("items").get(0).getAsJsonObject();
        station11.getAsJsonArray("Attachments").add(JsonParser.parseString(
                "{\"File\": \"/maplayers/stations/st11-plan\", \"Name\": \"Station 11 floor plan\", \"Type\": \"application/pdf\"}"));
        AgencyProfileActivity profile = profile("1101");
        profile.findViewById(R.id.btn_stations).performClick();

        StationListActivity stations = next(StationListActivity.class);
        ViewGroup rows = stations.findViewById(R.id.station_list);
        waitFor(() -> rows.getChildCount() > 0);
        // The heading followed by the two stations of AVF01, in order.
        assertEquals(List.of("STATIONS", "Station 11", "Station 12"), texts(stations.getWindow().getDecorView()));
        assertEquals("AVF01", server.recorded("/map_layers").get(0).get("agencyid").getAsString());

        rows.getChildAt(0).findViewById(R.id.more_item_wrapper).performClick();
        MapLayerItemProfileActivity station = next(MapLayerItemProfileActivity.class);
        // The profile's title is the item name in upper case.
        assertTrue(texts(station.getWindow().getDecorView()).containsAll(List.of("STATION 11", "Address", "100 Main St, Alder Valley, CA")));
        ViewGroup buttons = station.findViewById(R.id.map_layer_item_info_buttons);
        // Each attachment becomes a button labelled with its "Name".
        assertEquals("Station 11 floor plan", ((TextView) buttons.getChildAt(0)).getText().toString());

        buttons.getChildAt(0).performClick();
        next(PrePlanActivity.class);
        // The pre-plan screen asks for the attachment's "File" path with ".pdf" appended.
        waitFor(() -> !server.recorded("/maplayers/stations/st11-plan.pdf").isEmpty());
    }

    @Test
    public void searchingNearTheDeviceListsTheAgencyWhoseAreaHoldsItOrTheDisclaimer() {
        // This point lies inside the second agency's area but outside the first's.
        locateDeviceAt(37.30, -121.85);
        AgencySearchActivity search = Robolectric.buildActivity(AgencySearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.search_agency_list);
        search.findViewById(R.id.search_agency_location).performClick();
        waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Brookmere Fire Protection District"), titles(list));
        // The location search sends "@" plus the coordinates; Java prints 37.30 as 37.3. The first
        // recorded search comes from the screen opening.
        assertEquals("@37.3,-121.85", server.recorded("/searchagencies").get(1).get("token").getAsString());

        // Running the looper lets the click debounce clear before the clear button is tapped.
        waitFor(() -> true);
        search.findViewById(R.id.search_agency_clear).performClick();
        // A point inside no agency's area, so the location search finds none.
        locateDeviceAt(0, 0);
        waitFor(() -> true);
        search.findViewById(R.id.search_agency_location).performClick();
        // One row but no titles: the disclaimer row has no title view, so titles() skips it while
        // the adapter still counts it.
        waitFor(() -> titles(list).isEmpty() && list.getAdapter().getCount() == 1);
        assertTrue(texts(search.getWindow().getDecorView()).containsAll(List.of("(1)",
                "No agency that shares its incidents through Zallenex covers your current location yet. Try searching by agency name, city or ZIP code.")));
    }

    @Test
    public void followingFromASearchRowListsTheAgencyOnceUnderFollowing() {
        AgencySearchActivity search = Robolectric.buildActivity(AgencySearchActivity.class).setup().get();
        ListView list = search.findViewById(R.id.search_agency_list);
        ((EditText) search.findViewById(R.id.search_agency_text)).requestFocus();
        waitFor(() -> titles(list).size() == 5);
        // Row 1's follow button is pressed without opening the profile.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_container).performClick();
        waitFor(() -> !server.recorded("/settings").isEmpty());
        waitFor(() -> true);

        // Clearing the search lists the followed agencies by short name. A single entry shows the
        // follow added the agency only once.
        search.findViewById(R.id.search_agency_clear).performClick();
        waitFor(() -> true);
        assertEquals(List.of("Brookmere FPD"), titles(list));
        // Every post, not just the last, must follow only BFP02, so a stray post with another list
        // fails here.
        assertTrue(server.recorded("/settings").stream().allMatch(s -> s.get("AgencyID").getAsString().equals("BFP02")));
    }

    @Test
    public void inSandboxModeTheListAlsoHoldsAgenciesNotYetApproved() {
        // Sandbox mode is static app state; disabling it in finally keeps it from leaking into
        // later tests.
        PulsepointApp.enableSandbox("sandbox-key");
        try {
            AgencySearchActivity search = Robolectric.buildActivity(AgencySearchActivity.class).setup().get();
            ListView list = search.findViewById(R.id.search_agency_list);
            ((EditText) search.findViewById(R.id.search_agency_text)).requestFocus();
            waitFor(() -> titles(list).size() == 6);
            assertTrue(titles(list).contains("Dunmore Training Agency"));
            // The second search, sent after focusing, carries reviewed=1 in sandbox mode.
            assertEquals("1", server.recorded("/searchagencies").get(1).get("reviewed").getAsString());
        } finally {
            PulsepointApp.disableSandbox();
        }
    }

    @Test
    public void theProfilesContactSocialAndFlickrButtonsOpenTheAgencysPages() {
        AgencyProfileActivity profile = profile("1101");
        // The unit legend fills in from the server; five rows, and the third describes the ladder
        // truck.
        waitFor(() -> ((ViewGroup) profile.findViewById(R.id.agency_unit_legend_item_container)).getChildCount() == 5);
        assertEquals("Ladder truck", ((TextView) ((ViewGroup) profile.findViewById(R.id.agency_unit_legend_item_container))
                .getChildAt(2).findViewById(R.id.unit_description_label)).getText().toString());

        assertEquals("https://www.facebook.com/aldervalleyfire", opened(profile, R.id.social_button_facebook).getDataString());
        assertEquals("https://www.twitter.com/aldervalleyfd", opened(profile, R.id.social_button_twitter).getDataString());
        assertEquals("https://aldervalleyfire.example", opened(profile, R.id.social_button_agency_website).getDataString());
        // The mail button starts a chooser, so the mail intent itself is its EXTRA_INTENT; the
        // scheme-specific part of a mailto URI is the address.
        Intent email = opened(profile, R.id.social_button_email).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("info@aldervalleyfire.example", email.getData().getSchemeSpecificPart());
        assertEquals("https://www.flickr.com/photos/99001234@N01", opened(profile, R.id.social_button_flickr).getDataString());
        assertEquals("aldervalleyfire", server.recorded("/?method=flickr.people.findByUsername").get(0).get("username").getAsString());
        // The agency has no link for this button, so it stays hidden.
        assertFalse(profile.findViewById(R.id.social_button_youtube).isShown());
    }

    @Test
    public void theProfilesMapDrawsTheAgencysShapeAndOpensItFullScreen() {
        AgencyProfileActivity profile = profile("1102");
        GoogleMap[] small = new GoogleMap[1];
        ((MapView) profile.findViewById(R.id.agency_info_map)).getMapAsync(m -> small[0] = m);
        // Profile 1102's small map draws both polygons of its shape, the island included.
        waitFor(() -> small[0] != null && small[0].getPolygons().size() == 2);

        profile.findViewById(R.id.agency_map_overlay).performClick();
        AgencyShapeActivity shape = next(AgencyShapeActivity.class);
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) shape.findViewById(R.id.agency_shape_map)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null && map[0].getPolygons().size() == 2);
        // This throws unless the island's polygon is drawn on the full-screen map too.
        polygonWith(map[0], new LatLng(37.28, -121.78));
        // The camera centres on the shape rather than on the device.
        assertEquals(new LatLng(37.30, -121.825), map[0].getCameraPosition().target);
        assertEquals(List.of("BFPD"), texts(shape.getWindow().getDecorView()));
        // Two fetches: the small map and the full-screen map each load the shape.
        assertEquals(2, server.recorded("/agencyshape/7102").size());
    }

    @Test
    public void aVerifiedResponderSeesTheBadgeOnTheAgencysProfile() {
        // The registration deep link fills in the form; submitting it posts the token and the app
        // then reloads its settings.
        Robolectric.buildActivity(VerifiedRegActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(
                "zallenex://register_verified?token=VR-AVF-PRO-7731&agency=Alder%20Valley%20Fire%20Department&id=AVF01&vrtype=professional")))
                .setup().get().findViewById(R.id.register_submit).performClick();
        // Waits until the reloaded settings list a verified agency, which the profile needs to
        // show the badge.
        waitFor(ServerSettingsManager::hasVerifiedAgencies);

        AgencyProfileActivity profile = profile("1101");
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Professional Responder"));
        profile.findViewById(R.id.header_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup menu is driven through its shadow's listener, since Robolectric does not draw
        // menus that could be tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.vr_badge));
        VerifiedBadgeActivity badge = next(VerifiedBadgeActivity.class);
        assertTrue(texts(badge.getWindow().getDecorView()).containsAll(List.of("Alder Valley Fire Department", "Jordan Reyes", "#AV-2231")));
    }

    /**
     * Opens a profile and returns once its name is shown and the followed list is loaded, so the
     * follow button is ready to act.
     */
    private AgencyProfileActivity profile(String id) {
        AgencyProfileActivity profile = Robolectric.buildActivity(AgencyProfileActivity.class,
                new Intent(app(), AgencyProfileActivity.class).putExtra("id", id)).setup().get();
        waitFor(() -> ((TextView) profile.findViewById(R.id.agency_name)).length() > 0);
        // The follow button acts once the followed agencies are in.
        waitForTheFollowedAgencies();
        return profile;
    }

    /** The titles of the rows of an agency search list. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // The adapter is checked on every pass, because the list has none until the first search
        // reply.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.agency_search_result_item_title);
            // Rows without a title view, such as the disclaimer, are left out.
            if (title != null) {
                titles.add(title.getText().toString().trim());
            }
        }
        return titles;
    }

    /** The rows of home's agency picker, opened from its header. */
    private static List<String> agencyPicker(HomeActivity home) {
        // Running the looper first lets an earlier tap's debounce clear, so the header tap opens
        // the picker.
        waitFor(() -> true);
        home.findViewById(R.id.header_dial).performClick();
        ListView picker = home.findViewById(R.id.header_agency_list);
        waitFor(() -> picker.getAdapter().getCount() > 0);
        // The adapter's rows are read without the on-screen check, because the list may not be
        // laid out yet.
        return texts(picker.getAdapter(), picker);
    }

    /** Taps a button, and returns the intent the app then started. */
    private static Intent opened(AgencyProfileActivity profile, int button) {
        // Running the looper first keeps a previous tap's debounce from swallowing this one.
        waitFor(() -> true);
        profile.findViewById(button).performClick();
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment keeps the first
        // intent the tap started.
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    private static Polygon polygonWith(GoogleMap map, LatLng point) {
        // An AssertionError makes a missing polygon fail the test with the point it looked for.
        return map.getPolygons().stream().filter(p -> p.getPoints().contains(point)).findFirst()
                .orElseThrow(() -> new AssertionError("no shape holds " + point));
    }
}
