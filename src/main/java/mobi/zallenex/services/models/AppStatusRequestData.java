package mobi.zallenex.services.models;

import android.os.Build;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

/**
 * AppStatusRequestData - Request data for this end point
 * <ul><li> DeviceID: Unique identifier for device </li>
 * <li> DeviceType: Type of device </li>
 * <li> DeviceModel: Model string for device </li>
 * <li> OSVersion: Version of OS on device </li>
 * <li> AppVersion: Version of installed application </li>
 * <li> Locale: Device locale </li>
 * <li> AppName: Name of App </li>
 * </ul>
 */
public class AppStatusRequestData {

    /**
     * Every field is computed when the object is constructed, so the payload reflects the device
     * state at that moment.
     */
    @SerializedName("DeviceID")
    String deviceId = DeviceID.getDeviceID().toString();

    @SerializedName("DeviceType")
    String deviceType = "Android";

    @SerializedName("DeviceModel")
    String deviceModel = Util.getDeviceName();

    @SerializedName("OSVersion")
    String osVersion = Build.VERSION.RELEASE;

    @SerializedName("AppVersion")
    String appVersion = PulsepointApp.getVersionOfApp();

    @SerializedName("Locale")
    String userLocale = Locale.getDefault().toString();

    /**
     * Fixed app identifier sent with each status check; the server may key its response on this
     * value.
     */
    @SerializedName("AppName")
    String appName = "Respond";
}
