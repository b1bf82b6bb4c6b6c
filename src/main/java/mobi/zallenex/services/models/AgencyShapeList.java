/*
 * Wraps a list of shape agencies; nothing here assigns it, so getAgencies may return null.
 */
package mobi.zallenex.services.models;

import java.util.List;

import mobi.zallenex.models.agency.ShapeAgency;

/**
 * <p/>
 * Container Class for agencyshapes
 */
public class AgencyShapeList {

    List<ShapeAgency> agencies;

    public List<ShapeAgency> getAgencies() {
        return agencies;
    }
}
