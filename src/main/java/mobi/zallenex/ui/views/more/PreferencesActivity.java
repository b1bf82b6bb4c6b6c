/*
 * Shows the preferences screen for map, incident and media options. onCreate loads each stored
 * setting into a boolean field and sets the matching ToggleButton. Each toggle method then flips
 * its field, stores the new value and syncs the button. The map and satellite toggles act as a
 * pair through setView, and the feed turns on directly but is turned off only through
 * disableFeedToggle.
 */
package mobi.zallenex.ui.views.more;

import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.incidents.map.MapSettingsBottomSheet;

public class PreferencesActivity extends BaseActivity {

    @BindView(R.id.base_content_container) ScrollView rootView;

    /**
     * These flags mirror the stored settings and are what each toggle method flips. They must
     * match the stored values before any toggle runs, which onCreate ensures.
     */
    boolean showingTraffic = false;
    boolean showingRecent = false;
    boolean showingMedical = false;
    boolean showingRoaming = false;
    boolean showingMedia = false;
    boolean showingFeed = false;

    // MAP
    @BindView(R.id.map_settings_view_map) ToggleButton map_settings_view_map;
    @BindView(R.id.map_settings_view_sat) ToggleButton map_settings_view_sat;
    @BindView(R.id.map_settings_traffic) ToggleButton map_settings_traffic;
    @BindView(R.id.map_settings_recent) ToggleButton map_settings_recent;

    // INCIDENTS
    @BindView(R.id.medical_item_toggle) ToggleButton medical_item_toggle;
    @BindView(R.id.roaming_item_toggle) ToggleButton roaming_item_toggle;

    // MEDIA
    @BindView(R.id.feed_item_toggle) ToggleButton feed_item_toggle;
    @BindView(R.id.cpr_stream_item_toggle) ToggleButton cpr_stream_item_toggle;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_preferences);
        ButterKnife.bind(this);

        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_Preferences));

        // map sections
        setView(PulsepointApp.LocalSettings.isViewAsMap() ? MapSettingsBottomSheet.MAP_VIEW.MAP : MapSettingsBottomSheet.MAP_VIEW.SATELLITE);
        showingTraffic = PulsepointApp.LocalSettings.hasMapShowingTraffic();
        map_settings_traffic.setChecked(showingTraffic);
        showingRecent = PulsepointApp.LocalSettings.hasMapShowingRecentIncidents();
        map_settings_recent.setChecked(showingRecent);

        // incident sections
        showingMedical = PulsepointApp.LocalSettings.hasMedicalIncidentsShowing();
        medical_item_toggle.setChecked(showingMedical);
        showingRoaming = PulsepointApp.LocalSettings.hasRoamingAgencyShowing();
        roaming_item_toggle.setChecked(showingRoaming);

        // media section
        showingMedia = PulsepointApp.LocalSettings.hasMediaVolumeEnabled();
        cpr_stream_item_toggle.setChecked(showingMedia);
        // The feed state comes from AppSettingsManager, unlike the other settings, which come from
        // LocalSettings.
        showingFeed = AppSettingsManager.isMyFeedEnabled();
        feed_item_toggle.setChecked(showingFeed);
    }

    /**
     * Checks exactly one of the map and satellite toggles, and any other MAP_VIEW value leaves
     * both unchanged. It only updates the buttons, not the stored setting.
     */
    public void setView(MapSettingsBottomSheet.MAP_VIEW view){
        if(view == MapSettingsBottomSheet.MAP_VIEW.MAP){
            map_settings_view_map.setChecked(true);
            map_settings_view_sat.setChecked(false);
        }else if(view == MapSettingsBottomSheet.MAP_VIEW.SATELLITE){
            map_settings_view_sat.setChecked(true);
            map_settings_view_map.setChecked(false);
        }
    }


    // MEDIA
    public void toggleFeed(View v){
        // Turning the feed off goes through a warning dialog. The toggle is set back to checked
        // because the tap already unchecked it, so the button stays on unless disableFeedToggle
        // runs.
        if(showingFeed){
            // warn them they want to disable this
            PulsePointDialogs.showDisableFeedMessage(this);
            feed_item_toggle.setChecked(true);
        }else{
            showingFeed = true;
            AppSettingsManager.setMyFeedEnabled(true);
            // A tap on the ToggleButton itself already flips its checked state, so only a tap on
            // the label needs the toggle set here. The same check appears in each toggle method
            // below.
            if(v.getId() == R.id.feed_item_label) feed_item_toggle.setChecked(showingFeed);
        }
    }

    /**
     * Unlike the enable path, which stores true, disabling clears the feed through
     * AppSettingsManager.clearMyFeed.
     */
    public void disableFeedToggle(){
        showingFeed = false;
        AppSettingsManager.clearMyFeed();
        feed_item_toggle.setChecked(showingFeed);
    }

    // INCIDENTS
    public void toggleRoaming(View v){
        // The field is flipped first and the new value is stored, so a tap while showingRoaming is
        // false stores true, and the next tap stores false.
        showingRoaming = !showingRoaming;
        PulsepointApp.LocalSettings.setRoamingAgencyVisible(showingRoaming);
        if(v.getId() == R.id.roaming_item_label) roaming_item_toggle.setChecked(showingRoaming);
    }

    public void toggleMediaVolume(View v){
        showingMedia = !showingMedia;
        PulsepointApp.LocalSettings.setMediaVolumeEnabled(showingMedia);
        if(v.getId() == R.id.cpr_stream_item_label) cpr_stream_item_toggle.setChecked(showingMedia);

        // Runs after the new value is stored, on every flip in either direction.
        PulsepointApp.createCPRAlertMediaNotificationChannel();
    }

    public void toggleMedical(View v){
        showingMedical = !showingMedical;
        PulsepointApp.LocalSettings.setMedicalIncidentsVisible(showingMedical);
        if(v.getId() == R.id.medical_item_label) medical_item_toggle.setChecked(showingMedical);
    }

    // MAP
    public void toggleRecent(View v){
        showingRecent = !showingRecent;
        PulsepointApp.LocalSettings.setMapRecentIncidents(showingRecent);
        if(v.getId() == R.id.recents_item_label)  map_settings_recent.setChecked(showingRecent);
    }

    public void toggleTraffic(View v){
        showingTraffic = !showingTraffic;
        PulsepointApp.LocalSettings.setMapTraffic(showingTraffic);
        if(v.getId() == R.id.traffic_item_label) map_settings_traffic.setChecked(showingTraffic);
    }

    public void showMap(){
        setView(MapSettingsBottomSheet.MAP_VIEW.MAP);
        // The stored setting is written only when it differs, so tapping the already selected map
        // view writes nothing.
        if(!PulsepointApp.LocalSettings.isViewAsMap()) PulsepointApp.LocalSettings.setMapView(true); // toggle setting if needed.
    }

    public void showSat(){
        setView(MapSettingsBottomSheet.MAP_VIEW.SATELLITE);
        // Mirrors showMap: the setting is written as false only if it currently says map.
        if(PulsepointApp.LocalSettings.isViewAsMap()) PulsepointApp.LocalSettings.setMapView(false); // toggle setting if needed.
    }

}
