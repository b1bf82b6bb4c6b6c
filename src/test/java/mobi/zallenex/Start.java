/*
 * Runs the app as one long Robolectric test. It starts the replacement server, resolves the
 * launcher activity, and then loops until the time runs out, building each activity the app starts
 * and keeping the open screens on a stack. On each pass it draws the top screen, prints the
 * screen's class and texts when they change, and on the walkthrough screen taps through it with
 * walkthrough. Between passes the main looper is moved on a second of clock, then drained again
 * after a short real sleep, so both timed work and replies from the server's own thread get
 * handled.
 */
package mobi.zallenex;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import mobi.zallenex.ui.views.ftu.FTUActivity;
import server.ReplacementServer;

/**
 * The start command (README): starts the app under Robolectric from the manifest's MAIN/LAUNCHER
 * intent against the replacement server, and prints each screen that opens with the texts it
 * shows. It plays the user only where the first-run walkthrough waits for one (permissions,
 * accepting the EULA, Continue).
 * Options: -Dserver.data=file, -Dlocation=lat,lng, -Dseconds=n.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() throws Exception {
        // The server listens on 8321 and reads the default data file unless server.data names
        // another.
        ReplacementServer server = new ReplacementServer(new File(System.getProperty("server.data", "stubs/server/data.json")), 8321);
        server.start();
        try {
            run();
        } finally {
            // The server stops even when a screen throws.
            server.stop();
        }
    }

    private void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting these in advance keeps permission prompts from halting the run.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        String[] latLng = System.getProperty("location", "37.30,-121.95").split(",");
        // The device is placed at 37.30, -121.95 unless the location property gives another
        // lat,lng.
        AppTest.locateDeviceAt(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(launch, 0);
        // The first activity that answers the launcher intent becomes the start screen.
        launch.setClassName(app, launchers.get(0).activityInfo.name);

        Deque<Activity> screens = new ArrayDeque<>();
        Intent next = launch;
        String shown = "";
        // The run lasts for the seconds property, 30 by default.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end) {
            if (next != null) {
                // Each newly started activity is built with setup() and pushed onto the stack,
                // becoming the top screen.
                screens.push(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
            }
            // Finished screens are popped, so the screen beneath shows again.
            while (!screens.isEmpty() && screens.peek().isFinishing()) {
                screens.pop();
            }
            Activity screen = screens.peek();
            // The host draws the screen, which also moves on scrolls such as a pager's page change.
            View decor = screen.getWindow().getDecorView();
            // Math.max keeps the bitmap at least 1 by 1, because a zero-sized bitmap can't be
            // created before layout.
            decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            String texts = screen.getClass().getName() + "\n    " + String.join("\n    ", AppTest.texts(screen.getWindow().getDecorView()));
            // Output appears only when the class or texts differ from the last pass, so a still
            // screen prints once.
            if (!texts.equals(shown)) {
                System.out.println("== " + texts);
                shown = texts;
            }
            if (screen instanceof FTUActivity) {
                walkthrough((FTUActivity) screen);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The real sleep gives the server's thread time to answer before the looper is
            // drained.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // This is null when nothing was started, and then the loop keeps the current screen.
            next = shadowOf(app).getNextStartedActivity();
        }
    }

    /** The user's part of the walkthrough: accept what a slide asks to accept, then go on. */
    private static void walkthrough(FTUActivity ftu) {
        Button forward = ftu.findViewById(R.id.ftu_forward_button);
        // A disabled forward button means the slide waits for its own accept button.
        if (!forward.isEnabled()) {
            int current = ((androidx.viewpager.widget.ViewPager) ftu.findViewById(R.id.ftu_viewpager)).getCurrentItem();
            // The slide is found by the tag a FragmentPagerAdapter gives its fragments, built from
            // the pager id and the current position.
            View slide = ftu.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.ftu_viewpager + ":" + current).getView();
            CompoundButton accept = slide.findViewById(R.id.ftu_button);
            System.out.println("   (taps \"" + accept.getText() + "\")");
            accept.performClick();
        }
        System.out.println("   (taps \"" + forward.getText() + "\")");
        // Forward is tapped on every pass spent on this screen, once any accept has been tapped.
        forward.performClick();
    }
}
