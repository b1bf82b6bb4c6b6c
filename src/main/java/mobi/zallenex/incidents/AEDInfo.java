/*
 * Serializable value holding one AED's name, description and integer coordinates. It is built
 * either from plain arguments or from a JSON object, and static helpers load its two map icons
 * from assets.
 */
package mobi.zallenex.incidents;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.Serializable;

import mobi.zallenex.utils.ImageUtils;
import mobi.zallenex.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple object to represent a single AED location.
 *
 */
public class AEDInfo implements Serializable { 
	/**
	 * Serialization version for instances that CprActivity stores in its saved state Bundle.
	 */
	private static final long serialVersionUID = 2763030392764863801L;
	
	private final String name;
	private final String description;
	private final int longitude;
	private final int latitude;
	
	/**
	 * Takes latitude before longitude, which is the reverse of the field declaration order.
	 */
	public AEDInfo(String name, String description, int latitude, int longitude) { 
		this.name = name;
		this.description = description;
		this.longitude = longitude;
		this.latitude = latitude;
	}
	
	public static Drawable getSmallAEDIcon(Context context) {
		// On an IOException the error is shown as a toast and null is returned, so callers must
		// handle a null Drawable; the large icon helper behaves the same way.
		Drawable image = null;
		try { 
			image = ImageUtils.getImageFromAssets("map_pins", "heart@2x.png", context);			
		} catch (IOException ex) { 
			UiUtils.showToastErrorMessage(ex.toString(), ex, context);
		}
		return image;		
	}
	
	public static Drawable getLargeAEDIcon(Context context) {
		Drawable image = null;
		try { 
			image = ImageUtils.getImageFromAssets("incident_icons", "IconCPRNeeded@2x.png", context);			
		} catch (IOException ex) { 
			UiUtils.showToastErrorMessage(ex.toString(), ex, context);
		}
		return image;		
	}
	
	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public int getLongitude() {
		return longitude;
	}
	
	public int getLatitude() { 
		return latitude;
	}

	public AEDInfo(JSONObject rawAedJson) throws JSONException { 
		// optString lets Name and Description be absent without throwing, whereas
		// LatitudeLongitude is required and getString throws if it is missing.
		this.name = rawAedJson.optString("Name");
		this.description = rawAedJson.optString("Description");
				
		// location is represented as a comma separated string 
		final String location = rawAedJson.getString("LatitudeLongitude");
		// Expects a value such as "37.5,-122.1": latLng[0] is the latitude and latLng[1] the
		// longitude. A value with no comma throws ArrayIndexOutOfBoundsException, and a
		// non-numeric part throws NumberFormatException.
		final String[] latLng = location.split(",");
		
		this.latitude = IncidentOverlays.normalize(Double.valueOf(latLng[0]));
		this.longitude = IncidentOverlays.normalize(Double.valueOf(latLng[1]));		
	}	
}
