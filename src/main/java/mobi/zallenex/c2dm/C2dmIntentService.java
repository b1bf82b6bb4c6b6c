package mobi.zallenex.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;

/**
 * Handles the host's C2DM intents that C2dmBroadcastReceiver hands over, one at a time off the
 * main thread: a registration answer is stored and passed to the handler, a message goes to the
 * handler.
 */
public class C2dmIntentService extends IntentService {

    private static final String TAG = "C2dmIntentService";

    private final C2dmHandler handler = new C2dmHandlerImpl();

    public C2dmIntentService() {
        super("C2DM Intent Service");
    }

    /**
     * Starts this service with the host's intent, its action and extras unchanged.
     */
    static void runIntentInService(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClass(context, C2dmIntentService.class);
        context.startService(service);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (C2dmUtil.REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())) {
            handleRegistration(intent);
        } else if (C2dmUtil.RECEIVE_INTENT.equals(intent.getAction())) {
            handler.onMessage(this, intent);
        }
    }

    private void handleRegistration(Intent intent) {
        String registrationId = intent.getStringExtra(C2dmUtil.EXTRA_REGISTRATION_ID);
        String error = intent.getStringExtra(C2dmUtil.EXTRA_ERROR);
        if (intent.getStringExtra(C2dmUtil.EXTRA_UNREGISTERED) != null) {
            C2dmUtil.setRegistrationId(this, "");
            handler.onUnregistered(this);
        } else if (error != null) {
            handler.onRegistrationError(this, error);
            if (C2dmUtil.ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                C2dmUtil.scheduleRetry(this);
            }
        } else if (registrationId != null) {
            C2dmUtil.setRegistrationId(this, registrationId);
            try {
                handler.onRegistered(this, registrationId);
            } catch (IOException e) {
                Log.e(TAG, "Unable to send the registration id", e);
            }
        }
    }
}
