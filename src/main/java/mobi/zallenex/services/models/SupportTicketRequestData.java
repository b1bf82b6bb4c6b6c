/*
 * Builds the body of a support ticket. The constructor copies the user's contact and message
 * fields and gathers app, platform, device and carrier details. addScreenshot or
 * addScaledScreenshot can then attach a JPEG image as a Base64 string under the attachment key,
 * and a later screenshot call replaces the earlier one.
 */
package mobi.zallenex.services.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

public class SupportTicketRequestData {

    @SerializedName("email")
    String email;

    @SerializedName("firstName")
    String firstName;

    @SerializedName("lastName")
    String lastName;

    @SerializedName("subject")
    String subject;

    @SerializedName("description")
    String description;

    @SerializedName("appName")
    String appName;

    @SerializedName("appVersion")
    String appVersion;

    @SerializedName("platformName")
    String platformName;

    @SerializedName("platformVersion")
    String platformVersion;

    @SerializedName("deviceID")
    String deviceID;

    @SerializedName("deviceModel")
    String deviceModel;

    @SerializedName("deviceLocation")
    String deviceLocation;

    @SerializedName("deviceCarrier")
    String deviceCarrier;

    @SerializedName("attachment")
    String screenshot;


    public SupportTicketRequestData(String email, String firstName, String lastName, String subject, String description, LatLng location) {
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.subject = subject;
        this.description = description;
        this.appName = "respond";
        this.appVersion = PulsepointApp.getVersionOfApp();
        this.platformName = "android";
        // Holds the numeric SDK level as text, such as "30", not the release name.
        this.platformVersion = "" + Build.VERSION.SDK_INT;
        this.deviceID = DeviceID.getDeviceID().toString();
        this.deviceModel = Util.getDeviceName();
        // Without a location the field stays null; otherwise it reads like "(37.5),(-122.25)".
        if(location != null) {
            this.deviceLocation = "(" + location.latitude + "),(" + location.longitude + ")";
        }

        // Any failure while getting the carrier is swallowed and leaves deviceCarrier null, so
        // construction still succeeds.
        try {
            TelephonyManager telephonyManager = ((TelephonyManager)
                    PulsepointApp.getContext().getSystemService(Context.TELEPHONY_SERVICE));
            if (telephonyManager != null) {
                this.deviceCarrier = telephonyManager.getNetworkOperatorName();
            }
        } catch (Exception e) {}
    }

    /**
     * Uses full JPEG quality, which gives the largest encoded string.
     */
    public void addScreenshot(Bitmap screenshotBitmap) {
        addScaledScreenshot(screenshotBitmap, 100);
    }

    /**
     * quality goes to Bitmap.compress, which takes values from 0 to 100. The bitmap must be
     * non-null, and Base64.DEFAULT wraps the encoded text with line breaks.
     */
    public void addScaledScreenshot(Bitmap screenshotBitmap, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        byte[] byteArray = baos.toByteArray();
        this.screenshot = Base64.encodeToString(byteArray, Base64.DEFAULT);
    }
}
