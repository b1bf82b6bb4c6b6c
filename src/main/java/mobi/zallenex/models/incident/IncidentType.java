/*
 * Maps incident type codes to localized display names and to drawable icons. Each constant stores
 * a string resource id, and getName resolves it through the app's translation lookup. The String
 * overload of getName first converts a raw code to a constant and falls back to "Unknown " plus
 * the code. Icons are not stored at all: getIcon builds a drawable resource name from the
 * lowercased code and an IconType suffix, looks it up at runtime, and falls back to a shared
 * default drawable of the same style.
 */
package mobi.zallenex.models.incident;

import android.content.Context;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.utils.Util;

/**
 * Constant names are the incident codes themselves. valueOf in getName(String) matches raw codes
 * exactly, case included, and getIcon derives drawable names from the codes, so renaming a
 * constant changes both how it is looked up and which icon it finds.
 */
public enum IncidentType {
    AA(R.string.Respond_IncidentType_InApp_AutoAid),
    AC(R.string.Respond_IncidentType_InApp_AircraftCrash),
    AE(R.string.Respond_IncidentType_InApp_AircraftEmergency),
    AED(R.string.Respond_IncidentType_InApp_AEDAlarm),
    AES(R.string.Respond_IncidentType_InApp_AircraftEmergencyStandby),
    AF(R.string.Respond_IncidentType_InApp_ApplianceFire),
    AI(R.string.Respond_IncidentType_InApp_ArsonInvestigation),
    AR(R.string.Respond_IncidentType_InApp_AnimalRescue),
    BT(R.string.Respond_IncidentType_InApp_BombThreat),
    BP(R.string.Respond_IncidentType_InApp_BurnPermit),
    CA(R.string.Respond_IncidentType_InApp_CommunityActivity),
    CB(R.string.Respond_IncidentType_InApp_ControlledBurnOrPrescribedFire),
    CF(R.string.Respond_IncidentType_InApp_CommercialFire),
    CL(R.string.Respond_IncidentType_InApp_CommercialLockout),
    CMA(R.string.Respond_IncidentType_InApp_CarbonMonoxide),
    CHIM(R.string.Respond_IncidentType_InApp_ChimneyFire),
    CP(R.string.Respond_IncidentType_InApp_CommunityParamedicine),
    CR(R.string.Respond_IncidentType_InApp_CliffRescue),
    CSR(R.string.Respond_IncidentType_InApp_ConfinedSpace),
    EE(R.string.Respond_IncidentType_InApp_ElectricalEmergency),
    EER(R.string.Respond_IncidentType_InApp_ElevatorOrEscalatorRescue),
    EF(R.string.Respond_IncidentType_InApp_ExtinguishedFire),
    ELF(R.string.Respond_IncidentType_InApp_ElectricalFire),
    ELR(R.string.Respond_IncidentType_InApp_ElevatorRescue),

    EM(R.string.Respond_IncidentType_InApp_Emergency),
    EQ(R.string.Respond_IncidentType_InApp_Earthquake),
    ER(R.string.Respond_IncidentType_InApp_EmergencyResponse),
    EX(R.string.Respond_IncidentType_InApp_Explosion),

    FA(R.string.Respond_IncidentType_InApp_FireAlarm),
    FIRE(R.string.Respond_IncidentType_InApp_Fire),
    FL(R.string.Respond_IncidentType_InApp_Flooding),
    FLW(R.string.Respond_IncidentType_InApp_FloodWarning),
    FULL(R.string.Respond_IncidentType_InApp_FullAssignment),
    FW(R.string.Respond_IncidentType_InApp_FireWatch),
    FWI(R.string.Respond_IncidentType_InApp_FireworksInvestigation),
    GAS(R.string.Respond_IncidentType_InApp_GasMain),
    GF(R.string.Respond_IncidentType_InApp_RefuseOrGarbageFire),
    HC(R.string.Respond_IncidentType_InApp_HazardousCondition),
    HMI(R.string.Respond_IncidentType_InApp_HazmatInvestigation),
    HMR(R.string.Respond_IncidentType_InApp_HazardousMaterialResponse),
    IA(R.string.Respond_IncidentType_InApp_IndustrialAccident),
    IF(R.string.Respond_IncidentType_InApp_IllegalFire),
    IFT(R.string.Respond_IncidentType_InApp_InterfacilityTransfer),
    INV(R.string.Respond_IncidentType_InApp_Investigation),
    IR(R.string.Respond_IncidentType_InApp_IceRescue),
    LA(R.string.Respond_IncidentType_InApp_LiftAssist),
    LO(R.string.Respond_IncidentType_InApp_Lockout),
    LR(R.string.Respond_IncidentType_InApp_LadderRequest),
    LZ(R.string.Respond_IncidentType_InApp_LandingZone),
    MA(R.string.Respond_IncidentType_InApp_ManualAlarm),
    MC(R.string.Respond_IncidentType_InApp_MoveUpOrCover),
    MCI(R.string.Respond_IncidentType_InApp_MultiCasualty),
    ME(R.string.Respond_IncidentType_InApp_MedicalEmergency),
    MF(R.string.Respond_IncidentType_InApp_MarineFire),
    MU(R.string.Respond_IncidentType_InApp_MutualAid),
    NO(R.string.Respond_IncidentType_InApp_Notification),

