/*
 * Builds a settings screen where the user turns notifications on or off for CPR alerts, for each
 * followed agency and for each incident type, and writes every change through the static
 * ServerSettingsManager. Each time the screen resumes, it fetches settings from the server and
 * stores them when exactly one record comes back. It then rebuilds three panels from the followed
 * agency list, and on failure it rebuilds from the values the manager already holds. The static
 * isFollowingAgency flag is set during each rebuild and greys out every incident-type row when no
 * agency is followed. Each row carries its Notifications value or agency id as a view tag, which
 * the shared click listeners read to decide which setting to flip.
 */
package mobi.zallenex.ui.views.notifications;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Notifications;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;
import mobi.zallenex.utils.AppStatusUtil;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The header, the menu hook onMenuItemPressed and showVerifiedAgencies come from BaseActivity or
 * its ancestors. This class also runs the bottom navigation tabs and starts or stops the location
 * service that backs CPR alerts.
 */
public class NotificationsActivity extends BaseActivity {

    public static final int MAX_AGENCY_COUNT = 25;
    /**
     * Written by populateContent before any incident-type row is built, because createSettingItem
     * and toggleEnabledOnSubSettings read it. It is static, so it keeps its value across instances
     * of this screen until the next rebuild.
     */
    public static boolean isFollowingAgency = false;

    @BindView(R.id.notification_content_panel) LinearLayout notificationContentPanel;
    @BindView(R.id.settings_content_panel) LinearLayout settingsContentPanel;
    @BindView(R.id.agency_content_panel) LinearLayout agencyContentPanel;

    /**
     * Attached to both the row wrapper and the row toggle, each tagged with the agency id. It
     * flips whether that followed agency is on the notify list, then shows the new state on the
     * toggle. View.findViewById returns the view itself when its own id matches, so the lookup
     * finds the toggle whether the wrapper or the toggle was tapped.
     */
    private final View.OnClickListener agencyItemClickListener = (view) -> {
        Boolean isEnabled;
        String agencyId = (String) view.getTag();
        // A view without a tag changes nothing.
        if (agencyId != null) {
            if (ServerSettingsManager.followedAgencyHasNotificationsEnabled(agencyId)) {
                isEnabled = false;
                ServerSettingsManager.removeFollowedAgencyFromNotifyList(agencyId);
            } else {
                isEnabled = true;
                ServerSettingsManager.addFollowedAgencyToNotifyList(agencyId);
            }

            // reset toggle for this item
            ToggleButton toggle = (ToggleButton) view.findViewById(R.id.settings_item_toggle);
            // A tapped ToggleButton has already flipped itself before its click listener runs.
            // Setting it explicitly keeps it equal to the stored value on both tap paths.
            toggle.setChecked(isEnabled);
        }
    };

