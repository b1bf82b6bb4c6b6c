/*
 * Drives the app through its screens under Robolectric and checks both what the views show and
 * what the inherited server recorded for each request path. Most tests start with main(), which
 * builds MainActivity, accepts the licence dialog and picks an agency row; they then switch tabs,
 * click views and read results. Tab activities live in HostedTabs, which keeps one controller per
 * tab id, so tab() can read back the activity the TabHost has just started or resumed. Services
 * the app starts are only queued by Robolectric, so runStartedServices and run take them off that
 * queue and build them with ServiceController. Static state in the preferences, the incident lists
 * and the heartbeat service is cleared before every test.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.IntentService;
import android.app.LocalActivityManager;
import android.app.NotificationManager;
import android.app.Service;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.c2dm.C2dmHost;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mobi.zallenex.heartbeat.LongRunningHeartBeatService;
import mobi.zallenex.incidents.CprActivity;
import mobi.zallenex.incidents.IncidentInfoList;
import mobi.zallenex.incidents.IncidentListActivity;
import mobi.zallenex.incidents.IncidentsMapActivity;
import mobi.zallenex.notifications.Notification;
import mobi.zallenex.notifications.NotificationTask;
import mobi.zallenex.notifications.NotificationsActivity;
import mobi.zallenex.photogallery.AlbumActivity;
import mobi.zallenex.photogallery.AlbumListActivity;
import mobi.zallenex.photogallery.LargeImageActivity;
import mobi.zallenex.preferences.PreferencesActivity;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.preferences.TestSettingsActivity;
import mobi.zallenex.radio.RadioActivity;
import mobi.zallenex.radio.RadioService;
import mobi.zallenex.utils.DeviceID;

/**
 * The first version: MainActivity's tabs and what they lead to. Robolectric's own TabHost and
 * TabActivity are fakes that start no tab, so the platform's run here, and HostedTabs stands in
 * for the host's embedding of a tab's activity.
 */
@Config(shadows = {FirstVersionTest.PlatformTabHost.class, FirstVersionTest.PlatformTabSpec.class,
        FirstVersionTest.PlatformTabActivity.class, FirstVersionTest.HostedTabs.class})
public class FirstVersionTest extends AppTest {

    // Tab positions in the order the tab widget lists its labels, as the first test checks:
    // Incidents, Radio, Photos, Alerts, Settings. tab() and setCurrentTab take these indices.
    private static final int INCIDENTS = 0, RADIO = 1, PHOTOS = 2, ALERTS = 3, SETTINGS = 4;
    // The stream the radio service is expected to play for the agency at selector row 1.
    // ShadowMediaPlayer answers only for data sources it was given media info or an exception for,
    // so radioTab and the retry test register this exact value.
    private static final String STREAM = "http://127.0.0.1:8321/radio/BFP02.mp3";

