/*
 * Exposes three incident lists, active, recent and alerts, all held by one inner APIIncident
 * object. The getters return the lists themselves, not copies, so callers that add or remove
 * entries change this object.
 */
package mobi.zallenex.services.models;

import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.models.incident.ActiveIncident;
import mobi.zallenex.models.incident.AlertIncident;
import mobi.zallenex.models.incident.RecentIncident;

/**
 * <p/>
 * Container Class for Incidents
 */
public class IncidentsList {

    /**
     * Created here, with each inner list starting empty, so a fresh instance returns empty lists
     * rather than null. The inner field names differ from the getter names: alerts backs
     * getAlertIncidents.
     */
    APIIncident incidents = new APIIncident();

    public List<ActiveIncident> getActiveIncidents() {
        return incidents.getActiveIncidents();
    }

    public List<RecentIncident> getRecentIncidents() {
        return incidents.getRecentIncidents();
    }

    public List<AlertIncident> getAlertIncidents() {
        return incidents.getAlerts();
    }

    private class APIIncident {
        List<ActiveIncident> active = new ArrayList<>();
        List<RecentIncident> recent = new ArrayList<>();
        List<AlertIncident> alerts = new ArrayList<>();

        public APIIncident() {
        }

        public List<ActiveIncident> getActiveIncidents() {
            return active;
        }

        public List<RecentIncident> getRecentIncidents() {
            return recent;
        }

        public List<AlertIncident> getAlerts() {
            return alerts;
        }
    }
}
