package mobi.zallenex.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import java.text.MessageFormat;
import java.util.Date;
import java.util.TimeZone;

import mobi.zallenex.R;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.incident.BaseIncident;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.notifications.TroubleshootCPRAlertActivity;
import mobi.zallenex.utils.AppStatusUtil;
import mobi.zallenex.utils.LocationFetcher;

/**
 * Home-screen widget showing whether the user is ready for CPR alerts. Tapping the status area
 * opens an activity, and tapping the update label refreshes.
 */
public class ReadinessWidgetProvider extends AppWidgetProvider {
    /**
     * Sent with the boolean PARAM_UPDATE_STATUS. A missing extra reads as false, which shows not
     * ready.
     */
    public static final String ACTION_UPDATE_STATUS = "mobi.zallenex.ACTION_UPDATE_STATUS";
    public static final String PARAM_UPDATE_STATUS = "mobi.zallenex.is_ready";

    private static final String ACTION_WIDGET_CLICK = "ACTION_WIDGET_CLICK";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget runs its own settings fetch and location check.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);

        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // super.onReceive routes standard widget broadcasts, such as ACTION_APPWIDGET_UPDATE, to
        // onUpdate, so the observer's broadcast ends up there.
        super.onReceive(context, intent);

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        if (ACTION_WIDGET_CLICK.equals(intent.getAction())) {
            // A click intent without a widget id is ignored.
            int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                updateAppWidget(context, appWidgetManager, widgetId);
            }
        }

        if(ACTION_UPDATE_STATUS.equals(intent.getAction())) {
            ComponentName componentName = new ComponentName(context, ReadinessWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            for (int appWidgetId : appWidgetIds) {
                boolean isReady = intent.getBooleanExtra(PARAM_UPDATE_STATUS, false);
                // loadAppWidget does a full update that discards earlier partial updates. On this
                // path the responder-type text therefore falls back to the layout's defaults.
                loadAppWidget(context, appWidgetManager, appWidgetId);
                if (isReady) {
                    showReady(context, appWidgetManager, appWidgetId);
                } else {
                    showNotReady(context, appWidgetManager, appWidgetId);
                }
            }
        }
    }

    /**
     * Send the widget a series of placeholder values, used while the actual start-up logic is occurring
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    private static void loadAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.readiness_widget_layout);

        // Hide the status icon
        views.setViewVisibility(R.id.widget_status_icon, View.INVISIBLE);

        // Set the text in the TextView
        views.setTextViewText(R.id.widget_ready_status, context.getString(R.string.Respond_ReadinessWidget_Loading));
        views.setTextViewText(R.id.widget_ready_desc, "\n");
        views.setTextViewText(R.id.widget_update, "");

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Perform the initial logic loop for each widget isntance, ultimately retrieving the data from the server
     * to determine if the user should be alerted as ready or not
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    private static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // A full update first, so the partial updates that follow start from the loading state
        // rather than a previous result.
        loadAppWidget(context, appWidgetManager, appWidgetId);

        // The widget stays in the loading state until one of these callbacks arrives.
        AppStatusUtil.AppStatusCheck.fetchDeviceSettings(new AppStatusUtil.AppStatusCheck.DeviceSettingsCallback() {
            @Override
            public void onSuccess(final Settings settings) {
                // The responder type is shown even when the user ends up not ready.
                showPulsePointUserType(settings, context, appWidgetManager, appWidgetId);
                // Checks run as device readiness, then the CPR setting, then location. The first
                // failing check decides, and the later ones are skipped.
                if(!AppStatusUtil.isCPRReady(context)) {
                    // device is not CPR ready
                    showNotReady(context, appWidgetManager, appWidgetId);
                    return;
                }

                if(!settings.isCPR()) {
                    showNotReady(context, appWidgetManager, appWidgetId);
                    return;
                }

                // device is CPR ready, verify location settings
                AppStatusUtil.AppStatusCheck.canSendTestUpload(context, new AppStatusUtil.AppStatusCheck.LocationSettingsCallback() {
                    // Any fetch status counts as ready, whether the location was last known or
                    // freshly fetched.
                    @Override
                    public void onSuccess(LocationFetcher.LocationFetchStatus locationFetchStatus, Location location) {
                        // this occurs if the device has location and either has a location, or is able to get one
                        // this means the device is ready
                        showReady(context, appWidgetManager, appWidgetId);
                    }

                    @Override
                    public void onFailure(LocationFetcher.LocationFetchStatus locationFetchStatus, String error) {
                        // this occurs if the device is unable to get a location
                        showNotReady(context, appWidgetManager, appWidgetId);
                    }

                });
            }

            @Override
            public void onFailure(String message) {
                // this occurs if the device is unable to obtain application settings
                showNotReady(context, appWidgetManager, appWidgetId);
            }
        });
    }

    /**
     * Show the widget text associated with the type of responder the user is
     * @param settings
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    private static void showPulsePointUserType(Settings settings, Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // A partial update, so status, icon and click targets set elsewhere are kept.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.readiness_widget_layout);

        // public user
        if(settings.getVerifiedAgencies().isEmpty()) {
            views.setTextViewText(R.id.widget_responder_type, context.getString(R.string.Respond_ReadinessWidget_Public));
            views.setTextViewText(R.id.widget_responder_type2, context.getString(R.string.Respond_ReadinessWidget_CPRResponder));
        } else {
            // registered responder, shown as professional if any agency is of a professional type
            views.setTextViewText(R.id.widget_responder_type, context.getString(R.string.Respond_ReadinessWidget_Registered));
            views.setTextViewText(R.id.widget_responder_type2,context.getString(R.string.Respond_ReadinessWidget_CPRResponder));
            // One professional agency is enough to show Professional. Otherwise the Registered
            // labels stay.
            for (KnownResponderAgency krAgency : settings.getVerifiedAgencies()) {
                if (krAgency.isProfessionalVRType()) {
                    views.setTextViewText(R.id.widget_responder_type, context.getString(R.string.Respond_ReadinessWidget_Professional));
                    views.setTextViewText(R.id.widget_responder_type2,context.getString(R.string.Respond_ReadinessWidget_Responder));
                    break;
                }

            }
        }
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    /**
     * This shows the user that they are ready to receive CPR alerts
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    private static void showReady(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.readiness_widget_layout);

        // Set the status drawable
        views.setImageViewResource(R.id.widget_status_icon, R.drawable.readiness_widget_status_green);
        views.setViewVisibility(R.id.widget_status_icon, View.VISIBLE);

        // Set the status text in the TextView
        views.setTextViewText(R.id.widget_ready_status, context.getString(R.string.Respond_ReadinessWidget_Ready));
        views.setTextViewText(R.id.widget_ready_desc, context.getString(R.string.Respond_ReadinessWidget_Desc));

        // let the user know when it was updated
        views.setTextViewText(R.id.widget_update, MessageFormat.format(context.getString(R.string.Respond_Troubleshooting_Updated_Label), getCurrentTime(context)));

        // make the widget bring the user to the home screen on touch
        Intent activityIntent = new Intent(context, HomeActivity.class);
        // The widget id as request code keeps each widget's PendingIntent distinct. FLAG_IMMUTABLE
        // is required when targeting API 31 or later.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, appWidgetId, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // widget_update is left out here because it gets the refresh intent below.
        views.setOnClickPendingIntent(R.id.widget_responder_type, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.widget_ready_status, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.widget_status_icon, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.widget_ready_desc, pendingActivityIntent);

        // make the update label manually update it
        Intent updateIntent = new Intent(context, ReadinessWidgetProvider.class);
        updateIntent.setAction(ACTION_WIDGET_CLICK);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // PendingIntent matching ignores extras. With a shared request code, all widgets would
        // share one intent, and FLAG_UPDATE_CURRENT would overwrite its widget id.
        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_update, pendingUpdateIntent);

        // update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

    }

    /**
     * This shows the user that they re not ready to receive CPR alerts
     *
     * @param context
     * @param appWidgetManager
     * @param appWidgetId
     */
    private static void showNotReady(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.readiness_widget_layout);

        // the status drawable
        views.setImageViewResource(R.id.widget_status_icon, R.drawable.readiness_widget_status_red);
        views.setViewVisibility(R.id.widget_status_icon, View.VISIBLE);

        // Set the status text in the TextView
        views.setTextViewText(R.id.widget_ready_status, context.getString(R.string.Respond_ReadinessWidget_NotReady));
        views.setTextViewText(R.id.widget_ready_desc, context.getString(R.string.Respond_ReadinessWidget_Desc));

        // let the user know when it was updated
        views.setTextViewText(R.id.widget_update, MessageFormat.format(context.getString(R.string.Respond_Troubleshooting_Updated_Label), getCurrentTime(context)));

        // make the widget bring the user to the troubleshooting screen on touch
        Intent activityIntent = new Intent(context, TroubleshootCPRAlertActivity.class);
        // Same per-widget request code as showReady, but the target is the troubleshooting screen.
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(context, appWidgetId, activityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_responder_type, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.widget_ready_status, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.widget_status_icon, pendingActivityIntent);
        views.setOnClickPendingIntent(R.id.widget_ready_desc, pendingActivityIntent);

        // make the update label manually update it
        Intent updateIntent = new Intent(context, ReadinessWidgetProvider.class);
        updateIntent.setAction(ACTION_WIDGET_CLICK);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        PendingIntent pendingUpdateIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_update, pendingUpdateIntent);

        // update the widget
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);

    }

    /**
     * Show the time in an AM/PM or 24-hour format, depending on user preference
     *
     * @return the formatted current time
     */
    private static String getCurrentTime(Context context) {
        // The formatters are shared static fields. The time zone is reset before each use so a
        // zone change since the last call is picked up.
        if(DateFormat.is24HourFormat(context)) {
            BaseIncident.TIME_24_AM_PM_FORMAT.setTimeZone(TimeZone.getDefault());
            return BaseIncident.TIME_24_AM_PM_FORMAT.format(new Date());
        }

        BaseIncident.TIME_AM_PM_FORMAT.setTimeZone(TimeZone.getDefault());
        return BaseIncident.TIME_AM_PM_FORMAT.format(new Date());
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Whether or not this widget provider has been installed for the current user
     *
     * @param context
     * @return true if at least one widget instance exists
     */
    public static boolean hasWidgetInstalled(Context context) {
        // This returns true only when at least one instance exists. A null id array counts as
        // none.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,ReadinessWidgetProvider.class));
        if (ids != null && ids.length > 0) {
           return true;
        }

        return false;
    }
}