    OA(R.string.Respond_IncidentType_InApp_Alarm),
    OF(R.string.Respond_IncidentType_InApp_OutsideFire),
    OI(R.string.Respond_IncidentType_InApp_OdorInvestigation),

    PA(R.string.Respond_IncidentType_InApp_PoliceAssist),
    PE(R.string.Respond_IncidentType_InApp_PipelineEmergency),
    PLE(R.string.Respond_IncidentType_InApp_PowerlineEmergency),
    PF(R.string.Respond_IncidentType_InApp_PoleFire),
    PS(R.string.Respond_IncidentType_InApp_PublicService),

    RES(R.string.Respond_IncidentType_InApp_Rescue),
    RL(R.string.Respond_IncidentType_InApp_ResidentialLockout),
    RF(R.string.Respond_IncidentType_InApp_ResidentialFire),
    RR(R.string.Respond_IncidentType_InApp_RopeRescue),
    RTE(R.string.Respond_IncidentType_InApp_RailroadOrTrainEmergency),

    SC(R.string.Respond_IncidentType_InApp_StructuralCollapse),
    SD(R.string.Respond_IncidentType_InApp_SmokeDetector),
    SF(R.string.Respond_IncidentType_InApp_StructureFire),
    SH(R.string.Respond_IncidentType_InApp_ShearedHydrant),
    SI(R.string.Respond_IncidentType_InApp_SmokeInvestigation),
    ST(R.string.Respond_IncidentType_InApp_StrikeTeam),
    STBY(R.string.Respond_IncidentType_InApp_Standby),

    TC(R.string.Respond_IncidentType_InApp_TrafficCollision),
    TCE(R.string.Respond_IncidentType_InApp_ExpandedTrafficCollision),
    TCP(R.string.Respond_IncidentType_InApp_CollisionInvolvingPedestrian),
    TCS(R.string.Respond_IncidentType_InApp_TrafficCollisionInvolvingStructure),
    TCT(R.string.Respond_IncidentType_InApp_TrafficCollisionInvolvingTrain),
    TD(R.string.Respond_IncidentType_InApp_TreeDown),
    TE(R.string.Respond_IncidentType_InApp_TransformerExplosion),
    TEST(R.string.Respond_IncidentType_InApp_Test),
    TF(R.string.Respond_IncidentType_InApp_TankFire),
    TNR(R.string.Respond_IncidentType_InApp_TrenchRescue),
    TOW(R.string.Respond_IncidentType_InApp_TornadoWarning),
    TR(R.string.Respond_IncidentType_InApp_TechnicalRescue),
    TRBL(R.string.Respond_IncidentType_InApp_TroubleAlarm),
    TRNG(R.string.Respond_IncidentType_InApp_Training),
    TSW(R.string.Respond_IncidentType_InApp_TsunamiWarning),

    USAR(R.string.Respond_IncidentType_InApp_UrbanSearchAndRescue),

    VEG(R.string.Respond_IncidentType_InApp_VegetationFire),
    VF(R.string.Respond_IncidentType_InApp_VehicleFire),
    VL(R.string.Respond_IncidentType_InApp_VehicleLockout),
    VS(R.string.Respond_IncidentType_InApp_VesselSinking),

