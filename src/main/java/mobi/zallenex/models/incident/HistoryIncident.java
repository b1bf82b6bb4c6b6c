/*
 * Adds a date mapped from the CallReceivedDateTime key and returns it as text formatted by
 * Util.formatPrettyTimeSpan.
 */
package mobi.zallenex.models.incident;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import mobi.zallenex.utils.Util;

public class HistoryIncident extends BaseIncident {
    @SerializedName("CallReceivedDateTime")
    Date dateTime;

    public String getDuration() {
        return Util.formatPrettyTimeSpan(dateTime);
    }
}
