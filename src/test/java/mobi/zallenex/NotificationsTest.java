/*
 * Robolectric tests take the app through a first launch and its walkthrough, then exercise
 * notifications. They cover the incident-type and agency toggles and the settings posts they
 * cause, the location service's uploads, push messages turned into notifications that open their
 * screens, the two troubleshooters and the readiness widget. freshProcess resets process-wide
 * state before each test. firstRun grants permissions, sets a known location and steps through the
 * walkthrough until the server follows the agency. The opened list keeps each activity controller
 * that open and firstRun create, so leaveApp can stop them. runServices and push play the host's
 * part in starting services and delivering pushes.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.startup.InitializationProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Notifications;
import mobi.zallenex.services.GcmIntentService;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.ui.views.ftu.FTUActivity;
import mobi.zallenex.ui.views.incidents.AlertDetailActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.ui.views.notifications.TroubleshootCPRAlertActivity;
import mobi.zallenex.ui.views.notifications.TroubleshootNotificationsActivity;
import mobi.zallenex.ui.views.splashscreen.SplashScreenActivity;
import mobi.zallenex.widgets.ReadinessWidgetProvider;

public class NotificationsTest extends AppTest {

    /** Every activity this test opened, to stop them all when the user leaves the app. */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** The tests share one process: start each from the state a fresh process has. */
    @Before
    public void freshProcess() {
        // Settings, followed agencies, the current location agency, the test token and the
        // location list belong to the process and would otherwise carry over from the previous
        // test. Clearing them lets each test's firstRun start from an unconfigured app.
        ServerSettingsManager.resetSettings();
        PulsepointApp.resetMyAgencies();
        PulsepointApp.setCurrentLocationAgency(null);
        PulsepointApp.setTestNotificationToken(null);
        LocationUpdateService.getLocationList().clear();
    }

    @Test
    public void turningAnIncidentTypeOffPostsSettingsWithoutItAndTheScreenShowsItOffAgain() {
        // Structure Fire is tapped twice. The first tap posts SFOption 1 and the second posts 0,
        // while AgencyNotify still names the followed agency.
        NotificationsActivity screen = openNotifications(firstRun());
        row(screen, Notifications.STRUCTURE_FIRE).performClick();
        waitFor(() -> "1".equals(posted("SFOption")));
        row(screen, Notifications.STRUCTURE_FIRE).performClick();
        waitFor(() -> "0".equals(posted("SFOption")));
        assertEquals("AVF01", posted("AgencyNotify"));

        ((BottomNavigationView) screen.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_incidents);
        NotificationsActivity again = openNotifications(open(HomeActivity.class));
        assertTrue(texts(again.getWindow().getDecorView()).containsAll(List.of("Alder Valley Fire Department", "Structure Fire")));
        assertFalse(toggle(row(again, Notifications.STRUCTURE_FIRE)).isChecked());
        TextView label = row(again, Notifications.STRUCTURE_FIRE).findViewById(R.id.settings_item_label);
        assertNotEquals("a label the screen's background hides", again.getColor(R.color.PulsePoint_Black_500), label.getCurrentTextColor());
    }

    @Test
    public void theAgencyRescueAndCprTogglesFollowTheirRules() {
        NotificationsActivity screen = openNotifications(firstRun());
        // Agency rows are tagged with the agency ID. Tapping the followed agency unfollows it, and
        // AgencyNotify is then posted as an empty string.
        View agency = screen.findViewById(R.id.agency_content_panel).findViewWithTag("AVF01");
        agency.performClick();
        waitFor(() -> "".equals(posted("AgencyNotify")));
        assertFalse(toggle(agency).isChecked());

        // Rescue covers its two sub-types: turning it on turns them on and locks them.
        row(screen, Notifications.RESCUE).performClick();
        waitFor(() -> "1".equals(posted("RESOption")));
        assertEquals("1", posted("TROption"));
        assertEquals("1", posted("WROption"));
        assertTrue(toggle(row(screen, Notifications.WATER_RESCUE)).isChecked());
        assertFalse(toggle(row(screen, Notifications.WATER_RESCUE)).isEnabled());

        // CPR alerts need the location service: off stops it, on starts it again and says what CPR alerts do.
        row(screen, Notifications.CPR).performClick();
        waitFor(() -> "0".equals(posted("CPROption")));
        // Turning CPR off stops the location service. The started-service list is cleared so that
        // the next started service found can only be the restart.
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        shadowOf(app()).clearStartedServices();
        row(screen, Notifications.CPR).performClick();
        waitFor(() -> "1".equals(posted("CPROption")));
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // The explanation is searched for across every window, not just the screen's own view
        // tree.
        assertTrue(windowTexts().contains("CPR alerts are on. You will be notified when someone near you in a public place is in cardiac arrest and needs CPR."));
    }

    @Test
    public void theLocationServiceUploadsEachNewLocation() {
        firstRun();
        // runServices starts the services that firstRun requested, so the location service is
        // already listening when the new fix arrives.
        runServices();
        Location moved = location(37.31, -121.94);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(moved);
        waitFor(LocationUpdateService::hasLocation);
        // The upload carries the latitude in LastLocationLatitude and complete=1 in its query,
        // which the recorded body holds under _query.
        JsonObject posted = server.recorded("/location").get(0);
        assertEquals(37.31, posted.get("LastLocationLatitude").getAsDouble(), 1e-9);
        assertEquals("1", posted.getAsJsonObject("_query").get("complete").getAsString());
        assertEquals(37.31, LocationUpdateService.getLastLocation().getLocation().getLatitude(), 1e-9);
    }

    @Test
    public void pushesBecomeNotificationsThatOpenTheirScreens() throws Exception {
        // Keys and values are passed in pairs. The type decides the channel and which screen the
        // notification opens.
        Notification fire = push("type", "SF", "id", "1001", "text", "Structure Fire", "address", "1200 ORCHARD LN, ALDER VALLEY, CA",
                "agencyname", "Alder Valley FD", "agencyid", "AVF01");
        assertEquals("Incident_Notification", fire.getChannelId());
        // The title joins the incident text and the agency name with a bullet.
        assertEquals("Structure Fire • Alder Valley FD", fire.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Structure Fire", fire.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts the detail screen with a back stack: HomeActivity is
        // also started, and the shadow reports it after the detail that next consumed.
        fire.contentIntent.send();
        IncidentDetailActivity detail = next(IncidentDetailActivity.class);
        assertEquals("the parent stack below the detail", HomeActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // The detail loads the incident from the server, so the test waits for the incident's name
        // to appear.
        waitFor(() -> texts(detail.getWindow().getDecorView()).contains("Orchard Lane Warehouse"));

        Notification cpr = push("type", "CPR", "id", "2001", "text", "CPR needed nearby", "address", "450 BIRCH ST, ALDER VALLEY, CA");
        // A CPR push goes to the repeating CPR channel and opens HomeActivity with
        // FLAG_ACTIVITY_CLEAR_TASK set, which replaces the whole task.
        assertEquals("CPR_Alerts_REPEAT", cpr.getChannelId());
        cpr.contentIntent.send();
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Notification news = push("type", "NEWS", "id", "3001", "text", "Burn ban in effect", "agencyname", "Alder Valley FD", "agencyid", "AVF01");
        // News goes to the Agency_Messages channel and opens AlertDetailActivity, which shows the
        // type and the message text.
        assertEquals("Agency_Messages", news.getChannelId());
        news.contentIntent.send();
        AlertDetailActivity alert = next(AlertDetailActivity.class);
        assertTrue(texts(alert.getWindow().getDecorView()).containsAll(List.of("NEWS", "Burn ban in effect")));
    }

    @Test
    public void aUnitPushNamesItsStringAndOpensItsIncident() throws Exception {
        // A unit push carries JSON strings in data and alert. The text is built from loc-key with
        // the loc-args filled in, so E11 and the address become "E11 dispatched to 1200 ORCHARD
        // LN".
        Notification unit = push("data", "{\"alert\":{\"calltype\":\"SF\",\"agencyid\":\"AVF01\",\"incidentid\":\"1001\"}}",
                "alert", "{\"title\":\"E11\",\"loc-key\":\"Respond_UnitNotification_Dispatched\",\"loc-args\":[\"E11\",\"1200 ORCHARD LN\"]}");
        assertEquals("Unit_Notifications", unit.getChannelId());
        assertEquals("E11 dispatched to 1200 ORCHARD LN", unit.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        unit.contentIntent.send();
        // The incidentid from the data JSON reaches the detail screen as the selectedIncidentId
        // extra.
        assertEquals("1001", next(IncidentDetailActivity.class).getIntent().getStringExtra("selectedIncidentId"));
    }

    @Test
    public void theNotificationTroubleshooterPassesWithARegisteredDeviceAndSendsTheTest() {
        NotificationsActivity screen = openNotifications(firstRun());
        // Running services registers the push token, which then appears as NotificationServiceID
        // in the posted settings.
        runServices();
        waitFor(() -> posted("NotificationServiceID") != null);
        row(screen, Notifications.STRUCTURE_FIRE).performClick();
        waitFor(() -> "1".equals(posted("SFOption")));
        // The troubleshooter is reached from the header's popup menu. The shadow's listener is
        // called directly with the menu item, as a tap on that item would do.
        screen.findViewById(R.id.header_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.troubleshoot_notifications));
        TroubleshootNotificationsActivity troubleshooter = open(TroubleshootNotificationsActivity.class);
        // The troubleshooter starts services of its own, and these are run here as the host would
        // run them.
        runServices();

        Button test = troubleshooter.findViewById(R.id.butTestIncidentNotification);
        // The checks run as delayed steps, so waitForDelayed moves the clock forward. By the time
        // the button shows, a dry-run send with dry_run "true" has been recorded.
        waitForDelayed(() -> test.getVisibility() == View.VISIBLE);
        assertEquals("true", server.recorded("/send_test_notification/fcm").get(0).get("dry_run").getAsString());
        test.performClick();
        // The real send is the second recorded call, with dry_run "false" and type incident.
        waitFor(() -> server.recorded("/send_test_notification/fcm").size() == 2);
        JsonObject sent = server.recorded("/send_test_notification/fcm").get(1);
        assertEquals("false", sent.get("dry_run").getAsString());
        assertEquals("incident", sent.get("type").getAsString());
    }

    @Test
    public void theCprTroubleshooterReportsWhatTheServerAnsweredForTheDevice() {
        firstRun();
        // The push registration has not run: the server holds no token for this device.
        TroubleshootCPRAlertActivity troubleshooter = Robolectric.buildActivity(TroubleshootCPRAlertActivity.class).setup().get();
        // With no token stored, the CPR troubleshooter reports that none exists and keeps its test
        // button hidden.
        waitForDelayed(() -> windowTexts().contains("No notification token is stored for this device."));
        assertTrue(troubleshooter.findViewById(R.id.butTestCPRNotification).getVisibility() != View.VISIBLE);

        runServices();
        waitFor(() -> posted("NotificationServiceID") != null);
        // Once the token is registered, a new troubleshooter passes, and the call recorded at
        // index 1 must have type cpr.
        TroubleshootCPRAlertActivity again = Robolectric.buildActivity(TroubleshootCPRAlertActivity.class).setup().get();
        waitForDelayed(() -> again.findViewById(R.id.butTestCPRNotification).getVisibility() == View.VISIBLE);
        assertEquals("cpr", server.recorded("/send_test_notification/fcm").get(1).get("type").getAsString());
    }

    /** The launcher applies a widget's partial updates to the view it shows; Robolectric's doesn't. */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            // getViewFor returns the view created for this widget. reapply changes that view in
            // place, so the status TextView the test already holds shows each later partial
            // update.
            views.reapply(app(), getViewFor(appWidgetId));
        }
    }

    @Test
    @Config(shadows = WidgetHost.class)
    public void theWidgetShowsReadyAndNotReadyOnceCprAlertsAreOffAndThenOpensTheCprTroubleshooter() {
        // The host creates the manifest's providers when the app's process starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "mobi.zallenex.androidx-startup");
        HomeActivity home = firstRun();
        runServices();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app());
        // createWidget inflates the layout and lets the provider update it. The status is expected
        // to read Ready at first, while CPR alerts are still on from firstRun.
        int id = shadowOf(widgets).createWidget(ReadinessWidgetProvider.class, R.layout.readiness_widget_layout);
        View widget = shadowOf(widgets).getViewFor(id);
        TextView status = widget.findViewById(R.id.widget_ready_status);
        waitFor(() -> "Ready".contentEquals(status.getText()));

        NotificationsActivity screen = openNotifications(home);
        row(screen, Notifications.CPR).performClick();
        waitFor(() -> "0".equals(posted("CPROption")));
        // Once CPR alerts are off, the user leaves the app and the delayed steps come due; only
        // then is the status expected to turn Not Ready.
        leaveApp();
        waitForDelayed(() -> "Not Ready".contentEquals(status.getText()));
        status.performClick();
        // Tapping the status starts the CPR troubleshooter.
        assertEquals(TroubleshootCPRAlertActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ helpers

    /** The first run: permissions, a location inside Alder Valley, the walkthrough with CPR alerts on and the agency followed. */
    private HomeActivity firstRun() {
        // Notification, precise, approximate and background location permissions are all granted
        // before the splash screen starts.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // The last known GPS fix lies inside Alder Valley, so the walkthrough can find that agency
        // from it.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location(37.30, -121.95));

        // The splash controller is kept in opened as well, so leaveApp also stops it.
        opened.add(Robolectric.buildActivity(SplashScreenActivity.class).setup());
        FTUActivity ftu = open(FTUActivity.class);
        Button forward = ftu.findViewById(R.id.ftu_forward_button);
        // Forward leads to slide 1, whose button is tapped. Three more forwards reach slide 4,
        // where the agency name loads from the location.
        forward.performClick();
        slide(ftu, 1).getView().findViewById(R.id.ftu_button).performClick();
        forward.performClick();
        forward.performClick();
        forward.performClick();
        // The agency name loads asynchronously, so the last forward waits until the agency is
        // shown.
        waitFor(() -> "Alder Valley Fire Department".contentEquals(((TextView) slide(ftu, 4).getView().findViewById(R.id.ftu_agency_name)).getText()));
        forward.performClick();
        waitForTheServerToFollow("AVF01");
        // The walkthrough ends by starting the splash screen again, which then starts Home.
        open(SplashScreenActivity.class);
        return open(HomeActivity.class);
    }

    private static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static Fragment slide(FTUActivity ftu, int position) {
        // The tag has the form a fragment pager adapter gives its pages, "android:switcher:"
        // followed by the pager's ID, a colon and the position, so each slide is looked up by that
        // tag.
        return ftu.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.ftu_viewpager + ":" + position);
    }

    /** Like next, and keeps the activity's controller. */
    private <T extends Activity> T open(Class<T> type) {
        // start returns the controller of the activity that was just started; keeping it lets
        // leaveApp drive that activity's lifecycle later.
        ActivityController<T> controller = start(type);
        opened.add(controller);
        return controller.get();
    }

    /** The user leaves the app: every screen stops. */
    private void leaveApp() {
        // Screens are paused and stopped newest first, the order in which they would leave the
        // screen.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop();
        }
    }

    /** Taps the Notifications tab and waits for the screen's rows. */
    private NotificationsActivity openNotifications(Activity from) {
        ((BottomNavigationView) from.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_notifications);
        NotificationsActivity screen = open(NotificationsActivity.class);
        // The type rows and the agency rows fill in asynchronously, and the tests need both, so
        // the wait covers Structure Fire and the AVF01 agency row.
        waitFor(() -> row(screen, Notifications.STRUCTURE_FIRE) != null && screen.findViewById(R.id.agency_content_panel).findViewWithTag("AVF01") != null);
        return screen;
    }

    private static View row(NotificationsActivity screen, Notifications type) {
        // Type rows are tagged with their Notifications value, and the search starts at the
        // activity root.
        return screen.findViewById(R.id.activity_root).findViewWithTag(type);
    }

    private static ToggleButton toggle(View row) {
        return row.findViewById(R.id.settings_item_toggle);
    }

    /** The value of a setting in the app's last post of its settings. */
    private String posted(String key) {
        List<JsonObject> posts = postedSettings();
        // The newest post is the last in the list. A missing key returns null, which lets callers
        // wait for a key to appear.
        JsonObject last = posts.get(posts.size() - 1);
        return last.has(key) ? last.get(key).getAsString() : null;
    }

    /** Runs every service the app started, as the host would. */
    private void runServices() {
        Intent intent;
        // Started services are taken from a queue until it is empty, so services started by the
        // services being run are run too.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded fails the test rather than being
                // skipped.
                throw new AssertionError(e);
            }
        }
    }

    /** The host delivers a push message to the app's listener service; returns the notification it posted. */
    private Notification push(String... keysAndValues) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notifications already posted are kept, so the new one can be picked out afterwards.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        // The intent has the shape of a push receive broadcast from a sender, with each key and
        // value added as a string extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "sender-1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).size() > before.size());
        List<Notification> now = shadowOf(manager).getAllNotifications();
        // Removing the earlier notifications leaves the one this push posted at index 0.
        now.removeAll(before);
        return now.get(0);
    }

    /** Like waitFor, and lets the app's delayed steps come due. */
    private static void waitForDelayed(BooleanSupplier condition) {
        waitFor(() -> {
            // Each poll moves the main looper's clock 100 ms forward before checking, so a step
            // delayed by 2 seconds comes due after 20 polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** The texts of every window on screen (screens, dialogs, popups). */
    private static List<String> windowTexts() {
        List<String> all = new ArrayList<>();
        // Every root view registered with the window manager is read, which includes dialogs and
        // popups as well as activities.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            all.addAll(texts(WindowManagerGlobal.getInstance().getRootView(name)));
        }
        return all;
    }
}
