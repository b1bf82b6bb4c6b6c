package mobi.zallenex.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;

import java.math.BigInteger;
import java.text.MessageFormat;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.ui.views.incidents.AlertDetailActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.incidents.detail.IncidentDetailActivity;
import mobi.zallenex.utils.Util;

/**
 * PulsePoint Push Notification Intent Servce.
 *
 */
public class GcmIntentService extends GcmListenerService {

    /** Default Message Id */
    private static int GENERATED_MESSAGE_ID = 0;

    /** Bundle message text Key */
    public static final String MESSAGE_TEXT         = "text";

    /** Bundle message address Key */
    public static final String MESSAGE_ADDRESS      = "address";

    /** Bundle message id Key */
    public static final String MESSAGE_ID           = "id";

    /** Bundle message type Key */
    public static final String MESSAGE_TYPE         = "type";

    /** Bundle message agency name Key */
    public static final String MESSAGE_AGENCY_NAME  = "agencyname";

    /** Bundle message agency id Key */
    public static final String MESSAGE_AGENCY_ID    = "agencyid";

    /** Bundle data message Key */
    public static final String MESSAGE_UNIT_NOTIFICATION_DATA    = "data";

    /** Bundle message alert Key */
    public static final String MESSAGE_UNIT_NOTIFICATION_ALERT    = "alert";

