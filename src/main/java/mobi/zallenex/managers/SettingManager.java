/*
 * A single shared manager keeps the user's notification-type flags in the LocalSettings
 * preferences, one boolean per Notifications key. getSettings and saveSettings read and write the
 * same thirteen keys, so any key added to one must be added to the other. Uploads go through the
 * Retrofit API client, and the server's reply is handed to ServerSettingsManager. That reply then
 * becomes the fallback getSettings uses for keys never stored locally. The manager also records
 * the selected agency id with a roaming flag, and it shows the verified-agencies and CPR popups.
 */
package mobi.zallenex.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.Notifications;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.utils.AppKeys;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Its constructor is private, so get() is the only way to obtain an instance.
 */
public class SettingManager {

    /**
     * Created lazily by get() and reused for the rest of the process.
     */
    private static SettingManager manager;

    /**
     * Builds a fresh Settings from preferences on every call; a flag never stored here reads as the
     * settings ServerSettingsManager loaded from the server. The followed, selected and verified
     * agencies are not part of it: ServerSettingsManager and LocalSettings keep them.
     */
    public Settings getSettings() {

        Settings settings = new Settings();
        SharedPreferences pref = PulsepointApp.LocalSettings.get();
        // Set Settings CPR
        settings.setCPR(pref.getBoolean(Notifications.CPR.toString(), ServerSettingsManager.isCPREnabled()));
        // Set Settings Structure Fire
        settings.setStructureFire(pref.getBoolean(Notifications.STRUCTURE_FIRE.toString(), ServerSettingsManager.isStructureFire()));
        // Set Settings Working Structure Fire
        settings.setWorkingStructureFire(pref.getBoolean(Notifications.WORKING_STRUCTURE_FIRE.toString(), ServerSettingsManager.isWorkingStructureFire()));
        // Set Settings Vegetation Fire
        settings.setVegetationFire(pref.getBoolean(Notifications.VEGETATION_FIRE.toString(), ServerSettingsManager.isVegetationFire()));
        // Set Settings Working Vegetation Fire
        settings.setWorkingVegetationFire(pref.getBoolean(Notifications.WORKING_VEGETATION_FIRE.toString(), ServerSettingsManager.isWorkingVegetationFire()));
        //Set Vehicle Accident
        settings.setTrafficAccident(pref.getBoolean(Notifications.TRAFFIC_ACCIDENT.toString(), ServerSettingsManager.isTrafficAccident()));
        //Set Expanded Vehicle Accident
        settings.setExpandedTrafficAccident(pref.getBoolean(Notifications.EXPANDED_TRAFFIC_ACCIDENT.toString(), ServerSettingsManager.isExpandedTrafficAccident()));
        //Set Technical Rescue
        settings.setTechnicalRescue(pref.getBoolean(Notifications.TECHNICAL_RESCUE.toString(), ServerSettingsManager.isTechnicalRescue()));
        //Set water rescue
        settings.setWaterRescue(pref.getBoolean(Notifications.WATER_RESCUE.toString(), ServerSettingsManager.isWaterRescue()));
        //Set news
        settings.setNews(pref.getBoolean(Notifications.NEWS.toString(), ServerSettingsManager.isNews()));
        //Set CERT
        settings.setCERT(pref.getBoolean(Notifications.CERT.toString(), ServerSettingsManager.isCERT()));
        //Set DISASTER
        settings.setDisaster(pref.getBoolean(Notifications.DISASTER.toString(), ServerSettingsManager.isDisaster()));
        //Set HAZARDOUS_MATERIALS
        settings.setHazardousMaterial(pref.getBoolean(Notifications.HAZARDOUS_MATERIALS.toString(), ServerSettingsManager.isHazardousMaterial()));

        // A new object is built on every call, so changing it alters nothing stored until it is
        // passed to saveSettings or saveAndUploadSettings.
        return settings;
    }

