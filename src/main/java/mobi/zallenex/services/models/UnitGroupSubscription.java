/*
 * Builds the request body that reports this device's on-duty state and its unit group
 * subscriptions, under the Gson keys given by the annotations. Every constructor stamps the
 * current device ID. The no-arg constructor marks the device off duty with no groups, while the
 * list constructors mark it on duty and collect the groups' numeric IDs.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import mobi.zallenex.models.verifiedresponder.VRUnitGroup;
import mobi.zallenex.utils.DeviceID;

@SuppressWarnings("unused")
public class UnitGroupSubscription {

    @SerializedName("deviceID")
    String deviceId;
    @SerializedName("onDuty")
    boolean onDuty;
    @SerializedName("autoOffDutyDateTime")
    String autoOffDutyDateTime;
    @SerializedName("groupIDs")
    Set<Integer> groupIDs;

    public UnitGroupSubscription() {
        onDuty = false;
        deviceId = DeviceID.getDeviceID().toString();
    }

    /**
     * Each group ID is parsed as an integer and gathered into a set, so groups with IDs "4", "4"
     * and "7" give {4, 7}; a non-numeric ID throws NumberFormatException.
     */
    public UnitGroupSubscription(ArrayList<VRUnitGroup> groups) {
        Set<Integer> groups_local = new HashSet<>();
        for (VRUnitGroup group : groups) {
            groups_local.add(Integer.parseInt(group.getId()));
        }
        groupIDs = groups_local;
        onDuty = true;
        deviceId = DeviceID.getDeviceID().toString();
    }

    public UnitGroupSubscription(ArrayList<VRUnitGroup> groups, String autoOffDutyDateTime) {
        Set<Integer> groups_local = new HashSet<>();
        for (VRUnitGroup group : groups) {
            groups_local.add(Integer.parseInt(group.getId()));
        }
        groupIDs = groups_local;
        onDuty = true;
        deviceId = DeviceID.getDeviceID().toString();
        this.autoOffDutyDateTime = autoOffDutyDateTime;
    }
}
