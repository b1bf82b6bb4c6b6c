package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.utils.DeviceID;

/**
 * KnownResponderRegistration
 * Device data for registration with the verified responder service
 */
public class KnownResponderRegistration {

    public KnownResponderRegistration(String token) {
        this.token = token;
        // The device id is captured at construction and sent together with the token.
        this.deviceId = DeviceID.getDeviceID().toString();
    }

    @SerializedName("Token")
    String token;

    @SerializedName("DeviceID")
    String deviceId;
}
