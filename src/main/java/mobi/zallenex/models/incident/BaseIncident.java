/*
 * Holds the common part of an incident: an id, a call type code and a determinant category code,
 * set either from an org.json object or by field mapping under the Gson SerializedName keys.
 * getIncidentTypeDescription turns these into display text, preferring a translated protocol label
 * chosen by the two-digit category in getProQAString and falling back to IncidentType.getName of
 * the call type. The static date formatters are single instances shared by this class and its
 * subclasses, so a time zone set on one stays set for every later caller until changed again.
 * getLocalDate parses server timestamps with the shared parse format.
 */
package mobi.zallenex.models.incident;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.utils.Util;

import org.json.JSONObject;

public class BaseIncident implements MapItem {
    /**
     * Pattern h:mm a gives 12-hour text such as 3:05 PM; set the time zone before formatting
     * because the instance is shared.
     */
    public final static SimpleDateFormat TIME_AM_PM_FORMAT = new SimpleDateFormat("h:mm a");
    /**
     * Pattern H:mm gives 24-hour text with no leading zero and no AM/PM marker, such as 9:05 or
     * 15:05.
     */
    public final static SimpleDateFormat TIME_24_AM_PM_FORMAT = new SimpleDateFormat("H:mm");
    /**
     * Pattern z prints the short name of this formatter's own time zone, not the zone of the date
     * being formatted.
     */
    public final static SimpleDateFormat TIMEZONE_FORMAT = new SimpleDateFormat("z");
    /**
     * The quoted 'Z' is a literal that must appear in the text, not a zone pattern, so parsing
     * reads the wall time in this formatter's zone, which is the default zone at class load
     * because no shown code changes it.
     */
    public final static SimpleDateFormat DATE_PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    @SerializedName("ID")
    public String incidentId;
    @SerializedName("PulsePointIncidentCallType")
    public String incidentType;
    /**
     * Expected as a two-digit, zero-padded code such as "09"; "9" would match no case in
     * getProQAString.
     */
    @SerializedName("PulsePointDeterminantCodeCategory")
    public String PulsePointDeterminantCodeCategory;

    /**
     * Leaves all three fields null, so getIncidentTypeDescription returns null until they are set.
     */
    public BaseIncident() {
    }

    /**
     * optString turns absent keys into empty strings, not null. An empty determinant category
     * matches no code, so the call type name is used instead.
     */
    public BaseIncident(JSONObject json) {
        incidentId = json.optString("ID");
        incidentType = json.optString("PulsePointIncidentCallType");
        PulsePointDeterminantCodeCategory = json.optString("PulsePointDeterminantCodeCategory");
    }

    /**
     * Throws ParseException when the text does not fit DATE_PARSE_FORMAT; callers must handle it.
     */
    public static Date getLocalDate(String date) throws ParseException {
        Date fullDate = DATE_PARSE_FORMAT.parse(date);
        // timezone indifferent
        TimeZone tz = TimeZone.getDefault();
        // The parse above read the wall time as local, and adding the local offset undoes that, so
        // the result is the instant the string names when read as UTC. Example with the default
        // zone at -5h: text 12:00:00Z parses to the instant 17:00 UTC, adding -5h gives 12:00 UTC,
        // and a default-zone formatter then shows 7:00 AM.
        fullDate = new Date(fullDate.getTime() + tz.getOffset(fullDate.getTime()));
        return fullDate;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public String getIncidentType() {
        return incidentType;
    }

    /**
     * An unknown or null code gives no IncidentType and so counts as not medical.
     */
    public boolean isMedical() {
        // Util.getIncidentType maps the code string to an IncidentType; only ME, LA and IFT count
        // as medical here.
        IncidentType type = Util.getIncidentType(incidentType);
        return (type == IncidentType.ME ||
                type == IncidentType.LA ||
                type == IncidentType.IFT);
    }

    /**
     * Resolution order: a known determinant category label wins, then the call type name, else
     * null. Example: category "09" gives the cardiac arrest label whatever the call type is, while
     * category "35" has no case, so IncidentType.getName(incidentType) is returned.
     */
    public String getIncidentTypeDescription() {
        if (hasPulsePointDeterminantCodeCategory()) {
            return getProQAString();

        } else if (incidentType != null) {
            return IncidentType.getName(incidentType);
        }
        return null;
    }

    private boolean hasPulsePointDeterminantCodeCategory() {
        // The null check must come first because a switch on a null String throws
        // NullPointerException. For a known code, getProQAString runs here and again in the
        // caller, so the translation lookup happens twice.
        return (PulsePointDeterminantCodeCategory != null) && getProQAString() != null;

    }

    private String getProQAString() {
        // Each case maps a category code to a string resource translated by
        // PulsepointApp.getTranslatedString. Codes 35, 38 and 40 to 44 have no case, and 37 and 46
        // share the same label.
        switch (PulsePointDeterminantCodeCategory) {
            case "01":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_AbdominalPainProblem);

            case "02":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_AllergicReaction);

            case "03":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_AnimalBiteAttack);

            case "04":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Assault);

            case "05":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_BackPain);

            case "06":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_BreathingProblem);

            case "07":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_BurnExplosion);

            case "08":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_CarbonMonoxideInhalation);

            case "09":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_CardiacRespiratoryArrest);

            case "10":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_ChestPain);

            case "11":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Choking);

            case "12":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_ConvulsionSeizure);

            case "13":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_DiabeticProblem);

            case "14":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_DrowningWaterAccident);

            case "15":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_ElectrocutionLightning);

            case "16":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_EyeProblemInjury);

            case "17":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Fall);

            case "18":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Headache);

            case "19":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_HeartProblem);

            case "20":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Exposure);

            case "21":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_HemorrhageLaceration);

            case "22":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_InaccessibleIncidentEntrapment);

            case "23":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_OverdosePoisoning);

            case "24":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_PregnancyEmergency);

            case "25":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_PsychiatricEmergency);

            case "26":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_SickPerson);

            case "27":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_PenetratingTrauma);

            case "28":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Stroke);

            case "29":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_TrafficTransportationIncident);

            case "30":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_TraumaticInjury);

            case "31":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_UnconsciousFainting);

            case "32":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_UnknownProblem);

            case "33":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Transfer);

            case "34":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_AutomaticCrashNotification);

            case "36":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_PandemicEpidemicOutbreak);

            case "37":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_InterfacilityTransfer);

            case "39":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_ActiveShooter);

            case "45":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_Transport);

            case "46":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_InterfacilityTransfer);

            case "47":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_MentalHealthTransfer);

            case "48":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_AirEMSOrSceneTransfer);

            case "49":
                return PulsepointApp.getTranslatedString(R.string.Respond_ProtocolDescription_InApp_AirInterfacilityTransfer);

            // A null return marks the code as unknown, which makes getIncidentTypeDescription fall
            // back to the call type name.
            default:
                return null;
        }
    }

}
