/*
 * Carries one person's response to an incident for Gson serialization. The constructor maps its
 * arguments onto the wire keys, so the device ID is sent as "vrid" and the response ID as
 * "agencyPersonnelStatusID".
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

public class PersonnelResponse {
    @SerializedName("agencyID")
    private String agencyID;
    @SerializedName("incidentNumber")
    private String incidentNumber;
    @SerializedName("vrid")
    private String deviceID;
    @SerializedName("agencyPersonnelStatusID")  private int agencyPersonnelStatusID;

    public PersonnelResponse(String deviceID, String incidentID, String agencyID, int responseID) {
        this.agencyID = agencyID;
        this.incidentNumber = incidentID;
        this.deviceID = deviceID;
        this.agencyPersonnelStatusID = responseID;
    }
}
