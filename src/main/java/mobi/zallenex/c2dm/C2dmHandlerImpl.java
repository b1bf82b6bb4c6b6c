/*
 * Turns incoming push messages into stored records and system notifications. onMessage reads the
 * incident extras and parses the timestamp, falling back to the current time. It saves a record
 * through NotificationTask and maps the type to an IncidentType, using UNK for unknown types. CPR
 * messages are handed to CprAlertService, and every other type is posted as a notification that
 * opens the Alerts tab of MainActivity. onRegistered stores the new registration ID in the
 * notification preferences and sends them to the API for the current agency.
 */
package mobi.zallenex.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import mobi.zallenex.MainActivity;
import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.incidents.CprActivity;
import mobi.zallenex.incidents.CprAlertService;
import mobi.zallenex.incidents.IncidentInfo;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.notifications.NotificationTask;
import mobi.zallenex.preferences.NotificationPreferences;
import mobi.zallenex.preferences.NotificationType;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.rest.PulsePointAPI;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

import org.json.JSONException;

/**
 * C2DM handler for push messages.
 */
public class C2dmHandlerImpl implements C2dmHandler {

  /**
   * A static counter shared by all instances that gives each posted notification its own ID, so a
   * new alert is added instead of replacing the previous one. It resets when the process restarts.
   */
  private static int notificationId = 0;

  public static void showNotification(Context context, Notification notification)
  {
    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.notify(notificationId++, notification);
  }

  /**
   * When an incident ID is present, the shown text is the address. Otherwise it is the call
   * description. For example, id "12", address "Main St" gives the text "Main St", while an empty
   * id with text "Test" gives "Test".
   */
  public static Notification createNotification(Context context, String incidentId, IncidentType callType, String address, String callDescription,
      Date callReceivedTime)
  {

    String eventDescription;

    if (StringUtils.hasValue(incidentId))
    {
      eventDescription = address;
    }
    else
    {
      eventDescription = callDescription;
    }
    // The legacy constructor sets the icon, the ticker (type name plus text) and the event time.
    // Sound and flags are added before the result is copied into a builder.
    Notification notification = new Notification(R.drawable.ic_notification, callType.getName() + " " + eventDescription,
        callReceivedTime.getTime());

    notification.sound = getSoundFileUrl(context, R.raw.notification_sound);
    // Auto-cancel removes the notification once the user taps it.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;

    Intent notificationIntent = new Intent(context, MainActivity.class);
    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // This extra makes MainActivity switch to the Alerts tab, both in onCreate and in onNewIntent.
    notificationIntent.putExtra("show.notifications", true);

    // Request code 0 and the flags are shared by every notification, so they may all resolve to
    // one PendingIntent.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

    // recoverBuilder carries over the icon, ticker, sound and flags set above. It then adds the
    // channel ID, which newer Android releases require before a notification is shown, along with
    // the title, text and tap action.
    notification = Notification.Builder.recoverBuilder(context, notification).setChannelId(PulsepointApp.NOTIFICATION_CHANNEL_INCIDENTS)
        .setContentTitle(callType.getName()).setContentText(eventDescription).setContentIntent(contentIntent).build();

    return notification;
  }

  public static Notification createCprNotification(Context context, IncidentInfo cprIncident)
  {
    Notification n = new Notification(R.drawable.cpr_needed, NotificationType.CPR.getDescription() + " " + cprIncident.getAddress(),
        cprIncident.getCallReceivedTime().getTime());

    n.sound = getSoundFileUrl(context, R.raw.cpr_notification_sound);
    // The vibration pattern alternates off and on durations in milliseconds: wait 3 s, vibrate 3
    // s, wait 3 s.
    n.vibrate = new long[] { 3000l, 3000l, 3000l };

    Intent cprIntent = new Intent(context, CprActivity.class);
    cprIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    cprIntent.putExtra("incidentid", cprIncident.getIncidentId());
    cprIntent.putExtra("incident_info", cprIncident);
    // used for filtering distinct incidents, so each alert keeps its own PendingIntent
    cprIntent.setAction(cprIncident.getIncidentId());

    // Because the action differs per incident, only a repeat alert for the same incident matches
    // an existing PendingIntent. FLAG_UPDATE_CURRENT then replaces that intent's extras with the
    // latest incident info.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, cprIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    n = Notification.Builder.recoverBuilder(context, n).setChannelId(PulsepointApp.NOTIFICATION_CHANNEL_CPR_REPEAT)
        .setContentTitle(NotificationType.CPR.getDescription()).setContentText(cprIncident.getAddress()).setContentIntent(contentIntent).build();
    return n;
  }

