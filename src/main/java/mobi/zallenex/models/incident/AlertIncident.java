package mobi.zallenex.models.incident;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.models.agency.Agency;

import org.json.JSONObject;

public class AlertIncident extends BaseIncident {
    @SerializedName("EntryDateTime")
    Date time;
    @SerializedName("Message")
    String message;
    @SerializedName("AgencyID")
    String agencyId;

    /**
     * The JSON "AgencyID" is read here as well; agencyId stays null when it is absent.
     */
    public AlertIncident(JSONObject json) {
        super(json);
        message = json.optString("Message");
        agencyId = json.isNull("AgencyID") ? null : json.optString("AgencyID");
        try {
            // A missing timestamp leaves time null, but a present one that fails to parse aborts
            // the whole construction with an unchecked exception.
            time = json.has("EntryDateTime") ?
                    getLocalDate(json.getString("EntryDateTime")):null;
        } catch (Exception parseEx) {
            // parse error
            throw new RuntimeException();
        }
    }

    public Date getTimeDate() {
        return time;
    }

    public String getTime() {
        // The shared formatter may still hold an agency zone left by Incident.getAgencyTime.
        TIME_AM_PM_FORMAT.setTimeZone(TimeZone.getDefault());
        return time!=null?TIME_AM_PM_FORMAT.format(time):"";
    }

    public String getMessage() {
        return message;
    }

    public Agency getAgency() {
        return PulsepointApp.getMyAgencyById(agencyId);
    }
}
