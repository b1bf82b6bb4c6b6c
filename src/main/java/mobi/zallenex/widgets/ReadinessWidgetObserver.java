/*
 * When the observed lifecycle owner stops, sends an update broadcast to the readiness widget
 * provider so that every placed widget re-runs its status check.
 */
package mobi.zallenex.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public class ReadinessWidgetObserver implements DefaultLifecycleObserver {

    /**
     * Stores the application context rather than the owner's context, so the observer does not
     * keep an activity alive.
     */
    private final Context context;

    public ReadinessWidgetObserver(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        updateWidget();
    }

    /**
     * Ask every installed readiness widget to refresh its status
     */
    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // An empty ids array makes hasWidgetInstalled return false, so no broadcast is sent.
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context,ReadinessWidgetProvider.class));
        if (ReadinessWidgetProvider.hasWidgetInstalled(context)) {
            Intent updateWidgetIntent = new Intent(context, ReadinessWidgetProvider.class);
            updateWidgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // AppWidgetProvider passes ACTION_APPWIDGET_UPDATE with these ids to onUpdate, which
            // refreshes each widget in turn.
            updateWidgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            context.sendBroadcast(updateWidgetIntent);
        }
    }

}
