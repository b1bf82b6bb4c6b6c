/*
 * Extends the incident model with a location history list read from the "LocationHistory" JSON
 * key; hasLocationHistory is true only when that list is present and holds at least one entry.
 */
package mobi.zallenex.models.incident;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IncidentWithDetails extends Incident {
    @SerializedName("LocationHistory")
    List<HistoryIncident> locationHistory;


    public List<HistoryIncident> getLocationHistory() {
        return locationHistory;
    }

    public boolean hasLocationHistory() {
        return getLocationHistory() != null && !getLocationHistory().isEmpty();
    }
}