    WA(R.string.Respond_IncidentType_InApp_WiresArcing),
    WCF(R.string.Respond_IncidentType_InApp_WorkingCommercialFire),
    WD(R.string.Respond_IncidentType_InApp_WiresDown),
    WDA(R.string.Respond_IncidentType_InApp_WiresDownOrArcing),
    WE(R.string.Respond_IncidentType_InApp_WaterEmergency),
    WF(R.string.Respond_IncidentType_InApp_WorkingFire),
    WFA(R.string.Respond_IncidentType_InApp_WaterflowAlarm),
    WR(R.string.Respond_IncidentType_InApp_WaterRescue),
    WRF(R.string.Respond_IncidentType_InApp_WorkingResidentialFire),
    WSF(R.string.Respond_IncidentType_InApp_ConfirmedStructureFire),
    WX(R.string.Respond_IncidentType_InApp_WeatherIncident),
    WVEG(R.string.Respond_IncidentType_InApp_ConfirmedVegetationFire),

    CERT(R.string.Respond_IncidentType_InApp_CommunityEmergencyResponseTeams),
    /**
     * Unlike the other constants, CPR points at a general title resource rather than an InApp
     * incident type string.
     */
    CPR(R.string.Respond_CPR_Title),

    DISASTER(R.string.Respond_IncidentType_InApp_Disaster),
    NEWS(R.string.Respond_IncidentType_InApp_News),

    /**
     * UNK is an ordinary constant: codes that fail to parse are not mapped to it, because
     * getName(String) returns "Unknown " plus the raw code instead.
     */
    UNK(R.string.Respond_IncidentType_InApp_Unknown);

    /**
     * String resource id passed to PulsepointApp.getTranslatedString; it is set once, in the
     * constructor.
     */
    private int translationStringId;

    IncidentType(int translation) {
        this.translationStringId = translation;
    }

    public int getTranslatedStringId() {
        return this.translationStringId;
    }

    /**
     * Treats -1 as the marker for no translation. In that case getName returns "Unknown " followed
     * by the constant name, for example "Unknown ME".
     */
    public boolean hasTranslation() {
        return getTranslatedStringId() != -1;
    }

    /**
     * Delegates to the static overload so that both entry points share the same -1 fallback.
     */
    public String getName() {
        return getName(this);
    }

    static public String getName(IncidentType incidentType) {
        if(incidentType.hasTranslation()) {
            return PulsepointApp.getTranslatedString(incidentType.getTranslatedStringId());
        } else {
            return "Unknown " + incidentType.name();
        }
    }

    /**
     * valueOf throws both for a code that matches no constant and for null. The catch turns either
     * case into a readable fallback, so "XYZ" yields "Unknown XYZ" and null yields "Unknown null".
     */
    static public String getName(String incidentCode) {
        try {
            return getName(IncidentType.valueOf(incidentCode));
        } catch (Exception e) {
            return "Unknown " + incidentCode;
        }
    }


    /**
     * toString is not overridden, so it yields the constant name. For example, ME with
     * IconType.LIST looks up the drawable "me_list".
     */
    public int getIcon(Context context, IncidentType.IconType iconType) {
        return getIcon(context, iconType, toString());
    }

    /**
     * Returns 0 when incident is null or empty. It also returns 0 when neither the code-specific
     * drawable nor the default one exists, because getIdentifier reports a missing resource as 0,
     * so callers need to check for 0 before using the id.
     */
    static public int getIcon(Context context, IncidentType.IconType type, String incident) {
        int roid = 0;
        if(!Util.isNullOrEmpty(incident)) {
            String name = type.getName();
            // Android resource names are lowercase, so the code is lowercased first: "VEG" with
            // MAP_ACTIVE becomes "veg_map_active".
            roid = context.getResources().getIdentifier(incident.toLowerCase() + name, "drawable", context.getPackageName());
            if(roid == 0) {
                // Falls back to the generic icon of the same style, for example
                // "default_map_active", so an unrecognized code still gets an icon of the right
                // kind.
                roid = context.getResources().getIdentifier("default" + name, "drawable", context.getPackageName());
            }
        }
        return roid;
    }

    /**
     * Each constant holds the suffix appended to an incident code, or to "default", to form a
     * drawable name. Every suffix starts with an underscore, so the result reads as code_style.
     */
    public enum IconType {

        NOTIFICATION("_notification"),
        BGNOTIFICATION("_notification_big"),
        LIST("_list"),
        MAP_ACTIVE("_map_active"),
        MAP_RECENT("_map_recent");

        private final String name;

        private IconType(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }
    }
}