    /** The first version keeps state in statics: each test starts as a fresh process would. */
    @Before
    public void freshProcess() {
        // Each name has to match a static field of PulsePointPreferences exactly, because
        // ReflectionHelpers throws on a field it cannot find. A renamed field would therefore fail
        // every test here during setup.
        for (String field : new String[]{"agency", "notifications", "testPrefs"}) {
            ReflectionHelpers.setStaticField(PulsePointPreferences.class, field, null);
        }
        // Clearing both incident lists keeps one test's incidents from showing up in the next
        // test's tabs.
        ReflectionHelpers.setStaticField(IncidentInfoList.class, "liveIncidents", null);
        ReflectionHelpers.setStaticField(IncidentInfoList.class, "recentIncidents", null);
        // Clearing the held instance keeps the heartbeat test from picking up a service object
        // that an earlier test created.
        ReflectionHelpers.setStaticField(LongRunningHeartBeatService.class, "instance", null);
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void theMainScreenOpensBehindTheLicenceThenTakesTheAgencyAndRegistersForPush() {
        // setup() runs create, start, postCreate, resume and visible, so the licence dialog is
        // already showing when it returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getLatestDialog returns the most recently shown dialog. The licence has to be the last
        // dialog opened during setup for this cast and the text check to hold.
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
        assertTrue(text(licence).contains("By tapping Accept you agree to these terms."));
        assertEquals(List.of("Incidents", "Radio", "Photos", "Alerts", "Settings"), texts(main.getTabWidget()));

        // Accepting opens the agency selector. selector(licence) waits for a dialog newer than the
        // licence that holds the agency list and has its adapter set.
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog selector = selector(licence);
        ListView agencies = selector.findViewById(R.id.agency_list);
        assertEquals(List.of("Alder Valley Fire Department", "Brookmere Fire Protection District",
                "Coral Bay Emergency Services", "Cedar Point CPR Network", "Coral Bay Harbour Rescue"), texts(agencies.getAdapter(), agencies));
        // OK stays disabled until a row is clicked, so the click on row 0 below is what enables
        // it.
        assertFalse("OK waits for a choice", selector.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        shadowOf(agencies).performItemClick(0);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog has to be closed before the tab check, because the switch to Settings and the
        // agency name are checked as the result of OK.
        waitFor(() -> !selector.isShowing());
        assertEquals(SETTINGS, main.getTabHost().getCurrentTab());
        assertEquals("Alder Valley Fire Department", ((TextView) tab(main, SETTINGS).findViewById(R.id.agencyName)).getText().toString());

        // getNextStartedService removes the intent it returns from the queue. The first service
        // start after the choice must be the registration request, with the sender id carried as
        // an extra.
        Intent register = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("sender-1", register.getStringExtra("sender"));
        // The REGISTER intent is handed to C2dmHost.answer, and runStartedServices runs whatever
        // that starts. The app's answer reaches the server as a single /settings post carrying
        // agency AVF01, this device's id and a non-empty NotificationServiceID.
        C2dmHost.answer(app(), register);
        runStartedServices();
        waitFor(() -> server.recorded("/settings").size() == 1);
        assertEquals("AVF01", server.recorded("/settings").get(0).get("AgencyID").getAsString());
        assertEquals(DeviceID.getDeviceID().toString(), server.recorded("/settings").get(0).get("DeviceID").getAsString());
        assertFalse(server.recorded("/settings").get(0).get("NotificationServiceID").getAsString().isEmpty());
    }

    @Test
    public void theIncidentListsShowTheAgencysLiveAndRecentIncidents() {
        // Row 0 is the Alder Valley agency (AVF01); main() returns only after its selector has
        // closed.
        MainActivity main = main(0);
        main.getTabHost().setCurrentTab(INCIDENTS);
        IncidentListActivity incidents = (IncidentListActivity) tab(main, INCIDENTS);
        // The wait needs both a non-null adapter and three rows, so it does not read a list that
        // is still empty or only partly filled.
        waitFor(() -> incidents.getListAdapter() != null && incidents.getListAdapter().getCount() == 3);
        List<String> live = texts(incidents.getListAdapter(), incidents.getListView());
        assertTrue(live.containsAll(List.of("Medical Emergency", "BIRCH ST, ALDER VALLEY", "Traffic Collision",
                "MAIN ST & CEDAR AVE, ALDER VALLEY", "Structure Fire")));
        // All three units have to appear in a single row's text, not spread over several rows. The
        // failure message prints the rows so a mismatch can be seen.
        assertTrue(live.toString(), live.stream().anyMatch(t -> t.contains("E11") && t.contains("T11") && t.contains("BC1")));

        // img_log switches the same list to recent incidents. The wait for two rows tells the
        // recent list apart from the three live ones.
        incidents.findViewById(R.id.img_log).performClick();
        waitFor(() -> incidents.getListAdapter().getCount() == 2);
        List<String> recent = texts(incidents.getListAdapter(), incidents.getListView());
        assertTrue(recent.containsAll(List.of("Fire Alarm", "Medical Emergency", "WILLOW CT, ALDER VALLEY")));
        // The first recent row has to end with its age in minutes, in brackets, with exactly this
        // spacing.
        assertTrue(recent.toString(), recent.get(0).endsWith("( 20 minutes )"));
    }

    @Test
    public void anIncidentOpensOnTheMapWithTheOtherIncidentsAndTheAreasAeds() {
        MainActivity main = main(0);
        main.getTabHost().setCurrentTab(INCIDENTS);
        IncidentListActivity incidents = (IncidentListActivity) tab(main, INCIDENTS);
        waitFor(() -> incidents.getListAdapter() != null && incidents.getListAdapter().getCount() == 3);
        // Row 2 of the live list. The map that opens is centred on that incident and shows its
        // details dialog.
        shadowOf(incidents.getListView()).performItemClick(2);

        IncidentsMapActivity map = next(IncidentsMapActivity.class);
        MapView mapView = map.findViewById(R.id.mapview);
        // Five item titles across all itemized overlays before the AED button is pressed.
        waitFor(() -> titles(mapView).size() == 5);
        assertTrue(titles(mapView).containsAll(List.of("Structure Fire", "Medical Emergency", "Traffic Collision", "Fire Alarm")));
        // E6 values are degrees times 1,000,000, so 37296200 is latitude 37.2962 and -121944200 is
        // longitude -121.9442.
        assertEquals(37296200, mapView.getMapCenter().getLatitudeE6());
        assertEquals(-121944200, mapView.getMapCenter().getLongitudeE6());
        Dialog details = shown(R.id.incident_details_root);
        // Runs of spaces are collapsed before comparing, so the checks do not depend on how the
        // details view spaces its text.
        assertTrue(texts(details.findViewById(R.id.incident_details_root)).stream().map(t -> t.replaceAll(" +", " ")).toList()
                .containsAll(List.of("Structure Fire", "1200 ORCHARD LN, ALDER VALLEY")));

        // The AED button adds four AED items to the five incident items, giving 9. A second press
        // brings the count back to 5.
        map.findViewById(R.id.img_aeds).performClick();
        waitFor(() -> titles(mapView).size() == 9);
        assertTrue(titles(mapView).containsAll(List.of("Alder Valley Library", "Birch Street Pharmacy", "Orchard Lane Warehouse",
                "Alder Valley Community Pool")));
        map.findViewById(R.id.img_aeds).performClick();
        // There is no wait here, so the AED items must be gone by the time the second click
        // returns.
        assertEquals(5, titles(mapView).size());
    }

    @Test
    public void aCprMessageAlertsTheUserAndOpensTheCprMapWithTheNearestAed() throws Exception {
        MainActivity main = main(0);
        // The server is told about CPR alerts and a location near the CPR address before the
        // message arrives, as the settings tab and heartbeat would have done.
        cprAlertsOnNear(37.3012, -121.9482);
        // A CPR push for incident 1002. runStartedServices then runs the services the delivery
        // starts until one notification is showing.
        C2dmHost.deliver(app(), "mobi.zallenex", message("1002", "CPR", "450 BIRCH ST", null));
        runStartedServices();
        android.app.Notification alert = notifications(1).get(0);
        assertEquals("CPR NEEDED", alert.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("450 BIRCH ST", alert.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().replaceAll(" +", " "));

        // The CPR screen is built from the intent saved in the notification's PendingIntent, which
        // is the screen a tap would open.
        CprActivity cpr = Robolectric.buildActivity(CprActivity.class, shadowOf(alert.contentIntent).getSavedIntent()).setup().get();
        MapView mapView = cpr.findViewById(R.id.cpr_mapview);
        waitFor(() -> titles(mapView).contains("Alder Valley Library"));
        assertTrue(titles(mapView).contains("Medical Emergency"));
        // The panel's texts are read from the root view of the dialog holding cpr_address, with
        // runs of spaces collapsed as on the incident map.
        List<String> panel = texts(shown(R.id.cpr_address).findViewById(R.id.cpr_address).getRootView()).stream()
                .map(t -> t.replaceAll(" +", " ")).toList();
        assertTrue(panel.toString(), panel.containsAll(List.of("Birch Street Offices", "450 BIRCH ST, ALDER VALLEY",
                "AED: Alder Valley Library", "Lobby, left of the front desk")));

        // The same CPR message also has to be written to the alerts log, as a single row.
        main.getTabHost().setCurrentTab(ALERTS);
        NotificationsActivity log = (NotificationsActivity) tab(main, ALERTS);
        waitFor(() -> log.getListAdapter() != null && log.getListAdapter().getCount() == 1);
        assertTrue(texts(log.getListAdapter(), log.getListView()).containsAll(List.of("CPR Needed", "450 BIRCH ST")));
    }

    @Test
    public void turningCprAlertsOnStartsTheHeartbeatThatReportsTheLocation() {
        MainActivity main = main(0);
        // Both location permissions are granted before the CPR box is clicked, so whatever the
        // click sets off already has them.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // tab() selects the tab itself, so no separate setCurrentTab call is needed here.
        PreferencesActivity settings = (PreferencesActivity) tab(main, SETTINGS);
        ((CheckBox) settings.findViewById(R.id.cpr)).performClick();
        waitFor(() -> server.recorded("/settings").size() == 1);
        // Ticking CPR sends one /settings post with CPROption "1".
        assertEquals("1", server.recorded("/settings").get(0).get("CPROption").getAsString());

        // startedService skips other queued starts until it finds the heartbeat, and run then
        // creates it and gives it that start.
        run(startedService("mobi.zallenex.heartbeat.LongRunningHeartBeatService"));
        // simulateLocation hands the fix to the listeners registered with LocationManager. The
        // heartbeat's report of it is the single /location post checked below.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(37.3012, -121.9482));
        waitFor(() -> server.recorded("/location").size() == 1);
        // The coordinates are compared as doubles with a tolerance of 1e-9.
        assertEquals(37.3012, server.recorded("/location").get(0).get("LastLocationLatitude").getAsDouble(), 1e-9);
        assertEquals(-121.9482, server.recorded("/location").get(0).get("LastLocationLongitude").getAsDouble(), 1e-9);
        assertEquals(DeviceID.getDeviceID().toString(), server.recorded("/location").get(0).get("DeviceID").getAsString());
    }

    @Test
    public void thePhotosTabLeadsFromTheAlbumsToTheirPhotosAndALargeImage() {
        MainActivity main = main(0);
        main.getTabHost().setCurrentTab(PHOTOS);
        AlbumListActivity albums = (AlbumListActivity) tab(main, PHOTOS);
        // Only the adapter is waited for here; the album titles are read as soon as it is set.
        waitFor(() -> albums.getListAdapter() != null);
        assertEquals(List.of("Station 11 open house", "Training day"), texts(albums.getListAdapter(), albums.getListView()));
        runStartedServices();
        // Thumbnails are fetched through a started service, so it is run first. The _s path is the
        // cover of the first album.
        waitFor(() -> server.recorded("/farm66/65535/51001_a1b2c3_s.jpg").size() == 1);
        // The cover view is a group whose child at index 1 turns visible once the image is in. The
        // same index is relied on below and in the next test.
        ViewGroup cover = albums.getListView().getChildAt(0).findViewById(R.id.album_thumb);
        waitFor(() -> cover.getChildAt(1).getVisibility() == View.VISIBLE);

        // Opening the first album leads to a grid with its three photos, titled with the album
        // name.
        shadowOf(albums.getListView()).performItemClick(0);
        AlbumActivity album = next(AlbumActivity.class);
        GridView grid = album.findViewById(R.id.gallery_grid);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Station 11 open house", album.getTitle().toString());

        // Position 2 counts from 0, so the large image title shows it as photo 3 of 3.
        shadowOf(grid).performItemClick(2);
        LargeImageActivity image = next(LargeImageActivity.class);
        assertEquals("Station 11 open house     (3 of 3)", image.getTitle().toString());
        runStartedServices();
        // The large image is fetched by its _b path, not the _s path the thumbnails used.
        waitFor(() -> server.recorded("/farm66/65535/51003_a7b8c9_b.jpg").size() == 1);
        ViewGroup photo = image.findViewById(R.id.flipper_image1);
        waitFor(() -> photo.getChildAt(1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void imagesStillLoadAfterMissingOnes() {
        // Prefixing each album's primary id with 0 changes the cover ids the app asks the server
        // for. The test then checks that requests still go out for both covers and that photos in
        // an album still load afterwards.
        for (JsonElement album : server.data().getAsJsonObject("flickr").getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("albums")) {
            album.getAsJsonObject().addProperty("primary", "0" + album.getAsJsonObject().get("primary").getAsString());
        }
        MainActivity main = main(0);
        main.getTabHost().setCurrentTab(PHOTOS);
        AlbumListActivity albums = (AlbumListActivity) tab(main, PHOTOS);
        waitFor(() -> albums.getListAdapter() != null);
        runStartedServices();
        // Two _s.jpg requests: one cover request for each of the two albums.
        waitFor(() -> server.requests().stream().filter(r -> r.endsWith("_s.jpg")).count() == 2);

        shadowOf(albums.getListView()).performItemClick(0);
        AlbumActivity album = next(AlbumActivity.class);
        GridView grid = album.findViewById(R.id.gallery_grid);
        // All three grid cells must exist before the services are run, so the thumb at index 0 can
        // be watched.
        waitFor(() -> grid.getChildCount() == 3);
        runStartedServices();
        ViewGroup thumb = (ViewGroup) grid.getChildAt(0);
        waitFor(() -> thumb.getChildAt(1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void theSettingsTabSendsTheChosenTypesAndANewAgencyToTheServer() {
        MainActivity main = main(0);
        PreferencesActivity settings = (PreferencesActivity) tab(main, SETTINGS);
        ((CheckBox) settings.findViewById(R.id.sf)).performClick();
        waitFor(() -> server.recorded("/settings").size() == 1);
        assertEquals("1", server.recorded("/settings").get(0).get("SFOption").getAsString());
        assertEquals("0", server.recorded("/settings").get(0).get("TCOption").getAsString());

        settings.findViewById(R.id.changeAgency).performClick();
        AlertDialog selector = selector(null);
        ListView agencies = selector.findViewById(R.id.agency_list);
        // A selector opened from settings starts with the current agency, row 0, already checked.
        assertEquals(0, agencies.getCheckedItemPosition());
        shadowOf(agencies).performItemClick(1);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Changing agency sends a second post with the new agency code and the earlier SF choice
        // still set.
        waitFor(() -> server.recorded("/settings").size() == 2);
        assertEquals("BFP02", server.recorded("/settings").get(1).get("AgencyID").getAsString());
        assertEquals("1", server.recorded("/settings").get(1).get("SFOption").getAsString());
        assertEquals("Brookmere Fire Protection District", ((TextView) settings.findViewById(R.id.agencyName)).getText().toString());

        main.getTabHost().setCurrentTab(INCIDENTS);
        IncidentListActivity incidents = (IncidentListActivity) tab(main, INCIDENTS);
        // After the agency change, the incident list has to show an incident of the new agency.
        waitFor(() -> incidents.getListAdapter() != null && texts(incidents.getListAdapter(), incidents.getListView()).contains("Vegetation Fire"));
    }

    @Test
    public void theTestSettingsScreenShowsTheDeviceAndSavesTheSettingsToTheServer() {
        main(0);
        // Built straight away rather than through a tab; it reads the agency that main(0) chose.
        TestSettingsActivity test = Robolectric.buildActivity(TestSettingsActivity.class).setup().get();
        assertEquals(DeviceID.getDeviceID().toString(), ((TextView) test.findViewById(R.id.device_id)).getText().toString());
        // The sandbox box starts unchecked.
        assertFalse(((CheckBox) test.findViewById(R.id.use_sand_box)).isChecked());

        test.findViewById(R.id.save_test_settings).performClick();
        waitFor(() -> server.recorded("/settings").size() == 1);
        // Saving posts the agency chosen in main(0), AVF01.
        assertEquals("AVF01", server.recorded("/settings").get(0).get("AgencyID").getAsString());
    }

    @Test
    public void theRadioTabPlaysTheAgencysStream() {
        // The service is only created, not started. radioTab binds the tab to this very instance.
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        RadioActivity radio = radioTab(service);

        ToggleButton button = radio.findViewById(R.id.radioButton);
        assertTrue(button.isEnabled());
        button.performClick();
        waitFor(() -> service.getState() == RadioService.PlayerState.PLAYING);
        // The player is a private field of the service, read by reflection so its shadow state can
        // be checked.
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(STREAM), shadowOf(player).getDataSource());
        // A second click on the playing button pauses the player rather than stopping it.
        button.performClick();
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);
    }

    // ------------------------------------------------------------------ the rules they rest on

    @Test
    public void aStreamThatCouldNotBeReachedIsPreparedAgainOnTheNextPlay() throws Exception {
        RadioService service = Robolectric.buildService(RadioService.class).create().get();
        ToggleButton button = radioTab(service).findViewById(R.id.radioButton);
        // With this exception registered, setting this data source throws IOException, standing
        // for a stream that cannot be reached.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("unreachable"));
        button.performClick();
        // The Runnable is posted to the service's own handler, so anything already queued there
        // runs first. Its countDown therefore marks that the failed attempt has been dealt with;
        // await gives up after 30 seconds and the assert then fails.
        CountDownLatch handled = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(service, "handler")).post(handled::countDown);
        assertTrue(handled.await(30, TimeUnit.SECONDS));
        // After the failure the service reports NOT_STARTED, so the next play starts over and
        // prepares again.
        assertEquals(RadioService.PlayerState.NOT_STARTED, service.getState());

        // resetStaticState drops the registered exception along with the media info, so the media
        // info has to be added again.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // performClick flips a ToggleButton's checked state each time. After the failed click,
        // these two bring it back through off to on, and the player must then reach STARTED.
        button.performClick();
        button.performClick();
        MediaPlayer player = ReflectionHelpers.getField(service, "player");
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test
    public void theLicenceStaysUntilAcceptedAndDenyingItClosesTheApp() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button has to finish the activity.
        licence.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> first.get().isFinishing());

        // A second MainActivity shows the licence again, so declining it was not remembered.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // again != licence makes sure this is a new dialog, not the dismissed one still held from
        // before.
        assertTrue(again != licence && again.isShowing() && text(again).contains("By tapping Accept"));
    }

    @Test
    public void theAlertsLogKeepsTheLastDayOfTheAgencysAlerts() {
        main(0);
        // One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
        long hour = 60 * 60 * 1000;
        // Three entries at 25 h, 23 h and 1 h old. Only the last two fall within a day.
        NotificationTask.addOrUpdateNotification(new Notification("1004", "1200 ORCHARD LN", new Date(System.currentTimeMillis() - 25 * hour), "FA"));
        NotificationTask.addOrUpdateNotification(new Notification("1003", "MAIN ST & CEDAR AVE", new Date(System.currentTimeMillis() - 23 * hour), "TC"));
        NotificationTask.addOrUpdateNotification(new Notification(null, "Burn ban in effect", new Date(System.currentTimeMillis() - hour), "NEWS"));

        // The second screen is built in the same test with no reset, so the accepted licence and
        // the three entries are still there.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse("the licence was accepted before", ShadowDialog.getLatestDialog().isShowing());
        again.getTabHost().setCurrentTab(ALERTS);
        NotificationsActivity log = (NotificationsActivity) tab(again, ALERTS);
        waitFor(() -> log.getListAdapter() != null);
        List<String> rows = texts(log.getListAdapter(), log.getListView());
        // The indices assume three texts per log row, with the title and text at offsets 1 and 2,
        // newest first: News (1 h old) at 1–2, then Traffic Collision (23 h old) at 4–5. The
        // 25-hour-old fire alarm is not listed, which leaves 2 rows.
        assertEquals(List.of("News", "Burn ban in effect", "Traffic Collision", "MAIN ST & CEDAR AVE"), List.of(rows.get(1), rows.get(2), rows.get(4), rows.get(5)));
        assertEquals(2, log.getListAdapter().getCount());
    }

    @Test
    public void eachC2dmMessageTypeIsLoggedAndAnnouncedItsOwnWay() {
        main(0);
        // Three messages: a structure fire, a news item with no id or address, and a CPR alert.
        C2dmHost.deliver(app(), "mobi.zallenex", message("1001", "SF", "1200 ORCHARD LN", null));
        C2dmHost.deliver(app(), "mobi.zallenex", message(null, "NEWS", null, "Burn ban in effect"));
        C2dmHost.deliver(app(), "mobi.zallenex", message("1002", "CPR", "450 BIRCH ST", null));
        waitFor(() -> true);
        List<Intent> handed = new ArrayList<>();
        // The queue is drained before any service runs. Only explicit intents are kept, because
        // run looks up the service class from the intent's component.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null) {
                handed.add(i);
            }
        }
        for (Intent i : handed) {
            Service service = run(i).get();
            // Each handed service has to stop itself before the next one runs, so the
            // notifications come out in delivery order.
            waitFor(() -> shadowOf(service).isStoppedBySelf());
        }

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
        // Two notifications, SF and NEWS. The CPR message is not announced here but handed to
        // CprAlertService, whose start is checked below.
        assertEquals(2, shown.size());
        assertEquals("Structure Fire", shown.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("1200 ORCHARD LN", shown.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // The fire notification opens with show.notifications set, which leads to the alerts log.
        assertTrue(shadowOf(shown.get(0).contentIntent).getSavedIntent().getBooleanExtra("show.notifications", false));
        assertEquals("News", shown.get(1).extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("Burn ban in effect", shown.get(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        // Draining above removed only the starts queued before the services ran. The CPR start
        // comes from running them and is still queued.
        Intent cpr = startedService("mobi.zallenex.incidents.CprAlertService");
        assertEquals("1002", cpr.getStringExtra("incidentid"));

        // The log lists all three messages, the CPR one included.
        NotificationsActivity log = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        waitFor(() -> log.getListAdapter() != null && log.getListAdapter().getCount() == 3);
    }

    @Test
    public void eachCprAlertOpensItsOwnIncident() throws Exception {
        // Marks the first incident in the server's data as a CPR alert, so both incidents used
        // below can be opened as CPR incidents.
        server.data().getAsJsonArray("incidents").get(0).getAsJsonObject().addProperty("cprAlert", true);
        main(0);
        cprAlertsOnNear(37.3012, -121.9482);
        C2dmHost.deliver(app(), "mobi.zallenex", message("1002", "CPR", "450 BIRCH ST", null));
        C2dmHost.deliver(app(), "mobi.zallenex", message("1001", "CPR", "1200 ORCHARD LN", null));
        runStartedServices();
        Map<String, String> opened = new HashMap<>();
        // Each alert is opened in turn and mapped from its shown address to the incident id of the
        // CprActivity it opens. If two alerts opened the same incident, the map would not equal
        // the expected one.
        for (android.app.Notification alert : notifications(2)) {
            alert.contentIntent.send();
            opened.put(alert.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().replaceAll(" +", " "),
                    start(CprActivity.class).get().getIntent().getStringExtra("incidentid"));
        }
        assertEquals(Map.of("450 BIRCH ST", "1002", "1200 ORCHARD LN", "1001"), opened);
    }

    @Test
    public void aMessageOfATypeThisVersionDoesNotKnowIsStillAnnounced() {
        main(0);
        // ZZ matches no type the app lists, so the notification is titled Unknown and still shows
        // the address.
        C2dmHost.deliver(app(), "mobi.zallenex", message("1005", "ZZ", "78 WILLOW CT", null));
        runStartedServices();
        android.app.Notification shown = notifications(1).get(0);
        assertEquals("Unknown", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("78 WILLOW CT", shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aRegistrationTheHostCannotServeIsAskedForAgainLater() {
        // A registration answer carrying the error SERVICE_NOT_AVAILABLE, sent straight to the
        // app's C2DM service class.
        Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE");
        run(answer.setClassName(app(), "mobi.zallenex.c2dm.C2dmIntentService"));
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The error has to lead to an alarm. Firing it starts a new REGISTER request.
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm retry = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(retry);
        waitFor(() -> true);
        Intent register = shadowOf(app()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the main screen, accepts the licence and chooses the agency at this row. */
    /** The radio tab, bound to the service, with the agency's stream known to the host's media player. */
    private RadioActivity radioTab(RadioService service) {
        // Any bindService from the app for RadioService then gets this instance's binder, so the
        // tab and the test share one service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), RadioService.class), service.onBind(null));
        // MediaInfo(60000, 0) is a 60-second stream with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Row 1 is the Brookmere agency (BFP02), whose stream is STREAM.
        MainActivity main = main(1);
        main.getTabHost().setCurrentTab(RADIO);
        RadioActivity radio = (RadioActivity) tab(main, RADIO);
        waitFor(() -> true);
        return radio;
    }

    // Selector rows count from 0: row 0 is Alder Valley (AVF01) and row 1 is Brookmere (BFP02).
    // Waiting for the selector to close lets the choice take effect before callers touch the tabs.
    private MainActivity main(int agency) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
        licence.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog selector = selector(licence);
        shadowOf((ListView) selector.findViewById(R.id.agency_list)).performItemClick(agency);
        selector.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !selector.isShowing());
        return main;
    }

    /** The agency selector once it shows the agencies. */
    private static AlertDialog selector(Dialog before) {
        // The dialog must differ from before and hold the agency list. With null, any such dialog
        // matches, as when the selector is opened from settings.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.agency_list) != null);
        AlertDialog selector = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView agencies = selector.findViewById(R.id.agency_list);
        // The adapter is waited for too, so callers can click rows as soon as this returns.
        waitFor(() -> agencies.getAdapter() != null);
        return selector;
    }

    /** Turns CPR alerts on at the server and reports the device's location, as the settings tab and heartbeat do. */
    private static void cprAlertsOnNear(double lat, double lng) throws Exception {
        // Calls the API directly with agency AVF01, the agency that main(0) chooses, so the server
        // knows about CPR alerts before a CPR message arrives.
        mobi.zallenex.preferences.NotificationPreferences choices = new mobi.zallenex.preferences.NotificationPreferences();
        choices.setCPR(true);
        mobi.zallenex.rest.PulsePointAPI.updateNotificationPreferences(choices, "AVF01");
        mobi.zallenex.rest.PulsePointAPI.updateLocation(location(lat, lng));
    }

    private static Bundle message(String id, String type, String address, String text) {
        Bundle data = new Bundle();
        // A null argument is stored as a null entry, so all four keys are always present in the
        // bundle.
        data.putString("id", id);
        data.putString("type", type);
        data.putString("address", address);
        data.putString("text", text);
        return data;
    }

    private static Location location(double lat, double lng) {
        // A GPS fix with 12 m accuracy, timestamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(12);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Activity tab(MainActivity main, int index) {
        // Selecting the tab makes the TabHost start or resume its activity through
        // HostedTabs.startActivity, which records it as current. getCurrentActivity then returns
        // that activity.
        main.getTabHost().setCurrentTab(index);
        return main.getLocalActivityManager().getCurrentActivity();
    }

    private static String text(Dialog dialog) {
        // Joins every text in the dialog's window, so one contains() check can match text spread
        // over several views.
        return String.join("\n", texts(dialog.getWindow().getDecorView()));
    }

    /** The shown dialog that holds this view. */
    /** The notifications shown, once there are count of them. */
    private static List<android.app.Notification> notifications(int count) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly count notifications, so a count that overshoots also times out.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == count);
        return shadowOf(manager).getAllNotifications();
    }

    private static Dialog shown(int id) {
        // getShownDialogs also holds dialogs shown earlier, so both the wait and the lookup keep
        // only those still showing.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(id) != null));
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d.findViewById(id) != null).findFirst().get();
    }

    /** The titles of every item on the map's item overlays. */
    private static List<String> titles(MapView mapView) {
        List<String> titles = new ArrayList<>();
        // The loop runs over a copy, so a change to the map's overlay list during the loop does
        // not disturb it. Overlays that are not itemized add no titles.
        for (Overlay overlay : new ArrayList<>(mapView.getOverlays())) {
            if (overlay instanceof ItemizedOverlay) {
                ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
                for (int i = 0; i < items.size(); i++) {
                    titles.add(items.getItem(i).getTitle());
                }
            }
        }
        return titles;
    }

    /** The next started service of this class, skipping others. */
    private static Intent startedService(String className) {
        // Starts for other classes are taken off the queue and dropped while searching. Calling
        // this again does not find them.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(className)) {
                return i;
            }
        }
        throw new AssertionError("not started: " + className);
    }

    /** The services the host has running, by class: a service that has not stopped itself gets the next start. */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();

    /** Runs every service the app has started, as the host does, and those they start in turn. */
    private void runStartedServices() {
        // The loop keeps taking starts until the queue is empty, so services started by the
        // services it runs are also run in the same call.
        waitFor(() -> true);
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent() != null) {
                ServiceController<? extends Service> controller = running.get(i.getComponent().getClassName());
                // A new service is built when none is held or the held one has stopped itself.
                // Otherwise the start goes to the running instance with startCommand, as a host
                // delivers onStartCommand to a service that is running.
                if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                    running.put(i.getComponent().getClassName(), controller = run(i));
                } else {
                    controller.withIntent(i).startCommand(0, 1);
                }
                Service service = controller.get();
                // An IntentService has to stop itself before the next start is taken, so its work
                // is done when this returns.
                if (service instanceof IntentService) {
                    waitFor(() -> shadowOf(service).isStoppedBySelf());
                }
            }
        }
    }

    /** Runs a service the app started, as the host does. */
    private static ServiceController<? extends Service> run(Intent started) {
        try {
            // asSubclass throws ClassCastException if the component is not a Service. A missing
            // class is turned into AssertionError so the test fails with its name.
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) passes flags 0 and start id 1.
            return Robolectric.buildService(type, started).create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // ------------------------------------------------------------------ the host's tabs

    /** The platform's TabHost in place of Robolectric's fake. */
    @Implements(TabHost.class)
    public static class PlatformTabHost extends ShadowViewGroup {
    }

    /** The platform's TabSpec in place of Robolectric's fake. */
    @Implements(TabHost.TabSpec.class)
    public static class PlatformTabSpec {
    }

    /** The platform's TabActivity in place of Robolectric's fake. */
    @Implements(TabActivity.class)
    public static class PlatformTabActivity extends ShadowActivityGroup {
    }

    /**
     * The host's embedding of a tab's activity (LocalActivityManager), which Robolectric cannot
     * run: each tab's activity is created once, the tab shown is resumed and the one left paused.
     */
    @Implements(LocalActivityManager.class)
    public static class HostedTabs {
        /**
         * One controller per tab id, created on the first start and kept for the test, so going
         * back to a tab gives the same activity.
         */
        private final Map<String, ActivityController<? extends Activity>> activities = new HashMap<>();
        /**
         * Id of the tab last started, or null before any tab.
         */
        private String current;

        @Implementation
        protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
            // Looks up the controller currently shown before starting the new one, so it can be
            // paused.
            ActivityController<? extends Activity> shown = current == null ? null : activities.get(current);
            ActivityController<? extends Activity> started = activities.get(id);
            if (started == null) {
                started = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // Created and started but not resumed here; resuming happens below only when the
                // tab actually changes.
                started.create().start().postCreate(null);
                activities.put(id, started);
            }
            // Selecting the tab already shown neither pauses nor resumes anything.
            if (started != shown) {
                if (shown != null) {
                    shown.pause();
                }
                started.resume();
            }
            current = id;
            // The TabHost shows this window as the tab's content.
            return started.get().getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            // Returns null until the first tab has been started.
            return current == null ? null : activities.get(current).get();
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Returns null for a tab id that has never been started.
            return activities.containsKey(id) ? activities.get(id).get() : null;
        }
    }
}
