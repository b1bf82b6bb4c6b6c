/*
 * Wraps the agencies read under the lowercase agencies key; getRoamingAgencies returns that list
 * itself, or null if it is unset.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import mobi.zallenex.models.agency.Agency;

/**
 * <p/>
 * Container Class for roaming agencies
 */
public class RoamingAgencyList {

    @SerializedName("agencies")
    List<Agency> roamingAgencies;

    public List<Agency> getRoamingAgencies() {
        return roamingAgencies;
    }
}
