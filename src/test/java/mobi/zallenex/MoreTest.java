/*
 * Robolectric tests drive the More tab's screens against the fake server the base class provides:
 * the support FAQ list and its answer page, the feedback form with and without a screenshot and
 * when the ticket is refused, the preferences that map screens and the CPR notification channel
 * read back, the debug screen's sandbox key, API subdomain and location log, and the launch-count
 * rating prompt. Most tests open a screen by tapping its labelled row on a freshly built More
 * activity. They then wait for background work with waitFor and check what the server recorded or
 * what a newly built screen shows. leaveSandbox runs after each test because the debug tests
 * change the API target for the whole process.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.ui.views.agencies.AgencyShapeActivity;
import mobi.zallenex.ui.views.debug.DebugModeActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.more.PreferencesActivity;
import mobi.zallenex.ui.views.more.support.FeedbackActivity;
import mobi.zallenex.ui.views.more.support.SupportActivity;
import mobi.zallenex.ui.views.more.support.SupportItemActivity;
import mobi.zallenex.utils.DeviceID;

public class MoreTest extends AppTest {

    /** The API clients outlive a test in this JVM: point them back at production. */
    @After
    public void leaveSandbox() {
        // Puts back the "api" path segment that the sandbox test replaces with "dev" and clears
        // the sandbox flag. anUnknownSandboxKeyTurnsTheSandboxOffAgain expects requests under
        // /api/v1/, so it depends on this reset whenever it runs after the sandbox test.
        PulsepointApp.enableSubdomain("api");
        PulsepointApp.disableSandbox();
    }

    // ------------------------------------------------------------------ support and feedback

    @Test
    public void supportListsTheServersFaqsAndAnItemOpensItsAnswer() {
        // An FAQ marked with minAppVersion 99 is appended to the server's faqs array. The
        // assertions below expect the list to leave it out, so the screen shows only the three
        // stock entries and a count of 3.
        JsonObject later = new JsonObject();
        later.addProperty("title", "Only in a later version");
        later.addProperty("answer", "-");
        later.addProperty("minAppVersion", 99);
        server.data().getAsJsonArray("faqs").add(later);

        SupportActivity support = open(more(), "Support and Feedback (English only)", SupportActivity.class);
        ListView list = support.findViewById(R.id.support_list);
        // The FAQs arrive from the server asynchronously, so the adapter is empty until the
        // response has been bound.
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Why don't I get notifications?", "How are CPR alerts sent?", "Notifications on Android 13 and later"),
                texts(list.getAdapter(), list));
        assertEquals("3", ((TextView) support.findViewById(R.id.support_list_count)).getText().toString());

        // Position 1 is the second FAQ, so the answer page must belong to the CPR alert question.
        // The answer is loaded as HTML data with a base URL, with the title wrapped in an h2 above
        // the answer text.
        shadowOf(list).performItemClick(1);
        WebView answer = next(SupportItemActivity.class).findViewById(R.id.support_list_item_webview);
        String page = shadowOf(answer).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h2>How are CPR alerts sent?</h2>"));
        assertTrue(page.contains("the app alerts you and shows the nearest AEDs."));
    }

    @Test
    public void feedbackPostsTheTypedTicketAndClosesTheForm() {
        // Places the device so that the ticket carries a location. deviceLocation wraps each
        // coordinate in parentheses and joins them with a comma, so 37.3 and -121.95 become
        // (37.3),(-121.95).
        locateDeviceAt(37.3, -121.95);

        SupportActivity support = open(more(), "Support and Feedback (English only)", SupportActivity.class);
        support.findViewById(R.id.feedback_button_new_ticket).performClick();
        FeedbackActivity form = next(FeedbackActivity.class);
        fill(form, "Map");
        form.findViewById(R.id.feedback_button_submit).performClick();
        // Submit posts in the background, and the form finishes only after the post has succeeded.
        // Waiting on isFinishing therefore also waits until the ticket has been recorded by the
        // server.
        waitFor(form::isFinishing);

        JsonObject ticket = server.recorded("/create-support-ticket").get(0);
        assertEquals("ann@mail.example", ticket.get("email").getAsString());
        assertEquals("Ann", ticket.get("firstName").getAsString());
        assertEquals("Lee", ticket.get("lastName").getAsString());
        assertEquals("Map", ticket.get("subject").getAsString());
        assertEquals("The map stays blank", ticket.get("description").getAsString());
        assertEquals("(37.3),(-121.95)", ticket.get("deviceLocation").getAsString());
        // No screenshot was added, so the ticket leaves out the attachment field entirely rather
        // than sending it empty.
        assertFalse(ticket.has("attachment"));
        assertEquals("Your message was sent to the Zallenex support team.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aScreenshotAddedToTheFormIsSentWithTheTicket() {
        // The form is built directly instead of through the Support screen, because only the
        // form's own behaviour is under test.
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        fill(form, "Map");
        form.findViewById(R.id.support_add_screenshot).performClick();
        // The add-screenshot button starts a picker for a result. The request intent is captured
        // so that the result sent back below answers that exact request.
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40×60 PNG is registered as the stream behind the picked content URI, so the form reads
        // real image bytes when it opens the URI.
        Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/7");
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Once an image is attached, the preview container is shown and the add button is hidden.
        assertEquals(View.VISIBLE, form.findViewById(R.id.screenshot_view_container).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.support_add_screenshot).getVisibility());

        form.findViewById(R.id.feedback_button_submit).performClick();
        waitFor(form::isFinishing);
        // The attachment arrives as Base64 text, and the MIME decoder tolerates line breaks within
        // it. Although a PNG was picked, the first two bytes must be the JPEG start-of-image
        // marker FF D8, so the form re-encodes the image as JPEG before sending it.
        byte[] jpeg = Base64.getMimeDecoder().decode(server.recorded("/create-support-ticket").get(0).get("attachment").getAsString());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void aRefusedTicketKeepsTheFormToSendAgain() {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The empty subject is the only difference from the successful feedback test, and the
        // error dialog follows it. The last assertion checks that the post was still made,
        // carrying that empty subject.
        fill(form, "");
        View send = form.findViewById(R.id.feedback_button_submit);
        send.performClick();
        // The error is shown as a DialogFragment in the support fragment manager. Polling dialog()
        // covers the time the asynchronous post takes to fail.
        waitFor(() -> dialog(form) != null);

        assertTrue(texts(dialog(form).getDialog().getWindow().getDecorView()).containsAll(List.of("An Error Occurred",
                "Your message could not be sent. Please check your connection and try again.")));
        // After a failure the form stays open and its send button is enabled again, so the user
        // can retry without typing everything again.
        assertFalse(form.isFinishing());
        assertTrue(send.isEnabled());
        assertTrue(server.recorded("/create-support-ticket").get(0).get("subject").getAsString().isEmpty());
    }

    // ------------------------------------------------------------------ preferences

    @Test
    public void preferencesAreKeptAndTheMapsAndCprChannelFollowThem() {
        PreferencesActivity prefs = open(more(), "Preferences", PreferencesActivity.class);
        // Each tap waits out one frame because the bindings accept one tap per frame; tapping
        // twice in one frame would drop the second. The three taps choose satellite, turn traffic
        // on and turn on the CPR stream setting.
        tap(prefs, R.id.map_settings_view_sat);
        tap(prefs, R.id.traffic_item_label);
        tap(prefs, R.id.cpr_stream_item_toggle);

        // A second PreferencesActivity reads the stored values back. This shows the choices were
        // persisted, not just held in the first instance's views.
        PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        assertTrue(checked(again, R.id.map_settings_view_sat));
        // Satellite and map are exclusive choices, so picking satellite unchecks map.
        assertFalse(checked(again, R.id.map_settings_view_map));
        assertTrue(checked(again, R.id.traffic_item_toggle));
        assertTrue(checked(again, R.id.cpr_stream_item_toggle));

        // A different screen's map applies the stored choices: satellite appears as
        // MAP_TYPE_HYBRID, and traffic is on.
        GoogleMap map = map(Robolectric.buildActivity(AgencyShapeActivity.class).setup().get().findViewById(R.id.agency_shape_map));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        assertTrue(map.isTrafficEnabled());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // The CPR stream toggle switches the audio usage of the repeating CPR media channel to
        // USAGE_MEDIA.
        assertEquals(AudioAttributes.USAGE_MEDIA, notifications.getNotificationChannel("CPR_Alerts_Media_REPEAT").getAudioAttributes().getUsage());

        // Switching back to map on the second instance must change what a newly built map screen
        // uses. This shows the preference is applied each time a map is created, not cached once.
        tap(again, R.id.map_settings_view_map);
        map = map(Robolectric.buildActivity(AgencyShapeActivity.class).setup().get().findViewById(R.id.agency_shape_map));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    @Test
    public void turningMyFeedOffAsksFirstThenClearsItOnTheServer() {
        PreferencesActivity prefs = open(more(), "Preferences", PreferencesActivity.class);
        // Settings are posted to a path that ends in this device's ID, so recorded posts are
        // looked up under that path.
        String path = "/app_settings/" + DeviceID.getDeviceID();
        // Turning My Feed on posts at once, without asking for confirmation.
        tap(prefs, R.id.feed_item_label);
        waitFor(() -> server.recorded(path).size() == 1);
        assertTrue(server.recorded(path).get(0).get("MyFeedEnabled").getAsBoolean());
        assertTrue(checked(prefs, R.id.feed_item_toggle));

        // Turning it off shows a dialog first. Until the user confirms, the toggle stays checked
        // and nothing new is posted, so the count stays at 1.
        tap(prefs, R.id.feed_item_toggle);
        waitFor(() -> dialog(prefs) != null);
        assertTrue(checked(prefs, R.id.feed_item_toggle));
        assertEquals(1, server.recorded(path).size());
        // The positive button sends the second post with MyFeedEnabled false, and only then is the
        // toggle unchecked.
        dialog(prefs).getDialog().findViewById(R.id.button_positive).performClick();
        waitFor(() -> server.recorded(path).size() == 2);
        assertFalse(server.recorded(path).get(1).get("MyFeedEnabled").getAsBoolean());
        assertFalse(checked(prefs, R.id.feed_item_toggle));
    }

    // ------------------------------------------------------------------ debug mode

    @Test
    public void aSandboxKeyAndSubdomainMoveLaterApiCallsToTheirPaths() {
        DebugModeActivity debug = debug();
        // The steps run in order: check the sandbox box, type the key, submit it, then wait for
        // the screen to report the login once the server accepts the key.
        debug.findViewById(R.id.sandbox_checkbox).performClick();
        ((TextView) debug.findViewById(R.id.key_input)).setText("sandbox-key");
        debug.findViewById(R.id.key_button).performClick();
        waitFor(() -> "You are logged in".equals(text(debug, R.id.debug_text)));
        // The subdomain is changed by long-pressing its button before the value is typed; a normal
        // click then applies the typed value.
        debug.findViewById(R.id.api_subdomain_button).performLongClick();
        ((TextView) debug.findViewById(R.id.api_subdomain)).setText("dev");
        debug.findViewById(R.id.api_subdomain_button).performClick();

        // Requests are counted first so the check covers only what the next screen sends. A fresh
        // DebugModeActivity asks for location data, and that request must use the dev subdomain,
        // the v1-sandbox version and the sandbox key.
        int before = server.requests().size();
        Robolectric.buildActivity(DebugModeActivity.class).setup();
        waitFor(() -> server.requests().size() > before);
        assertEquals("GET /dev/v1-sandbox/location?complete=1&deviceid=" + DeviceID.getDeviceID() + "&apikey=sandbox-key",
                server.requests().get(before));

        // Unchecking the sandbox logs out. The next request goes to the plain v1 settings path
        // with the production key but keeps the dev subdomain, which is why leaveSandbox resets
        // it.
        debug.findViewById(R.id.sandbox_checkbox).performClick();
        waitFor(() -> "You are logged out".equals(text(debug, R.id.debug_text)));
        String after = server.requests().get(before + 1);
        assertTrue(after, after.startsWith("GET /dev/v1/settings?") && after.endsWith("&apikey=prod-key"));
    }

    @Test
    public void anUnknownSandboxKeyTurnsTheSandboxOffAgain() {
        DebugModeActivity debug = debug();
        debug.findViewById(R.id.sandbox_checkbox).performClick();
        // With no key typed, the refusal is shown synchronously, so no wait is needed before the
        // assertion.
        debug.findViewById(R.id.key_button).performClick();
        assertEquals("Sorry, that API key does not work. Try again.", text(debug, R.id.debug_text));

        ((TextView) debug.findViewById(R.id.key_input)).setText("not-a-key");
        // The server rejects a key it does not know, and the app turns the sandbox off in its
        // local settings. The test checks this through isSandbox rather than the checkbox.
        debug.findViewById(R.id.key_button).performClick();
        waitFor(() -> !PulsepointApp.LocalSettings.isSandbox());
        assertEquals("Sorry, that API key does not work. Try again.", text(debug, R.id.debug_text));

        // Later requests use the api subdomain and the production key, showing that the failed
        // login left no sandbox routing behind.
        int before = server.requests().size();
        Robolectric.buildActivity(DebugModeActivity.class).setup();
        waitFor(() -> server.requests().size() > before);
        String later = server.requests().get(before);
        assertTrue(later, later.startsWith("GET /api/v1/location?") && later.endsWith("&apikey=prod-key"));
    }

    @Test
    public void theLocationLogShowsTheFixesTheServerStored() {
        // Location permission is granted before the location service is created and given its
        // start command.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(37.31);
        fix.setLongitude(-121.96);
        fix.setTime(System.currentTimeMillis());
        // A GPS fix is fed to the shadow LocationManager. hasLocation turns true once the service
        // has taken the fix.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> LocationUpdateService.hasLocation());

        DebugModeActivity debug = debug();
        // The last-update line has the form "a word, a word and day number, then hh:mm and a
        // word". The pattern checks only the shape, because the time depends on when the test
        // runs.
        waitFor(() -> text(debug, R.id.last_location).matches("Last Location Update: \\w+, \\w+ \\d+ - \\d\\d:\\d\\d \\w+"));
        ListView log = debug.findViewById(R.id.location_list);
        // The log's texts begin with the row title "Location 1". Coordinates are printed with six
        // decimals, so 37.31 and -121.96 appear as 37.310000, -121.960000.
        List<String> row = texts(log.getAdapter(), log);
        assertEquals("Location 1", row.get(0));
        assertTrue(row.contains("37.310000, -121.960000"));

        // Tapping a row's container opens the debug map, which is only added to the layout at that
        // point. The camera centres on the logged fix at zoom 14 and shows one marker.
        log.getAdapter().getView(0, null, log).findViewById(R.id.location_item_container).performClick();
        waitFor(() -> debug.findViewById(R.id.debug_map) != null);
        GoogleMap map = map(debug.findViewById(R.id.debug_map));
        // The camera moves asynchronously, so the test waits for the zoom before reading the
        // target.
        waitFor(() -> map.getCameraPosition().zoom == 14);
        assertEquals(1, map.getMarkers().size());
        assertEquals(37.31, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-121.96, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void theDebugMapOpensWhenNoFixIsLogged() {
        // The location list outlives a test in this process. Clearing it makes the map open with
        // nothing to mark.
        LocationUpdateService.getLocationList().clear();
        DebugModeActivity debug = debug();
        debug.findViewById(R.id.debug_map_view).performClick();
        waitFor(() -> debug.findViewById(R.id.debug_map) != null);
        GoogleMap map = map(debug.findViewById(R.id.debug_map));
        assertTrue(map.getMarkers().isEmpty());
    }

    // ------------------------------------------------------------------ rating prompt

    @Test
    public void theRatingPromptWaitsForTenLaunchesAndTenDays() {
        // Ten launches on the first day are not enough to show the prompt. Each launch takes
        // HomeActivity from setup through destroy, as opening and leaving the app would.
        for (int launch = 1; launch <= 10; launch++) {
            launchHome();
            assertNull("launch " + launch + " on the first day", ShadowAlertDialog.getLatestAlertDialog());
        }
        // Moving the first-launch time back ten days meets the day rule, so the eleventh launch
        // shows the prompt.
        installedDaysAgo(10);
        launchHome();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Zallenex", shadowOf(prompt).getTitle().toString());
    }

    // ------------------------------------------------------------------ helpers

    private static MoreActivity more() {
        return Robolectric.buildActivity(MoreActivity.class).setup().get();
    }

    /** Taps the More screen's row with this label and starts the screen it asks for. */
    private static <T extends Activity> T open(MoreActivity more, String label, Class<T> type) {
        ViewGroup rows = more.findViewById(R.id.more_content);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (label.equals(((TextView) row.findViewById(R.id.more_item_label)).getText().toString())) {
                row.findViewById(R.id.more_item_wrapper).performClick();
            }
        }
        return next(type);
    }

    /** Long-presses the version line at the foot of the More header. */
    private static DebugModeActivity debug() {
        ViewGroup header = more().findViewById(R.id.header_root);
        // The version line is the header's last child, so the long press goes to the view at index
        // childCount - 1.
        header.getChildAt(header.getChildCount() - 1).performLongClick();
        DebugModeActivity debug = next(DebugModeActivity.class);
        // The debug screen fills its layout after it is created, so callers get it only once the
        // sandbox checkbox exists.
        waitFor(() -> debug.findViewById(R.id.sandbox_checkbox) != null);
        return debug;
    }

    /**
     * Every field gets fixed values except the subject, which the caller chooses; this lets the
     * refused-ticket test send an empty subject.
     */
    private static void fill(FeedbackActivity form, String subject) {
        ((TextView) form.findViewById(R.id.feedback_email)).setText("ann@mail.example");
        ((TextView) form.findViewById(R.id.feedback_fname)).setText("Ann");
        ((TextView) form.findViewById(R.id.feedback_lname)).setText("Lee");
        ((TextView) form.findViewById(R.id.feedback_subject)).setText(subject);
        ((TextView) form.findViewById(R.id.feedback_comment)).setText("The map stays blank");
    }

    private static DialogFragment dialog(FragmentActivity activity) {
        // Returns the first DialogFragment among the activity's support fragments, or null while
        // none is attached, so tests can poll until a dialog appears.
        return (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().orElse(null);
    }

    /** A tap, then the frame it ends: the bindings' listeners take one tap per frame. */
    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // A condition that is already true makes waitFor return once the pending frame has run,
        // which is enough for the next tap to be accepted.
        waitFor(() -> true);
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static GoogleMap map(MapView view) {
        // getMapAsync hands the map to a callback. A one-element array carries it out of the
        // lambda, and waitFor polls until the array is filled.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        waitFor(() -> map[0] != null);
        return map[0];
    }

    private static void launchHome() {
        // One full lifecycle, from setup to destroy, counts as one launch for the rating prompt.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
    }

    /** The rating counter's first launch, as an install this many days old left it. */
    private static void installedDaysAgo(int days) {
        // Overwrites date_first_launch in the apprater preferences. commit writes synchronously,
        // so the next launch already sees the earlier date; for example, days 10 gives the current
        // time minus 864,000,000 ms.
        SharedPreferences rater = app().getSharedPreferences("apprater", Context.MODE_PRIVATE);
        rater.edit().putLong("date_first_launch", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit();
    }
}
