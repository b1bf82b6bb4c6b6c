package mobi.zallenex.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

import mobi.zallenex.PulsepointApp;

/**
 * The install's randomly generated id, kept in PulsepointApp.LocalSettings. It identifies the
 * device to the API.
 */
public class DeviceID {

    private static DeviceID deviceID;

    private final String id;

    private DeviceID(String id) {
        this.id = id;
    }

    /**
     * Reads the stored id (an id still in the old default preferences counts too), or makes and
     * stores a new one on the first launch.
     */
    public static void loadDeviceID(Context context) {
        String id = PulsepointApp.LocalSettings.getDeviceID();
        if (id == null) {
            id = PreferenceManager.getDefaultSharedPreferences(context).getString("device_id", null);
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
            PulsepointApp.LocalSettings.setDeviceID(id);
        }
        deviceID = new DeviceID(id);
    }

    public static DeviceID getDeviceID() {
        return deviceID;
    }

    @Override
    public String toString() {
        return id;
    }
}
