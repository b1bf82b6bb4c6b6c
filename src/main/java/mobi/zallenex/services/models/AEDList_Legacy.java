/*
 * Holds a list of legacy AED records; nothing here assigns it, so getAeds returns null until the
 * list is filled elsewhere.
 */
package mobi.zallenex.services.models;

import java.util.List;

import mobi.zallenex.models.AED_Legacy;

/**
 * <p/>
 * Container Class for AED's
 */
public class AEDList_Legacy {

    List<AED_Legacy> aeds;

    public List<AED_Legacy> getAeds() {
        return aeds;
    }

}
