package mobi.zallenex.managers;

import android.location.Location;

/**
 * The callback of a location lookup: PulsepointApp.getLastLocation answers through it once the
 * location's agency is known.
 */
public class LocationManager {

    public interface LocationCallback {
        void onSuccess(Location location);
        void onFailure(Location location, String error);
    }
}
