/*
 * Builds and shows the app's dialogs: info popups for warnings, a CPR alert popup, and action
 * dialogs whose buttons call back into the owning activity, open system settings or request a
 * permission. Most methods fetch title and body text through PulsepointApp.getTranslatedString,
 * attach button handlers as lambdas that capture the passed activity or callbacks, and then show
 * the dialog. Info_Dialog and CPR_Dialog instances are returned to the caller, while
 * Action_DialogFragment instances are shown through a FragmentManager and not returned. The
 * settings and permission paths all use request code 505, so results reach the activity under that
 * code.
 */
package mobi.zallenex.ui.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.Survey;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.ui.dialogs.Action_DialogFragment;
import mobi.zallenex.ui.dialogs.CPR_Dialog;
import mobi.zallenex.ui.dialogs.Info_Dialog;
import mobi.zallenex.ui.views.PulsePointActivity;
import mobi.zallenex.ui.views.cprmode.ActiveCPRActivity;
import mobi.zallenex.ui.views.more.PreferencesActivity;
import mobi.zallenex.ui.views.notifications.TroubleshootCPRAlertActivity;
import mobi.zallenex.ui.views.notifications.TroubleshootNotificationsActivity;
import mobi.zallenex.ui.views.survey.NativeSurveyActivity;
import mobi.zallenex.utils.Util;

/**
 * Holds only static methods and no fields, so each call builds a fresh dialog and nothing is
 * shared between calls.
 */
public class PulsePointDialogs {

    /**
     * Passes anchorView with the headline and message to Info_Dialog.show and returns the dialog
     * so the caller can keep a handle to it.
     */
    public static Info_Dialog showMaxFollowWarning(PulsePointActivity activity, View anchorView) {
        Info_Dialog infoDialog  = new Info_Dialog(activity);
        String message = PulsepointApp.getTranslatedString(R.string.Respond_AgencyProfile_MaximumFollowingMessage);
        String headline = PulsepointApp.getTranslatedString(R.string.Respond_Agency_Empty_ActionButton);
        infoDialog.show(anchorView, headline, message);
        return infoDialog;
    }

    public static Info_Dialog showLocationServiceOffDialog(PulsePointActivity activity, View anchorView) {
        Info_Dialog infoDialog  = new Info_Dialog(activity);
        String message = PulsepointApp.getTranslatedString(R.string.Respond_LocationServices_Description);
        String headline = PulsepointApp.getTranslatedString(R.string.Respond_LocationServices_Title);
        infoDialog.show(anchorView, headline, message);
        return infoDialog;
    }

    public static Info_Dialog showCPRNotificationWarning(PulsePointActivity activity, View anchorView) {
        Info_Dialog infoDialog  = new Info_Dialog(activity);
        String message = PulsepointApp.getTranslatedString(R.string.Respond_Settings_CPR_Message);
        String headline = PulsepointApp.getTranslatedString(R.string.Respond_Settings_CPR_Message_Title);
        infoDialog.show(anchorView, headline, message);
        return infoDialog;
    }

    /**
     * The address goes to the CPR_Dialog constructor while the incident is given at show time, so
     * both must be ready before this call.
     */
    public static CPR_Dialog showCPRNeededDialog(PulsePointActivity activity, View anchorView, CPRIncident cprIncident, String addr) {
        CPR_Dialog infoDialog  = new CPR_Dialog(activity, addr);
        infoDialog.show(anchorView, cprIncident);
        return infoDialog;
    }

