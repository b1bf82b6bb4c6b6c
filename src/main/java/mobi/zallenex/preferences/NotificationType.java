/*
 * Enum of incident notification kinds, each with a wire code ending in "Option" and a display
 * label. fromString maps a full code back to a constant, and fromAbbreviation adds the "Option"
 * suffix first.
 */
package mobi.zallenex.preferences;

public enum NotificationType {
    CPR("CPROption", "CPR NEEDED"),
    STRUCTURE_FIRE("SFOption", "STRUCTURE FIRE"),
    WORKING_STRUCTURE_FIRE("WSFOption", "CONFIRMED STRUCTURE FIRE"),
    VEGETATION_FIRE("VEGOption", "VEGETATION FIRE"),
    WORKING_VEGETATION_FIRE("WVEGOption", "CONFIRMED VEGETATION FIRE"),
    TRAFFIC_COLLISION("TCOption", "TRAFFIC COLLISION"),
    EXPANDED_TRAFFIC_COLLISION("TCEOption", "EXPANDED TRAFFIC COLLISION"),
    TECHNICAL_RESCUE("TROption", "TECHNICAL RESCUE"),
    HAZARDOUS_MATERIALS("HMROption", "HAZARDOUS MATERIAL RESPONSE"),
    NEWS("NEWSOption", "NEWS"),
    CERT("CERTOption", "COMMUNITY EMERGENCY RESPONSE TEAM"),
    DISASTER("DISASTEROption", "DISASTER");

    private final String type;
    private final String description;

    private NotificationType(String type, String description) {
        this.type = type;
        this.description = description;

    }
    public String getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Linear scan over all constants, comparing codes case-sensitively. Unknown or null input
     * returns null instead of throwing.
     */
    public static NotificationType fromString(String type) {
        for (NotificationType notificationType : NotificationType.values()) {
            if (notificationType.getType().equals(type)) {
                return notificationType;
            }
        }
        return null;
    }

    public static NotificationType fromAbbreviation(String abbreviation) {
        // For example "HMR" becomes "HMROption" and returns HAZARDOUS_MATERIALS. A null
        // abbreviation becomes "nullOption" and returns null.
        return fromString(abbreviation + "Option");
    }
}
