package mobi.zallenex.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import mobi.zallenex.PulsepointApp;

/**
 * Registration with the host's C2DM service: asks the host for a registration id for the sender
 * named in the manifest's meta-data, and keeps the id that the host's answer brings
 * (C2dmIntentService) in the app's preferences.
 */
public final class C2dmUtil {

    public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
    /** The host's package, which serves the REGISTER intent. */
    public static final String GSF_PACKAGE = "com.google.android.gsf";
    public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
    public static final String EXTRA_SENDER = "sender";
    public static final String EXTRA_REGISTRATION_ID = "registration_id";
    public static final String EXTRA_ERROR = "error";
    public static final String EXTRA_UNREGISTERED = "unregistered";
    /** The host could not be reached: the request is repeated later (scheduleRetry). */
    public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    private static final String PREFERENCES = "mobi.zallenex.c2dm";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String BACKOFF = "backoff";
    private static final long FIRST_BACKOFF = 30 * 1000;

    private C2dmUtil() {
    }

    /**
     * Sends the registration request to the host; its answer arrives later as a REGISTRATION
     * intent.
     */
    public static void register(Context context) {
        Intent registration = new Intent(REQUEST_REGISTRATION_INTENT).setPackage(GSF_PACKAGE);
        // The host reads the requesting app's package off this PendingIntent.
        registration.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registration.putExtra(EXTRA_SENDER, PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.GCM_SENDER_ID));
        context.startService(registration);
    }

    /**
     * The stored registration id, or "" while there is none.
     */
    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        // A registration that came through ends the retries, so the next failure starts again
        // from the first delay.
        preferences(context).edit().putString(REGISTRATION_ID, registrationId).remove(BACKOFF).commit();
    }

    /**
     * Registers again through C2dmRetryBroadcastReceiver after a delay that doubles with each
     * retry.
     */
    static void scheduleRetry(Context context) {
        SharedPreferences preferences = preferences(context);
        long backoff = preferences.getLong(BACKOFF, FIRST_BACKOFF);
        Intent retry = new Intent(context, C2dmRetryBroadcastReceiver.class);
        PendingIntent retryIntent = PendingIntent.getBroadcast(context, 0, retry, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryIntent);
        preferences.edit().putLong(BACKOFF, backoff * 2).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
