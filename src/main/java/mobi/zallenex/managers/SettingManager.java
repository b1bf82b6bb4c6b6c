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

import java.util.HashSet;
import java.util.Set;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.Notifications;
import mobi.zallenex.models.RoamingAgency;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Process-wide singleton that maps notification settings between the shared preferences file and a
 * Settings object, and pushes them to the API.
 */
public class SettingManager {

    private static SettingManager manager;

    /**
     * Builds a fresh Settings from preferences on every call; any flag never stored reads as
     * false, and missing agency sets read as empty.
     */
    public Settings getSettings() {

        Settings settings = new Settings();
        SharedPreferences pref = PulsepointApp.getSettingPref();
        // Set Settings CPR
        settings.setCPR(pref.getBoolean(Notifications.CPR.toString(), false));
        // Set Settings Structure Fire
        settings.setStructureFire(pref.getBoolean(Notifications.STRUCTURE_FIRE.toString(), false));
        // Set Settings Working Structure Fire
        settings.setWorkingStructureFire(pref.getBoolean(Notifications.WORKING_STRUCTURE_FIRE.toString(), false));
        // Set Settings Vegetation Fire
        settings.setVegetationFire(pref.getBoolean(Notifications.VEGETATION_FIRE.toString(), false));
        // Set Settings Working Vegetation Fire
        settings.setWorkingVegetationFire(pref.getBoolean(Notifications.WORKING_VEGETATION_FIRE.toString(), false));
        //Set Vehicle Accident
        settings.setVehicleAccident(pref.getBoolean(Notifications.VEHICLE_ACCIDENT.toString(), false));
        //Set Expanded Vehicle Accident
        settings.setExpandedVehicleAccident(pref.getBoolean(Notifications.EXPANDED_VEHICLE_ACCIDENT.toString(), false));
        //Set Technical Rescue
        settings.setTechnicalRescue(pref.getBoolean(Notifications.TECHNICAL_RESCUE.toString(), false));
        //Set water rescue
        settings.setWaterRescue(pref.getBoolean(Notifications.WATER_RESCUE.toString(), false));
        //Set news
        settings.setNews(pref.getBoolean(Notifications.NEWS.toString(), false));
        //Set CERT
        settings.setCERT(pref.getBoolean(Notifications.CERT.toString(), false));
        //Set DISASTER
        settings.setDisaster(pref.getBoolean(Notifications.DISASTER.toString(), false));
        //Set HAZARDOUS_MATERIALS
        settings.setHazardousMaterial(pref.getBoolean(Notifications.HAZARDOUS_MATERIALS.toString(), false));
        //Set Ids
        settings.setAgenciesIds(pref.getStringSet(Notifications.AGENCY_IDS.toString(), new HashSet<String>()));
        //Set Selected Id
        settings.setSelectedAgencyId(pref.getString(Notifications.AGENCY_SELECTED_ID.toString(), null));
        //Set Verified Agencies
        settings.setVerifiedAgencies(pref.getStringSet(Notifications.AGENCY_IDS_VERIFIED_AS_KNOWN_RESPONDER.toString(), new HashSet<String>()),
                pref.getStringSet(Notifications.AGENCY_NAMES_VERIFIED_AS_KNOWN_RESPONDER.toString(), new HashSet<String>()));

        return settings;
    }

    /**
     * Writes every field of the given Settings in one editor; null input is ignored and nothing is
     * written.
     */
    public void saveSettings(Settings settings) {

        if (settings != null) {


            // The selected agency id is not written here; it changes only through
            // setSelectedAgencyId.
            SharedPreferences.Editor editor = PulsepointApp.getSettingPref().edit();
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
            editor.putBoolean(Notifications.VEHICLE_ACCIDENT.toString(), settings.isVehicleAccident());

            // Get Expanded Vehicle Accident
            editor.putBoolean(Notifications.EXPANDED_VEHICLE_ACCIDENT.toString(), settings.isExpandedVehicleAccident());

            // Get Technical Rescue
            editor.putBoolean(Notifications.TECHNICAL_RESCUE.toString(), settings.isTechnicalRescue());

            // Get water Rescue
            editor.putBoolean(Notifications.WATER_RESCUE.toString(), settings.isWaterRescue());

            //set news
            editor.putBoolean(Notifications.NEWS.toString(), settings.isNews());

            // Get CERT
            editor.putBoolean(Notifications.CERT.toString(), settings.isCERT());


            editor.putBoolean(Notifications.DISASTER.toString(), settings.isDisaster());

            // Get Hazardous Materials
            editor.putBoolean(Notifications.HAZARDOUS_MATERIALS.toString(), settings.isHazardousMaterial());

            // Get Ids
            editor.putStringSet(Notifications.AGENCY_IDS.toString(), settings.getAgenciesIds());

            // Get verified Ids
            editor.putStringSet(Notifications.AGENCY_IDS_VERIFIED_AS_KNOWN_RESPONDER.toString(), settings.getVerifiedAgenciesFlattened());

            editor.putStringSet(Notifications.AGENCY_NAMES_VERIFIED_AS_KNOWN_RESPONDER.toString(), settings.getVerifiedAgencyNamesFlattened());

            // One commit for all keys, so readers never see a half-written set of settings.
            editor.commit();
        }
    }

    /**
     * Stores locally before uploading, so a failed upload still leaves the local copy updated.
     */
    public void saveAndUploadSettings(Settings settings) {
        saveSettings(settings);
        uploadSettings(settings);
    }

