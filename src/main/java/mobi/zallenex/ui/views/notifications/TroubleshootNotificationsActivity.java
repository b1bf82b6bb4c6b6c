/*
 * Runs a chain of notification diagnostics on one screen. initChecks fetches this device's server
 * settings, then checkSettings dispatches numbered steps: server settings (1), Google Play
 * Services (2), notification permission, channel importance and Do Not Disturb (3), push token
 * (5), and a server-sent test notification (6). Each step turns its row's spinner into a check or
 * a red cross, then either calls checkSettings with the next number or shows a dialog whose
 * resolve or ignore action decides how the chain continues. The steps share serverSettings, the
 * ignored flag, the DND value read in onCreate, and one Handler that delays each step.
 */
package mobi.zallenex.ui.views.notifications;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.TroubleshootGCMIntentService;
import mobi.zallenex.services.models.TestNotificationResponse;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.PulsePointActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.utils.AppStatusUtil;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.FabricEventsTracker;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TroubleshootNotificationsActivity extends BaseActivity {

	/**
	 * Request code handed to the Google Play Services error dialog in checkGooglePlayServices.
	 */
	private final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Alias of this, used from anonymous callbacks and lambdas to show dialogs and start
	 * activities.
	 */
	private final PulsePointActivity context = this;

	/**
	 * Anchor view for the informational dialog that showError shows when no resolution action is
	 * given.
	 */
	LinearLayout troubleshoot_container;

	/**
	 * Hidden by setupChecks and shown only after step 6 succeeds, if the settings include CERT,
	 * news or disaster.
	 */
	Button butTestNewsNotification;

	/**
	 * Hidden by setupChecks and shown only after step 6 succeeds while ignored is false.
	 */
	Button butTestIncidentNotification;

	TextView txtNotificationVolume;
	/**
	 * Notification stream volume as text, for example level 5 becomes "5"; set once in onCreate.
	 */
	String notificationVolume;

	TextView txtDND;

	/**
	 * Settings record for this device. Set only when initChecks receives exactly one record; steps
	 * 1, 5 and 6 read it.
	 */
	private Settings serverSettings;

	/**
	 * Carries every delayed step and token retry. onResume clears its queue before a full restart,
	 * so a step posted by an earlier run cannot fire into the new one.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set when the user ignores a step 1 error. Afterwards step 3 checks the "Agency_Messages"
	 * channel instead of "Incident_Notification", and step 6 requests a NEWS test instead of
	 * INCIDENT. setupChecks does not reset it.
	 */
	private boolean ignored = false;

	/**
	 * Raw "zen_mode" global setting, read once in onCreate. 0 means off, and any positive value
	 * counts as DND on. It stays 0 if the read throws.
	 */
	int dNdEnabled=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_troubleshoot);
		ButterKnife.bind(this);
		FabricEventsTracker.logTroubleshootNotificationEvent();
		initHeader(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot));
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if(audioManager!=null) {
			// Concatenating with "" turns the int volume into the string shown in the view.
			notificationVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) + "";
			txtNotificationVolume.setText(notificationVolume);
		}
		try {
			// Settings.Global.getInt without a default throws SettingNotFoundException when the
			// key is absent. The catch below then leaves dNdEnabled at 0 and txtDND unchanged.
			dNdEnabled = android.provider.Settings.Global.getInt(this.
							getContentResolver(),
					"zen_mode");
			if(dNdEnabled>0){
				txtDND.setText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Enabled));
			}else{
				txtDND.setText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Disabled));

			}
		} catch (Exception ignored) {

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Started on every resume, before any check runs.
		Intent intent = new Intent(this, TroubleshootGCMIntentService.class);
		startService(intent);

		// A visible step 3 spinner means the user left during step 3, for example through a
		// settings screen opened from a step 3 dialog. Only step 3 is re-run, so earlier results
		// and serverSettings are kept. Otherwise every row is reset and the chain restarts from
		// the server fetch.
		if (findViewById(R.id.troubleshoot_3_loading).getVisibility() == View.VISIBLE) {
			checkSettings(3);
		} else {
			handler.removeCallbacksAndMessages(null);
			setupChecks();
			initChecks();
		}
	}

	/**
	 * Fetches settings by device ID. With exactly one record it stores it and calls
	 * checkSettings(1), which runs checkServerSettings after 500 ms. Any other list size,
	 * including zero, gives a multiple-users error with no resolution. A null list or an HTTP 400
	 * gives a no-device error whose resolve uploads settings and fetches again. Any other failure
	 * shows only the no-network message, and the chain stops.
	 */
	public void initChecks() {
		RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
			@Override
			public void success(List<Settings> settingses, Response response) {
				if (settingses != null) {
					if (settingses.size() == 1) {
						serverSettings = settingses.get(0);
						checkSettings(1);
					} else {
						findViewById(R.id.troubleshoot_1_loading).setVisibility(View.GONE);
						((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
						findViewById(R.id.troubleshoot_1_image).setVisibility(View.VISIBLE);
						showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_MultipleUsers, DeviceID.getDeviceID().toString()), null);
					}
				} else {
					findViewById(R.id.troubleshoot_1_loading).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
					findViewById(R.id.troubleshoot_1_image).setVisibility(View.VISIBLE);
					// Resolve action: upload the local settings, then run the fetch again.
					showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoDevice), () -> {
						ServerSettingsManager.uploadSettings();
						initChecks();
					});
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// getResponse() is null when no HTTP response arrived, so that case goes to the
				// no-network branch.
				if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
					findViewById(R.id.troubleshoot_1_loading).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
					findViewById(R.id.troubleshoot_1_image).setVisibility(View.VISIBLE);
					showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoDevice), () -> {
						ServerSettingsManager.uploadSettings();
						initChecks();
					});
				} else {
					PulsePointDialogs.showNoNetworkMessage(context);
				}
			}
		});
	}

	/**
	 * Returns every row to its pending state. Row 1's spinner shows, and rows 2, 3, 5 and 6 keep
	 * layout space with INVISIBLE spinners. Each image is preset to the white check and hidden, so
	 * a later step only swaps in the red cross on failure. Row 1's text is white and the others
	 * blue.
	 */
	public void setupChecks() {
		findViewById(R.id.troubleshoot_1_loading).setVisibility(View.VISIBLE);
		findViewById(R.id.troubleshoot_1_image).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
		((TextView) findViewById(R.id.troubleshoot_1_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));

		findViewById(R.id.troubleshoot_2_loading).setVisibility(View.INVISIBLE);
		findViewById(R.id.troubleshoot_2_image).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.troubleshoot_2_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
		((TextView) findViewById(R.id.troubleshoot_2_text)).setTextColor(getResources().getColor(R.color.PulsePoint_Blue_300));

		findViewById(R.id.troubleshoot_3_loading).setVisibility(View.INVISIBLE);
		findViewById(R.id.troubleshoot_3_image).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.troubleshoot_3_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
		((TextView) findViewById(R.id.troubleshoot_3_text)).setTextColor(getResources().getColor(R.color.PulsePoint_Blue_300));

		findViewById(R.id.troubleshoot_5_loading).setVisibility(View.INVISIBLE);
		findViewById(R.id.troubleshoot_5_image).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.troubleshoot_5_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
		((TextView) findViewById(R.id.troubleshoot_5_text)).setTextColor(getResources().getColor(R.color.PulsePoint_Blue_300));

		findViewById(R.id.troubleshoot_6_loading).setVisibility(View.INVISIBLE);
		findViewById(R.id.troubleshoot_6_image).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.troubleshoot_6_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
		((TextView) findViewById(R.id.troubleshoot_6_text)).setTextColor(getResources().getColor(R.color.PulsePoint_Blue_300));

		butTestIncidentNotification.setVisibility(View.GONE);
		butTestNewsNotification.setVisibility(View.GONE);
	}

	/**
	 * With a null callback only an informational dialog appears and the chain stops there.
	 * Otherwise the resolution dialog receives both actions, and ignoreCallback may be null, as
	 * the two-argument overload passes.
	 */
	public void showError(String message, ResolutionCallback callback, IgnoreCallback ignoreCallback) {
		if (callback == null) {
			PulsePointDialogs.showTroubleshootDialog(this, troubleshoot_container, message);
		} else {
			PulsePointDialogs.showTroubleshootResolution(this, message, callback, ignoreCallback);
		}
	}

	public void showError(String message, ResolutionCallback callback) {
		showError(message, callback, null);
	}

	/**
	 * Steps 2, 3 and 5 show their spinner and run 500 ms later. Step 6 runs at once because its
	 * work is an asynchronous request. Step 4 does nothing. Any other value, such as 1, runs
	 * checkServerSettings after 500 ms without touching a spinner.
	 */
	public void checkSettings(int step) {
		// The shared handler posts to the main thread's looper.
		switch (step) {
			case 2:
				findViewById(R.id.troubleshoot_2_loading).setVisibility(View.VISIBLE);
				handler.postDelayed(this::checkGooglePlayServices, 500);
				break;
			case 3:
				findViewById(R.id.troubleshoot_3_loading).setVisibility(View.VISIBLE);
				handler.postDelayed(this::checkNotificationSettings, 500);
				break;
			case 4:
				break;
			case 5:
				findViewById(R.id.troubleshoot_5_loading).setVisibility(View.VISIBLE);
				handler.postDelayed(this::checkNotificationToken, 500);
				break;
			case 6:
				findViewById(R.id.troubleshoot_6_loading).setVisibility(View.VISIBLE);
				checkSendingNotification();
				break;
			default:
				handler.postDelayed(this::checkServerSettings, 500);
				break;
		}
	}

	/**
	 * Passes only when settings exist, the agency ID string is non-empty, and both a notification
	 * type and an agency notification are selected. Then row 1 is marked done and step 2 follows.
	 */
	public void checkServerSettings() {
		if (serverSettings != null && serverSettings.getAgenciesIds() != null && serverSettings.getAgenciesIds().length() > 0) {
			if (serverSettings.hasANotificationSelected() && serverSettings.hasAnAgencyNotificationSelected()) {
				findViewById(R.id.troubleshoot_1_loading).setVisibility(View.GONE);
				findViewById(R.id.troubleshoot_1_image).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.troubleshoot_1_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
				checkSettings(2);
			} else {
				findViewById(R.id.troubleshoot_1_loading).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
				findViewById(R.id.troubleshoot_1_image).setVisibility(View.VISIBLE);
				// If a notification type is selected, the missing part must be an agency
				// selection; otherwise no incident type is chosen. Resolve leaves for
				// NotificationsActivity. Ignore sets ignored, restores the white check and
				// continues to step 2.
				showError(serverSettings.hasANotificationSelected() ? PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoAgenciesSelected) : PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoIncidents), () -> {
					Intent intent = new Intent(this, NotificationsActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}, () -> {
					ignored = true;
					((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
					checkSettings(2);
				});
			}
		} else {
			findViewById(R.id.troubleshoot_1_loading).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
			findViewById(R.id.troubleshoot_1_image).setVisibility(View.VISIBLE);
			// No agencies at all: resolve leaves for AgencySearchActivity, while ignore continues
			// as in the branch above.
			showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoAgencies), () -> {
				Intent intent = new Intent(this, AgencySearchActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}, () -> {
				ignored = true;
				((ImageView) findViewById(R.id.troubleshoot_1_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
				checkSettings(2);
			});
		}
	}

	/**
	 * No ignore action is offered here, so a failure halts the chain at step 2 unless it is
	 * resolved. On success, row 2 is marked done and step 3 follows.
	 */
	public void checkGooglePlayServices() {
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			findViewById(R.id.troubleshoot_2_loading).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.troubleshoot_2_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
			findViewById(R.id.troubleshoot_2_image).setVisibility(View.VISIBLE);
			showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoGooglePlay), () -> {
				// Only user-resolvable results get Google's own dialog. Other results show a toast
				// and close the screen.
				if (googleAPI.isUserResolvableError(result)) {
					Dialog dialog = googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST);
					if (dialog != null) {
						dialog.show();
					}
				} else {
					Toast.makeText(getApplicationContext(), PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_GooglePlayServices_Error), Toast.LENGTH_LONG).show();
					finish();
				}
			});

		} else {
			findViewById(R.id.troubleshoot_2_loading).setVisibility(View.GONE);
			findViewById(R.id.troubleshoot_2_image).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.troubleshoot_2_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
			checkSettings(3);
		}
	}

	public void checkNotificationSettings() {

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without a NotificationManager, permission and channel checks are skipped and only the
		// DND check runs.
		if (notificationManager != null) {
			if(!AppStatusUtil.DeviceStatusCheck.checkNotificationPermission(this)) {
				// Resolve opens the app's notification settings while the step 3 spinner is still
				// visible, so returning resumes at step 3 through onResume. Ignore moves on to
				// checkDnD.
				showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_NotificationPermission_Error), () -> {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
					startActivity(intent);
				}, this::checkDnD);
			} else {
				// Checks the channel that matches the notification kind step 6 will test.
				String channel_id = !this.ignored ? "Incident_Notification" : "Agency_Messages";
				NotificationChannel channel = notificationManager.getNotificationChannel(channel_id);
				// IMPORTANCE_DEFAULT is 3, so LOW (2), MIN (1) and NONE (0) count as silent. For
				// example, a channel set to LOW gets the silent error, whose resolve opens that
				// channel's system settings.
				if (channel.getImportance() < NotificationManager.IMPORTANCE_DEFAULT) {
					showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Silent), () -> {
						startActivity(new Intent(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
								.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName())
								.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, channel_id));
					}, this::checkDnD);
				} else {
					checkDnD();
				}
			}
		} else {
			checkDnD();
		}
	}

	/**
	 * Uses the DND value captured in onCreate, not a fresh read. The row is marked done and step 5
	 * follows in every case, except when DND is on and policy access is not granted. In that case
	 * resolve opens the access settings, and ignore marks the row done and continues.
	 */
	public void checkDnD() {
		if (dNdEnabled>0) {
				NotificationManager nManager =
						(NotificationManager) getApplicationContext().
								getSystemService(Context.NOTIFICATION_SERVICE);
				if (nManager!=null && !nManager.isNotificationPolicyAccessGranted()) {
					showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_DND_Error), () -> {
						context.startActivity(new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
					}, () -> {
						findViewById(R.id.troubleshoot_3_loading).setVisibility(View.GONE);
						findViewById(R.id.troubleshoot_3_image).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.troubleshoot_3_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
						checkSettings(5);
					});
				} else if (nManager != null) {
					// Runs only when DND is on and policy access is granted, before the row is
					// marked done.
					PulsepointApp.createNotificationChannels();
					findViewById(R.id.troubleshoot_3_loading).setVisibility(View.GONE);
					findViewById(R.id.troubleshoot_3_image).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.troubleshoot_3_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
					checkSettings(5);
				} else {
					findViewById(R.id.troubleshoot_3_loading).setVisibility(View.GONE);
					findViewById(R.id.troubleshoot_3_image).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.troubleshoot_3_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
					checkSettings(5);
				}
			} else {
				findViewById(R.id.troubleshoot_3_loading).setVisibility(View.GONE);
				findViewById(R.id.troubleshoot_3_image).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.troubleshoot_3_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
				checkSettings(5);
			}
	}


	public void checkNotificationToken() {
		checkNotificationToken(1);
	}

	/**
	 * A token equal to the server's notification service ID passes to step 6. A mismatch, or null
	 * serverSettings, gives the bad-token error instead.
	 */
	public void checkNotificationToken(int currentAttempt) {
		String gcmToken = PulsepointApp.getTestNotificationToken();

		// Polls for the token up to 5 times, 2 s apart. Attempts 1 to 4 retry, so the wait is
		// about 8 s. On attempt 5 the step fails only if the token is still missing.
		if (gcmToken == null && currentAttempt < 5) {
			handler.postDelayed(() -> {
				checkNotificationToken(currentAttempt + 1);
			}, 2000);

		} else if (gcmToken == null) {
			findViewById(R.id.troubleshoot_5_loading).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.troubleshoot_5_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
			findViewById(R.id.troubleshoot_5_image).setVisibility(View.VISIBLE);
			// Resolve resets row 5 to loading and starts polling again from attempt 1.
			showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_NoGCMToken), () -> {
				findViewById(R.id.troubleshoot_5_loading).setVisibility(View.VISIBLE);
				findViewById(R.id.troubleshoot_5_image).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.troubleshoot_5_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_checkmark_white, null));
				checkNotificationToken(1);
			});
		} else {
			if (serverSettings != null && gcmToken.equals(serverSettings.getNotificationServiceID())) {
				findViewById(R.id.troubleshoot_5_loading).setVisibility(View.GONE);
				findViewById(R.id.troubleshoot_5_image).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.troubleshoot_5_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
				checkSettings(6);
			} else {
				findViewById(R.id.troubleshoot_5_loading).setVisibility(View.GONE);
				((ImageView) findViewById(R.id.troubleshoot_5_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
				findViewById(R.id.troubleshoot_5_image).setVisibility(View.VISIBLE);
				showError(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_BadGCMToken), () -> {
					// Resolve stores the local token through ServerSettingsManager, then resets
					// all rows and reruns the chain from the server fetch. ignored is kept.
					ServerSettingsManager.setGCMRegistrationID(gcmToken);
					setupChecks();
					initChecks();
				});
			}
		}
	}

	/**
	 * Requests a server test with the flag true and type INCIDENT, or NEWS once ignored is set.
	 * Success needs a non-null notification response that reports success. A false or missing
	 * result shows an informational error, and a transport failure shows the no-network message.
	 */
	public void checkSendingNotification() {
		String type = !this.ignored ? TestNotificationResponse.TEST_NOTIFICATION_TYPE.INCIDENT.getText() : TestNotificationResponse.TEST_NOTIFICATION_TYPE.NEWS.getText();
		RestClient.getPulsePointApiClient().testNotifications(DeviceID.getDeviceID().toString(), true, type, new Callback<TestNotificationResponse>() {
			@Override
			public void success(TestNotificationResponse testNotificationResponse, Response response) {
				if (testNotificationResponse.getNotificationResponse() != null && testNotificationResponse.getNotificationResponse().isSuccess()) {
					findViewById(R.id.troubleshoot_6_loading).setVisibility(View.GONE);
					findViewById(R.id.troubleshoot_6_image).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.troubleshoot_6_text)).setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
					if (!ignored) {
						butTestIncidentNotification.setVisibility(View.VISIBLE);
					}
					// Step 6 is reached only through a token match in step 5, which already
					// required non-null serverSettings.
					if (serverSettings.isCERT() || serverSettings.isNews() || serverSettings.isDisaster()) {
						butTestNewsNotification.setVisibility(View.VISIBLE);
					}
				} else {
					findViewById(R.id.troubleshoot_6_loading).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.troubleshoot_6_image)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pulsepoint_cancel_red, null));
					findViewById(R.id.troubleshoot_6_image).setVisibility(View.VISIBLE);
					showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_TestNotification_Error), null);
				}
			}

			@Override
			public void failure(RetrofitError error) {
				PulsePointDialogs.showNoNetworkMessage(TroubleshootNotificationsActivity.this.context);
			}
		});
	}

	/**
	 * Same endpoint as step 6 with the flag false. Both callbacks are empty, so the screen shows
	 * nothing about the outcome.
	 */
	public void sendTestNotification(TestNotificationResponse.TEST_NOTIFICATION_TYPE type) {
		RestClient.getPulsePointApiClient().testNotifications(DeviceID.getDeviceID().toString(), false, type.getText(), new Callback<TestNotificationResponse>() {
			@Override
			public void success(TestNotificationResponse testNotificationResponse, Response response) {
			}

			@Override
			public void failure(RetrofitError error) {
			}
		});
	}

	public void sendTestNewsNotification() {
		sendTestNotification(TestNotificationResponse.TEST_NOTIFICATION_TYPE.NEWS);
	}

	public void sendTestIncidentNotification() {
		sendTestNotification(TestNotificationResponse.TEST_NOTIFICATION_TYPE.INCIDENT);
	}

	/**
	 * Resolve action of a resolution dialog, passed as a lambda by each step that offers a remedy.
	 */
	public interface ResolutionCallback {
		void resolve();
	}

	/**
	 * Action taken when the user skips a failed step. It is given only where the chain may carry
	 * on past that failure.
	 */
	public interface IgnoreCallback {
		void ignore();
	}
}
