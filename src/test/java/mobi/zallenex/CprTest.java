/*
 * Robolectric tests for CPR alerts, CPR mode, the metronome, the how-to screens and the agency
 * radio, run against AppTest's replacement server. Most tests put the device at a location and,
 * for alerts, turn CPR on and post the location, so the server's data yields an incident near the
 * device. They then open a screen, drive it through popups, dialogs and started activities, and
 * check the views and the recorded "/cpr", "/alert_response" and "/settings" requests. Settings,
 * active CPR incidents and followed agencies are static, so they are reset before each test. Timed
 * behaviour is driven by advancing Robolectric's main looper clock with idleFor.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.PulsePointLocation;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderRegistration;
import mobi.zallenex.ui.views.cprmode.ActiveCPRActivity;
import mobi.zallenex.ui.views.cprmode.VerifiedBadgeActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.more.AEDHowToActivity;
import mobi.zallenex.ui.views.more.CPRHowToActivity;
import mobi.zallenex.ui.views.more.CPRLearnMoreActivity;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.more.UnitLegendActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CprTest extends AppTest {

    /**
     * Port 8321 is the one AppTest's server listens on, so the player's request for BFP02's feed
     * reaches it.
     */
    private static final String FEED = "http://127.0.0.1:8321/radio/BFP02.mp3";

    /** The tests share one process: start each from the state a fresh process has. */
    @Before
    public void freshProcess() {
        ServerSettingsManager.resetSettings();
        PulsepointApp.clearActiveCPRIncidents();
        PulsepointApp.resetMyAgencies();
    }

    @Test
    public void comingBackShowsTheAlertAndRespondingOpensCprModeWithTheNearestAeds() throws Exception {
        // The device is placed near an open incident in the server's data, so the app's CPR check
        // finds one.
        cprAlertsOnAt(37.30, -121.95);
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class).setup();

        waitFor(() -> true);
        // The "/cpr" count is taken after the first screen has settled, so only checks started by
        // the resume are counted.
        int checks = server.recorded("/cpr").size();
        // An immediate pause and resume is treated as moving between screens, so no new check is
        // sent.
        more.pause().resume();
        waitFor(() -> true);
        assertEquals("moving between screens is no return from the background", checks, server.recorded("/cpr").size());

        more.pause();
        // A real pause of over two seconds counts as a return from the background and triggers the
        // check that shows the alert.
        Thread.sleep(2200);
        more.resume();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        View alert = shadowOf(app()).getLatestPopupWindow().getContentView();
        assertTrue(texts(alert).containsAll(List.of("Birch Street Offices", "450 BIRCH ST, ALDER VALLEY, CA")));

        alert.findViewById(R.id.button_positive).performClick();
        waitFor(() -> !server.recorded("/alert_response").isEmpty());
        assertEquals("1", server.recorded("/alert_response").get(0).get("ResponseCode").getAsString());
        ActiveCPRActivity cpr = next(ActiveCPRActivity.class);
        GoogleMap map = map(cpr);
        waitFor(() -> map.getMarkers().size() == 4);
        assertTrue(texts(cpr.getWindow().getDecorView()).contains("450 BIRCH ST, ALDER VALLEY, CA"));
        assertEquals("3", ((TextView) cpr.findViewById(R.id.aed_count)).getText().toString());
        // Marker 0 is the incident's own location.
        assertEquals(new LatLng(37.3010, -121.9480), map.getMarkers().get(0).getPosition());
        List<String> aeds = new ArrayList<>();
        // Markers 1 to 3 are the AEDs; clicking each shows its name, read back nearest first.
        for (Marker marker : map.getMarkers().subList(1, 4)) {
            map.performMarkerClick(marker);
            aeds.add(((TextView) cpr.findViewById(R.id.map_aed_name)).getText().toString());
        }
        assertEquals(List.of("Alder Valley Library", "Birch Street Pharmacy", "Orchard Lane Warehouse"), aeds);
    }

    @Test
    public void decliningTheAlertPostsCode3AndTheHomeFooterGoesAway() {
        cprAlertsOnAt(37.30, -121.95);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        // Both must hold: the alert popup and the home footer for the active CPR incident.
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null
                && home.findViewById(R.id.active_cpr_footer).getVisibility() == View.VISIBLE);

        PopupWindow alert = shadowOf(app()).getLatestPopupWindow();
        alert.getContentView().findViewById(R.id.button_negative).performClick();
        // Declining closes the popup at once, before the server has answered.
        assertFalse(alert.isShowing());
        waitFor(() -> !server.recorded("/alert_response").isEmpty());
        assertEquals("3", server.recorded("/alert_response").get(0).get("ResponseCode").getAsString());

        // Pause and resume make home refresh the active incidents, and the declined one no longer
        // shows in the footer.
        controller.pause().resume();
        waitFor(() -> home.findViewById(R.id.active_cpr_footer).getVisibility() == View.GONE);
    }

    @Test
    public void whenCprIsNoLongerNeededCprModeSaysSoAndReturnsHome() {
        cprAlertsOnAt(37.30, -121.95);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.button_positive).performClick();
        ActiveCPRActivity cpr = next(ActiveCPRActivity.class);
        waitFor(() -> cpr.findViewById(R.id.cpr_aeds_container).getVisibility() == View.VISIBLE);

        // Closing incident 1 in the server's live data makes the next poll see it as closed.
        server.data().getAsJsonArray("incidents").get(1).getAsJsonObject().addProperty("ClosedDateTime", "now");
        // Advancing the looper clock 5 seconds runs CPR mode's periodic poll without a real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> !cpr.getSupportFragmentManager().getFragments().isEmpty());
        DialogFragment done = (DialogFragment) cpr.getSupportFragmentManager().getFragments().get(0);
        assertTrue(texts(done.getDialog().getWindow().getDecorView()).contains("CPR is no longer needed at this incident. Thank you for responding."));

        done.getDialog().findViewById(R.id.button_positive).performClick();
        // The dialog's button leaves CPR mode for home.
        next(HomeActivity.class);
    }

    @Test
    public void aVerifiedResponderGetsBadgeMetronomeAndIncidentDetailsInCprMode() {
        cprAlertsOnAt(37.30, -121.95);
        Settings[] settings = new Settings[1];
        RestClient.getPulsePointApiClient().registerAsKnownResponder(new KnownResponderRegistration("VR-AVF-PRO-7731"), new Callback<Settings>() {
            @Override
            public void success(Settings registered, Response response) {
                RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
                    @Override
                    public void success(List<Settings> list, Response response) {
                        ServerSettingsManager.initSettings(settings[0] = list.get(0));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        waitFor(() -> settings[0] != null);
        Robolectric.buildActivity(HomeActivity.class).setup();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.button_positive).performClick();
        ActiveCPRActivity cpr = next(ActiveCPRActivity.class);
        // Verified responders get the badge, metronome and details buttons instead of CPR How-To.
        waitFor(() -> cpr.findViewById(R.id.cpr_verified_container).getVisibility() == View.VISIBLE);
        assertTrue(texts(cpr.getWindow().getDecorView()).containsAll(List.of("Badge", "Metronome", "More Details")));
        assertFalse(texts(cpr.getWindow().getDecorView()).contains("CPR How-To"));

        cpr.findViewById(R.id.btn_verified).performClick();
        assertTrue(texts(next(VerifiedBadgeActivity.class).getWindow().getDecorView()).contains("Jordan Reyes"));
        // Running the looper lets the badge tap's debounce clear before the details tap.
        waitFor(() -> true);
        cpr.findViewById(R.id.btn_details).performClick();
        // The details open for incident 1002, the one the alert was for.
        assertEquals("1002", next(IncidentDetailActivity.class).getIntent().getStringExtra("selectedIncidentId"));
    }

    @Test
    public void theMetronomeBeatsAtCprRateUntilStopped() {
        deviceAt(37.30, -121.95);
        List<Long> beats = new ArrayList<>();
        // The listener records the looper clock's time of each audio write, so beats can be timed
        // while idleFor advances that clock.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> beats.add(android.os.SystemClock.uptimeMillis()));
        CPRHowToActivity howTo = Robolectric.buildActivity(CPRHowToActivity.class).setup().get();
        View metronome = howTo.findViewById(R.id.cpr_info_metronome_text);

        metronome.performClick();
        // At 110 a minute a beat falls every 545 ms (60000 / 110, rounded down). Within 6000 ms
        // that gives beats at 0, 545, and so on up to 5995, which is 12 in all.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 110 a minute: one beat at once, then one every 545 ms
        assertEquals(12, beats.size());
        assertEquals(545, beats.get(11) - beats.get(10));

        // The second tap stops the metronome; two more seconds on the clock must add no beat.
        metronome.performClick();
        int played = beats.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(played, beats.size());
    }

    @Test
    public void howToScreensTellTheRegionsEmergencyNumber() {
        deviceAt(37.30, -121.95);
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        ViewGroup items = more.findViewById(R.id.more_content);

        items.getChildAt(0).findViewById(R.id.more_item_wrapper).performClick();
        CPRHowToActivity howTo = next(CPRHowToActivity.class);
        TextView call = howTo.findViewById(R.id.cpr_info_step1_description3);
        // A device in the first region gets its number in step 1, and the learn-more screen
        // repeats it.
        waitFor(() -> call.getText().toString().startsWith("Call 9-1-1,"));
        howTo.findViewById(R.id.cpr_redcross_learnmore).performClick();
        assertTrue(texts(next(CPRLearnMoreActivity.class).getWindow().getDecorView()).contains("Call 9-1-1"));

        // The location changes between screens, and the AED screen opened next reads the new one.
        deviceAt(52.35, 4.87);
        waitFor(() -> true);
        items.getChildAt(1).findViewById(R.id.more_item_wrapper).performClick();
        AEDHowToActivity aedHowTo = next(AEDHowToActivity.class);
        waitFor(() -> texts(aedHowTo.getWindow().getDecorView()).contains("Call 112"));

        // This location gets the generic wording instead of a number.
        deviceAt(40.0, -100.0);
        CPRHowToActivity elsewhere = Robolectric.buildActivity(CPRHowToActivity.class).setup().get();
        TextView elsewhereCall = elsewhere.findViewById(R.id.cpr_info_step1_description3);
        waitFor(() -> elsewhereCall.getText().toString().startsWith("Call your local emergency number,"));

        // Running the looper lets the debounce on the shared item list clear before the legend
        // tap.
        waitFor(() -> true);
        items.getChildAt(2).findViewById(R.id.more_item_wrapper).performClick();
        TextView legend = next(UnitLegendActivity.class).findViewById(R.id.unit_status_description);
        assertTrue(legend.getText().toString().contains("A green unit such as E1 is en route."));
    }

    @Test
    public void theRadioButtonPlaysTheSelectedAgencysFeedAndStopsIt() {
        deviceAt(37.30, -121.85);
        // Robolectric's media player can only prepare data sources that have registered media
        // info: 60000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FEED), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each player the app creates is recorded by its shadow, so the test sees its state and
        // data source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView radio = home.findViewById(R.id.radio_button);
        // The radio button appears once home has loaded the selected agency.
        waitFor(() -> radio.getVisibility() == View.VISIBLE);

        radio.performClick();
        // Exactly one player, started on that agency's feed.
        waitFor(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(FEED), players.get(0).getDataSource());
        assertEquals(R.drawable.pulsepoint_radio_on_white, shadowOf(radio.getDrawable()).getCreatedFromResId());
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Playing posts a notification whose text is the agency's full name.
        waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Brookmere Fire Protection District",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));

        radio.performClick();
        // Stopping releases the player, so its state reaches END, and the notification is removed.
        waitFor(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);
        assertEquals(R.drawable.pulsepoint_radio_white, shadowOf(radio.getDrawable()).getCreatedFromResId());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void theRadioButtonOfAnAgencyWithoutRadioSaysSo() {
        // At this location the selected agency has no radio feed.
        deviceAt(37.30, -121.95);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ImageView radio = home.findViewById(R.id.radio_button);
        waitFor(() -> radio.getVisibility() == View.VISIBLE);

        radio.performClick();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        assertTrue(texts(shadowOf(app()).getLatestPopupWindow().getContentView()).contains("AVFD has no radio feed available."));
        // No player starts; the popup is the only response.
        assertFalse(PulsepointApp.getRadioManager().isPlaying());
    }

    /** CPR alerts on, and the device's location on the server, as the app's location updates send it. */
    private void cprAlertsOnAt(double lat, double lng) {
        // The location is posted directly because the tests do not wait for the app's own location
        // updates. The "/settings" wait covers the setting CPR on.
        Location here = deviceAt(lat, lng);
        ServerSettingsManager.setCPR(true);
        RestClient.getPulsePointApiClient().updateLocation(new PulsePointLocation(here), RestClient.getIgnoredResponse());
        waitFor(() -> !server.recorded("/location").isEmpty() && !server.recorded("/settings").isEmpty());
    }

    private static Location deviceAt(double lat, double lng) {
        // Coarse location is granted as well, since locateDeviceAt grants only fine location.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        return locateDeviceAt(lat, lng);
    }

    /**
     * Waits for the map that CPR mode's map view hands out through getMapAsync.
     */
    private static GoogleMap map(ActiveCPRActivity cpr) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) cpr.findViewById(R.id.map_view)).getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }
}
