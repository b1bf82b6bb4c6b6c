package mobi.zallenex.services.models;

/**
 * Known Responder information for VR Callback end point
 * EEID: Employee ID of responder who responded
 * Name: Name of the responder
 */
public class KnownResponder {

    String EEID;
    String Name;

    /**
     * Returns the responder's Name field.
     */
    public String getResponserName() {
        return Name;
    }

    public String getEEID() {
        return EEID;
    }

}