    /**
     * Shared by the wrapper and toggle of every incident-type row; the Notifications tag picks
     * which stored flag to invert. A tag with no matching case leaves isEnabled at false, so only
     * the row's toggle is unchecked.
     */
    private final View.OnClickListener notificationItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Boolean isEnabled = false;
            Notifications notificationType = (Notifications) view.getTag();
            if (notificationType != null) {
                // Each case reads the stored value, negates it and stores the result. For example,
                // a stored true for STRUCTURE_FIRE becomes false and the toggle ends up unchecked.
                switch (notificationType) {
                    case STRUCTURE_FIRE:
                        isEnabled = !ServerSettingsManager.isStructureFire();
                        ServerSettingsManager.setStructureFire(isEnabled);
                        break;
                    case WORKING_STRUCTURE_FIRE:
                        isEnabled = !ServerSettingsManager.isWorkingStructureFire();
                        ServerSettingsManager.setWorkingStructureFire(isEnabled);
                        break;
                    case VEGETATION_FIRE:
                        isEnabled = !ServerSettingsManager.isVegetationFire();
                        ServerSettingsManager.setVegetationFire(isEnabled);
                        break;
                    case WORKING_VEGETATION_FIRE:
                        isEnabled = !ServerSettingsManager.isWorkingVegetationFire();
                        ServerSettingsManager.setWorkingVegetationFire(isEnabled);
                        break;
                    case TRAFFIC_ACCIDENT:
                        isEnabled = !ServerSettingsManager.isTrafficAccident();
                        ServerSettingsManager.setTrafficAccident(isEnabled);
                        break;
                    case EXPANDED_TRAFFIC_ACCIDENT:
                        isEnabled = !ServerSettingsManager.isExpandedTrafficAccident();
                        ServerSettingsManager.setExpandedTrafficAccident(isEnabled);
                        break;
                    case HAZARDOUS_MATERIALS:
                        isEnabled = !ServerSettingsManager.isHazardousMaterial();
                        ServerSettingsManager.setHazardousMaterial(isEnabled);
                        break;
                    case NEWS:
                        isEnabled = !ServerSettingsManager.isNews();
                        ServerSettingsManager.setNews(isEnabled);
                        break;
                    case CERT:
                        isEnabled = !ServerSettingsManager.isCERT();
                        ServerSettingsManager.setCERT(isEnabled);
                        break;
                    case DISASTER:
                        isEnabled = !ServerSettingsManager.isDisaster();
                        ServerSettingsManager.setDisaster(isEnabled);
                        break;
                    case AIRCRAFT_EMERGENCY:
                        isEnabled = !ServerSettingsManager.isAircraftEmergency();
                        ServerSettingsManager.setAircraftEmergency(isEnabled);
                        break;
                    case FLOODING:
                        isEnabled = !ServerSettingsManager.isFlooding();
                        ServerSettingsManager.setFlooding(isEnabled);
                        break;
                    case UTILITY_EMERGENCY:
                        isEnabled = !ServerSettingsManager.isUtilityEmergency();
                        ServerSettingsManager.setUtilityEmergency(isEnabled);
                        break;
                    case NATURAL_DISASTER:
                        isEnabled = !ServerSettingsManager.isNaturalDisaster();
                        ServerSettingsManager.setNaturalDisaster(isEnabled);
                        break;
                    case RESCUE:
                        isEnabled = !ServerSettingsManager.isRescue();
                        ServerSettingsManager.setRescue(isEnabled);

                        // rescue type settings are tied to parent, reset and disable those
                        ToggleButton toggle = (ToggleButton) notificationContentPanel.findViewWithTag(Notifications.WATER_RESCUE).findViewById(R.id.settings_item_toggle);
                        toggle.setChecked(isEnabled);
                        toggle = (ToggleButton) notificationContentPanel.findViewWithTag(Notifications.TECHNICAL_RESCUE).findViewById(R.id.settings_item_toggle);
                        toggle.setChecked(isEnabled);

                        // Runs after the sub toggles are set. With rescue now on, both sub rows
                        // become disabled and grey; with rescue off and an agency followed, they
                        // become clickable again.
                        toggleEnabledOnSubSettings(isEnabled);
                        break;
                    case WATER_RESCUE:
                        isEnabled = !ServerSettingsManager.isWaterRescue();
                        ServerSettingsManager.setWaterRescue(isEnabled);
                        break;
                    case TECHNICAL_RESCUE:
                        isEnabled = !ServerSettingsManager.isTechnicalRescue();
                        ServerSettingsManager.setTechnicalRescue(isEnabled);
                        break;
                    case MULTI_CASUALTY:
                        isEnabled = !ServerSettingsManager.isMultiCasualty();
                        ServerSettingsManager.setMultiCasualty(isEnabled);
                        break;
                    case AUTO_AID:
                        isEnabled = !ServerSettingsManager.isAutoAid();
                        ServerSettingsManager.setAutoAid(isEnabled);
                        break;

                }
                // reset toggle for this item
                ToggleButton toggle = (ToggleButton) view.findViewById(R.id.settings_item_toggle);
                // Without this, a tap on the wrapper would leave the toggle showing the old state
                // while the stored value had changed.
                toggle.setChecked(isEnabled);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated layout uses its attributes.
        setTheme(R.style.BottomNavTheme);
        setContentView(R.layout.activity_setting);
        // Fills the @BindView panels from the content view, so it has to come after
        // setContentView.
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);

        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_Menu_Notifications), R.menu.notification_menu, true);

		// The warning appears only when CPR alerts are enabled and the device status check reports
		// that data is restricted.
		if (ServerSettingsManager.isCPREnabled() && AppStatusUtil.DeviceStatusCheck.checkDataRestricted(this)) {
            PulsePointDialogs.showNoBackgroundDataWarning(this);
        }

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setSelectedItemId(R.id.nav_notifications);

        // Whatever insets arrive, the navigation bar height is reset to the fixed footer
        // dimension. The insets are passed on unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(bottomNav, (v, insets) -> {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.PulsePoint_NavFooter_Height);
            v.setLayoutParams(params);
            return insets;
        });

        // The same check decides in populateContent whether the professional responder section is
        // shown.
        if (!ServerSettingsManager.hasProfessionalVRType()) {
            bottomNav.getMenu().removeItem(R.id.nav_vr);
        }

        // Each tab opens its screen with no transition animation. nav_notifications has no case,
        // so tapping the current tab does nothing.
        bottomNav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_incidents:
                    startActivity(new Intent(this, HomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_agencies:
                    startActivity(new Intent(this, AgencySearchActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_more:
                    startActivity(new Intent(this, MoreActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_vr:
                    startActivity(new Intent(this, VRHomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
            }
            // Returning false keeps the tapped item from being shown as selected, so the
            // notifications tab stays highlighted.
            return false;
        });
    }

    @Override
    protected boolean onMenuItemPressed(int id) {
        // Handles the two troubleshooting entries of notification_menu and returns true for them;
        // any other id returns false.
        if (id == R.id.troubleshoot_notifications) {
            startActivity(new Intent(this, TroubleshootNotificationsActivity.class));
            return true;
        } else if (id == R.id.troubleshoot_cprAlerts) {
            startActivity(new Intent(this, TroubleshootCPRAlertActivity.class));
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // get the settings from the server and populate the interface
        // when those have been loaded and processed
        RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
            @Override
            public void success(List<Settings> settingsList, Response response) {
                // A null list, an empty list or several records leave the manager's current
                // settings in place; the screen is rebuilt either way.
                if (settingsList != null && settingsList.size() == 1) {
                    // this must be done before we populate the screen
                    ServerSettingsManager.initSettings(settingsList.get(0));
                }
                loadSettingsForAgencies();
            }

            @Override
            public void failure(RetrofitError error) {
                // The panels are still rebuilt, showing the values the manager already holds.
                loadSettingsForAgencies();
            }
        });
    }

    /**
     * See if the user has any agencies selected so we can
     * populate the interface appropriately
     */
    private void loadSettingsForAgencies() {
        // list all my agencies
        PulsepointApp.getMyAgencies((List<Agency> agencies) -> populateContent(agencies));
    }

    /**
     * Populate the content area
     */
    private void populateContent(List<Agency> agencies) {
        // This runs on every resume, so the panels are cleared first; otherwise rows would be
        // added again each time. agencyContentPanel is cleared inside
        // populateFollowedAgenciesNotificationContent.
        settingsContentPanel.removeAllViews();
        notificationContentPanel.removeAllViews();
        // This must be set before any incident-type row is built. A null or empty agency list
        // makes every incident-type row disabled and unchecked.
        isFollowingAgency = !Util.isNullOrEmpty(agencies);

        // all agencies header
        View header = getLayoutInflater().inflate(R.layout.list_item_incident_header, null);
        TextView headerLabel = (TextView) header.findViewById(R.id.list_label);
        headerLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Settings_NotificationsAllAgencies));
        settingsContentPanel.addView(header);

        // CPR option
        settingsContentPanel.addView(createCPRItem());

        // attach followed agency notification settings to the agency content panel
        populateFollowedAgenciesNotificationContent(false);

        // followed agencies header
        header = getLayoutInflater().inflate(R.layout.list_item_incident_header, null);
        headerLabel = (TextView) header.findViewById(R.id.list_label);
        headerLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Settings_NotificationsFollowedAgencies));
        notificationContentPanel.addView(header);
        // The incident-type rows must go into notificationContentPanel, because
        // toggleEnabledOnSubSettings and the rescue case search that panel for the sub rows.
        populateNotificationTypeContent(notificationContentPanel);

        // agency alerts header
        header = getLayoutInflater().inflate(R.layout.list_item_incident_header, null);
        headerLabel = (TextView) header.findViewById(R.id.list_label);
        headerLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Settings_AgencyAlerts));
        notificationContentPanel.addView(header);
        populateNewsNotificationContent(notificationContentPanel);
        // verified responders
        if (ServerSettingsManager.hasProfessionalVRType()) {
            header = getLayoutInflater().inflate(R.layout.list_item_incident_header, null);
            headerLabel = (TextView) header.findViewById(R.id.list_label);
            headerLabel.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_ProfessionalResponderNotifications));
            notificationContentPanel.addView(header);
            populateVerifiedResponderNotificationContent(notificationContentPanel);
        }
    }

    /**
     * Attache the followed agency notification setting list
     */
    private void populateFollowedAgenciesNotificationContent(boolean showAll) {
        // Clearing here lets the "more" tap, which calls this again with showAll true, replace the
        // short list instead of adding to it.
        agencyContentPanel.removeAllViews();
        // followed agencies header
        View header = getLayoutInflater().inflate(R.layout.list_item_incident_header, null);
        TextView headerLabel = (TextView) header.findViewById(R.id.list_label);
        headerLabel.setText(PulsepointApp.getTranslatedString(R.string.Respond_Settings_FollowedAgencies));
        agencyContentPanel.addView(header);

        // add each agency settings, only the first three unless all are requested
        PulsepointApp.getMyAgencies((List<Agency> agencies) -> {
            // A null list leaves only the header. For example, with five agencies and showAll
            // false, rows 0, 1 and 2 are added, then at i = 3 the more row is added and the loop
            // stops. Exactly three agencies add no more row.
            if (agencies != null) {
                for (int i = 0; i < agencies.size(); i++) {
                    if (!showAll && i >= 3) {
                        agencyContentPanel.addView(createAgencyMoreItem());
                        break;
                    }
                    agencyContentPanel.addView(createAgencySettingItem(agencies.get(i)));
                }
            }
        });
    }

    /**
     * Attache the notification type setting list to the provided
     * view group
     */
    private void populateNotificationTypeContent(ViewGroup viewGroup) {
        // The call order sets the order on screen. The technical and water rescue rows use the
        // sub-row layout and sit directly under the rescue row.
        viewGroup.addView(createSettingItem(Notifications.STRUCTURE_FIRE, ServerSettingsManager.isStructureFire(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_StructureFire)));
        viewGroup.addView(createSettingItem(Notifications.WORKING_STRUCTURE_FIRE, ServerSettingsManager.isWorkingStructureFire(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_ConfirmedStructureFire)));
        viewGroup.addView(createSettingItem(Notifications.VEGETATION_FIRE, ServerSettingsManager.isVegetationFire(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_VegetationFire)));
        viewGroup.addView(createSettingItem(Notifications.WORKING_VEGETATION_FIRE, ServerSettingsManager.isWorkingVegetationFire(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_ConfirmedVegetationFire)));
        viewGroup.addView(createSettingItem(Notifications.TRAFFIC_ACCIDENT, ServerSettingsManager.isTrafficAccident(),
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_TrafficCollisionAndFire)));
        viewGroup.addView(createSettingItem(Notifications.EXPANDED_TRAFFIC_ACCIDENT, ServerSettingsManager.isExpandedTrafficAccident(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_ExpandedTrafficCollision)));
        viewGroup.addView(createSettingItem(Notifications.AIRCRAFT_EMERGENCY, ServerSettingsManager.isAircraftEmergency(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_AircraftEmergency)));
        viewGroup.addView(createSettingItem(Notifications.HAZARDOUS_MATERIALS, ServerSettingsManager.isHazardousMaterial(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_HazardousMaterialResponse)));
        viewGroup.addView(createSettingItem(Notifications.RESCUE, ServerSettingsManager.isRescue(),
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_Rescue)));
        viewGroup.addView(createSettingSubItem(Notifications.TECHNICAL_RESCUE, ServerSettingsManager.isTechnicalRescue(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_TechnicalRescue)));
        viewGroup.addView(createSettingSubItem(Notifications.WATER_RESCUE, ServerSettingsManager.isWaterRescue(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_WaterRescue)));
        viewGroup.addView(createSettingItem(Notifications.UTILITY_EMERGENCY, ServerSettingsManager.isUtilityEmergency(),
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_UtilityEmergency)));
        viewGroup.addView(createSettingItem(Notifications.NATURAL_DISASTER, ServerSettingsManager.isNaturalDisaster(),
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_NaturalDisaster)));
        viewGroup.addView(createSettingItem(Notifications.FLOODING, ServerSettingsManager.isFlooding(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_Flooding)));

        // Runs only after every row exists, since it finds the sub rows by tag. It applies the
        // starting enabled state of the sub rows from the stored rescue value.
        toggleEnabledOnSubSettings(ServerSettingsManager.isRescue());
    }

    /**
     * Attach the news & pp notification type setting list to the provided
     * view group
     */
    private void populateNewsNotificationContent(ViewGroup viewGroup) {
        viewGroup.addView(createSettingItem(Notifications.NEWS, ServerSettingsManager.isNews(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_News)));
        viewGroup.addView(createSettingItem(Notifications.CERT, ServerSettingsManager.isCERT(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_CommunityEmergencyResponseTeams)));
        viewGroup.addView(createSettingItem(Notifications.DISASTER, ServerSettingsManager.isDisaster(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_Disaster)));
    }

    /**
     * Attach the verified responder setting list to the provided
     * view group
     */
    private void populateVerifiedResponderNotificationContent(ViewGroup viewGroup) {
        viewGroup.addView(createSettingItem(Notifications.MULTI_CASUALTY, ServerSettingsManager.isMultiCasualty(),
                PulsepointApp.getTranslatedString(R.string.Respond_IncidentType_InApp_MultiCasualty)));
        viewGroup.addView(createSettingItem(Notifications.AUTO_AID, ServerSettingsManager.isAutoAid(),
                PulsepointApp.getTranslatedString(R.string.Respond_Settings_AutoAndMutualAid)));
    }

    // create a notification sub setting item
    private View createSettingSubItem(Notifications type, boolean selected, String label) {
        // Differs from createSettingItem only in the layout it inflates.
        return createSettingItem(type, selected, label, R.layout.list_item_setting_subitem);
    }


    // create a notification setting item
    private View createSettingItem(Notifications type, boolean selected, String label) {
        return createSettingItem(type, selected, label, R.layout.list_item_setting_notification);
    }

    /**
     * Change the property of the sub setting items
     */
    private void toggleEnabledOnSubSettings(boolean isEnabled) {
        // The sub toggles are usable only when rescue is off and an agency is followed. For
        // example, rescue true gives setEnabled(false), and rescue false with no followed agency
        // also gives false. Both sub rows must be present in notificationContentPanel.
        notificationContentPanel.findViewWithTag(Notifications.TECHNICAL_RESCUE).findViewById(R.id.settings_item_toggle).setEnabled(!isEnabled && isFollowingAgency);
        notificationContentPanel.findViewWithTag(Notifications.WATER_RESCUE).findViewById(R.id.settings_item_toggle).setEnabled(!isEnabled && isFollowingAgency);
        // In this branch the wrapper listener is removed so tapping the row does nothing, and the
        // labels turn grey. The else branch restores the shared listener and the white labels.
        if (isEnabled || !isFollowingAgency) {
            notificationContentPanel.findViewWithTag(Notifications.TECHNICAL_RESCUE).setOnClickListener(null);
            notificationContentPanel.findViewWithTag(Notifications.WATER_RESCUE).setOnClickListener(null);
            TextView label = (TextView) notificationContentPanel.findViewWithTag(Notifications.TECHNICAL_RESCUE).findViewById(R.id.settings_item_label);
            label.setTextColor(getResources().getColor(R.color.PulsePoint_Grey_600));
            label = (TextView) notificationContentPanel.findViewWithTag(Notifications.WATER_RESCUE).findViewById(R.id.settings_item_label);
            label.setTextColor(getResources().getColor(R.color.PulsePoint_Grey_600));
        } else {
            notificationContentPanel.findViewWithTag(Notifications.TECHNICAL_RESCUE).setOnClickListener(notificationItemClickListener);
            notificationContentPanel.findViewWithTag(Notifications.WATER_RESCUE).setOnClickListener(notificationItemClickListener);
            TextView label = (TextView) notificationContentPanel.findViewWithTag(Notifications.TECHNICAL_RESCUE).findViewById(R.id.settings_item_label);
            label.setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
            label = (TextView) notificationContentPanel.findViewWithTag(Notifications.WATER_RESCUE).findViewById(R.id.settings_item_label);
            label.setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
        }
    }

    // create the CPR item for the list
    private View createCPRItem() {
        // The CPR row does not depend on isFollowingAgency, so it stays usable when no agency is
        // followed.
        View v = getLayoutInflater().inflate(R.layout.list_item_setting_cpr, null);
        TextView label = (TextView) v.findViewById(R.id.settings_item_label);
        label.setText(PulsepointApp.getTranslatedString(R.string.Respond_Settings_CPR));

        // attach click listener
        View.OnClickListener clickHandler = (View view) -> {
            setCPRNotification(!ServerSettingsManager.isCPREnabled(), view);
        };

        View outerWrapper = v.findViewById(R.id.settings_item_wrapper);
        outerWrapper.setOnClickListener(clickHandler);
        outerWrapper.setTag(Notifications.CPR);

        // The verified icon and its tap target appear only when verified agencies exist; otherwise
        // the container keeps the visibility the layout gives it.
        if (ServerSettingsManager.hasVerifiedAgencies()) {
            // show icon
            View vraContainer = v.findViewById(R.id.verifiedContainer);
            vraContainer.setVisibility(View.VISIBLE);
            ImageView vraIcon = (ImageView) v.findViewById(R.id.verified_icon);
            vraIcon.setColorFilter(getResources().getColor(R.color.PulsePoint_Blue_200), PorterDuff.Mode.SRC_ATOP);

            vraContainer.setOnClickListener((View view) -> {
                showVerifiedAgencies();
            });
        }

        ToggleButton cprToggle = (ToggleButton) v.findViewById(R.id.settings_item_toggle);
        cprToggle.setTag(Notifications.CPR);
        cprToggle.setOnClickListener(clickHandler);
        // The toggle starts from the stored CPR flag, which onResume may just have refreshed from
        // the server.
        cprToggle.setChecked(ServerSettingsManager.isCPREnabled());

        return v;
    }

    /**
     * Creates agency setting item
     */
    private View createAgencySettingItem(Agency agency) {
        // The wrapper and the toggle both carry the agency id as their tag, which
        // agencyItemClickListener reads. The toggle starts from whether that agency is on the
        // notify list.
        View v = getLayoutInflater().inflate(R.layout.list_item_setting_agency_notification, null);
        TextView label = (TextView) v.findViewById(R.id.settings_item_label);
        label.setText(agency.getAgencyName());

        // handle item click
        View outerWrapper = v.findViewById(R.id.settings_item_wrapper);
        outerWrapper.setOnClickListener(agencyItemClickListener);
        outerWrapper.setTag(agency.getAgencyId());

        ToggleButton toggle = (ToggleButton) v.findViewById(R.id.settings_item_toggle);
        toggle.setTag(agency.getAgencyId());
        toggle.setOnClickListener(agencyItemClickListener);
        toggle.setChecked(ServerSettingsManager.followedAgencyHasNotificationsEnabled(agency.getAgencyId()));

        return v;
    }

    /**
     * Only the label responds to taps. Tapping it rebuilds the agency panel with every followed
     * agency.
     */
    private View createAgencyMoreItem() {
        View v = getLayoutInflater().inflate(R.layout.list_item_setting_agency_notification_more, null);
        View label = v.findViewById(R.id.settings_item_label);
        label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                populateFollowedAgenciesNotificationContent(true);
            }
        });
        return v;
    }

    /**
     * Create a ToggleButton item for the notification
     */
    private View createSettingItem(Notifications type, boolean selected, String text, int resourceId) {
        // resourceId picks the normal or the sub-row layout. Both layouts must hold views with the
        // settings_item_label, settings_item_wrapper and settings_item_toggle ids.
        View v = getLayoutInflater().inflate(resourceId, null);
        TextView label = (TextView) v.findViewById(R.id.settings_item_label);
        label.setText(text);

        // handle item click
        View outerWrapper = v.findViewById(R.id.settings_item_wrapper);
        outerWrapper.setOnClickListener(notificationItemClickListener);
        outerWrapper.setTag(type);

        // With no followed agency, the label turns grey and the wrapper listener is dropped, so
        // tapping the row does nothing.
        if (!isFollowingAgency) {
            TextView label2 = (TextView) v.findViewById(R.id.settings_item_label);
            label2.setTextColor(getResources().getColor(R.color.PulsePoint_Grey_600));
            outerWrapper.setOnClickListener(null);
        }

        // handle button click
        ToggleButton toggle = (ToggleButton) v.findViewById(R.id.settings_item_toggle);
        toggle.setTag(type);
        toggle.setOnClickListener(notificationItemClickListener);
        toggle.setChecked(selected);

        // The toggle is disabled and shown unchecked whatever the stored value is. The stored
        // value itself is not changed, so it shows again once an agency is followed and the screen
        // is rebuilt.
        if (!isFollowingAgency) {
            toggle.setEnabled(false);
            toggle.setChecked(false);
        }
        return v;
    }

    /**
     * Turn on/off CPR notifications
     */
    private void setCPRNotification(boolean isEnabled, View view) {
        // The flag is stored first; the toggle and the service then follow the new value.
        ServerSettingsManager.setCPR(isEnabled);

        // update the toggle button
        ToggleButton toggle = (ToggleButton) view.findViewById(R.id.settings_item_toggle);
        toggle.setChecked(isEnabled);

        // The location service runs only while CPR alerts are on: enabling starts it and disabling
        // stops it.
        final Intent intent = new Intent(this, LocationUpdateService.class);
        if (isEnabled) {
            startService(intent);
        } else {
            stopService(intent);
        }
        // The warning dialog appears only when alerts are being enabled and
        // checkLocationPermission returns true. It is anchored to the activity root view.
        if (isEnabled && PulsepointApp.checkLocationPermission(this, this.getSupportFragmentManager())) {
            PulsePointDialogs.showCPRNotificationWarning(this, this.findViewById(R.id.activity_root));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 505 gets this extra check; other codes are handled by the superclass
        // alone.
        if (requestCode == 505) {
            // Call requires API level 29
            if (Build.VERSION.SDK_INT > 28) {
                // ACCESS_BACKGROUND_LOCATION exists from API 29. If it is not granted while CPR
                // alerts are on, instructions to allow location all the time are shown.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ServerSettingsManager.isCPREnabled()) {
                    PulsePointDialogs.showInstructionalAllowAlwaysLocation(this, this.getSupportFragmentManager());
                }
            }
        }
    }
}