  private static Uri getSoundFileUrl(Context context, int idSound)
  {
    Uri sound;
    sound = Uri.parse("android.resource://" + context.getResources().getResourcePackageName(idSound) + "/" + idSound);
    return sound;
  }

  public static final String TAG = "PulsePointC2dmHandlerImpl";
  public static final String EXTRA_ID = "id";
  public static final String EXTRA_TYPE = "type";
  public static final String EXTRA_ADDRESS = "address";
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_TIMESTAMP = "timestamp";

  @Override
  public void onMessage(Context context, Intent intent)
  {
    Bundle extras = intent.getExtras();
    // Messages without extras are ignored entirely. Individual extras may still be null.
    if (extras != null)
    {
      String incidentId = extras.getString(EXTRA_ID);
      String type = extras.getString(EXTRA_TYPE);
      String address = extras.getString(EXTRA_ADDRESS);
      String text = extras.getString(EXTRA_TEXT);
      String strTime = extras.getString(EXTRA_TIMESTAMP);

      Log.i(TAG, "id=" + incidentId + ", type=" + type + ", address=" + address + ", text=" + text + ", timestamp=" + strTime);

      Date timestamp;
      try
      {
        // A missing or empty timestamp means the current time. An unparsable one also falls back
        // to now and shows a toast.
        if (StringUtils.hasValue(strTime))
        {
          timestamp = IncidentInfo.getLocalDate(strTime);
        }
        else
        {
          timestamp = new Date();
        }
      }
      catch (ParseException e)
      {
        timestamp = new Date();
        UiUtils.showToastErrorMessage("Could not parse date:" + strTime, e, context);
      }

      // The record is saved before the type is checked, so CPR messages and unknown types are
      // stored too. The record uses the address when an incident ID exists and the text otherwise.
      saveNotification(incidentId, type, address, text);

      IncidentType callType;
      try
      {
        // valueOf needs the exact constant name and throws NullPointerException for a null type.
        // Both exceptions are caught below.
        callType = IncidentType.valueOf(type);
      }
      catch (IllegalArgumentException | NullPointerException e)
      {
        // a type this version does not know is announced as Unknown
        callType = IncidentType.UNK;
      }
      // A CPR message only starts CprAlertService with the incident ID. No notification is posted
      // from here on that path.
      if (callType == IncidentType.CPR)
      {
        // set up an Intent for the CPR service -
        Intent intentCprService = new Intent(context, CprAlertService.class);
        intentCprService.putExtra("incidentid", incidentId);
        context.startService(intentCprService);
      }
      else
      {
        // service create new notification
        Notification notification = createNotification(context, incidentId, callType, address, text, timestamp);
        showNotification(context, notification);
      }
    }
  }

  private void saveNotification(String incidentId, String type, String address, String text) {
    mobi.zallenex.notifications.Notification notification = new mobi.zallenex.notifications.Notification(incidentId,
        (incidentId == null ? text : address), new Date(), type);
    NotificationTask.addOrUpdateNotification(notification);
  }

  @Override
  public void onRegistrationError(Context context, String errorId)
  {
    Log.e(TAG, "error id " + errorId);
  }

  @Override
  public void onRegistered(Context context, String registrationId) throws IOException
  {
    Log.d(TAG, "registered id " + registrationId);

    NotificationPreferences notifications = PulsePointPreferences.getNotificationPreferences();
    notifications.setRegistrationId(registrationId);
    try
    {
      // A JSONException is rethrown as an IOException carrying its message, because onRegistered
      // may throw only IOException.
      PulsePointAPI.updateNotificationPreferences(notifications, PulsePointPreferences.getAgency().getAgencyId());
    }
    catch (JSONException e)
    {
      throw new IOException(e.getMessage());
    }
  }

  @Override
  public void onUnregistered(Context context)
  {
    Log.d(TAG, "unregistered");
  }

}
