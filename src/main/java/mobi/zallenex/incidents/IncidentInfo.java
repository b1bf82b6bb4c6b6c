/*
 * Holds one incident built from a JSON object. The constructor reads coordinates, ids, address
 * parts, timestamps and unit statuses, and shifts timestamps by the device's default zone offset.
 * The getters then derive display values: a formatted call time, a duration in minutes, an address
 * joined with the city, a colored unit list, and icon asset names chosen by whether the incident
 * is live or recent. The object is Serializable so it can be passed whole.
 */
package mobi.zallenex.incidents;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.style.ForegroundColorSpan;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import mobi.zallenex.models.incident.DispatchStatus;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.ui.utils.FormattedText;
import mobi.zallenex.utils.ImageUtils;
import mobi.zallenex.utils.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the PulsePoint incident information.
 * 
 */

public class IncidentInfo implements Serializable {

	private static final long serialVersionUID = -1138775152376009945L;

	/**
	 * SimpleDateFormat is not thread-safe. In this class the parse format is used only inside a
	 * lock on itself, in getLocalDate.
	 */
	public static final SimpleDateFormat DATE_SHOW_FORMAT = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
	/**
	 * The Z is a quoted literal, so input must end with a literal "Z" or parsing fails.
	 */
	public static final SimpleDateFormat DATE_PARSE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	private final double latitude;
	private final double longitude;
	private final String incidentId;
	private final String address;
	private final String city;
	private final String incidentType;
	private final String incidentDescription;
	private final Date callReceivedTime;
	private final Date closedTime;
	private final String commomPlaceName;
	/**
	 * Maps each unit id to its raw dispatch status code. Because this is a HashMap, display order
	 * does not follow input order. A repeated UnitID keeps the status from its last entry.
	 */
	private final Map<String, String> units = new HashMap<String, String>(); 
	private final boolean live;
	/**
	 * This is the only non-final field. It must be set before buildAddress runs, because it
	 * decides whether the street number is shown.
	 */
	private boolean cprNeeded;