    /**
     * Writes all thirteen flags under the keys getSettings reads. After a key has been written
     * once, getSettings stops using the server value for it. A null argument writes nothing.
     */
    public void saveSettings(Settings settings) {

        if (settings != null) {


            // One editor gathers every flag, so the single commit below stores them together.
            SharedPreferences.Editor editor = PulsepointApp.LocalSettings.get().edit();
            // Get Settings CPR
            editor.putBoolean(Notifications.CPR.toString(), settings.isCPR());

            // Get Settings Structure Fire
            editor.putBoolean(Notifications.STRUCTURE_FIRE.toString(), settings.isStructureFire());

            // Get Settings Working Structure Fire
            editor.putBoolean(Notifications.WORKING_STRUCTURE_FIRE.toString(), settings.isWorkingStructureFire());

            // Get Settings Vegetation Fire
            editor.putBoolean(Notifications.VEGETATION_FIRE.toString(), settings.isVegetationFire());

            // Get Settings Working Vegetation
            editor.putBoolean(Notifications.WORKING_VEGETATION_FIRE.toString(), settings.isWorkingVegetationFire());
            // Get Vehicle Accident
            editor.putBoolean(Notifications.TRAFFIC_ACCIDENT.toString(), settings.isTrafficAccident());

            // Get Expanded Vehicle Accident
            editor.putBoolean(Notifications.EXPANDED_TRAFFIC_ACCIDENT.toString(), settings.isExpandedTrafficAccident());

            // Get Technical Rescue
            editor.putBoolean(Notifications.TECHNICAL_RESCUE.toString(), settings.isTechnicalRescue());

            // Get water Rescue
            editor.putBoolean(Notifications.WATER_RESCUE.toString(), settings.isWaterRescue());

            //set news
            editor.putBoolean(Notifications.NEWS.toString(), settings.isNews());

            // Get CERT
            editor.putBoolean(Notifications.CERT.toString(), settings.isCERT());


            // Disaster flag, stored under the same key getSettings reads for setDisaster.
            editor.putBoolean(Notifications.DISASTER.toString(), settings.isDisaster());

            // Get Hazardous Materials
            editor.putBoolean(Notifications.HAZARDOUS_MATERIALS.toString(), settings.isHazardousMaterial());

            // commit writes synchronously before returning, so a getSettings call straight after
            // sees the new values.
            editor.commit();
        }
    }

    /**
     * Saves locally first, then uploads the object passed in rather than one rebuilt from
     * preferences.
     */
    public void saveAndUploadSettings(Settings settings) {
        saveSettings(settings);
        uploadSettings(settings);
    }

    /**
     * Returns null when nothing is stored. That happens when no agency was selected, or when the
     * selection was a roaming agency with no agency of its own.
     */
    public String getSelectedAgencyId() {
        return PulsepointApp.LocalSettings.get().getString(AppKeys.AGENCY_SELECTED_ID, null);
    }

    /**
     * Defaults to false when no selection has been stored.
     */
    public boolean isSelectedAgencyRoaming() {
        return PulsepointApp.LocalSettings.get().getBoolean(AppKeys.AGENCY_SELECTED_IS_ROAMING, false);
    }

    /**
     * The roaming flag and the id are kept as a pair. For example, a plain Agency with id "A1"
     * stores roaming=false and id "A1". A RoamingAgency whose hasAgency() is false stores
     * roaming=true and removes the id. A null argument removes both keys.
     */
    public void setSelectedAgencyId(Agency selectedAgency) {
        SharedPreferences pref = PulsepointApp.LocalSettings.get();
        if (selectedAgency == null) {
            // Each removal is committed separately, so the two keys are written one after the
            // other.
            pref.edit().remove(AppKeys.AGENCY_SELECTED_IS_ROAMING).commit();
            pref.edit().remove(AppKeys.AGENCY_SELECTED_ID).commit();
        } else {
            // Save Shared Preferences
            pref.edit().putBoolean(AppKeys.AGENCY_SELECTED_IS_ROAMING, (selectedAgency instanceof RoamingAgency)).commit();
            if (selectedAgency instanceof RoamingAgency && !((RoamingAgency) selectedAgency).hasAgency()) {
                pref.edit().remove(AppKeys.AGENCY_SELECTED_ID).commit();
            } else {
                pref.edit().putString(AppKeys.AGENCY_SELECTED_ID, selectedAgency.getAgencyId()).commit();
            }
        }
    }

    public void clearSelectedAgencyId() {
        PulsepointApp.LocalSettings.get();
    }

