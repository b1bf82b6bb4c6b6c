/*
 * Opens no screen of its own: on creation it logs an analytics event, then asks the ViewManager to
 * open the app with the given package name, or its store listing.
 */
package mobi.zallenex.ui.views.pulsepointaed;

import android.os.Bundle;

import mobi.zallenex.managers.ViewManager;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FabricEventsTracker;

public class PulsePointAEDActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FabricEventsTracker.logPulsePointAEDEvent();

        ViewManager.get().openAppOrAppStore(this, "org.pulsepoint.aeds.android");
    }
}
