/*
 * Contract for a screen that displays one agency's details and incident lists, with optional
 * scroll preservation.
 */
package mobi.zallenex.fragments;

import mobi.zallenex.models.Agency;
import mobi.zallenex.services.models.IncidentsList;

public interface IncidentFragment {
    void loadAgency(Agency agency);

    void loadIncidentItems(Agency selectedAgency, IncidentsList incidentsList, boolean maintainScrollPosition);
}
