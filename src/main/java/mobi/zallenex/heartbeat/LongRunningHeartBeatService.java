/*
 * Background service that listens for network and GPS location updates on its own handler thread
 * and passes selected fixes to PulsePointAPI.updateLocation. onCreate builds the listener and the
 * looper and publishes the static instance that HeartBeatManager checks. Each start command
 * re-registers updates using the saved background distance. onDestroy unregisters the listener and
 * quits the looper before clearing the instance. The listener always forwards GPS fixes and lets a
 * network fix through only when GPS cannot supply a recent one.
 */
package mobi.zallenex.heartbeat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import mobi.zallenex.rest.PulsePointAPI;

public class LongRunningHeartBeatService extends Service{
	
	/**
	 * 4 * 60 * 1000 = 240000 ms, the minimum interval passed to both providers.
	 */
	public static final long MIN_TIME_BETWEEN_UPDATES = 60 * 1000 * 4; //every 4 minutes
	public static final long ONE_MINUTE = 60 * 1000;
	/**
	 * Floor, in metres, on the update distance; it applies when the saved background distance is
	 * smaller or unset.
	 */
	public static final float MIN_DISTANCE_BETWEEN_UPDATES = 10.0f;
	public static final String TAG = "LongRunningHeartBeatService";
	
	private LocationManager locationManager;	
	/**
	 * Set in onCreate and cleared in onDestroy; HeartBeatManager reads it to tell whether the
	 * service is running.
	 */
	private static LongRunningHeartBeatService instance = null;
	private LocationListener listener;
	private Looper looper;
	
	@Override
	public IBinder onBind(Intent intent){
		return null;
	}
	
	@Override
	public void onCreate(){
		Log.i(TAG, "onCreate");		
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);		
		initializeLocationListener();	
		// Location callbacks are delivered on this thread's looper, so the uploads in the listener
		// run off the main thread.
		HandlerThread handlerThread = new HandlerThread("LongRunningHeartBeatThread", 10);		
		handlerThread.start();
		looper = handlerThread.getLooper();
		instance = this;
	}		
	
	@Override
	public void onStart(Intent intent, int startId){
		Log.i(TAG, "onStart");
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");		
		startHeartBeat();
        return super.onStartCommand(intent, flags, startId);
	}	
		
	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestroy");
			// Updates are removed before the looper quits, so no further callbacks are sent to a
			// stopped thread.
			locationManager.removeUpdates(listener);		
			looper.quit();
		instance = null;
	}
	
	public static LongRunningHeartBeatService getInstance(){
		return instance;
	}
	
	private void initializeLocationListener(){
		listener = new HeartBeatLocationListener(locationManager);		
	}
	
	private void requestBackgroundLocationUpdates(){	    
		final HeartBeatPreferences preferences = HeartBeatPreferences.get();
		// Example: a saved distance of 50 gives 50.0; an unset value (-1) or 5 gives 10.0.
		final float distanceBetweenUpdates = Math.max(preferences.getBackgroundDistance(), MIN_DISTANCE_BETWEEN_UPDATES);
		Log.i(TAG, "distance between updates=" + distanceBetweenUpdates);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 
				MIN_TIME_BETWEEN_UPDATES, 
				distanceBetweenUpdates, 
				listener, 
				looper);
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 
				MIN_TIME_BETWEEN_UPDATES, 
				distanceBetweenUpdates, 
				listener, 
				looper);		
	}
	
	private void startHeartBeat(){		
		Log.i(TAG, "starting heart beat on thread " + Thread.currentThread().getId());
		// Re-registers from scratch, so each repeated start command applies the currently saved
		// distance.
		locationManager.removeUpdates(listener);
		requestBackgroundLocationUpdates();
	}
	
	static class HeartBeatLocationListener implements LocationListener {

		private LocationManager locationManager;
		
		public HeartBeatLocationListener(LocationManager locationManager){
			this.locationManager = locationManager;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "location changed to " + location.toString() + " on thread " + Thread.currentThread().getId());
			try{	 
				// GPS fixes are always sent. A network fix is sent when GPS is disabled, has no
				// last known fix, or its last fix is more than 5 minutes (300000 ms) old. For
				// example, a GPS fix 6 minutes old lets the network fix through, while one 3
				// minutes old drops it.
				if (LocationManager.GPS_PROVIDER.equals(location.getProvider())){
					PulsePointAPI.updateLocation(location);
				} 
				else {
					if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
						PulsePointAPI.updateLocation(location);
					}
					else {
						Location lastLocationFromGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
						if (lastLocationFromGps == null){
							PulsePointAPI.updateLocation(location);
						}
						else if (System.currentTimeMillis() - lastLocationFromGps.getTime() > 5 * ONE_MINUTE){
							PulsePointAPI.updateLocation(location);
						}
					}
				} 
			}			
			catch (Exception connectionException) {
				Log.e(TAG, connectionException.toString());								
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}
}
