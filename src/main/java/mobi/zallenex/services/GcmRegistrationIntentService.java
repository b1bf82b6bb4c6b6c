/*
 * Fetches a push token from the Instance ID API, using the sender id read from the app meta-data
 * key mobi.zallenex.GCMSenderId, and passes it to ServerSettingsManager each time an intent is
 * handled.
 */
package mobi.zallenex.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.managers.ServerSettingsManager;

/**
 * GcmRegistrationService.
 */
public class GcmRegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception, such as missing meta-data or a failed token request, is swallowed, so no
        // token is stored and nothing is reported.
        try {
            final InstanceID instanceID = InstanceID.getInstance(this);
            final String token = instanceID.getToken(
                    PulsepointApp.getMetaData().getString("mobi.zallenex.GCMSenderId"),
                    "GCM", null);

            // update the server settings with the new token
            ServerSettingsManager.setGCMRegistrationID(token);
        }
        catch (Exception e) {
        }
    }

}