    /**
     * Routes a message to the unit or the standard notification.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The unit path needs both "data" and "alert" keys, each holding a JSON string; if either
        // is missing, the message is handled as a standard notification.
        if (data.get(MESSAGE_UNIT_NOTIFICATION_DATA) == null || data.get(MESSAGE_UNIT_NOTIFICATION_ALERT) == null) {
            processNotification(data);
        } else {
            processUnitNotification(
                    new Gson().fromJson(data.getString(MESSAGE_UNIT_NOTIFICATION_DATA), NotificationData.class),
                    new Gson().fromJson(data.getString(MESSAGE_UNIT_NOTIFICATION_ALERT), NotificationAlertData.class)
            );
        }
    }
    private void processUnitNotification(NotificationData data, NotificationAlertData alertData ) {
        // Posts to the "Unit_Notifications" channel, so on Android 8 and later that channel sets
        // sound and importance.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Unit_Notifications");
        final IncidentType type = data.getIncidentType();
        builder.setContentTitle(alertData.getTitle());

        builder.setSmallIcon(type == null ? R.drawable.default_notification : type.getIcon(this, IncidentType.IconType.NOTIFICATION));
        builder.setLargeIcon(
                type == null ? BitmapFactory.decodeResource(getResources(), R.drawable.default_notification_big)
                        : BitmapFactory.decodeResource(getResources(), type.getIcon(this, IncidentType.IconType.BGNOTIFICATION))
        );
        // getIdentifier returns 0 when no string resource has the name sent in "loc-key"; the
        // notification then shows with empty text.
        int resourceId = getResources().getIdentifier( alertData.getDesc(), "string",  getPackageName());
        String desc = "";
        if(resourceId <= 0){
            Log.d("PulsePoint",  "No string found for" + alertData.getDesc());
        } else {
           // With no args the resource text is used as is, so MessageFormat quoting of apostrophes
           // and braces only applies when args are present.
           if(alertData.getDescArgs().isEmpty() || alertData.getDescArgs().size() < 1){
                desc =  getString(resourceId);
            }  else {
               // For example, a resource "{0} units at {1}" with args ["2", "Main St"] becomes "2
               // units at Main St".
               desc = MessageFormat.format(getString(resourceId), alertData.getDescArgs().toArray());
            }
        }
        builder.setContentText(desc);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc));
        builder.setContentIntent(getPendingIncidentItent(data, data.getIncidentId()));
        builder.setColor(getColor(R.color.PulsePoint_Red_700));
        builder.setAutoCancel(true);
        final Notification n = builder.build();
        int messageId;
        try {
            // Keeps the last nine digits so the id fits an int, e.g. "12345678901" gives
            // 345678901. The same incident replaces its earlier notification. A null or
            // non-numeric id falls back to the counter.
            messageId = new BigInteger(data.getIncidentId()).mod(BigInteger.TEN.pow(9)).intValue();
        } catch (final Exception e) {
            // The counter is static, starts at 0 and restarts with the process, so it can match a
            // small numeric incident id.
            messageId = GENERATED_MESSAGE_ID++;
        }
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(messageId, n);
    }

    /**
     * Standard PP Notification.
     * @param data Notification data.
     */
    private void processNotification(Bundle data) {

        // extract standard w/ips pulsepoint fields
        final IncidentType type = Util.getIncidentType( data.getString(MESSAGE_TYPE) );

        // generate a unique ID for each message
        final String messageIdStr = data.getString(MESSAGE_ID);

        // build up the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getChannelbyIncidentType(type));
        final String agencyName = data.getString(MESSAGE_AGENCY_NAME);
        // Null when the type string maps to no known IncidentType; default title and icons are
        // used.
        if (type == null) {
            // default notification
            if( Util.isNullOrEmpty(agencyName) ) {
                builder.setContentTitle(PulsepointApp.getTranslatedString(R.string.Respond_GCM_Title));
            }else{
                builder.setContentTitle(PulsepointApp.getTranslatedString(R.string.Respond_GCM_Title) + " \u2022 " + agencyName);
            }
            builder.setSmallIcon(R.drawable.default_notification);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.default_notification_big));
        } else {
            // type specific
            if( Util.isNullOrEmpty(agencyName) ) {
                builder.setContentTitle(type.getName());
            }else{
                builder.setContentTitle(type.getName() + " \u2022 " + agencyName);
            }
            builder.setSmallIcon( type.getIcon(this,IncidentType.IconType.NOTIFICATION) );
            builder.setLargeIcon(
                BitmapFactory.decodeResource(getResources(),type.getIcon(this,IncidentType.IconType.BGNOTIFICATION))
            );
        }

        String desc = data.getString(MESSAGE_TEXT);
        // Falls back to the address when the message has no text; both may be missing.
        if( Util.isNullOrEmpty(desc) ) {
            desc = data.getString(MESSAGE_ADDRESS);
        }
        builder.setContentText(desc);
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(desc));
        int messageId = 0;
        if (messageIdStr == null) {
            messageId = GENERATED_MESSAGE_ID++;
        } else {
            try {
                // get last 9 presentation characters in numeric form to use as notification id
                // this uniquely identifies each notification
                messageId = new BigInteger(messageIdStr).mod(BigInteger.TEN.pow(9)).intValue();
            } catch (Exception e) {
                messageId = GENERATED_MESSAGE_ID++;
            }
        }
        // add the pending itent based on type and message content
        builder.setContentIntent(getPendingItent(builder, messageId, type, data));

        // caulderon color for background
        builder.setColor(getColor(R.color.PulsePoint_Red_700));

        // build notification
        Notification n = builder.build();
        // Assigning replaces every flag the builder set with auto-cancel alone.
        if( type == IncidentType.CPR ) {
            n.flags = Notification.FLAG_AUTO_CANCEL;
        }

        // send it

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(messageId, n);
    }

    /**
     * Gets the correct NotificationChannel to use based on message type.
     * @param incident The IncidentType of the message.
     * @return The NotificationChannel Id string.
     */
    private String getChannelbyIncidentType(IncidentType incident){
        // The switch below would throw on a null enum, so null is handled first.
        if(incident == null){
            return "Incident_Notification";
        }else
            switch ( incident ){
                // Placing default first does not change matching; the listed cases still win.
                default:
                    return "Incident_Notification";

                case CERT:
                case NEWS:
                case DISASTER:
                case UNK:
                    return "Agency_Messages";
                case CPR:
                    // A channel's sound and stream cannot change after the channel is created, so
                    // the media-volume setting chooses between two separate channel ids.
                    if( PulsepointApp.LocalSettings.hasMediaVolumeEnabled() ){
                        // Using Media stream
                        return "CPR_Alerts_Media_REPEAT";
                    }else{
                        // Default to alarms stream
                        return "CPR_Alerts_REPEAT";
                    }
            }

    }

    /**
     * Gets the pending Intent to use for standard notifications.
     * @param builder Received the builder to add on the intent.
     * @param messageId The notification id.
     * @param type The notification type.
     * @param data The receiveing data bundle.
     * @return The PendingIntent based on the notification.
     */
    private PendingIntent getPendingItent(NotificationCompat.Builder builder, int messageId, IncidentType type, Bundle data){
        // if this is a CPR alert, we deep link to the HomeActivity - with an intent to start the correct Alert.
        if( type == IncidentType.CPR ) {
            Intent intent = new Intent(this, HomeActivity.class);
            // CLEAR_TASK together with NEW_TASK drops whatever task is open, so HomeActivity
            // starts as the only screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // used for filtering distinct messages
            intent.setAction(messageId + "");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_ALARM);
            // Pattern is wait 3 s, vibrate 3 s, pause 3 s. On Android 8 and later the channel's
            // settings take the place of this priority, sound and vibration.
            builder.setVibrate(new long[]{3000,3000,3000});
            builder.setSound(getSoundFileUrl(this,R.raw.cpr_notification_sound));
            builder.setColor(getColor(R.color.PulsePoint_Red_700));
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.cpr_notification_big));
            return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }else{
            //For Incident Notifications
            Intent intent = null;
            if(type == IncidentType.NEWS || type == IncidentType.DISASTER || type == IncidentType.CERT){
                intent =
                     new Intent(this, AlertDetailActivity.class);
                intent.putExtra("title", type.getName());
                intent.putExtra("description", data.getString(MESSAGE_TEXT));
            }else{
                intent =
                     new Intent(this, IncidentDetailActivity.class);
                intent.putExtra("selectedIncidentId", data.getString(MESSAGE_ID));
                intent.putExtra("selectedAgencyId", data.getString(MESSAGE_AGENCY_ID));
                intent.putExtra("selectedCallTypeDescription", data.getString(MESSAGE_TEXT));
                intent.putExtra("selectedAddress", data.getString(MESSAGE_ADDRESS));
                intent.putExtra("selectedAgencyName", data.getString(MESSAGE_AGENCY_NAME));
                intent.putExtra("selectedIncidentType", data.getString(MESSAGE_TYPE));
                intent.putExtra("selectedStatus", PulsepointApp.getTranslatedString(R.string.Respond_Active));
                intent.putExtra("selectedAgencyShortName", data.getString(MESSAGE_AGENCY_NAME));
            }
            intent.putExtra("fromNotification", true);
            // Set in both branches; on the incident branch this repeats the value already put.
            intent.putExtra("selectedAgencyId", data.getString(MESSAGE_AGENCY_ID));

            // Used for filtering distinct messages
            intent.setAction(messageId + "");

            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);

            // Ensure we STACK the navigation on the next back press
            taskStackBuilder.addParentStack(IncidentDetailActivity.class);
            taskStackBuilder.addNextIntent(intent);
            // Index 0 is the root parent intent, which also needs the agency id.
            taskStackBuilder.editIntentAt(0).putExtra("selectedAgencyId", data.getString(MESSAGE_AGENCY_ID));
            builder.setSound(getSoundFileUrl(this,R.raw.notification_sound));
            builder.setAutoCancel(true);
            // FLAG_UPDATE_CURRENT replaces extras of a pending intent with the same action, so a
            // repeated message id refreshes the earlier notification's target.
            return taskStackBuilder.getPendingIntent(
                    0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
    }

    /**
     * Builds the resource Uri of a bundled sound.
     * @param context The context.
     * @param soundRes The raw sound resource id.
     * @return The Uri of the sound resource.
     */
    private static Uri getSoundFileUrl(Context context, int soundRes) {
        return Uri.parse("android.resource://" + context.getResources().getResourcePackageName(soundRes) + '/' + soundRes);
    }

    /**
     * The default intent for incidents.
     */
    public PendingIntent getPendingIncidentItent(NotificationData notificationData, String messageIdStr) {
        final Intent intent = new Intent(this, IncidentDetailActivity.class);
        intent.putExtra("selectedIncidentId", notificationData.getIncidentId());
        intent.putExtra("selectedAgencyId", notificationData.getAgencyId());
        intent.putExtra("selectedIncidentType", notificationData.getCallType());
        intent.putExtra("selectedStatus", PulsepointApp.getTranslatedString(R.string.Respond_Active));
        intent.putExtra("fromNotification", true);

        // used for filtering distinct messages
        intent.setAction(messageIdStr);

        // ensure we STACK the back if in app
        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this);
        taskStackBuilder.addParentStack(IncidentDetailActivity.class);
        taskStackBuilder.addNextIntent(intent);
        taskStackBuilder.editIntentAt(0).putExtra("selectedAgencyId", notificationData.getAgencyId());
        return taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

}