    /**
     * Only the confirm button has a handler, which calls activity.disableFeedToggle; cancel gets
     * text but no handler here.
     */
    public static void showDisableFeedMessage(PreferencesActivity activity) {
        Action_DialogFragment actionDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.Respond_MyFeed),
                PulsepointApp.getTranslatedString(R.string.Respond_DisableMyFeedConfirmation));
        actionDialog.setNegativeButtonText(PulsepointApp.getTranslatedString(R.string.PulsePoint_Cancel));
        actionDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.PulsePoint_Confirm), v -> activity.disableFeedToggle());
        actionDialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * The single OK button is the only action offered, and it calls activity.closeCPR.
     */
    public static void showCPRDoneMessage(ActiveCPRActivity activity) {
        Action_DialogFragment actionDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.Respond_UnitStatusLegend_ClearedFromIncident),
                PulsepointApp.getTranslatedString(R.string.Respond_CPRNoLongerNeeded));
        actionDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.PulsePoint_OK), v -> activity.closeCPR());
        actionDialog.show(activity.getSupportFragmentManager(), "");
    }

    public static void showAvailableNativeSurveyDialog(PulsePointActivity activity, View view, Survey survey) {
        // The body string is formatted with the survey's incident location as its argument.
        Action_DialogFragment actionDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.Respond_Survey_Alert_Title),
                PulsepointApp.getTranslatedString(R.string.PulsePoint_CPRNeededAlertSurveyMessage, survey.getIncidentLocation()));
        actionDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Survey_Alert_TellUsWhatHappened), v -> {
            // dismissSurvey runs before the URL check, so the survey is dismissed even when the
            // URL is null or empty and no screen opens.
            activity.dismissSurvey();
            if(!Util.isNullOrEmpty(survey.getSurveyURL())) {
                // NativeSurveyActivity receives the incident id and survey resource under the keys
                // "incidentId" and "resource"; the receiving side must read the same keys.
                Intent intent = new Intent(activity, NativeSurveyActivity.class);
                intent.putExtra("incidentId", survey.getIncidentID());
                intent.putExtra("resource", survey.getSurveyResource());
                activity.startActivity(intent);
            }
        });
        // No thanks also calls dismissSurvey, while Remind me later below gets text only, so it
        // does not call dismissSurvey.
        actionDialog.setNegativeButton(PulsepointApp.getTranslatedString(R.string.Respond_Survey_Alert_NoThanks), v -> activity.dismissSurvey());
        actionDialog.setNeutralButtonText(PulsepointApp.getTranslatedString(R.string.Respond_Survey_Alert_RemindMeLater));
        actionDialog.show(activity.getSupportFragmentManager(), "");
    }

    public static void showNoBackgroundDataWarning(PulsePointActivity activity) {
        // The analytics event is logged only when an analytics instance exists, and it is logged
        // before the dialog is built, so it records that the warning was shown, not what the user
        // chose.
        if (PulsepointApp.getFirebaseAnalytics() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("type", "background-access-needed");
            PulsepointApp.getFirebaseAnalytics().logEvent("dialog", bundle);
        }

        Action_DialogFragment actionDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_RestrictedBackground_Title),
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_RestrictedBackground_Description));
        actionDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Settings_RestrictedBackground_Enable), v -> {
            // Opens the system screen for ignoring background data restrictions, scoped to this
            // app through the package URI.
            Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        });
        actionDialog.setNegativeButtonText(PulsepointApp.getTranslatedString(R.string.PulsePoint_Cancel));
        actionDialog.show(activity.getSupportFragmentManager(), "");
    }

    public static void showNoNetworkMessage(PulsePointActivity activity){
        Action_DialogFragment actionDialog = Action_DialogFragment.newInstance(
            PulsepointApp.getTranslatedString(R.string.PulsePoint_AnErrorOccurred),
            PulsepointApp.getTranslatedString(R.string.Respond_Setup_Error));
        // Retry calls activity.reloadActivity; no other button is set on this dialog.
        actionDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Setup_Retry), v -> activity.reloadActivity());
        // showAllowingStateLoss lets the dialog be shown even after the activity has saved its
        // state, at the cost that the dialog may not be restored if the activity is recreated.
        actionDialog.showAllowingStateLoss(activity.getSupportFragmentManager(), "");
    }

    public static void showTroubleshootResolution(
        PulsePointActivity activity,
        String message,
        TroubleshootNotificationsActivity.ResolutionCallback resolutionCallback,
        TroubleshootNotificationsActivity.IgnoreCallback ignoreCallback) {
        // show new dialog with troubleshooting info
        Action_DialogFragment resolutionDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot),
                message);
        // resolutionCallback is used only inside the lambda, so a null value fails only when the
        // resolve button is pressed, not when the dialog is shown.
        resolutionDialog.setPositiveButton(
                PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Resolve),
                v -> resolutionCallback.resolve()
        );
        // The Ignore button is added only when an ignore callback is given; otherwise the dialog
        // offers just the resolve button.
        if (ignoreCallback != null) {
            // The Ignore label is a literal, not a translated string.
            resolutionDialog.setNegativeButton("Ignore", v -> ignoreCallback.ignore());
        }
        resolutionDialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * Unlike showTroubleshootResolution, both buttons are always added and both route to the one
     * callback object, which must be non-null by the time either is pressed.
     */
    public static void showTroubleshootResolutionDialog(
        PulsePointActivity activity,
        String message,
        TroubleshootCPRAlertActivity.TroubleshootErrorCallback callback) {
        // show new dialog with troubleshooting info
        Action_DialogFragment troubleshootingDialog = Action_DialogFragment.newInstance(
            PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot),
            message);
        troubleshootingDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Resolve),
            v -> callback.onResolve());
        troubleshootingDialog.setNegativeButton("Ignore", v -> callback.onIgnore());
        troubleshootingDialog.show(activity.getSupportFragmentManager(), "");
    }

    /**
     * The caller's error text is shown unchanged as the body under the translated troubleshoot
     * headline.
     */
    public static Info_Dialog showTroubleshootDialog(PulsePointActivity activity, View anchor, String errorMessage) {
        Info_Dialog infoDialog  = new Info_Dialog(activity);
        String message = errorMessage;
        String headline = PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot);
        infoDialog.show(anchor, headline, message);
        return infoDialog;
    }

    /**
     * Body joins four translated strings with a blank line after the first and single line breaks
     * between the rest.
     */
    public static void showAllowLocation(@NonNull Activity activity, @NonNull FragmentManager fragmentManager) {
        // open app settings for the user to enable location services/permissions
        Action_DialogFragment allowLocationDialog = Action_DialogFragment.newInstance(
           PulsepointApp.getTranslatedString(R.string.Respond_Location_Allow_Title),
           PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2)
               + "\n\n"
               + PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2_1)
               + "\n"
               + PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2_2)
               + "\n"
               + PulsepointApp.getTranslatedString(R.string.Respond_Location_Allow_desc2_3)
         );
        allowLocationDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_button), v -> {
            // The dialog is dismissed before the settings screen opens, so it is gone when the
            // user returns.
            allowLocationDialog.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // Opens this app's details page in system settings; the result comes back to the
            // activity's onActivityResult with request code 505.
            activity.startActivityForResult(intent, 505);
        });
        allowLocationDialog.show(fragmentManager, "");
    }

    /**
     * Asks for background location directly instead of sending the user to settings; no negative
     * button is set.
     */
    public static void showAllowAlwaysLocation(@NonNull Activity activity, @NonNull FragmentManager fragmentManager) {
        // prompt the user for location permissions always
        Action_DialogFragment allowLocationDialog = Action_DialogFragment.newInstance(
            PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_title),
            PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc)
        );
        allowLocationDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_button), v -> {
            // The request is made only when SDK_INT is above Q, so on Q and earlier the button
            // does nothing; this handler also does not dismiss the dialog itself.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                // The permission result is delivered to the activity's permission callback with
                // request code 505, the same code the settings paths use, so the activity cannot
                // tell them apart by code alone.
                ActivityCompat.requestPermissions(activity,
                    new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION },
                    505
                );
            }
        });
        allowLocationDialog.show(fragmentManager, "");
    }

    /**
     * Same flow as showAllowLocation, but with the allow-always title and the allow-always variant
     * of the last body line.
     */
    public static void showInstructionalAllowAlwaysLocation(@NonNull Activity activity, @NonNull FragmentManager fragmentManager) {
        // open app settings for the user to enable location services/permissions
        Action_DialogFragment allowLocationDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_title),
                PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2)
                        + "\n\n"
                        + PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2_1)
                        + "\n"
                        + PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2_2)
                        + "\n"
                        + PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_desc2_3)
        );
        allowLocationDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.Respond_Location_AllowAlways_button), v -> {
            allowLocationDialog.dismiss();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, 505);
        });
        allowLocationDialog.show(fragmentManager, "");
    }
}
