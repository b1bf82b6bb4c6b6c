package mobi.zallenex.services.models;

import java.util.List;

import mobi.zallenex.models.AED;

/**
 * <p/>
 * Container Class for AED's
 */
public class AEDList {

    /**
     * Filled by JSON deserialization and never assigned here, so it stays null if the payload has
     * no "aeds" field.
     */
    List<AED> aeds;

    public List<AED> getAeds() {
        return aeds;
    }

}
