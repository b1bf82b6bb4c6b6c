/* Replacement for the AppRater library (org.codechimp.apprater): counts the app's launches and the days since its first launch in SharedPreferences, and once both thresholds are reached offers a dialog to rate the app in the store (rate / later / no thanks). */
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

    private static final String PREFS = "apprater";
    private static final String KEY_LAUNCHES = "launch_count";
    private static final String KEY_FIRST_LAUNCH = "date_first_launch";
    private static final String KEY_REMIND_LATER = "remind_later";
    private static final String KEY_DONT_SHOW = "dont_show_again";
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static boolean lightTheme;

    /** The rating dialog uses the light dialog theme. */
    public static void setLightTheme() {
        lightTheme = true;
    }

    /**
     * Counts this launch. The dialog is shown once at least {@code launchesUntilPrompt} launches
     * and {@code daysUntilPrompt} days since the first launch have passed; after "Later" the
     * counts start again and the remind thresholds apply instead.
     */
    public static void app_launched(Context context, int daysUntilPrompt, int launchesUntilPrompt,
                                    int daysUntilPromptForRemindLater, int launchesUntilPromptForRemindLater) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW, false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = prefs.getLong(KEY_LAUNCHES, 0) + 1;
        long firstLaunch = prefs.getLong(KEY_FIRST_LAUNCH, 0);
        if (firstLaunch == 0) {
            firstLaunch = now;
        }
        prefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();

        boolean remindLater = prefs.getBoolean(KEY_REMIND_LATER, false);
        int days = remindLater ? daysUntilPromptForRemindLater : daysUntilPrompt;
        int launchesNeeded = remindLater ? launchesUntilPromptForRemindLater : launchesUntilPrompt;
        if (launches >= launchesNeeded && now >= firstLaunch + days * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        int theme = lightTheme ? android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
                : android.R.style.Theme_DeviceDefault_Dialog_Alert;
        new AlertDialog.Builder(context, theme)
                .setTitle("Rate " + appName)
                .setMessage("If you like " + appName + ", please rate it in the store. It only takes a moment. Thank you!")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply();
                    openStorePage(context);
                })
                .setNeutralButton("Later", (dialog, which) -> prefs.edit()
                        .putBoolean(KEY_REMIND_LATER, true)
                        .putLong(KEY_LAUNCHES, 0)
                        .putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis())
                        .apply())
                .setNegativeButton("No, thanks", (dialog, which) ->
                        prefs.edit().putBoolean(KEY_DONT_SHOW, true).apply())
                .show();
    }

    /** Opens the app's page in the store app, or on the store's web site when there is no store app. */
    private static void openStorePage(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
