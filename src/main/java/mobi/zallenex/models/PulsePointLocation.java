/*
 * Packs a device location fix, optionally tied to a CPR incident, for Gson, which uses the field
 * names as JSON keys. The device ID is filled in from DeviceID when the object is created.
 * getLastLocationDateTime turns the server's timestamp text into a display string.
 */
package mobi.zallenex.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.utils.DeviceID;

public class PulsePointLocation {

    /**
     * The capitalised names stay as they are because Gson uses them as JSON keys when a field has
     * no annotation.
     */
    double LastLocationLatitude, LastLocationLongitude;
    float LastLocationAccuracy;
    String CPRIncidentId, LastLocationDateTime;

    @SerializedName("DeviceID")
    String deviceId = DeviceID.getDeviceID().toString();

    public PulsePointLocation(Location location) {
        this.LastLocationLatitude = location.getLatitude();
        this.LastLocationLongitude = location.getLongitude();
        this.LastLocationAccuracy = location.getAccuracy();
    }

    public PulsePointLocation(Location location, CPRIncident incident) {
        this.LastLocationLatitude = location.getLatitude();
        this.LastLocationLongitude = location.getLongitude();
        this.LastLocationAccuracy = location.getAccuracy();
        // Only this constructor sets the incident ID; the other one leaves it null.
        this.CPRIncidentId = incident.getIncidentId();
    }

    /**
     * Formats the DateTime retrieved from server to the needed format.
     * @return Formatted timeStamp
     */
    public String getLastLocationDateTime() {

        // The source pattern treats the trailing 'Z' as a literal and is told explicitly that the
        // value is UTC, because the literal does not set a zone by itself.
        SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date d = null;
        String returnable = "";

        try {
            d = sourceFormat.parse(LastLocationDateTime);
            // No zone is set on the output format, so it renders in the device's default time
            // zone. For example, a stored 18:30 UTC shows as 11:30 AM in a zone seven hours
            // behind.
            SimpleDateFormat destFormat = new SimpleDateFormat("E, MMM d - hh:mm a");
            returnable = destFormat.format(d);
        } catch (ParseException e) {
            // Text that does not match the source pattern yields an empty string instead of an
            // exception.
            returnable = "";
        }

        return returnable;
    }
}
