/*
 * Incident record read from JSON through Gson, with helpers that turn its units, times, cross
 * streets and status flags into display text for the UI. Unit text is built with FormattedText, so
 * each piece carries its own colour span. Time strings come from shared static format objects, and
 * each call sets the object's time zone just before formatting, so the result depends on the zone
 * set by that call or, when no zone is given, by the previous call. Several flags arrive as ints
 * and are read as booleans by comparing them with 0 or 1.
 */
package mobi.zallenex.models.incident;

import android.content.Context;
import android.content.res.Resources;
import android.text.style.ForegroundColorSpan;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.ui.utils.FormattedText;
import mobi.zallenex.utils.Util;

abstract public class Incident extends BaseIncident {

    @SerializedName("ClosedDateTime")
    Date closedTime;

    @SerializedName("CallReceivedDateTime")
    Date callReceivedTime;

    @SerializedName("Latitude")
    double lat;

    @SerializedName("Longitude")
    double lng;

    @SerializedName("AgencyID")
    String agencyId;

    @SerializedName("Unit")
    List<Unit> units;

    @SerializedName("Personnel")
    List<PersonnelUnit> personnelUnits;

    @SerializedName(value = "Posts")
    List<IncidentPost> incidentPosts;

    @SerializedName("FullDisplayAddress")
    String address;

    @SerializedName("Archived")
    boolean archived;

    @SerializedName("AgencyIncidentCallTypeDescription")
    String agencyIncidentCallTypeDescription;

    @SerializedName("AgencyIncidentCallType")
    String agencyIncidentCallType;

    @SerializedName("Jurisdiction")
    String jurisdiction;

    @SerializedName("AgencyDeterminantCode")
    String agencyDeterminantCode;

    /**
     * Read as a flag: isPublicLocation() is true only for the value 1.
     */
    @SerializedName("PublicLocation")
    int publicLocation;

    @SerializedName("CommandName")
    String commandName;

    @SerializedName("FirstDueStation")
    String firstDueStation;

    @SerializedName("LocationComment")
    String locationComment;

    @SerializedName("CrossStreet1")
    String crossStreet1;

    @SerializedName("CrossStreet2")
    String crossStreet2;

    @SerializedName("Priority")
    String priority;

    @SerializedName("TacticalChannel")
    String tacticalChannel;

    /**
     * Numbers above 1 turn on hasAlarmLevel(), and 2 to 5 also get a feed icon.
     */
    @SerializedName("AlarmLevel")
    int alarmLevel;

    /**
     * Zero means the address is complete (see hasFullAddress).
     */
    @SerializedName("AddressTruncated")
    int hasTruncatedAddress;

    @SerializedName("OnSceneDateTime")
    Date onSceneDateTime;

    @SerializedName("Narrative")
    List<IncidentNarrative> narratives;

    /**
     * Only the value 1 makes isShareable() return true.
     */
    @SerializedName("IsShareable")
    int isShareable;

    @SerializedName("CommonPlaceName")
    String commomPlaceName;

    @SerializedName("IncidentNumber")
    String incidentNumber;

    @SerializedName("WorkingFireDateTime")
    Date workingFireDateTime;

    @SerializedName("MedicalEmergencyDisplayAddress")
    String medicalEmergencyDisplayAddress;

    @SerializedName("UnderControlDateTime")
    Date underControlDateTime;

    @SerializedName("DispatchDateTime")
    Date dispatchDateTime;

    @SerializedName("EnrouteDateTime")
    Date enrouteDateTime;

