package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

/**
 * KnownResponderAgency
 * An agency the device is registered with as a verified responder, from the settings' IsVerified list
 * VRType: "professional" or "community", as in the registration link
 */
public class KnownResponderAgency {

    @SerializedName("AgencyID")
    String agencyId;

    @SerializedName("AgencyName")
    String agencyName;

    @SerializedName("VRType")
    String vrType;

    @SerializedName("CanSetRespondingStatus")
    boolean canSetRespondingStatus;

    public String getAgencyID() {
        return agencyId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public boolean canSetRespondingStatus() {
        return canSetRespondingStatus;
    }

    public boolean isProfessionalVRType() {
        return "professional".equals(vrType);
    }

    public boolean isCommunityVRType() {
        return "community".equals(vrType);
    }
}
