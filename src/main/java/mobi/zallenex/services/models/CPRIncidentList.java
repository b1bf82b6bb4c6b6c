package mobi.zallenex.services.models;

import java.util.List;

import mobi.zallenex.models.incident.CPRIncident;

/**
 * <p/>
 * Container Class for CPR Incidents
 */
public class CPRIncidentList {

    /**
     * Filled by deserialization only, so null when "incidents" is absent.
     */
    List<CPRIncident> incidents;

    public List<CPRIncident> getIncidents() {
        return incidents;
    }

}
