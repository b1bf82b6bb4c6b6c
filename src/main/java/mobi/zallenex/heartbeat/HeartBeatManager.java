/*
 * Starts and stops the background location service and shares its location criteria. Starting is
 * skipped while the service's static instance is set. Stopping asks that instance to stop itself,
 * and its onDestroy then clears the instance.
 */
package mobi.zallenex.heartbeat;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;

import mobi.zallenex.preferences.PulsePointPreferences;

public final class HeartBeatManager {

	/**
	 * The same mutable object is returned by getCriteria; the static block sets fine accuracy
	 * once, when the class loads.
	 */
	public final static Criteria BACKGROUND_CRITERIA = new Criteria();
	static{		
		BACKGROUND_CRITERIA.setAccuracy(Criteria.ACCURACY_FINE);
	}
	private HeartBeatManager(){}
			
	public static Criteria getCriteria(){
		return BACKGROUND_CRITERIA;
	}
	
	public static void startHeartBeat(Context context){		
		if (LongRunningHeartBeatService.getInstance() == null){
			Intent serviceIntent = new Intent(context, LongRunningHeartBeatService.class);	
			context.startService(serviceIntent);
		}
	}
	
	public static void stopHeartBeat(){
		final LongRunningHeartBeatService instance = LongRunningHeartBeatService.getInstance();
		if (instance != null){
			instance.stopSelf();
		}		
	}
	
	public static boolean isEnabled(){		
		return PulsePointPreferences.getNotificationPreferences().isCPR();
	}
}