    /**
     * In high-contrast mode all units get one blue span and are grouped under category headers;
     * otherwise each unit keeps its own colour in feed order. For example, units E1 and E2 in
     * category "Engine" and M3 in "Medic" give "Engine: E1 E2   Medic: M3 ". Personnel initials
     * are appended afterwards, skipping unavailable ones. A null or empty unit list still lets
     * personnel be shown.
     */
    public CharSequence getFormattedUnits(Context context) {
        FormattedText text = new FormattedText();
        if (!Util.isNullOrEmpty(getUnits())) {
            if (Util.isHighContrastTextEnabled(context)) {
                ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.PulsePoint_Blue_200));
                List<Unit> units = getUnits();
                // Sorts the stored list in place, so the dispatched, on-scene and other lists
                // built later also follow category order.
                units.sort(Comparator.comparing(Unit::getCategorySortKey));
                String categoryDesc = null;
                for (Unit unit : units) {
                    String cd = unit.categoryDescription(context);
                    // A header is written before the first unit, and again whenever
                    // categoryDescription returns a different object than it did for the previous
                    // unit. The two-space gap goes only between groups.
                    if (categoryDesc != cd) {
                        if (categoryDesc != null) {
                            text.append("  ", span);
                        }
                        categoryDesc = cd;
                        text.append(cd + ": ", span);
                    }
                    text.append(unit.getDisplayText() + " ", span);
                }
            } else {
                for (Unit unit : getUnits()) {
                    text.append(unit.getDisplayText() + " ", unit.getDisplayColor());
                }
            }
        }
        if (!Util.isNullOrEmpty(getPersonnelUnits())) {
            for (PersonnelUnit unit : getPersonnelUnits()) {
                if (!unit.isUnavailable()) {
                    text.append(unit.getDisplayInitials() + " ", unit.getDisplayColor());
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * Lists only dispatched units, separated by commas; for example dispatched E1 and M2 give "E1,
     * M2". cnt keeps the separator off the first entry. Each separator takes the colour of the
     * unit that follows it.
     */
    public CharSequence getFormattedDispatchedUnits() {
        FormattedText text = new FormattedText();
        if (units != null) {
            int cnt = 0;
            for (Unit unit : units) {
                if (unit.isDispatched()) {
                    if (cnt > 0) {
                        text.append(", ", unit.getDisplayColor());
                    }
                    text.append(unit.getDisplayText(), unit.getDisplayColor());
                    ++cnt;
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * Same comma-joined pattern as the dispatched list, filtered on isOnScene().
     */
    public CharSequence getFormattedOnsceneUnits() {
        FormattedText text = new FormattedText();
        if (units != null) {
            int cnt = 0;
            for (Unit unit : units) {
                if (unit.isOnScene()) {
                    if (cnt > 0) {
                        text.append(", ", unit.getDisplayColor());
                    }
                    text.append(unit.getDisplayText(), unit.getDisplayColor());
                    ++cnt;
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * Same comma-joined pattern, filtered on isEnroute().
     */
    public CharSequence getFormattedEnrouteUnits() {
        FormattedText text = new FormattedText();
        if (units != null) {
            int cnt = 0;
            for (Unit unit : units) {
                if (unit.isEnroute()) {
                    if (cnt > 0) {
                        text.append(", ", unit.getDisplayColor());
                    }
                    text.append(unit.getDisplayText(), unit.getDisplayColor());
                    ++cnt;
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * Adds the transport location in brackets when one is known, for example "M2 (X), M4".
     */
    public CharSequence getFormattedTransportUnits() {
        FormattedText text = new FormattedText();
        if (units != null) {
            int cnt = 0;
            for (Unit unit : units) {
                if (unit.isTransport()) {
                    if (cnt > 0) {
                        text.append(", ", unit.getDisplayColor());
                    }
                    text.append(unit.getDisplayText(), unit.getDisplayColor());
                    if (unit.getTransportLocation() != null) {
                        text.append(" (" + unit.getTransportLocation() + ")", unit.getDisplayColor());
                    }
                    ++cnt;
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * Same as the transport list, but filtered on isTransportArrived().
     */
    public CharSequence getFormattedTransportArrivedUnits() {
        FormattedText text = new FormattedText();
        if (units != null) {
            int cnt = 0;
            for (Unit unit : units) {
                if (unit.isTransportArrived()) {
                    if (cnt > 0) {
                        text.append(", ", unit.getDisplayColor());
                    }
                    text.append(unit.getDisplayText(), unit.getDisplayColor());
                    if (unit.getTransportLocation() != null) {
                        text.append(" (" + unit.getTransportLocation() + ")", unit.getDisplayColor());
                    }
                    ++cnt;
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * For an active incident only cleared units are listed, in display colours. Once the incident
     * is closed, every unit is listed in its cleared colour.
     */
    public CharSequence getFormattedClearedUnits(boolean isIncidentActive) {
        FormattedText text = new FormattedText();
        if (units != null) {
            int cnt = 0;
            for (Unit unit : units) {
                if (unit.isCleared() || !isIncidentActive) {
                    if (cnt > 0) {
                        text.append(", ", isIncidentActive ? unit.getDisplayColor() : unit.getClearedColor());
                    }
                    text.append(unit.getDisplayText(), isIncidentActive ? unit.getDisplayColor() : unit.getClearedColor());
                    ++cnt;
                }
            }
        }
        return text.getFormattedText();
    }

    /**
     * Formats callReceivedTime in the device's default zone and returns "" when it is null. The
     * zone is reset on the shared formatter first, because other calls may have set it to an
     * agency zone.
     */
    public String getTime(boolean showMilitaryTime) {
        String time = "";
        if (showMilitaryTime) {
            TIME_24_AM_PM_FORMAT.setTimeZone(TimeZone.getDefault());
            time = callReceivedTime != null ? TIME_24_AM_PM_FORMAT.format(callReceivedTime) : time;
        } else {
            TIME_AM_PM_FORMAT.setTimeZone(TimeZone.getDefault());
            time = callReceivedTime != null ? TIME_AM_PM_FORMAT.format(callReceivedTime) : time;
        }
        return time;
    }

    public boolean shouldShowAgencyTime() {
        // True only when the agency's zone is known and differs from the device zone, so agency
        // time is shown only when it would add something.
        return Agency.getAgencyTimeZone(agencyId) != null && !Agency.getAgencyTimeZone(agencyId).equals(TimeZone.getDefault());
    }

    public static String getAgencyTime(Date time, boolean showMilitaryTime, String agencyId) {
        return getTime(time, showMilitaryTime, Agency.getAgencyTimeZone(agencyId));
    }

    public static String getMyTime(Date time, boolean showMilitaryTime) {
        return getTime(time, showMilitaryTime, TimeZone.getDefault());
    }

    /**
     * A null zone leaves the shared formatter on whatever zone an earlier call set.
     */
    private static String getTime(Date time, boolean showMilitaryTime, TimeZone timeZone) {
        String timeStr = "";
        if (showMilitaryTime) {
            if (timeZone != null)
                TIME_24_AM_PM_FORMAT.setTimeZone(timeZone);
            timeStr = time != null ? TIME_24_AM_PM_FORMAT.format(time) : timeStr;
        } else {
            if (timeZone != null)
                TIME_AM_PM_FORMAT.setTimeZone(timeZone);
            timeStr = time != null ? TIME_AM_PM_FORMAT.format(time) : timeStr;
        }
        return timeStr;
    }

    /**
     * Formats the zone of the given time in the agency's zone, and returns "" for a null time. If
     * the agency zone is unknown, the shared formatter keeps its previous zone.
     */
    public String getAgencyTimeZone(Date time) {
        String timezone = "";
        TimeZone agencyTimeZone = Agency.getAgencyTimeZone(agencyId);
        if (agencyTimeZone != null)
            TIMEZONE_FORMAT.setTimeZone(agencyTimeZone);
        timezone = time != null ? TIMEZONE_FORMAT.format(time) : timezone;
        return timezone;
    }

    /**
     * Needs both the closed time and the received time; if either is missing it returns "".
     * getFormattedClosedTime relies on that empty result.
     */
    public String getDuration() {
        if (closedTime != null && callReceivedTime != null)
            return Util.formatPrettyDuration(closedTime, callReceivedTime);
        else
            return "";
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public String getIncidentNumber() {
        return incidentNumber;
    }

    public Date getCallReceivedTime() {
        return callReceivedTime;
    }

    /**
     * Builds the drawable name from the level, so level 3 looks up icon_feed_greater_alarm3. It
     * returns 0 for levels outside 2 to 5, and getIdentifier also gives 0 when no such drawable
     * exists.
     */
    public int getAlarmLevelIcon(Context cx) {
        int resourceId = 0;
        if (alarmLevel > 1 && alarmLevel <= 5) {
            Resources resources = cx.getResources();
            resourceId = resources.getIdentifier("icon_feed_greater_alarm" + alarmLevel, "drawable", cx.getPackageName());
        }
        return resourceId;

    }

    public List<IncidentPost> getIncidentPosts() {
        return incidentPosts;
    }

    public List<PersonnelUnit> getPersonnelUnits() {
        return personnelUnits;
    }

    /**
     * Returns the first personnel entry marked as the current user, or null if there is none or
     * the list is absent.
     */
    public PersonnelUnit getCurrentPersonnelStatus() {
        List<PersonnelUnit> units = getPersonnelUnits();
        if (units == null)
            return null;
        for (PersonnelUnit pu : units) {
            if (pu.isUser()) {
                return pu;
            }
        }
        return null;
    }

    public boolean hasIncidentPosts() {
        return getIncidentPosts() != null && !getIncidentPosts().isEmpty();
    }

    public List<Unit> getUnits() {
        return units;
    }

    public String getCommonPlaceName() {
        return commomPlaceName;
    }

    public boolean hasFullAddress() {
        return hasTruncatedAddress == 0;
    }

    public boolean isShareable() {
        return isShareable == 1;
    }

    public Agency getAgency() {
        return PulsepointApp.getMyAgencyById(agencyId);
    }

    public String getAgencyId() {
        return agencyId;
    }

    // checks whether the incident is active or closed
    public boolean isActive() {
        // A missing closed time is what marks an incident as active.
        return closedTime == null;
    }

    // checks whether the incident has been archived
    public boolean isRetired() { return archived; }

    /**
     * Active is checked first, so the archived flag matters only for a closed incident.
     */
    public int getStatusStringResource() {
        return isActive() ? R.string.Respond_Active :
                isRetired() ? R.string.Respond_Archived : R.string.Respond_Closed;
    }

    public String getAgencyIncidentCallTypeDescription() {
        return agencyIncidentCallTypeDescription;
    }

    public String getAgencyIncidentCallType() {
        return agencyIncidentCallType;
    }

    public String getJurisdiction() {
        return jurisdiction;
    }

    public String getAgencyDeterminantCode() {
        return agencyDeterminantCode;
    }

    public boolean isPublicLocation() {
        return publicLocation == 1;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getFirstDueStation() {
        return firstDueStation;
    }

    public String getLocationComment() {
        return locationComment;
    }

    public boolean hasCrossStreets() {
        return crossStreet1 != null || crossStreet2 != null;
    }

    /**
     * Meant to be called after hasCrossStreets(). For example, crossStreet1 "A St" with
     * crossStreet2 null gives "X: A St", and both set gives "X: A St, B St".
     */
    public String getFormattedCrossStreets() {
        String xstreets = "X: ";
        if (crossStreet1 == null) {
            xstreets += crossStreet2;
        } else if (crossStreet2 == null) {
            xstreets += crossStreet1;
        } else {
            xstreets += crossStreet1 + ", " + crossStreet2;
        }
        return xstreets;
    }

    public boolean hasPriority() {
        return priority != null;
    }

    public String getPriority() {
        return priority;
    }

    public boolean hasTacticalChannel() {
        return tacticalChannel != null;
    }

    public String getTacticalChannel() {
        return tacticalChannel;
    }

    public boolean hasAlarmLevel() {
        return alarmLevel > 1;
    }

    /**
     * Returns the raw number as text, for example "3", including 0 or 1 when hasAlarmLevel() is
     * false.
     */
    public String getAlarmLevel() {
        return alarmLevel + "";
    }

    public boolean hasClosedTime() {
        return closedTime != null;
    }

    public boolean hasOnSceneTime() {
        return onSceneDateTime != null;
    }

    public boolean hasCallReceivedTime() {
        return callReceivedTime != null;
    }

    public boolean hasIncidentNarratives() {
        return narratives != null && narratives.size() > 0;
    }

    public List<IncidentNarrative> getIncidentNarratives() {
        return narratives;
    }

    /**
     * Day span followed by device-local time. The time part is empty when the date is null.
     */
    public String getFormattedReceivedDayTime(boolean showMilitaryTime) {
        return Util.formatPrettyDaySpan(callReceivedTime) + " " + getMyTime(callReceivedTime, showMilitaryTime);
    }

    public String getFormattedOnSceneDayTime(boolean showMilitaryTime) {
        return Util.formatPrettyDaySpan(onSceneDateTime) + " " + getMyTime(onSceneDateTime, showMilitaryTime);
    }

    /**
     * Appends the duration in brackets only when getDuration() is not empty, that is when both the
     * received time and the closed time are known.
     */
    public String getFormattedClosedTime(boolean showMilitaryTime) {
        String statusDateTime = Util.formatPrettyDaySpan(closedTime) + " " + getMyTime(closedTime, showMilitaryTime);
        if (!getDuration().equals(""))
            statusDateTime += " (" + getDuration() + ")";
        return statusDateTime;
    }

    public Date getWorkingFireDateTime() {
        return this.workingFireDateTime;
    }

    public Date getUnderControlDateTime() {
        return this.underControlDateTime;
    }

    public String getMedicalEmergencyDisplayAddress() {
        return this.medicalEmergencyDisplayAddress;
    }
}
