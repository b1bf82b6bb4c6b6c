/*
 * Narrative entry read from JSON through Gson, carrying an author, a timestamp, text and an entry
 * type. Entries sort by timestamp, and the direction is read from a local setting on each
 * comparison. Its time is shown through Incident.getMyTime, so it uses the device zone and the
 * shared formatter.
 */
package mobi.zallenex.models.incident;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import mobi.zallenex.PulsepointApp;

public class IncidentNarrative implements Comparable<IncidentNarrative> {

    @SerializedName("NarrativeEntryBy")
    String author;

    @SerializedName("NarrativeDateTime")
    Date dateTime;

    @SerializedName("NarrativeText")
    String text;

    @SerializedName("NarrativeEntryType")
    String type;

    private Date getDateTime() {
        return dateTime;
    }

    public String getText() {
        return text;
    }

    public String getTime(boolean showMilitaryTime) {
        return Incident.getMyTime(dateTime, showMilitaryTime);
    }

    /**
     * If either date is null the result is 0, so undated entries compare equal to every entry.
     * Because the setting is read on each call, it should not change while a sort is running.
     */
    @Override
    public int compareTo(IncidentNarrative narrative) {
        if (getDateTime() != null && narrative.getDateTime() != null) {
            if (PulsepointApp.LocalSettings.isNarrativeSortAsc()) {
                return getDateTime().compareTo(narrative.getDateTime());
            } else {
                return narrative.getDateTime().compareTo(getDateTime());
            }
        }
        return 0;
    }

}
