/*
 * Contract for fragments that can be handed an agency, or an agency together with its incident
 * list to show.
 */
package mobi.zallenex.ui.views.incidents;

import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.services.models.IncidentsList;

public interface IncidentFragment {

    void loadAgency(final Agency agency);

    void loadIncidentItems(final Agency selectedAgency, final IncidentsList incidentsList, final boolean showSnappy);

}
