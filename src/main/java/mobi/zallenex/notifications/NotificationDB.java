/*
 * Wraps a SQLite database with two tables: one for received notifications tagged with the current
 * agency, and one for recorded device locations. A caller creates an instance and calls open, then
 * inserts, queries or purges rows older than one day, and finally calls close. Every method except
 * the constructor and open needs a prior open. Notification reads are filtered to the agency in
 * the preferences at call time, so rows stored under another agency stay hidden but are still
 * purged by age.
 */
package mobi.zallenex.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.Date;

import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.preferences.PulsePointPreferences;

public class NotificationDB {
	public static final String ACCURACY = "accuracy";
	private static final String AGENCY_ID = "agency_id";
	/**
	 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
	 */
	private static final long EXPIRATION_PERIOD = 1000 * 60 * 60 * 24;
	
 	private static final String DATABASE_NAME = "PulsePoint";
    private static final int DATABASE_VERSION = 4;
    private static final String NOTIFICATION_TABLE = "notifications";
    private static final String LOCATION_TABLE = "locations";
    
    
    private static final String ID = "_id";
    private static final String INCIDENT_ID = "incident_id";
    private static final String MESSAGE = "message";
    private static final String TIME_RECEIVED = "time_received";
    private static final String INCIDENT_TYPE = "incident_type";
    
    public static final String LONGITUDE = "longitude";
    public static final String LATITUDE = "latitude";
    public static final String UPDATE_TIME = "update_time";
    public static final String LOCATION_PROVIDER = "provider";
    
    
    /**
     * Order matters, because getAllNotification reads the cursor by these positions, from 1 for
     * incident id through 4 for type.
     */
    private static final String[] NOTIFICATIONS_COLUMNS = {ID, INCIDENT_ID, MESSAGE, TIME_RECEIVED, INCIDENT_TYPE,AGENCY_ID};
    private static final String[] LOCATIONS_COLUMNS = {ID, LONGITUDE, LATITUDE, ACCURACY, UPDATE_TIME, LOCATION_PROVIDER};
    
    /**
     * Creates both tables on first open. Any upgrade drops them and recreates them empty, so every
     * stored notification and location is lost.
     */
    private static final class DBHelper extends SQLiteOpenHelper {
    	
    	private static final String CREATE_NOTIFICATIONS_TABLE = 
    	" CREATE TABLE " + NOTIFICATION_TABLE + 
    		"( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
    		INCIDENT_ID+" TEXT, "+
    		INCIDENT_TYPE+" TEXT, "+
    		MESSAGE+" TEXT, "+
    		TIME_RECEIVED+" INTEGER, " +
    		AGENCY_ID+" INTEGER )";
    	
    	private static final String CREATE_LOCATIONS_TABLE = 
        	" CREATE TABLE " + LOCATION_TABLE + 
        		"( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
        		LONGITUDE+" REAL, "+
        		LATITUDE+" REAL, "+
        		ACCURACY+" INTEGER, "+
        		UPDATE_TIME+" INTEGER, " +
        		LOCATION_PROVIDER+" TEXT )";

    	    	
    	public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_NOTIFICATIONS_TABLE);
			db.execSQL(CREATE_LOCATIONS_TABLE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + NOTIFICATION_TABLE);
			db.execSQL("DROP TABLE IF EXISTS " + LOCATION_TABLE);
			onCreate(db);			
		}
		
		
    	
    }
    
    private Context context;
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	
	public NotificationDB(Context context) {
		this.context = context;
	}
	
	public void open() {
		dbHelper = new DBHelper(context);
		// Opening runs onCreate or onUpgrade when needed, and the returned handle is kept for
		// every later call until close.
		db = dbHelper.getWritableDatabase();
	}
	
	
	public void close() {
		dbHelper.close();
	}
	
	
	/** Not thread safe */
	public void addNotification(Notification notification) {
		// The row is tagged with the agency current at insert time, which decides whether
		// getAllNotification returns it later.
		Agency agency = PulsePointPreferences.getAgency();
		ContentValues cv = new ContentValues();
		// Null strings are stored as empty text, so readers get "" rather than null; the receive
		// time has no such guard and must be set.
		cv.put(INCIDENT_ID, notification.getIncidentId()!=null ? notification.getIncidentId() : "");
		cv.put(MESSAGE, notification.getMessage()!=null ? notification.getMessage() : "");
		// The time goes in as decimal millisecond text. The INTEGER column affinity stores it as a
		// number, so the numeric age comparison in deleteExpiredNotifications works.
		cv.put(TIME_RECEIVED, String.valueOf(notification.getReceivedTime().getTime()));
		cv.put(INCIDENT_TYPE, notification.getType()!=null ? notification.getType() : "");
		cv.put(AGENCY_ID, agency.getAgencyId());
		
		db.insert(NOTIFICATION_TABLE, null, cv);
	}
	
	
	
	
	/** Not thread safe */
	public void addNLocation(Location location) {
		ContentValues cv = new ContentValues();
		cv.put(LONGITUDE, location.getLongitude());
		cv.put(LATITUDE, location.getLatitude());
		cv.put(ACCURACY, location.getAccuracy());
		cv.put(UPDATE_TIME, location.getTime());
		cv.put(LOCATION_PROVIDER, location.getProvider());
		db.insert(LOCATION_TABLE, null, cv);
	}
	
	
	
	
	public void deleteExpiredNotifications() {
		// Anything received before now minus one day is deleted; because the comparison is
		// strictly less-than, a row whose time equals the cutoff stays.
		long expired = System.currentTimeMillis() - EXPIRATION_PERIOD;
		db.delete(NotificationDB.NOTIFICATION_TABLE, NotificationDB.TIME_RECEIVED + " < ? ", new String[] {String.valueOf(expired)});
	}
	
	
	
	public void deleteExpiredLocations() {
		long expired = System.currentTimeMillis() - EXPIRATION_PERIOD;		
		// Locations expire by the fix time the Location itself reported, not by the time they were
		// stored.
		db.delete(NotificationDB.LOCATION_TABLE, NotificationDB.UPDATE_TIME + " < ? ", new String[] {String.valueOf(expired)});
	}
	
	

	public ArrayList<Notification> getAllNotification() {
		String [] agencyid ={mobi.zallenex.preferences.PulsePointPreferences.getAgency().getAgencyId()};
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		
		// Newest first; an empty result skips the loop and returns an empty list.
		Cursor cursor = db.query(NOTIFICATION_TABLE, NOTIFICATIONS_COLUMNS, "agency_id=?", agencyid, null, null, TIME_RECEIVED+" desc");
		cursor.moveToFirst();
		for(int i = 0; i < cursor.getCount(); i++) {
			// The time text is parsed back with Long.parseLong, so a non-numeric value there
			// throws NumberFormatException and aborts the whole read.
			Notification notification = new Notification(
					cursor.getString(1), 
					cursor.getString(2),
					new Date(Long.parseLong(cursor.getString(3))),
					cursor.getString(4));
			notifications.add(notification);
			cursor.moveToNext();
		}
		cursor.close();
		
		return notifications;
	}
	
	
	
	
	/** The caller is responsible for closing the returned cursor. */
	public Cursor getLocations() {
		ArrayList<Notification> notifications = new ArrayList<Notification>();
		
		// Returns every stored location, newest fix first, with no agency filter.
		Cursor cursor = db.query(LOCATION_TABLE, LOCATIONS_COLUMNS, null, null, null, null, UPDATE_TIME+" desc");
		
		return cursor;
	}
	
	
}
