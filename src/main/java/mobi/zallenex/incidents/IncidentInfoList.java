/*
 * Holds an ordered list of incidents parsed from an "incidents" JSON array, plus two class-wide
 * slots holding the latest live list and the latest recent list. Screens store downloaded lists in
 * these slots and later look incidents up by id, checking the live slot before the recent one.
 */
package mobi.zallenex.incidents;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a list of incidents.
 * 
 */

public class IncidentInfoList implements Serializable {
	private static final long serialVersionUID = 3614145092034923636L;
	
	/**
	 * These slots are shared process-wide. Their accessors are synchronized on the class, so a
	 * reference set on one thread is seen by readers on others.
	 */
	private static IncidentInfoList liveIncidents;
	private static IncidentInfoList recentIncidents;

	private final List<IncidentInfo> incidents = new ArrayList<IncidentInfo>();
	private final boolean live;

	/**
	 * Creates an empty, non-live list.
	 */
	public IncidentInfoList() {
		live = false;
	}
	
	public IncidentInfoList(JSONObject json, boolean live) throws JSONException {
		this.live = live;
		// A null object or a missing "incidents" key gives an empty list, not an error. Each
		// element becomes a non-CPR IncidentInfo. A malformed element throws a RuntimeException
		// out of this constructor.
		if (json != null && json.has("incidents")) {
			JSONArray jsonIncidents = json.getJSONArray("incidents");
			IncidentInfo info;
			for (int i = 0; i < jsonIncidents.length(); i++) {
				info = new IncidentInfo(jsonIncidents.getJSONObject(i), live);
				this.incidents.add(info);
			}
		}
	}

	public static synchronized IncidentInfoList getLiveIncidents() {
		return liveIncidents;
	}

	public static synchronized void setLiveIncidents(IncidentInfoList liveIncidents) {
		IncidentInfoList.liveIncidents = liveIncidents;
	}

	public static synchronized IncidentInfoList getRecentIncidents() {
		return recentIncidents;
	}

	public static synchronized void setRecentIncidents(IncidentInfoList recentIncidents) {
		IncidentInfoList.recentIncidents = recentIncidents;
	}

	/**
	 * Searches the live list first, then the recent list, and returns the first match. An id
	 * present in both returns the live copy. Returns null when neither slot is set or the id is
	 * absent.
	 */
	public static IncidentInfo getIncidentFromId(String incidentId) {
		IncidentInfo incident;
		if (getLiveIncidents() != null) {
			incident = IncidentInfoList.getLiveIncidents().getIncident(incidentId);
			if (incident != null) {
				return incident;
			}
		}
		if (IncidentInfoList.getRecentIncidents() != null) {
			incident = IncidentInfoList.getRecentIncidents().getIncident(incidentId);
			if (incident != null) {
				return incident;
			}
		}
		return null;
	}

	public boolean isLive() {
		return live;
	}
	
	public IncidentInfo get(int position) {
		return this.incidents.get(position);
	}
	
	public int size() {
		return this.incidents.size();
	}

	/**
	 * Appends the other list's entries, sharing the same IncidentInfo objects. This list's live
	 * flag is unchanged.
	 */
	public void addAll(IncidentInfoList list) {
		this.incidents.addAll(list.incidents);
	}

	/**
	 * Uses a linear scan and returns the first match. getIncidentId is never null, because it is
	 * read with optString, so equals is safe here.
	 */
	public IncidentInfo getIncident(String incidentId) {
		for (IncidentInfo incident : incidents) {
			if (incident.getIncidentId().equals(incidentId)) {
				return incident;
			}
		}
		return null;
	}
	
	/**
	 * Returns a read-only view backed by the live list, so later calls to add show through it.
	 */
	public Collection<IncidentInfo> getAllIncidents() {
		return Collections.unmodifiableCollection(incidents);
	}

	public void add(IncidentInfo incidentInfo) {
		this.incidents.add(incidentInfo);
	}

}