	/**
	 * 
	 * @param live true if this is live incident, recent otherwise.
	 */
	public IncidentInfo(JSONObject jsonObject, boolean live, boolean cprNeeded) {
        // This is assigned first because buildAddress, called two lines below, reads it. Otherwise
        // it would still hold the default false.
        this.cprNeeded = cprNeeded;
		// optDouble yields NaN when the key is missing, so a missing coordinate does not throw.
		this.latitude = jsonObject.optDouble("Latitude");
		this.longitude = jsonObject.optDouble("Longitude");
		this.incidentId = jsonObject.optString("ID");
		this.address = buildAddress(jsonObject, jsonObject.optString("PulsePointIncidentCallType"));
		this.city = jsonObject.optString("CityOrLocality");
		this.commomPlaceName = jsonObject.optString("CommonPlaceName");
		this.incidentType = jsonObject.optString("PulsePointIncidentCallType");
		try {
			// Any parse or JSON failure is wrapped in a RuntimeException. One bad timestamp or
			// Unit entry therefore aborts this incident, and with it the enclosing
			// IncidentInfoList constructor.
			this.callReceivedTime = jsonObject.has("CallReceivedDateTime") ? getLocalDate(jsonObject.getString("CallReceivedDateTime"))
					: null;
			this.closedTime = jsonObject.has("ClosedDateTime") ? getLocalDate(jsonObject.getString("ClosedDateTime"))
					: null;
			if (jsonObject.has("Unit")) {
				JSONArray json = jsonObject.getJSONArray("Unit");
				for (int i = 0; i < json.length(); i++) {
					units.put(json.getJSONObject(i).optString("UnitID"), json.getJSONObject(i)
							.optString("PulsePointDispatchStatus"));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		incidentDescription = IncidentType.getName(incidentType);
		this.live = live;
	}

    /**
     * This overload is used when loading lists, so cprNeeded is always false here.
     */
    public IncidentInfo(JSONObject jsonObject, boolean live) {
        this(jsonObject,live,false);
    }

	public String getFormattedCallReceivedTime() {
		return callReceivedTime != null ? DATE_SHOW_FORMAT.format(callReceivedTime) : "";
	}

	/**
	 * Gives whole minutes, truncated by integer division. For example, a call received at 10:00:00
	 * and closed at 10:07:59 is 479,000 ms, and 479000 / 60000 = 7, giving "( 7 minutes )". The
	 * result is empty when either time is missing.
	 */
	public String getDuration() {
		return (closedTime != null && callReceivedTime != null) ? "( "
				+ ((closedTime.getTime() - callReceivedTime.getTime()) / (1000 * 60)) + " minutes )" : "";
	}

	/**
	 * Adds the default zone's offset, taken at the parsed instant, to the millisecond value, so
	 * the date formats as local wall time. For example, an offset of -25,200,000 ms moves the
	 * value back seven hours. The offset follows daylight saving for that instant.
	 */
	public static Date getLocalDate(String dateString) throws ParseException {
		Date utcDate;
		synchronized (DATE_PARSE_FORMAT) {
			utcDate = DATE_PARSE_FORMAT.parse(dateString);
		}
		return new Date(utcDate.getTime() + TimeZone.getDefault().getOffset(utcDate.getTime()));
	}

	/**
	 * Joins the street parts with spaces. For the ME call type the street number is left out
	 * unless cprNeeded is set. If the joined result is blank, the method falls back to the cross
	 * streets instead.
	 */
	private String buildAddress(JSONObject jsonAddress, String callType) {
		String address = "";

		if(!IncidentType.ME.name().equals(callType) || cprNeeded) {
			address = jsonAddress.optString("StreetNumber");
		}
		// optString returns "" for missing keys, and concatStrings still joins "" with a space.
		// That is why the result is trimmed before it is used.
		address = concatStrings(address, jsonAddress.optString("Predirectional"));
		address = concatStrings(address, jsonAddress.optString("StreetName"));
		address = concatStrings(address, jsonAddress.optString("StreetSuffix"));
		// concatWithPrefix returns null for an empty value, and concatStrings then skips it, so no
		// bare "Floor" or "Suite" appears.
		address = concatStrings(address, concatWithPrefix("Floor", jsonAddress.optString("Floor")));
		address = concatStrings(address, concatWithPrefix("Suite", jsonAddress.optString("Suite")));
		if (address != null && StringUtils.hasValue(address.trim())) {
			address = address.trim();
		} else {
			// Cross-street fallback. "Main St" and "Oak Ave" give "Main St & Oak Ave". The
			// separator is added only when CrossStreet1 is non-empty, so a lone CrossStreet2 "Oak
			// Ave" gives just "Oak Ave".
			address = jsonAddress.optString("CrossStreet1");
			if (StringUtils.hasValue(address) && jsonAddress.has("CrossStreet2")) {
				address = address + " & ";
			}
			address = address + jsonAddress.optString("CrossStreet2");
		}

		return address;
	}

	private static String concatStrings(String s1, String s2) {
		// A null on either side returns the other side unchanged. For example, ("A", null) gives
		// "A", while ("", "B") gives " B".
		return s1 == null ? s2 : s2 == null ? s1 : s1 + " " + s2;
	}

	private static String concatWithPrefix(String prefix, String value) {
		// Returns null for a null or empty value, so concatStrings drops that part entirely.
		return (value != null && value.length() > 0) ? prefix + " " + value : null;
	}

	public String getIncidentId() {
		return incidentId;
	}

	public int getLatitudeE6() {
		return IncidentOverlays.normalize(this.latitude);
	}

	public int getLongitudeE6() {
		return IncidentOverlays.normalize(this.longitude);
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddress() {
		return address;
	}

	public String getCity() {
		return city;
	}

	public Date getCallReceivedTime() {
		return callReceivedTime;
	}

	public String getIncidentType() {
		return incidentType;
	}

	public String getIncidentTypeDescription() {
		return incidentDescription;
	}

    public String getCommonPlaceName() {
        return commomPlaceName;
    }

    public String getSmallIconName() {
		// EST_AID_ALARM_live@2x.png
		// EST_AID_ALARM_log@2x.png
		return live ? incidentType + "_live@2x.png" : incidentType + "_log@2x.png";
	}

	public String getLargeIconName() {
		// EST_AID_ALARM@2x.png
		return incidentType + "@2x.png";
	}

	public boolean isLive() {
		return live;
	}

	/**
	 * Adds ", " only when both address and city have a value. For example, "12 Main St" and
	 * "Springfield" give "12 Main St, Springfield", and an empty address gives just the city.
	 */
	public String getFormattedAddress() {
		String address = getAddress();
		if (StringUtils.hasValue(address) && StringUtils.hasValue(getCity())) {
			address += ", ";
		}
		address += getCity();
		return address;
	}

	/**
	 * Renders each unit as prefix plus unit id in its status color, followed by two spaces. Recent
	 * incidents get no prefix and white text. An unknown status maps to -1, which also renders as
	 * white.
	 */
	public CharSequence getFormattedUnits() {
		FormattedText formattedText = new FormattedText("");
		for (Map.Entry<String, String> entry : units.entrySet()) {
			formattedText.append((live ? DispatchStatus.getPrefix(entry.getValue()) : "") + entry.getKey(),
					new ForegroundColorSpan(live ? DispatchStatus.getColor(entry.getValue()) : Color.WHITE));
			formattedText.append("  ");
		}
		return formattedText.getFormattedText();
	}

	/**
	 * Large icons come from the incident_icons asset folder and small pins from map_pins. A
	 * missing asset throws IOException, which callers such as setIncidentInfo handle.
	 */
	public Drawable getLargeIcon(Context context) throws IOException {
		return ImageUtils.getImageFromAssets("incident_icons", getLargeIconName(), context);
	}
	
	public Drawable getSmallIcon(Context context) throws IOException {

		return ImageUtils.getImageFromAssets("map_pins", getSmallIconName(), context);
	}

}
