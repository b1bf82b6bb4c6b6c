/*
 * Maps short incident type codes to the labels shown to users. The static getDescription looks up
 * a code by exact, case-sensitive constant name. A code with no constant gets a fallback label
 * instead of an exception, e.g. "SF" gives "Structure Fire" while "sf" gives "Unknown Incident
 * Type: sf".
 */
package mobi.zallenex.incidents;

/**
 * Enum representing incident types.
 *
 */
public enum IncidentType {

    AA("Auto Aid"),
    MU("Mutual Aid"),
    ST("Strike Team"),
    AE("Aircraft Emergency"),
    AES("Aircraft Emergency Standby"),
    AC("Aircraft Crash"),
    OA("Alarm "),
    FA("Fire Alarm"),
    SD("Smoke Detector"),
    WFA("Waterflow Alarm"),
    MA("Manual Alarm"),
    CMA("Carbon Monoxide"),
    AED("AED Alarm"),
    TRBL("Trouble Alarm"),
    FL("Flooding"),
    LR("Ladder Request"),
    LA("Lift Assist"),
    PS("Public Service"),
    EX("Explosion "),
    PE("Pipeline Emergency"),
    TE("Transformer Explosion"),
    SF("Structure Fire"),
    VEG("Vegetation Fire"),
    WSF("Confirmed Structure Fire"),
    WVEG("Confirmed Vegetation Fire"),
    CF("Commercial Fire"),
    RF("Residential Fire"),
    WCF("Working Commercial Fire"),
    WRF("Working Residential Fire"),
    VF("Vehicle Fire"),
    EF("Extinguished Fire"),
    IF("Illegal Fire"),
    MF("Marine Fire"),
    OF("Outside Fire"),
    PF("Pole Fire"),
    GF("Refuse/Garbage Fire"),
    FULL("Full Assignment"),
    GAS("Gas Main"),
    HC("Hazardous Condition"),
    BT("Bomb Threat"),
    HMR("Hazmat Response"),
    TD("Tree Down"),
    INV("Investigation "),
    HMI("Hazmat Investigation"),
    OI("Odor Investigation"),
    SI("Smoke Investigation"),
    AI("Arson Investigation"),
    LO("Lockout "),
    CL("Commercial Lockout"),
    RL("Residential Lockout"),
    VL("Vehicle Lockout"),
    ME("Medical Emergency"),
    IFT("Interfacility Transfer"),
    MCI("Multi Casualty"),
    FLW("Flood Warning"),
    TOW("Tornado Warning"),
    TSW("Tsunami Warning"),
    CA("Community Activity"),
    FW("Fire Watch"),
    TRNG("Training"),
    TEST("Test"),
    RES("Rescue"),
    CR("Cliff Rescue"),
    CSR("Confined Space"),
    RR("Rope Rescue"),
    TR("Technical Rescue"),
    TNR("Trench Rescue"),
    WR("Water Rescue"),
    TCE("Expanded Traffic Collision"),
    TC("Traffic Collision"),
    TCT("Traffic Collision Involving Train"),
    WA("Wires Arching"),
    WD("Wires Down"),
    NEWS("News"),
    DISASTER("Disaster"),
    CERT("Community Emergency Response Teams"),
    CPR("CPR Needed");

    /**
     * Label passed to the constant; returned as given, including any trailing space.
     */
    private final String description;

    IncidentType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Returns the incident type description for given incident type value
     *
     * @param incidentType
     * @return
     */
    public static String getDescription(String incidentType) {
        try {
            // valueOf throws IllegalArgumentException for a name with no matching constant, which
            // the catch turns into the fallback text.
            return IncidentType.valueOf(incidentType).getDescription();
        } catch (IllegalArgumentException e) {
            return "Unknown Incident Type: " + incidentType;
        }
    }

}
