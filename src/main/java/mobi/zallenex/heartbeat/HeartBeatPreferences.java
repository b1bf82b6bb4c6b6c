/*
 * Holds four integer location settings, read from private shared preferences by get or from JSON
 * by parse, and written back by save. Parsing and saving are separate steps, so settings parsed
 * from JSON persist only once the caller passes them to save. get never throws on absent keys:
 * each missing value reads as INVALID_VALUE.
 */
package mobi.zallenex.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.zallenex.PulsepointApp;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatPreferences {

	public static final String PREFERENCE = "mobi.zallenex.heartbeat";
	public static final String BACKGROUND_DISTANCE = "background_distance";	
	/**
	 * Default that get returns for any key never saved. For the background distance, the service's
	 * Math.max turns this -1 into its 10 metre floor.
	 */
	public static final int INVALID_VALUE = -1;
	public static final String FOREGROUND_DISTANCE = "foreground_distance";
	public static final String FOREGROUND_CPR_DISTANCE = "foreground_cpr_distance";
	public static final String FOREGROUND_CPR_ACCURACY = "foreground_cpr_accuracy";
	
	private int backgroundDistance;
	private int foregroundDistance;
	private int foregroundCprDistance;
	private int foregroundCprAccuracy;
	
	public int getBackgroundDistance(){
		return backgroundDistance;
	}
	
	public int getForegroundDistance(){
		return foregroundDistance;
	}
	
	public int getForegroundCprDistance(){
		return foregroundCprDistance;
	}
	
	public int getForegroundCprAccuracy(){
		return foregroundCprAccuracy;
	}
	
	public static HeartBeatPreferences get(){				
		// Uses the application context from PulsepointApp, so no Context argument is needed. save
		// takes one instead, but both open the same file name and mode.
		final SharedPreferences sharedPref = PulsepointApp.getContext().getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		final HeartBeatPreferences heartBeatPreferences = new HeartBeatPreferences();
		heartBeatPreferences.backgroundDistance = sharedPref.getInt(BACKGROUND_DISTANCE, INVALID_VALUE);
		heartBeatPreferences.foregroundDistance = sharedPref.getInt(FOREGROUND_DISTANCE, INVALID_VALUE);
		heartBeatPreferences.foregroundCprDistance = sharedPref.getInt(FOREGROUND_CPR_DISTANCE, INVALID_VALUE);
		heartBeatPreferences.foregroundCprAccuracy = sharedPref.getInt(FOREGROUND_CPR_ACCURACY, INVALID_VALUE);
		return heartBeatPreferences;
	}
	
	/**
	 * Every key is required: getInt throws JSONException when a key is missing or its value cannot
	 * be read as an int, so no partly filled object is returned.
	 */
	public static HeartBeatPreferences parse(JSONObject settingInJson) throws JSONException{		
		final HeartBeatPreferences heartBeatPreferences = new HeartBeatPreferences();
		heartBeatPreferences.backgroundDistance = settingInJson.getInt(BACKGROUND_DISTANCE);
		heartBeatPreferences.foregroundDistance = settingInJson.getInt(FOREGROUND_DISTANCE);
		heartBeatPreferences.foregroundCprDistance = settingInJson.getInt(FOREGROUND_CPR_DISTANCE);
		heartBeatPreferences.foregroundCprAccuracy = settingInJson.getInt(FOREGROUND_CPR_ACCURACY);
		return heartBeatPreferences;
	}

	public static void save(Context context, HeartBeatPreferences heartBeatPreferences) {		
		SharedPreferences sharedPref = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEditor = sharedPref.edit();
		preferencesEditor.putInt(BACKGROUND_DISTANCE, heartBeatPreferences.backgroundDistance);
		preferencesEditor.putInt(FOREGROUND_DISTANCE, heartBeatPreferences.foregroundDistance);
		preferencesEditor.putInt(FOREGROUND_CPR_DISTANCE, heartBeatPreferences.foregroundCprDistance);
		preferencesEditor.putInt(FOREGROUND_CPR_ACCURACY, heartBeatPreferences.foregroundCprAccuracy);
		// commit writes synchronously and blocks the calling thread until the write finishes.
		preferencesEditor.commit();
	}
}