    /**
     * Used after a single flag has been written straight to preferences, as the CPR dialog does;
     * the upload then reflects every currently stored flag.
     */
    public void uploadSettings() {
        uploadSettings(getSettings());
    }

    /**
     * Fire and forget. The server's answer is handed on to ServerSettingsManager, which keeps the
     * settings for the rest of the app; failure is only logged to Crashlytics, so local and server
     * settings can drift apart without any retry.
     */
    private void uploadSettings(Settings settings) {
        // The call is asynchronous: this method returns at once, and one of the callbacks below
        // runs later.
        RestClient.getPulsePointApiClient().updateSettings(settings, new Callback<Settings>() {
            @Override
            public void success(Settings setting, Response response) {
                // The server's returned Settings replaces what ServerSettingsManager holds. This
                // changes the defaults getSettings falls back on for keys not yet stored locally.
                ServerSettingsManager.initSettings(setting);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Only the error text is logged; nothing is retried and local preferences are left
                // as they are.
                Crashlytics.log(Log.ERROR, "GeneralLog", retrofitError.toString());
            }
        });
    }

    /**
     * Shows a focusable popup centred over rootView with a title, a description and the names of
     * the agencies ServerSettingsManager reports as verified. The texts are set after
     * showAtLocation, so they land on views that are already on screen.
     */
    public void showVerifiedAgencies(Activity forActivity, View rootView) {
        View messageView = forActivity.getLayoutInflater().inflate(R.layout.popup, null, false);

        final PopupWindow popup = new PopupWindow(messageView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        TextView popup_title = (TextView) messageView.findViewById(R.id.popup_title);
        popup_title.setText(forActivity.getText(R.string.Respond_Verified_Registration_Title));

        TextView popup_description = (TextView) messageView.findViewById(R.id.popup_description);
        popup_description.setText(forActivity.getText(R.string.Respond_Settings_Verified_Message));

        // The list starts with a blank line, then one name per line. For agencies "North" and
        // "South" the text is "\nNorth\nSouth\n". An empty list gives just "\n".
        StringBuilder verifiedAgencies = new StringBuilder();
        verifiedAgencies.append("\n");
        for (KnownResponderAgency agency : ServerSettingsManager.getVerifiedAgencies()) {
            verifiedAgencies.append(agency.getAgencyName() + "\n");
        }

        TextView popup_agencies = (TextView) messageView.findViewById(R.id.popup_agencies);
        popup_agencies.setText(verifiedAgencies.toString());

        TextView popup_ok_button = (TextView) messageView.findViewById(R.id.popup_ok);
        popup_ok_button.setText(forActivity.getText(R.string.PulsePoint_OK));
        // The OK button is the only dismissal this method wires up; the popup is not returned to
        // the caller.
        popup_ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Uses the same popup layout as showVerifiedAgencies but fills only the title, the description
     * and OK. The popup_agencies view keeps whatever the layout defines.
     */
    public void showCPRNotificationWarning(Activity forActivity, View rootView) {
        View messageView = forActivity.getLayoutInflater().inflate(R.layout.popup, null, false);

        final PopupWindow popup = new PopupWindow(messageView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        TextView popup_title = (TextView) messageView.findViewById(R.id.popup_title);
        popup_title.setText(forActivity.getText(R.string.Respond_Settings_CPR_Message_Title));

        TextView popup_description = (TextView) messageView.findViewById(R.id.popup_description);
        popup_description.setText(forActivity.getText(R.string.Respond_Settings_CPR_Message));


        TextView popup_ok_button = (TextView) messageView.findViewById(R.id.popup_ok);
        popup_ok_button.setText(forActivity.getText(R.string.PulsePoint_OK));
        popup_ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });
    }

    /**
     * Goes through getSettings, so a locally stored CPR flag takes precedence over the server
     * value.
     */
    public boolean isCPREnabled() {
        return getSettings().isCPR();
    }

    public boolean hasVerifiedAgencies() {
        return ServerSettingsManager.hasVerifiedAgencies();
    }

    private SettingManager() {

    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static SettingManager get() {
        if (manager == null) {
            manager = new SettingManager();
        }

        return manager;
    }
}
