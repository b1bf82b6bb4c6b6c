/*
 * Gson model of a unit push payload, whose nested alert object carries the call type, agency id
 * and incident id; each getter reads straight through alert, and getIncidentType maps the call
 * type with Util.getIncidentType.
 */
package mobi.zallenex.services;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.utils.Util;

class NotificationData {
    @SerializedName("alert")
    NotificationAlert alert;

    public IncidentType getIncidentType() {
        return Util.getIncidentType(alert.calltype);
    }

    public String getCallType() {
        return alert.calltype;
    }

    public String getAgencyId() {
        return alert.agencyid;
    }

    public String getIncidentId() {
        return alert.incidentid;
    }

    class NotificationAlert {
        @SerializedName("calltype")
        String calltype;

        @SerializedName("agencyid")
        String agencyid;

        @SerializedName("incidentid")
        String incidentid;
    }
}
