package mobi.zallenex.models.verifiedresponder;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Built only by Gson; a missing "onDuty" key leaves false, and a missing "groups" key leaves
 * getGroups returning null.
 */
public class VRUser {

    /*
       Private fields.
     */
    @SerializedName("groups")
    private ArrayList<VRUnitGroup> groups;

    @SerializedName("onDuty")
    private boolean onDuty;

    @SerializedName("autoOffDutyDateTime")
    private String autoOffDutyDateTime;

    /**
     * Gets any group associated
     * with this user.
     * @return The list of groups.
     */
    public ArrayList<VRUnitGroup> getGroups() {
        return groups;
    }

    /**
     * OnDuty Status.
     * @return true if on duty, false otherwise
     */
    public boolean isOnDuty() {
        return onDuty;
    }

    /**
     * Has the AutoOffDutyDateTime
     * @return true if an auto off duty date time is set.
     */
    public boolean hasAutoOffDutyDateTime() {
        // True for any non-null value, even an empty string; the text is not parsed as a date
        // here.
        return this.getAutoOffDutyDateTime() != null;
    }

    /*
    * Getter
    */
    public String getAutoOffDutyDateTime() {
        return autoOffDutyDateTime;
    }
}
