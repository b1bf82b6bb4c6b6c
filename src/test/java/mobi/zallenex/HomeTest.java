/*
 * Robolectric tests that drive the app's home incident list through its screens. Each test follows
 * agencies by uploading server settings, builds HomeActivity and waits until the list rows show
 * text from the AppTest server's data. It then taps header, list or navigation items and checks
 * the screen texts, the next activity started and the requests the server recorded. The app keeps
 * state in static fields, so forgetStaticState clears it before every test. follow has to run
 * before the activity is built so that the list loads the followed agencies. rows, openHeader and
 * tap read and click adapter rows, and Answer turns Retrofit callbacks into lambdas that raise an
 * AssertionError on failure.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.AppSettings;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.verifiedresponder.VRUser;
import mobi.zallenex.services.PulsePointService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderRegistration;
import mobi.zallenex.services.models.UnitGroupResponse;
import mobi.zallenex.services.models.UnitGroupSubscription;
import mobi.zallenex.ui.views.agencies.AgencyFeedActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.incidents.AlertDetailActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A test may edit server.data() before the activity loads so that one record shows a case the
 * fixture lacks.
 */
public class HomeTest extends AppTest {

    /** The app keeps agencies and settings in static fields, which outlive one test's Application. */
    @Before
    public void forgetStaticState() {
        // All five resets run before any activity is built, so settings that one test uploaded or
        // changed cannot shape what the next test loads.
        PulsepointApp.resetMyAgencies();
        PulsepointApp.setCurrentLocationAgency(null);
        ServerSettingsManager.resetSettings();
        AppSettingsManager.resetAppSettings();
        // Leaves every test off duty, even after onDutyListsTheIncidentsOfTheRespondersUnitGroups
        // has put the responder on duty.
        AppSettingsManager.setOffDuty();
    }

    @Test
    public void theListShowsTheSelectedAgencysIncidentsAndTheHeaderSwitchesAgency() {
        // The list opens on the first id, AVF01, as the assertions below rely on; CBE03 is reached
        // only through the header.
        follow("AVF01,CBE03");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> rows(home).contains("Structure Fire"));
        List<String> rows = rows(home);
        // "(3)" and "(2)" are the counts beside the Active and Recent section headers; containsAll
        // ignores row order.
        assertTrue(rows.containsAll(List.of("Active Incidents", "(3)", "450 BIRCH ST, ALDER VALLEY, CA", "1200 ORCHARD LN, ALDER VALLEY, CA",
                "Recent Incidents", "(2)", "Fire Alarm", "78 WILLOW CT, ALDER VALLEY, CA")));
        assertFalse(rows.contains("HARBOUR QUAY 12, CORAL BAY"));

