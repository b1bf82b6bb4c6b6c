/*
 * Handles a queued intent that carries a CPR incident id: it fetches that incident through the
 * REST API, builds a CPR notification from it and posts it. The work runs on the IntentService
 * worker thread, so the blocking network call does not touch the UI thread. Failures inside the
 * fetch-and-notify block are logged and the intent is dropped.
 */
package mobi.zallenex.incidents;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.c2dm.C2dmHandlerImpl;
import mobi.zallenex.rest.PulsePointAPI;

public class CprAlertService extends IntentService {
    public static final String TAG = "PulsePointCPR";

    public CprAlertService() {
        super("CPR Alert Service");
        Log.d(TAG, "Inside CprAlertService constructor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Inside onHandleIntent");
        Bundle extras = intent.getExtras();
        // The id is read outside the try block, so only the fetch and notification steps below are
        // covered by the catch.
        String incidentId = extras.getString("incidentid");

        try {
            // This is a blocking network call. It is fine here because onHandleIntent runs on a
            // worker thread.
            final IncidentInfo cprIncident = PulsePointAPI.getCprIncident(incidentId);

            Log.i(TAG, "CPR incident withing walkable distance. Creating notification for CPR incident:" + cprIncident.getAddress());
            Notification notification = C2dmHandlerImpl.createCprNotification(PulsepointApp.getContext(), cprIncident);
            C2dmHandlerImpl.showNotification(PulsepointApp.getContext(), notification);
        } catch (Exception e) {
            Log.e(TAG, "Unable to get details for CPR incident:" + incidentId, e);
        }
    }

}
