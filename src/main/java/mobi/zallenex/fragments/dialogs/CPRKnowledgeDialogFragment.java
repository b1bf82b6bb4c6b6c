/*
 * Asks the user in a yes/no dialog whether they know CPR. "No" only closes the dialog. "Yes" first
 * stores the CPR notification flag as true in the LocalSettings preferences. It then uploads the
 * whole settings set through SettingManager and starts LocationUpdateService so the service hears
 * of the change.
 */
package mobi.zallenex.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.models.Notifications;
import mobi.zallenex.services.LocationUpdateService;

public class CPRKnowledgeDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Wrapping the activity in the Holo light dialog theme makes the builder style the dialog
        // that way, whatever theme the activity uses.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
        builder.setNegativeButton(R.string.PulsePoint_No, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.setPositiveButton(R.string.PulsePoint_Yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // Save Shared Preferences
                SharedPreferences pref = PulsepointApp.LocalSettings.get();
                // This write has to come before uploadSettings(), because that call rebuilds
                // Settings from these same preferences; the upload therefore carries CPR as true.
                pref.edit().putBoolean(Notifications.CPR.toString(), true).commit();
                SettingManager.get().uploadSettings();
                //To inform the LocationUpdateService about cpr notification change
                Intent intent = new Intent(getActivity(), LocationUpdateService.class);
                // If the service is already running, startService delivers this intent to it again
                // rather than creating a second instance.
                getActivity().startService(intent);
            }
        });
        // Set other dialog properties
        builder.setMessage(R.string.Respond_Settings_CPR_Prompt_Message)
                .setTitle(R.string.Respond_Settings_CPR_Prompt_Title);

        // Create the AlertDialog
        return builder.create();
    }

}