        // The header dropdown lists the followed agencies under "Following" with their count,
        // "(2)" here, and ends with an Add Agency row.
        ListView header = openHeader(home);
        assertTrue(texts(header.getAdapter(), header).containsAll(List.of("Following", "(2)", "Alder Valley FD", "Coral Bay ES", "Add Agency")));
        tap(header, "Coral Bay ES");
        // Switching agency reloads the list asynchronously, so the test waits for a Coral Bay
        // address before reading the rows again.
        waitFor(() -> rows(home).contains("HARBOUR QUAY 12, CORAL BAY"));
        rows = rows(home);
        assertTrue(rows.containsAll(List.of("Active Incidents", "(1)", "Recent Incidents", "DUNE LANE 4, CORAL BAY")));
        assertFalse(rows.contains("Structure Fire"));
        assertTrue(texts(home.getWindow().getDecorView()).contains("Coral Bay ES"));
    }

    @Test
    public void withMedicalIncidentsHiddenTheListCountsWhatItLeavesOut() {
        // Must be set before the activity is built, because the first load already filters by it.
        PulsepointApp.LocalSettings.setMedicalIncidentsVisible(false);
        follow("AVF01");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> rows(home).contains("Structure Fire"));
        List<String> rows = rows(home);
        // With medical calls hidden, each section header shows shown-of-total: 2 of the 3 active
        // and 1 of the 2 recent incidents remain, and the two medical call types asserted below
        // are the ones left out.
        assertTrue(rows.containsAll(List.of("(2 of 3)", "Traffic Collision", "(1 of 2)", "Fire Alarm")));
        assertFalse(rows.contains("Cardiac / Respiratory Arrest"));
        assertFalse(rows.contains("Medical Emergency"));
    }

    @Test
    public void myFeedListsTheIncidentsOfTheAgenciesChosenForIt() {
        follow("AVF01,BFP02");
        // Enabling My Feed uploads app settings, and that upload is request 0 of the count the
        // waits below rely on.
        AppSettingsManager.setMyFeedEnabled(true);
        String appSettings = "/app_settings/" + PulsepointApp.LocalSettings.getDeviceID();
        waitFor(() -> server.recorded(appSettings).size() == 1);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        waitFor(() -> rows(home).contains("Structure Fire"));

        ListView header = openHeader(home);
        assertTrue(texts(header.getAdapter(), header).containsAll(List.of("Feeds", "My Feed", "Not configured")));
        tap(header, "My Feed");
        waitFor(() -> home.findViewById(R.id.configure_button) != null);
        assertTrue(texts(home.getWindow().getDecorView()).containsAll(List.of("My Feed", "Configure My Feed")));

        home.findViewById(R.id.configure_button).performClick();
        // Pauses and stops home as the system would when the feed screen covers it; restart and
        // resume later make it load the feed again.
        controller.pause().stop();
        AgencyFeedActivity feed = next(AgencyFeedActivity.class);
        ViewGroup agencies = feed.findViewById(R.id.agency_content);
        // Three children are the section header plus one row per followed agency, so children 1
        // and 2 are the agency rows.
        waitFor(() -> agencies.getChildCount() == 3);
        assertEquals(List.of("CONFIGURE MY FEED", "My Feed Agencies", "Alder Valley Fire Department", "OFF", "Brookmere Fire Protection District", "OFF"),
                texts(feed.getWindow().getDecorView()));
        // The count is cumulative and reaches 3 after this toggle. The row-wrapper click below
        // adds a fourth request, so index 3 holds the settings after both agencies are on.
        agencies.getChildAt(1).findViewById(R.id.settings_item_toggle).performClick();
        waitFor(() -> server.recorded(appSettings).size() == 3);
        // A click on the row wrapper also turns the agency on, as well as a click on its toggle.
        agencies.getChildAt(2).findViewById(R.id.settings_item_wrapper).performClick();
        waitFor(() -> server.recorded(appSettings).size() == 4);
        // The ids keep the order the agencies were added in, which matches row order here.
        assertEquals("AVF01,BFP02", server.recorded(appSettings).get(3).get("MyFeedAgencyIds").getAsString());
        assertEquals(List.of("ON", "ON"), List.of(texts(agencies.getChildAt(1)).get(1), texts(agencies.getChildAt(2)).get(1)));

        feed.findViewById(R.id.common_header_back).performClick();
        assertTrue(feed.isFinishing());
        controller.restart().resume();
        // My Feed merges incidents and alerts from both agencies, and the short names AVFD and
        // BFPD mark which agency each row belongs to.
        waitFor(() -> rows(home).contains("RIDGE RD, BROOKMERE, CA"));
        assertTrue(rows(home).containsAll(List.of("Structure Fire", "BURN BAN IN EFFECT FOR ALDER VALLEY UNTIL FURTHER NOTICE.",
                "EVACUATION WARNING FOR THE RIDGE ROAD AREA. PREPARE TO LEAVE IF TOLD TO.", "AVFD", "BFPD")));
        assertTrue(texts(home.getWindow().getDecorView()).contains("My Feed"));
    }

    @Test
    public void nearbyWithNoAgencyAtTheDevicesLocationShowsTheNoRoamingScreen() {
        // No fixture agency lies at this point, so the Current Location entry finds nothing.
        locateDeviceAt(10.0, 10.0);
        follow("AVF01");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> rows(home).contains("Structure Fire"));
        // The agencies query sends the device position as "latitude,longitude".
        assertEquals("10.0,10.0", server.recorded("/agencies").get(0).get("coordinate").getAsString());

        ListView header = openHeader(home);
        assertTrue(texts(header.getAdapter(), header).containsAll(List.of("Current Location", "No agency near your current location.")));
        tap(header, "No agency near your current location.");
        waitFor(() -> home.findViewById(R.id.add_button) != null);
        assertTrue(texts(home.getWindow().getDecorView()).containsAll(List.of("No Nearby Agency",
                "No agency near your current location shares its activity on Zallenex. Follow an agency to see its incidents.", "Add Agency")));
        // The no-roaming screen replaces the incident list rather than showing it empty.
        assertNull(home.findViewById(R.id.incident_list));
    }

    @Test
    public void nearbyFindsTheAgencyAtTheDevicesLocationInACommaDecimalLocale() {
        Locale locale = Locale.getDefault();
        // Locale.GERMANY formats decimals with a comma. The default is JVM-wide, so the finally
        // block restores it for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            locateDeviceAt(37.30, -121.95);
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Only agencies requests that carry a coordinate are checked, because this test
            // follows no agency and other agencies requests may be recorded as well.
            waitFor(() -> server.recorded("/agencies").stream().anyMatch(q -> q.has("coordinate")));
            // The coordinate must keep dot decimals whatever the locale, and 37.30 is sent as
            // "37.3".
            assertEquals("37.3,-121.95", server.recorded("/agencies").stream().filter(q -> q.has("coordinate")).findFirst().orElseThrow().get("coordinate").getAsString());
            waitFor(() -> rows(home).contains("Structure Fire"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aCprOnlyAgencyShowsItsCprAlertScreenInsteadOfIncidents() {
        // Following only a CPR-only agency shows its CPR description screen instead of incidents.
        follow("CPC04");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> home.findViewById(R.id.cpr_only_description) != null);
        waitFor(() -> texts(home.getWindow().getDecorView()).contains(
                "CPCN uses Zallenex for CPR alerts only and does not share its incident activity. Turn on CPR alerts to be notified when someone near you needs CPR."));
        assertTrue(texts(home.getWindow().getDecorView()).contains("Cedar Point CPR"));
        // No incidents request is made for a CPR-only agency.
        assertTrue(server.recorded("/incidents").isEmpty());
    }

    @Test
    public void aCprOnlyAgencyNearTheDeviceThatItDoesNotFollowShowsItsCprAlertScreen() {
        // The device stands at the CPR-only agency without following it, so the screen comes from
        // the nearby lookup.
        locateDeviceAt(52.42, 4.97);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> texts(home.getWindow().getDecorView()).containsAll(List.of("Cedar Point CPR",
                "CPCN uses Zallenex for CPR alerts only and does not share its incident activity. Turn on CPR alerts to be notified when someone near you needs CPR.")));
        assertNull(home.findViewById(R.id.incident_list));
    }

    @Test
    public void anAlertRowShowsItsTimeAndOpensTheAlertDetail() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is UTC so that the alert entry time 18:30Z set on the next line must
        // show as 6:30 PM; the finally block restores the JVM-wide default.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            ((JsonObject) server.data().getAsJsonArray("alerts").get(2)).addProperty("EntryDateTime", "2026-01-10T18:30:00Z");
            follow("AVF01,BFP02");
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            waitFor(() -> rows(home).contains("Structure Fire"));
            // Alerts index 2 in the server data belongs to Brookmere FPD, so its row appears only
            // after switching to that agency.
            tap(openHeader(home), "Brookmere FPD");
            waitFor(() -> rows(home).contains("Disaster"));
            // After rows showing Pacific agency time, the alert still shows the device's time.
            assertTrue(rows(home).contains("6:30 PM"));

            ListView list = home.findViewById(R.id.incident_list);
            tap(list, "Disaster");
            AlertDetailActivity alert = next(AlertDetailActivity.class);
            // The detail screen shows the alert type in upper case and its message as written.
            assertEquals(List.of("DISASTER", "Evacuation warning for the Ridge Road area. Prepare to leave if told to."),
                    texts(alert.getWindow().getDecorView()));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void theBottomNavigationOpensEachTab() {
        follow("AVF01");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        BottomNavigationView nav = home.findViewById(R.id.bottom_nav);
        // With no responder registration in this test, the bottom menu has no responder item at
        // all.
        assertNull("the responder tab is for professional responders", nav.getMenu().findItem(R.id.nav_vr));
        // next is expected to return the activity each tab starts, so any tab that opens nothing
        // fails there.
        nav.setSelectedItemId(R.id.nav_agencies);
        next(AgencySearchActivity.class);
        nav.setSelectedItemId(R.id.nav_notifications);
        next(NotificationsActivity.class);
        nav.setSelectedItemId(R.id.nav_more);
        next(MoreActivity.class);
    }

    @Test
    public void onDutyListsTheIncidentsOfTheRespondersUnitGroups() {
        follow("AVF01,BFP02");
        // Uploads app settings once and waits for it, so the app settings exist on the server
        // before going on duty.
        AppSettingsManager.uploadAppSettings();
        waitFor(() -> server.recorded("/app_settings/" + PulsepointApp.LocalSettings.getDeviceID()).size() == 1);
        goOnDutyWithMedicUnits();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Also waits for AppSettingsManager to initialize, since the On Duty entry in the header
        // depends on the loaded settings.
        waitFor(() -> rows(home).contains("Structure Fire") && AppSettingsManager.isInitialized());

        ListView header = openHeader(home);
        assertTrue(texts(header.getAdapter(), header).containsAll(List.of("Feeds", "On Duty", "AVFD")));
        tap(header, "On Duty");
        // The on-duty rows appearing while Fire Alarm disappears shows that the list was reloaded
        // for the unit groups.
        waitFor(() -> rows(home).contains("Medical Emergency") && !rows(home).contains("Fire Alarm"));
        assertTrue(rows(home).containsAll(List.of("450 BIRCH ST, ALDER VALLEY, CA", "MAIN ST & CEDAR AVE, ALDER VALLEY, CA", "Structure Fire")));
        assertFalse(rows(home).contains("RIDGE RD, BROOKMERE, CA"));
        // The latest incidents request is the on-duty one: it carries onduty "1" and the device id
        // as vrid.
        JsonObject request = server.recorded("/incidents").get(server.recorded("/incidents").size() - 1);
        assertEquals("1", request.get("onduty").getAsString());
        assertEquals(PulsepointApp.LocalSettings.getDeviceID(), request.get("vrid").getAsString());
        assertTrue(texts(home.getWindow().getDecorView()).containsAll(List.of("On Duty", "Professional Responder")));

        ((BottomNavigationView) home.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_vr);
        // Once the device is on duty, the responder tab exists and opens VRHomeActivity.
        next(VRHomeActivity.class);
    }

    @Test
    public void myFeedHoldsOnlyTheAgenciesAddedToIt() {
        // Starts the feed screen directly, with both agencies off at first.
        follow("CBE03,CBE031");
        AgencyFeedActivity feed = Robolectric.buildActivity(AgencyFeedActivity.class).setup().get();
        ViewGroup agencies = feed.findViewById(R.id.agency_content);
        waitFor(() -> agencies.getChildCount() == 3);
        assertEquals(List.of("CONFIGURE MY FEED", "My Feed Agencies", "Coral Bay Emergency Services", "OFF", "Coral Bay Harbour Rescue", "OFF"),
                texts(feed.getWindow().getDecorView()));
        String appSettings = "/app_settings/" + PulsepointApp.LocalSettings.getDeviceID();
        // Turns on the second row first, so the upload below shows ids in the order they were
        // added (CBE031 then CBE03), not in row order.
        agencies.getChildAt(2).findViewById(R.id.settings_item_toggle).performClick();
        waitFor(() -> server.recorded(appSettings).size() == 1);
        agencies.getChildAt(1).findViewById(R.id.settings_item_toggle).performClick();
        waitFor(() -> server.recorded(appSettings).size() == 2);
        assertEquals("CBE031,CBE03", server.recorded(appSettings).get(1).get("MyFeedAgencyIds").getAsString());
        assertEquals(List.of("ON", "ON"), List.of(texts(agencies.getChildAt(1)).get(1), texts(agencies.getChildAt(2)).get(1)));
    }

    @Test
    public void withMedicalIncidentsHiddenAnIncidentOfAnUnlistedCallTypeIsStillListed() {
        ((JsonObject) server.data().getAsJsonArray("incidents").get(0)).addProperty("PulsePointIncidentCallType", "ZZ");
        // An unknown call type ZZ still counts as shown with medical incidents hidden, and its row
        // reads "Unknown ZZ".
        PulsepointApp.LocalSettings.setMedicalIncidentsVisible(false);
        follow("AVF01");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> rows(home).contains("Traffic Collision"));
        assertTrue(rows(home).containsAll(List.of("(2 of 3)", "Unknown ZZ", "1200 ORCHARD LN, ALDER VALLEY, CA")));
    }

    @Test
    public void myFeedOpensAnIncidentOfAnUnfollowedAgencyWhileTheRadioPlays() {
        String stream = "http://127.0.0.1:8321/radio/BFP02.mp3";
        // Registers the stream with Robolectric's ShadowMediaPlayer with a duration of 60000 ms
        // and no preparation delay, so the radio can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(60000, 0));
        follow("BFP02");
        // resetAppSettings returns the stored AppSettings, which is edited in place before the
        // upload.
        AppSettings stored = AppSettingsManager.resetAppSettings();
        stored.setMyFeedEnabled(true);
        // CBE03 is in My Feed but is not followed, which is the case this test checks.
        stored.setMyFeedAgencyIDs("BFP02,CBE03");
        AppSettingsManager.uploadAppSettings();
        waitFor(() -> server.recorded("/app_settings/" + PulsepointApp.LocalSettings.getDeviceID()).size() == 1);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor(() -> rows(home).contains("RIDGE RD, BROOKMERE, CA") && AppSettingsManager.isInitialized());
        tap(openHeader(home), "My Feed");
        waitFor(() -> rows(home).contains("HARBOUR QUAY 12, CORAL BAY"));
        // The radio is playing when the incident is tapped, so opening the detail must not depend
        // on it being stopped.
        PulsepointApp.getRadioManager().startRadio(stream, "BFP02", "Brookmere FPD");
        tap(home.findViewById(R.id.incident_list), "HARBOUR QUAY 12, CORAL BAY");
        // The detail activity receives the tapped incident's id from the server data through the
        // SELECTED_INCIDENT_ID extra.
        assertEquals("3001", next(IncidentDetailActivity.class).getIntent().getStringExtra(HomeActivity.SELECTED_INCIDENT_ID));
    }

    /** Follows agencies the way the app does: the followed ids go to the server with the settings. */
    private void follow(String agencyIds) {
        // resetSettings returns the settings to edit; agencyIds is a comma-separated id list.
        ServerSettingsManager.resetSettings().setAgenciesIds(agencyIds);
        ServerSettingsManager.uploadSettings();
        // Waits for exactly one settings request, so follow works once per test: on a second call
        // the count would already be past 1 and the wait would not hold.
        waitFor(() -> server.recorded("/settings").size() == 1);
    }

    /** Registers as a professional responder of AVF01 and goes on duty with its medic units. */
    private static void goOnDutyWithMedicUnits() {
        PulsePointService api = RestClient.getPulsePointApiClient();
        // Flags in an array can be set from the callback lambdas; index 0 marks the registration
        // answer and index 1 the on-duty answer.
        boolean[] done = new boolean[2];
        api.registerAsKnownResponder(new KnownResponderRegistration("VR-AVF-PRO-7731"), new Answer<Settings>(settings -> {
            ServerSettingsManager.initSettings(settings);
            done[0] = true;
        }));
        // Unit groups are fetched for AVF01 medic units, and all of them are subscribed in the
        // nested call. done[1] becomes true only if the returned user is on duty.
        api.getUnitGroups(PulsepointApp.LocalSettings.getDeviceID(), "AVF01", "Medic", new Answer<UnitGroupResponse>(groups ->
                api.postUnitGroupSubscriptions(new UnitGroupSubscription(groups.getGroups()), new Answer<VRUser>(user -> done[1] = user.isOnDuty()))));
        // Both request chains run independently, so the test waits for the two flags together.
        waitFor(() -> done[0] && done[1]);
    }

    private static List<String> rows(HomeActivity home) {
        ListView list = home.findViewById(R.id.incident_list);
        // Returns an empty list when the incident list is absent, as on the CPR and no-roaming
        // screens, so wait conditions stay false instead of throwing.
        return list == null ? new ArrayList<>() : texts(list.getAdapter(), list);
    }

    private static ListView openHeader(HomeActivity home) {
        // Tapping the dial opens the dropdown. It counts as ready only when its wrapper is visible
        // and the agency list has rows.
        home.findViewById(R.id.header_dial).performClick();
        ListView header = home.findViewById(R.id.header_agency_list);
        waitFor(() -> home.findViewById(R.id.header_dropdown_wrapper).getVisibility() == View.VISIBLE && header.getAdapter().getCount() > 0);
        return header;
    }

    /** Taps the last row of the list that shows the text. */
    private static void tap(ListView list, String text) {
        // Walks from the last row up, so when several rows show the text the lowest one is tapped.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            // getView with a null convertView builds a fresh row view, which is wrapped in a
            // one-item adapter so texts reads only that row.
            View row = list.getAdapter().getView(i, null, list);
            if (texts(new BaseAdapter() {
                public int getCount() { return 1; }
                public Object getItem(int position) { return row; }
                public long getItemId(int position) { return 0; }
                public View getView(int position, View convertView, ViewGroup parent) { return row; }
            }, list).contains(text)) {
                // Performs the item click with the row's real position and id, as a user tap
                // would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // A missing row fails the test instead of silently tapping nothing.
        throw new AssertionError("No row shows " + text);
    }

    /**
     * Adapts Retrofit's Callback to a lambda run on success, so the request chains in
     * goOnDutyWithMedicUnits read as nested calls.
     */
    private static final class Answer<T> implements Callback<T> {
        private final java.util.function.Consumer<T> then;

        Answer(java.util.function.Consumer<T> then) {
            this.then = then;
        }

        @Override
        public void success(T t, Response response) {
            then.accept(t);
        }

        @Override
        public void failure(RetrofitError error) {
            // A failed request raises an AssertionError carrying the Retrofit error, so the flag
            // it would have set stays false.
            throw new AssertionError(error);
        }
    }
}
