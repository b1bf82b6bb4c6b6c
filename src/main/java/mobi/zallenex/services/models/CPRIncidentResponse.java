package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.utils.DeviceID;

/**
 * CPRIncidentResponse - POST data to record response to cpr notification
 * device id : unique identifier for the device.
 * CPR Incident id: the id of the cpr incident to which this response relates.
 * Response Code: The responder's response to the CPR alert. Valid values are:
 * <ul>
 *     <li>1 Responding I am responding to this CPR alert.</li>
 *     <li>3 Dismiss I dismiss this CPR alert.</li>
 * </ul>
 */
public class CPRIncidentResponse {

    /**
     * The server expects these codes as strings; "2" is not defined here.
     */
    public static final String RESPONSE_CODE_RESPONDING = "1";
    public static final String RESPONSE_CODE_DISMISSED = "3";


    public CPRIncidentResponse(String cprIncidentId, String responseCode) {
        this.cprIncidentId = cprIncidentId;
        this.responseCode = responseCode;
    }

    /**
     * Initialized before the constructor body runs, so each response carries the current device
     * id.
     */
    @SerializedName("DeviceID")
    String deviceId = DeviceID.getDeviceID().toString();

    @SerializedName("CPRIncidentId")
    String cprIncidentId;

    @SerializedName("ResponseCode")
    String responseCode;

}
