/*
 * Builds a settings screen with three parts: the list of followed agencies with on/off toggles, an
 * entry for adding an agency, and one row per notification type. Each time the screen resumes, it
 * fetches the agency list asynchronously and rebuilds all its content. The static
 * isFollowingAgency flag is set while the content is being built, and the row builders read it to
 * grey out and disable every notification row except CPR when no agency is followed. Tapping a
 * notification row flips the stored preference, redraws its icon and uploads the settings. For the
 * CPR row, it also starts or stops the location update service.
 */
package mobi.zallenex.activities.notifications;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.managers.ViewManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.Notifications;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.agencies.AgencyInfoActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.debug.DebugModeActivity;
import mobi.zallenex.utils.Util;

public class SettingActivity extends BaseActivity {
	/**
	 * The "add agency" row appears only while fewer than this many agencies are followed: with 24
	 * it appears, and with 25 or more it is hidden.
	 */
	public static final int MAX_AGENCY_COUNT = 25;
	/**
	 * Static, so it is shared by every instance of this screen. It is set inside populateContent
	 * before any notification row is created, because createSettingCheckboxItem and
	 * createSettingItem read it.
	 */
	public static boolean isFollowingAgency; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notifications_setting);
		initHeader();
	}
	
	/**
	 * Sets the header title to the upper-cased settings string and hooks the header toggle button
	 * up to the slider menu.
	 */
	private void initHeader() {	
		TextView title = (TextView) findViewById(R.id.header_title);
		title.setText(this.getString(R.string.PulsePoint_Settings).toUpperCase());
		
		ToggleButton button = (ToggleButton) findViewById(R.id.common_header_menu);
		ViewManager.get().attachSliderMenuToButton(this, button);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		// Content is built only inside this callback, and the list passed in may be null, which
		// populateContent handles.
		PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {
			@Override
			public void onMyAgenciesReady(List<Agency> agencies) {
				populateContent(agencies);	
			}
		});
	}
	
	private void populateContent(List<Agency> agencies) {
		LinearLayout contentPanel = (LinearLayout)findViewById(R.id.settings_content);
		// Clears the panel first because onResume rebuilds it on every return to the screen;
		// without this, all rows would be added again below the old ones.
		contentPanel.removeAllViews();
		
		// agency list
		View viewItem = getLayoutInflater().inflate(R.layout.incident_list_label, null);
		((TextView)viewItem.findViewById(R.id.list_label)).setText(getString(R.string.Respond_AgencyProfile_Following));		
		contentPanel.addView(viewItem);		
		
		// Maps agency id to Agency so that each toggle listener can resolve its agency from the id
		// stored as the view's tag. If two agencies share an id, the later one replaces the
		// earlier one in the map.
		final Map<String, Agency> agencyMap = new HashMap<String, Agency>();
		if (agencies != null) {
			for(Agency a : agencies) {
				agencyMap.put(a.getId(), a);
				viewItem = getLayoutInflater().inflate(R.layout.setting_agency_list_item, null);
				TextView agencyLabel = (TextView)viewItem.findViewById(R.id.setting_agency_label);
				agencyLabel.setText(a.getShortName());
				// The id tag is what agencyItemClickListener reads to open the agency's info
				// screen.
				agencyLabel.setTag(a.getId());
				agencyLabel.setOnClickListener(agencyItemClickListener);
				
				final ToggleButton agencyCheckbox = (ToggleButton)viewItem.findViewById(R.id.setting_agency_toggle); 
				agencyCheckbox.setTag(a.getId());
				// Turning the toggle on calls addAgency, and turning it off calls removeAgency,
				// for the agency found through the map.
				agencyCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Looks the agency up through the toggle's own tag; the inner variable a
						// hides the loop variable of the same name.
						Agency a = agencyMap.get(agencyCheckbox.getTag());
						if (a != null) {
							if (isChecked) PulsepointApp.addAgency(a);
							else PulsepointApp.removeAgency(a);
						}
					}
				});
				contentPanel.addView(viewItem);
			}
		}
		// add agency
		if (Util.isNullOrEmpty(agencies) || agencies.size() < MAX_AGENCY_COUNT) {
			viewItem = getLayoutInflater().inflate(R.layout.setting_list_item, null);
			((ImageView)viewItem.findViewById(R.id.settings_item_icon)).setImageResource(R.drawable.settings_checkbox_plus);
			((TextView)viewItem.findViewById(R.id.settings_item_label)).setText(getString(R.string.Respond_Settings_AddNewAgency));
			viewItem.findViewById(R.id.settings_item_wrapper).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(SettingActivity.this, AgencySearchActivity.class));
					SettingActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			});
			contentPanel.addView(viewItem);		
		}
		
		// notification list
		isFollowingAgency = !Util.isNullOrEmpty(agencies);
		viewItem = getLayoutInflater().inflate(R.layout.incident_list_label, null);
		((TextView)viewItem.findViewById(R.id.list_label)).setText(getString(R.string.Respond_Settings_NotificationsAllAgencies));		
		contentPanel.addView(viewItem);
		// The CPR row calls createSettingItem directly, not createSettingCheckboxItem, so its icon
		// reflects the stored value even when no agency is followed. Its enabled icon is
		// settings_checkbox_cpr.
		viewItem = createSettingItem(
				Notifications.CPR,
				SettingManager.get().getSettings().isCPR() ? R.drawable.settings_checkbox_cpr : R.drawable.settings_checkbox,
				getString(R.string.Respond_Settings_CPR));
		contentPanel.addView(viewItem);
		
		viewItem = getLayoutInflater().inflate(R.layout.incident_list_label, null);
		((TextView)viewItem.findViewById(R.id.list_label)).setText(getString(R.string.Respond_Settings_NotificationsFollowedAgencies));		
		contentPanel.addView(viewItem);
		populateNotificationContent(contentPanel);
		// The version label goes last, below the notification rows, in the same content panel.
		populateAppVersion((ViewGroup)findViewById(R.id.settings_content));
	}
	
	private void populateAppVersion(final ViewGroup parentContainer) {
		try {
			// If the package cannot be found, the exception is only logged and no version label is
			// added; an empty version name is also skipped.
			String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;		
			if (!Util.isNullOrEmpty(appVersion)) {				
				TextView text = new TextView(this);
				// long press on the version label opens debug mode
				text.setOnLongClickListener(new View.OnLongClickListener() {									
					@Override
					public boolean onLongClick(View arg0) {
						startActivity(new Intent(SettingActivity.this, DebugModeActivity.class));
						// Returning false does not mark the long press as consumed.
						return false;
					}
				});
				text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				// Pads the label 5dp above and 7dp below, converted to pixels for the screen.
				text.setPadding(0, Util.dpToPx(this, 5), 0, Util.dpToPx(this, 7));
				text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_Debug_AppVersion, appVersion));
				parentContainer.addView(text);		
			}
		} catch (PackageManager.NameNotFoundException pwse) {
			Crashlytics.logException(pwse);
		}			
	}
	
	private void populateNotificationContent(final ViewGroup parentContainer) {
		// Settings are read once here, and each getter below supplies that row's initial checked
		// state.
		Settings settings = SettingManager.get().getSettings();
		
		View viewItem = createSettingCheckboxItem(
				Notifications.STRUCTURE_FIRE,
				settings.isStructureFire(),
				getString(R.string.Respond_IncidentType_StructureFire));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.WORKING_STRUCTURE_FIRE,
				settings.isWorkingStructureFire(),
				getString(R.string.Respond_IncidentType_ConfirmedStructureFire));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.VEGETATION_FIRE,
				settings.isVegetationFire(),
				getString(R.string.Respond_IncidentType_VegetationFire));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.WORKING_VEGETATION_FIRE,
				settings.isWorkingVegetationFire(),
				getString(R.string.Respond_IncidentType_ConfirmedVegetationFire));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.TRAFFIC_ACCIDENT,
				settings.isTrafficAccident(),
				getString(R.string.Respond_IncidentType_VehicleAccident));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.EXPANDED_TRAFFIC_ACCIDENT,
				settings.isExpandedTrafficAccident(),
				getString(R.string.Respond_IncidentType_ExpandedVehicleAccident));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.TECHNICAL_RESCUE,
				settings.isTechnicalRescue(),
				getString(R.string.Respond_IncidentType_TechnicalRescue));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.HAZARDOUS_MATERIALS,
				settings.isHazardousMaterial(),
				getString(R.string.Respond_IncidentType_HazardousMaterialResponse));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.WATER_RESCUE,
				settings.isWaterRescue(),
				getString(R.string.Respond_IncidentType_WaterRescue));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.NEWS,
				settings.isNews(),
				getString(R.string.Respond_IncidentType_News));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.CERT,
				settings.isCERT(),
				getString(R.string.Respond_IncidentType_CommunityEmergencyResponseTeams));
		parentContainer.addView(viewItem);

		viewItem = createSettingCheckboxItem(
				Notifications.DISASTER,
				settings.isDisaster(),
				getString(R.string.Respond_IncidentType_Disaster));
		parentContainer.addView(viewItem);
	}

	

	/**
	 * When no agency is followed, every row shows the unchecked icon whatever isSet holds.
	 * Otherwise the icon is the checked one exactly when isSet is true.
	 */
	private View createSettingCheckboxItem(Notifications notification, boolean isSet, String desc){
		return !SettingActivity.isFollowingAgency ? 
				createSettingItem(notification, R.drawable.settings_checkbox, desc) :
				createSettingItem(notification, isSet ? R.drawable.settings_checkbox_checked : R.drawable.settings_checkbox, desc);
	}
	
	
	private View createSettingItem(Notifications notification, int iconResource, String desc){
		View viewItem = getLayoutInflater().inflate(R.layout.setting_list_item, null);
		((ImageView)viewItem.findViewById(R.id.settings_item_icon)).setImageResource(iconResource);
		((TextView)viewItem.findViewById(R.id.settings_item_label)).setText(desc);
		
		// The verified-agencies panel is shown only on the CPR row and only when SettingManager
		// reports verified agencies; tapping it opens that list.
		if (notification == Notifications.CPR && SettingManager.get().hasVerifiedAgencies()) {
			View container = viewItem.findViewById(R.id.verifiedContainer);
			container.setVisibility(View.VISIBLE);
			container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SettingManager.get().showVerifiedAgencies(SettingActivity.this, findViewById(R.id.settings_root));
				}
			});
		}
		
		View wrapper = viewItem.findViewById(R.id.settings_item_wrapper);
		wrapper.setOnClickListener(notificationItemClickListener);
		// The enum tag is what notificationItemClickListener switches on to pick the preference
		// key.
		wrapper.setTag(notification);
		
		// Runs after the listener is attached and then removes it, so a greyed row is not
		// clickable. The CPR row is exempt and always stays clickable.
		if (!SettingActivity.isFollowingAgency && notification != Notifications.CPR) {
			((TextView)viewItem.findViewById(R.id.settings_item_label)).setTextColor(getResources().getColor(R.color.grey));
			wrapper.setOnClickListener(null);
		}				
		return viewItem;
	}
	
	private View.OnClickListener notificationItemClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Settings settings = SettingManager.get().getSettings();
			SharedPreferences pref = PulsepointApp.LocalSettings.get();
			
			// A view without a tag gives null here and falls into the else branch, where key stays
			// null and nothing is written.
			Notifications notification = (Notifications)v.getTag();
			if (notification == Notifications.CPR) {
				// The new value is the opposite of what Settings currently reports. It is stored
				// under the enum's string form, and commit writes it synchronously before
				// uploadSettings is called.
				boolean isSet = !settings.isCPR();  
				pref.edit().putBoolean(Notifications.CPR.toString(), isSet).commit();
				SettingManager.get().uploadSettings();
								
				((ImageView)v.findViewById(R.id.settings_item_icon)).setImageResource(isSet ? R.drawable.settings_checkbox_cpr : R.drawable.settings_checkbox);
				// The same intent starts the location update service when CPR is turned on and
				// stops it when CPR is turned off.
				Intent intent = new Intent(SettingActivity.this, LocationUpdateService.class);			
				if (isSet) {					
					startService(intent);
				} else {	
					stopService(intent);		
				}
				// The CPR warning is shown only when CPR is turned on, not when it is turned off.
				if (isSet) {
					SettingManager.get().showCPRNotificationWarning(SettingActivity.this, findViewById(R.id.settings_root));
				}
			} else {
				// Both stay null when the tag is null or the default case matches, and the check
				// below then skips the write.
				String key = null;
				Boolean isSet = null;
				if (notification != null) { 
					switch(notification) {
					case STRUCTURE_FIRE:
						key = Notifications.STRUCTURE_FIRE.toString();
						isSet = !settings.isStructureFire();
						break;
					case WORKING_STRUCTURE_FIRE:
						key = Notifications.WORKING_STRUCTURE_FIRE.toString();
						isSet = !settings.isWorkingStructureFire();
						break;
					case VEGETATION_FIRE:
						key = Notifications.VEGETATION_FIRE.toString();
						isSet = !settings.isVegetationFire();
						break;
					case WORKING_VEGETATION_FIRE:
						key = Notifications.WORKING_VEGETATION_FIRE.toString();
						isSet = !settings.isWorkingVegetationFire();
						break;
					case TRAFFIC_ACCIDENT:
						key = Notifications.TRAFFIC_ACCIDENT.toString();
						isSet = !settings.isTrafficAccident();
						break;
					case EXPANDED_TRAFFIC_ACCIDENT:
						key = Notifications.EXPANDED_TRAFFIC_ACCIDENT.toString();
						isSet = !settings.isExpandedTrafficAccident();
						break;
					case TECHNICAL_RESCUE:
						key = Notifications.TECHNICAL_RESCUE.toString();
						isSet = !settings.isTechnicalRescue();
						break;
					case HAZARDOUS_MATERIALS:
						key = Notifications.HAZARDOUS_MATERIALS.toString();
						isSet = !settings.isHazardousMaterial();
						break;
					case WATER_RESCUE:
						key = Notifications.WATER_RESCUE.toString();
						isSet = !settings.isWaterRescue();
						break;
					case NEWS:
						key = Notifications.NEWS.toString();
						isSet = !settings.isNews();
						break;
					case CERT:
						key = Notifications.CERT.toString();
						isSet = !settings.isCERT();
						break;
					case DISASTER:
						key = Notifications.DISASTER.toString();
						isSet = !settings.isDisaster();
						break;
					default:
						break;	
					}
				}
				// For example, tapping an unchecked NEWS row sets key to the NEWS string and isSet
				// to true. The row then gets the checked icon, the preference is committed as
				// true, and the settings are uploaded.
				if (key != null && isSet != null) {
					((ImageView)v.findViewById(R.id.settings_item_icon)).setImageResource(isSet ? R.drawable.settings_checkbox_checked : R.drawable.settings_checkbox);
					pref.edit().putBoolean(key, isSet).commit();
					SettingManager.get().uploadSettings();
				}
			}
		}
		
	};
	
	private View.OnClickListener agencyItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the agency id stored as the tag in populateContent. A view with no tag is
			// ignored.
			String agencyId = (String)v.getTag();
			if (agencyId != null) {
				Intent intent = new Intent(SettingActivity.this, AgencyInfoActivity.class);
				// The destination screen receives the agency id under the "id" extra.
				intent.putExtra("id", agencyId);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
			}
		}		
	};
	
}
