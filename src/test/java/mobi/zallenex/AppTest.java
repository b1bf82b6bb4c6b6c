package mobi.zallenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import server.ReplacementServer;

/**
 * Runs each test against a fresh replacement server on the port the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ReplacementServer server;

    @Before
    public void startServer() throws Exception {
        server = new ReplacementServer(new File("stubs/server/data.json"), 8321);
        server.start();
    }

    /**
     * Stops the server once the app's requests have settled: the server has had none open and no new one for a
     * while, and the main looper has run their replies, so none reaches the next test's set-up. The idling also lets
     * ButterKnife's click debounce, reset through the main looper, clear for the next test.
     */
    @After
    public void stopServer() {
        int[] seen = {-1};
        long[] settledSince = new long[1];
        waitFor(() -> {
            int count = server.requests().size();
            if (count != seen[0] || server.open() > 0) {
                seen[0] = count;
                settledSince[0] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - settledSince[0] >= 250;
        });
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the server answers on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for the app to start an activity, and starts it the way the host would. */
    protected static <T extends Activity> T next(Class<T> type) {
        return start(type).get();
    }

    /** Like next, and keeps the activity's controller. */
    protected static <T extends Activity> ActivityController<T> start(Class<T> type) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null
                && started[0].getComponent().getClassName().equals(type.getName()));
        // The host hands an intent to the new activity through a Parcel, as the system does.
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        intent.setExtrasClassLoader(type.getClassLoader());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Puts the device at the place: the host's location service reports it as the last known fix. */
    protected static Location locateDeviceAt(double lat, double lng) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        return here;
    }

    /** The settings the server was sent, oldest first; a request for them, whose query names the device as "deviceid", is left out. */
    protected List<JsonObject> postedSettings() {
        List<JsonObject> posted = server.recorded("/settings");
        posted.removeIf(request -> !request.has("DeviceID"));
        return posted;
    }

    /** The entries, sorted, of a list of agency ids in the last settings the server received. */
    protected List<String> lastSettings(String name) {
        List<JsonObject> posted = postedSettings();
        JsonElement ids = posted.isEmpty() ? null : posted.get(posted.size() - 1).get(name);
        return ids == null ? List.of() : Arrays.stream(ids.getAsString().split(",")).filter(id -> !id.isEmpty()).sorted().collect(Collectors.toList());
    }

    /**
     * Waits until the server holds the agencies as followed and notified. The first-run tests wait so before the
     * splash after the walkthrough asks for the settings, which it takes over the local ones.
     */
    protected void waitForTheServerToFollow(String... agencyIds) {
        waitFor(() -> lastSettings("AgencyID").equals(List.of(agencyIds)) && lastSettings("AgencyNotify").equals(List.of(agencyIds)));
    }

    /** Waits until the app has the followed agencies: it answers the screens that asked for them before, in turn. */
    protected static void waitForTheFollowedAgencies() {
        boolean[] loaded = new boolean[1];
        PulsepointApp.getMyAgencies(agencies -> loaded[0] = true);
        waitFor(() -> loaded[0]);
    }

    /** The texts the user sees on the screen in the view and its children. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts, true);
        return texts;
    }

    /** The texts of every row an adapter makes. */
    protected static List<String> texts(Adapter adapter, ViewGroup parent) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            collect(adapter.getView(i, null, parent), texts, false);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts, boolean onScreen) {
        if (view.getVisibility() != View.VISIBLE || (onScreen && !view.getGlobalVisibleRect(new Rect()))) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, onScreen);
            }
        }
    }
}