    /**
     * Null when no agency is selected, or when the selected roaming agency has no agency behind
     * it.
     */
    public String getSelectedAgencyId() {
        return PulsepointApp.getSettingPref().getString(Notifications.AGENCY_SELECTED_ID.toString(), null);
    }

    public boolean isSelectedAgencyRoaming() {
        return PulsepointApp.getSettingPref().getBoolean(Notifications.AGENCY_SELECTED_IS_ROAMING.toString(), false);
    }

    /**
     * Null clears both the roaming flag and the id. A roaming agency without an agency stores the
     * flag but removes the id, so getSelectedAgencyId returns null while isSelectedAgencyRoaming
     * returns true.
     */
    public void setSelectedAgencyId(Agency selectedAgency) {
        SharedPreferences pref = PulsepointApp.getSettingPref();
        if (selectedAgency == null) {
            pref.edit().remove(Notifications.AGENCY_SELECTED_IS_ROAMING.toString()).commit();
            pref.edit().remove(Notifications.AGENCY_SELECTED_ID.toString()).commit();
        } else {
            // Save Shared Preferences
            pref.edit().putBoolean(Notifications.AGENCY_SELECTED_IS_ROAMING.toString(), (selectedAgency instanceof RoamingAgency)).commit();
            if (selectedAgency instanceof RoamingAgency && !((RoamingAgency) selectedAgency).hasAgency()) {
                pref.edit().remove(Notifications.AGENCY_SELECTED_ID.toString()).commit();
            } else {
                pref.edit().putString(Notifications.AGENCY_SELECTED_ID.toString(), selectedAgency.getAgencyId()).commit();
            }
        }
    }

    /**
     * Only fetches the preferences; nothing is removed.
     */
    public void clearSelectedAgencyId() {
        PulsepointApp.getSettingPref();
    }

    public void addAgency(String id) {
        addOrRemoveAgency(id, true);
    }

    public void removeAgency(String id) {
        addOrRemoveAgency(id, false);
    }

    /**
     * Null or empty ids are ignored. Adding an existing id or removing an absent one still
     * rewrites the set and triggers an upload.
     */
    private void addOrRemoveAgency(String id, boolean isAdd) {
        if (!Util.isNullOrEmpty(id)) {
            SharedPreferences pref = PulsepointApp.getSettingPref();
            // Get the value which is already present in agencyIds

            Set<String> ids = pref.getStringSet(Notifications.AGENCY_IDS.toString(), new HashSet<String>());

            // Edits a new set instead of the one getStringSet returned, because the returned set
            // must not be modified, and storing that same instance back may not be seen as a
            // change.
            Set<String> newValues = new HashSet<>();
            for (String sValue: ids){
                newValues.add(sValue);
            }
            if (isAdd) {
                newValues.add(id);
            } else {
                newValues.remove(id);
            }
            // save the new Value in agencyIds
            pref.edit().putStringSet(Notifications.AGENCY_IDS.toString(), newValues).commit();
            // Runs after the commit, so the uploaded settings include this change.
            uploadSettings();
        }
    }

    /**
     * Uploads whatever is currently stored, not any unsaved Settings object.
     */
    public void uploadSettings() {
        uploadSettings(getSettings());
    }

    /**
     * Fire and forget. Success is ignored, and failure is only logged to Crashlytics, so local and
     * server settings can drift apart without any retry.
     */
    private void uploadSettings(Settings settings) {
        RestClient.getPulsePointApiClient().updateSettings(settings, new Callback<Settings>() {
            @Override
            public void success(Settings setting, Response response) {
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Crashlytics.log(Log.ERROR, "GeneralLog", retrofitError.toString());
            }
        });
    }

    /**
     * Shows a centred, focusable popup listing the names of verified agencies, one per line, after
     * a leading blank line. With none verified, the list holds only that blank line.
     */
    public void showVerifiedAgencies(Activity forActivity, View rootView) {
        View messageView = forActivity.getLayoutInflater().inflate(R.layout.popup, null, false);

        final PopupWindow popup = new PopupWindow(messageView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        // The popup is shown first and its views are filled afterwards; the text is set on the
        // same inflated view, so it appears once laid out.
        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        TextView popup_title = (TextView) messageView.findViewById(R.id.popup_title);
        popup_title.setText(forActivity.getText(R.string.Respond_Verified_Registration_Title));

        TextView popup_description = (TextView) messageView.findViewById(R.id.popup_description);
        popup_description.setText(forActivity.getText(R.string.Respond_Settings_Verified_Message));

        StringBuilder verifiedAgencies = new StringBuilder();
        verifiedAgencies.append("\n");
        for (KnownResponderAgency agency : getSettings().getVerifiedAgencies()) {
            verifiedAgencies.append(agency.getAgencyName() + "\n");
        }

        TextView popup_agencies = (TextView) messageView.findViewById(R.id.popup_agencies);
        popup_agencies.setText(verifiedAgencies.toString());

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
     * Same popup layout as the verified agencies list, but with no agency list, only the CPR title
     * and message.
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

    public boolean isCPREnabled() {
        return getSettings().isCPR();
    }

    public boolean hasVerifiedAgencies() {
        return getSettings().hasVerifiedAgencies();
    }

    private SettingManager() {

    }

    /**
     * Lazily creates the instance without synchronisation, so it relies on being called from one
     * thread such as the UI thread.
     */
    public static SettingManager get() {
        if (manager == null) {
            manager = new SettingManager();
        }

        return manager;
    }
}
