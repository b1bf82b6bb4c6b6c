/*
 * Immutable, serializable record of one received push notification, holding its incident id,
 * message text, receive time and type as stored in and read back from the notifications table.
 */
package mobi.zallenex.notifications;

import java.io.Serializable;
import java.util.Date;

/**
 * Simple POJO - push notification that was sent to the db
 */

public class Notification implements Serializable {

	private final String incidentId;
	private final String message;
	private final Date receiveTime;
	final private String type;
	
	
	/**
	 * Any argument may be null here, but storing one through NotificationDB needs a non-null time.
	 */
	public Notification(final String incidentId, final String message, final Date time, final String type) {
		super();
		this.incidentId = incidentId;
		this.message = message;
		this.receiveTime = time;
		this.type = type;
	}

	public String getIncidentId() {
		return incidentId;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Date getReceivedTime() {
		return receiveTime;
	}


	public String getType() {
		return type;
	}
	
}
