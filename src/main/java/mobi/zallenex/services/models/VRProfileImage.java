/*
 * Pairs a profile image string with the current device ID as a Gson request body, under the keys
 * deviceID and image.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.utils.DeviceID;

@SuppressWarnings("unused")
public class VRProfileImage {
    @SerializedName("deviceID")
    String deviceId;
    @SerializedName("image")
    String image;

    public VRProfileImage(String image) {
        this.image = image;
        deviceId = DeviceID.getDeviceID().toString();
    }
}
