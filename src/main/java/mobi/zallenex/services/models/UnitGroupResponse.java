package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import mobi.zallenex.models.verifiedresponder.VRUnitGroup;

/**
 * UnitGroupResponse - For parsing out the groups object in the unit group response
 * field: groups
 */
public class UnitGroupResponse {

    public ArrayList<VRUnitGroup> getGroups() {
        return groups;
    }

    /**
     * Null when the response has no "groups" key.
     */
    @SerializedName(value = "groups")
    ArrayList<VRUnitGroup> groups;
}
