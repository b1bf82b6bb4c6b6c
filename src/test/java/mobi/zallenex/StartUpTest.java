package mobi.zallenex;

import static org.junit.Assert.assertNotNull;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import mobi.zallenex.ui.views.ftu.FTUActivity;
import mobi.zallenex.ui.views.splashscreen.SplashScreenActivity;

public class StartUpTest extends AppTest {

    @Test
    public void firstRunOpensTheWalkthrough() {
        Shadows.shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertNotNull(next(FTUActivity.class));
    }
}
