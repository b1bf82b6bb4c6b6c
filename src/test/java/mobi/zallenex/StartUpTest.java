/*
 * Robolectric tests that start the app the way a launcher would and check where the first run
 * leads. In the first two tests the device is placed at coordinates covered by the test server's
 * agencies. walkthroughToTheAgencySlide then goes from SplashScreenActivity into FTUActivity,
 * accepts the EULA and stops on the agency slide. Finishing the walkthrough passes back through
 * the splash to HomeActivity, and the test checks that the server follows the expected agencies. A
 * third test raises the server's minimum version and checks that the splash stops there.
 */
package mobi.zallenex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.ui.views.ftu.FTUActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.splashscreen.SplashScreenActivity;

public class StartUpTest extends AppTest {

    /** The tests share one process: start each from the state a fresh process has. */
    @Before
    public void freshProcess() {
        ServerSettingsManager.resetSettings();
        PulsepointApp.resetMyAgencies();
        PulsepointApp.setCurrentLocationAgency(null);
    }

    @Test
    public void firstRunLeadsThroughTheWalkthroughToTheNearbyAgencysIncidents() {
        // The test expects the server's agency for 37.30, -121.95 to be Alder Valley Fire
        // Department, with id AVF01.
        FTUActivity ftu = walkthroughToTheAgencySlide(37.30, -121.95);
        waitFor(() -> "Alder Valley Fire Department".equals(
                ((TextView) slide(ftu, 4).getView().findViewById(R.id.ftu_agency_name)).getText().toString()));
        // Forward on the agency slide ends the walkthrough, so AVF01 must be followed on the
        // server before the splash and home are checked.
        ftu.findViewById(R.id.ftu_forward_button).performClick();
        waitForTheServerToFollow("AVF01");

        // The walkthrough hands control back to the splash, which then opens home, so next is
        // asked for each in that order.
        next(SplashScreenActivity.class);
        HomeActivity home = next(HomeActivity.class);
        // The list is polled rather than read once, because its rows may not yet hold the
        // incidents and address when home first appears.
        waitFor(() -> {
            ListView list = home.findViewById(R.id.incident_list);
            return list != null && texts(list.getAdapter(), list).containsAll(List.of("Structure Fire", "1200 ORCHARD LN, ALDER VALLEY, CA", "Medical Emergency"));
        });
    }

    @Test
    public void firstRunWhereTwoAgenciesCoverTheDeviceFollowsBoth() {
        // At 52.37, 4.92 the test expects two agencies, CBE03 and CPC04, shown as two rows in
        // roaming_agency_list rather than a single name.
        FTUActivity ftu = walkthroughToTheAgencySlide(52.37, 4.92);
        RecyclerView rows = slide(ftu, 4).getView().findViewById(R.id.roaming_agency_list);
        waitFor(() -> rows.getChildCount() == 2);
        // Both agencies are checked before forward is pressed and again once home is open, so
        // finishing the walkthrough must keep both.
        waitForTheServerToFollow("CBE03", "CPC04");
        ftu.findViewById(R.id.ftu_forward_button).performClick();

        next(SplashScreenActivity.class);
        next(HomeActivity.class);
        waitForTheServerToFollow("CBE03", "CPC04");
    }

    @Test
    public void anUpdateRequiredStatusStopsTheSplashWithTheServersMessage() {
        // Editing the server's appStatus data sets minimumAppVersion to "99", which should put the
        // running build below the minimum.
        server.data().getAsJsonObject("appStatus").addProperty("minimumAppVersion", "99");
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Button button = splash.findViewById(R.id.status_button);
        waitFor(() -> button.getVisibility() == View.VISIBLE);

        assertTrue(texts(splash.getWindow().getDecorView()).containsAll(List.of("Update required",
                "This version of Zallenex is no longer supported. Please update to continue.", "Update")));
        // After a further wait no activity has been started, so the update status keeps the app on
        // the splash.
        waitFor(() -> true);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** A first run with the device at the place: from the launcher through the walkthrough, EULA accepted, to its agency slide. */
    private static FTUActivity walkthroughToTheAgencySlide(double lat, double lng) {
        // Every permission the run asks for is granted up front, background location included.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locateDeviceAt(lat, lng);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        FTUActivity ftu = next(FTUActivity.class);
        Button forward = ftu.findViewById(R.id.ftu_forward_button);

        // The first press moves to slide 1, the EULA, where forward must turn disabled.
        forward.performClick();
        waitFor(() -> true);
        assertFalse("Continue is disabled until the EULA is accepted", forward.isEnabled());
        // ftu_button on slide 1 accepts the EULA, which enables forward again.
        slide(ftu, 1).getView().findViewById(R.id.ftu_button).performClick();
        assertTrue(forward.isEnabled());
        // Three presses step from slide 1 through slides 2 and 3 to slide 4, the agency slide.
        forward.performClick();
        forward.performClick();
        forward.performClick();
        return ftu;
    }

    /**
     * Looks up the page by the tag a FragmentPagerAdapter gives the page at that position,
     * "android:switcher:" plus the pager id and the index; a page that has not been created yet
     * gives null.
     */
    private static Fragment slide(FTUActivity ftu, int position) {
        return ftu.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.ftu_viewpager + ":" + position);
    }
}
