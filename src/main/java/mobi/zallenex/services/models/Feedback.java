package mobi.zallenex.services.models;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

/**
 * Model class to facilitate posting of feedback in JSON format
 * API parameters:
 * Feedback - Actual feedback from the user.
 * Email - Email address of the user (if he/she wishes to be contacted back)
 * DeviceID - Randomly generated device id
 * DeviceType - always Android, since its tied to this app
 * OSVersion - the Android OS version on the device
 * DeviceModel - the model of the device
 * AppVersion - The version of the app.
 * DeviceLat - Latitude of the feedback location if available
 * DeviceLng - Longitude of the feedback location if available
 * Carrier - The users telecom carrier if applicable.
 */
public class Feedback {
    @SerializedName("Feedback")
    String feedback;

    @SerializedName("Email")
    String email;

    @SerializedName("DeviceID")
    String deviceId;

    @SerializedName("DeviceType")
    String deviceType;

    @SerializedName("OSVersion")
    String version;

    @SerializedName("DeviceModel")
    String deviceModel;

    @SerializedName("AppVersion")
    String appVersion;

    @SerializedName("DeviceLat")
    String deviceLat;

    @SerializedName("DeviceLng")
    String deviceLng;

    @SerializedName("Carrier")
    String carrier;

    public Feedback(String email, String feedback, LatLng location) {
        this.feedback = feedback;
        this.email = email;
        this.deviceId = DeviceID.getDeviceID().toString();
        this.deviceType = "Android";
        this.version = Build.VERSION.RELEASE;
        this.deviceModel = Util.getDeviceName();
        this.appVersion = PulsepointApp.getVersionOfApp();
        // With no location, latitude and longitude are sent as empty strings rather than omitted.
        // String concatenation gives the full double text, e.g. 37.5 gives "37.5".
        this.deviceLat = location != null ? location.latitude + "" : "";
        this.deviceLng = location != null ? location.longitude + "" : "";
        // The carrier is optional; any failure looking it up leaves it null, so Gson drops the
        // field.
        try {
            TelephonyManager telephonyManager = ((TelephonyManager)
                    PulsepointApp.getContext().getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                this.carrier = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception e) {}
    }
}
