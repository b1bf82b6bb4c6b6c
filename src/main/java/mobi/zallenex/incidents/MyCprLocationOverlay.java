/*
 * Map location overlay tied to one incident. Tapping it toasts the straight-line distance from the
 * last known fix to that incident, and adds the fix accuracy when the fix came from the network
 * provider.
 */
package mobi.zallenex.incidents;

import android.content.Context;
import android.location.Location;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import mobi.zallenex.utils.UiUtils;

/**
 * Location overlay bound to a CPR incident; tapping the current location
 * shows the distance to that incident.
 */
public class MyCprLocationOverlay extends MyLocationOverlay {
	
	private IncidentInfo cprIncident;
	private Context context;
	
	/**
	 * Builds a throwaway Location at the incident's coordinates under the same provider and
	 * returns Location.distanceTo, which gives the distance in meters.
	 */
	public static double getDistanceToIncident(Location location, IncidentInfo incident) {
		Location incidentLocation = new Location(location.getProvider());
		incidentLocation.setLatitude(incident.getLatitude());
		incidentLocation.setLongitude(incident.getLongitude());
		return location.distanceTo(incidentLocation);
	}
	
	public MyCprLocationOverlay(Context context, MapView mapView, IncidentInfo incident) {
		super(context, mapView);
		this.context = context;
		this.cprIncident = incident;
	}

	@Override
	public void onLocationChanged(Location location) {	
		super.onLocationChanged(location);
	}
	
	/**
	 * Returns false and shows nothing until the overlay has a fix. Both distance and accuracy are
	 * truncated to whole meters, so 152.9 shows as 152.
	 */
	public boolean dispatchTap() {	
		Location myLocation = this.getLastFix();
		boolean processed = false;
		
		if(myLocation != null) {
			processed = true;
			double distance = getDistanceToIncident(myLocation, this.cprIncident);
			String message = "Distance to incident: "+ Double.valueOf(distance).intValue() +" meters";
			
			if(myLocation.getProvider().equals("network")) {
				message += " Accuracy "+Double.valueOf(myLocation.getAccuracy()).intValue()+" meters";
			}
			UiUtils.showToastMessage(message, context);
		}

		return processed;
	}
}
