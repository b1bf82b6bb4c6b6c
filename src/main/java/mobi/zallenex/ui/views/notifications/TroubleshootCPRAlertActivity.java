/*
 * Runs a chain of device and account checks for CPR alerts each time the screen resumes, and marks
 * each row with a spinner, a white checkmark or a red cross. onResume resets every row, bumps
 * checkGeneration and fetches the device Settings; on success initStatusCheck(settings, 1) starts
 * the chain. Each check method that passes calls initStatusCheck with the step number it was
 * given, which initStatusCheck had already advanced by one. The order is Play Services and
 * network, notifications, location, data and battery, the account's CPR flag, a test upload, then
 * a server test notification, and reaching step 8 marks the device ready. A failing check shows a
 * dialog through showError; some dialogs let the user open the matching settings screen or ignore
 * the failure and go on. Delayed tasks and async results compare a captured generation with
 * checkGeneration, so a restart on resume drops results left over from the previous pass.
 */
package mobi.zallenex.ui.views.notifications;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.text.MessageFormat;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.TestNotificationResponse;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.AppStatusUtil;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.LocationFetcher;
import mobi.zallenex.utils.Util;
import mobi.zallenex.widgets.ReadinessWidgetProvider;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Besides the bound views, the only state shared by the methods is checkGeneration; the Settings
 * for a pass is handed from method to method as an argument, so each pass works on the object
 * fetched in its own onResume.
 */
public class TroubleshootCPRAlertActivity extends BaseActivity {

    /**
     * Injected by ButterKnife.bind in onCreate. Each check row pairs a ProgressBar spinner, an
     * ImageView result icon and a TextView label whose color changes from the blue set in onResume
     * to white when the row passes.
     */
    @BindView(R.id.checkPlayServicesSuccess)
    ImageView checkPlayServicesSuccess;
    @BindView(R.id.checkPlayServicesLoading)
    ProgressBar checkPlayServicesLoading;
    @BindView(R.id.checkNotificationSettingsSuccess)
    ImageView checkNotificationSettingsSuccess;
    @BindView(R.id.checkNotificationSettingsLoading)
    ProgressBar checkNotificationSettingsLoading;
    @BindView(R.id.checkLocationSettingsSuccess)
    ImageView checkLocationSettingsSuccess;
    @BindView(R.id.checkLocationSettingsLoading)
    ProgressBar checkLocationSettingsLoading;
    @BindView(R.id.checkDataSettingsSuccess)
    ImageView checkDataSettingsSuccess;
    @BindView(R.id.checkDataSettingsLoading)
    ProgressBar checkDataSettingsLoading;
    @BindView(R.id.checkAppSettingsSuccess)
    ImageView checkAppSettingsSuccess;
    @BindView(R.id.checkAppSettingsLoading)
    ProgressBar checkAppSettingsLoading;
    @BindView(R.id.checkTestUploadSuccess)
    ImageView checkTestUploadSuccess;
    @BindView(R.id.checkTestUploadLoading)
    ProgressBar checkTestUploadLoading;
    @BindView(R.id.checkTestNotificationSuccess)
    ImageView checkTestNotificationSuccess;
    @BindView(R.id.checkTestNotificationLoading)
    ProgressBar checkTestNotificationLoading;
    /**
     * Passed to showTroubleshootDialog for error dialogs that have no resolution callback.
     */
    @BindView(R.id.troubleshoot_container)
    LinearLayout troubleshoot_container;
    @BindView(R.id.txtDND)
    TextView txtDND;
    @BindView(R.id.txtPlayServices)
    TextView txtPlayServices;
    @BindView(R.id.txtNotificationSettings)
    TextView txtNotificationSettings;
    @BindView(R.id.txtLocationSettings)
    TextView txtLocationSettings;
    @BindView(R.id.txtDataSettings)
    TextView txtDataSettings;
    @BindView(R.id.txtAppSettings)
    TextView txtAppSettings;
    @BindView(R.id.txtTestUpload)
    TextView txtTestUpload;
    @BindView(R.id.txtTestNotification)
    TextView txtTestNotification;
    @BindView(R.id.txtDoze)
    TextView txtDoze;
    @BindView(R.id.txtCPRAudioVolume)
    TextView txtCPRAudioVolume;
    @BindView(R.id.txtAudioType)
    TextView txtAudioType;
    /**
     * Hidden on every resume and shown only after the test upload succeeds, holding the
     * coordinates, accuracy, source and age of the location used.
     */
    @BindView(R.id.locationPanel)
    LinearLayout locationPanel;
    @BindView(R.id.txtLatLng)
    TextView txtLatLng;
    @BindView(R.id.txtAccuracy)
    TextView txtAccuracy;
    @BindView(R.id.txtProvider)
    TextView txtProvider;
    @BindView(R.id.txtTime)
    TextView txtTime;
    /**
     * Hidden on resume and revealed only by allChecksSuccessful, so the manual test alert is
     * offered only after the chain reaches its end.
     */
    @BindView(R.id.butTestCPRNotification)
    Button butTestCPRNotification;

    // Bumped on every onResume so callbacks from an earlier run of the checks are dropped.
    private int checkGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_troubleshoot_cpr);
        // Binding has to happen before onResume touches the fields; the lifecycle runs onCreate
        // first, so the views are bound by then.
        ButterKnife.bind(this);

        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_TroubleshootCPRNeededAlerts));
    }

    /**
     * Fills the informational rows once for each successful settings fetch, reading the device's
     * current state directly.
     */
    public void showSettingsInfoPanel(final Settings deviceSettings) {
        // The same media-volume preference decides which CPR channel checkNotificationSettings
        // verifies, so this row reports the volume of the stream that matches that channel choice.
        if (PulsepointApp.LocalSettings.hasMediaVolumeEnabled()) {
            txtAudioType.setText(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_MediaVolume_Label));
            txtCPRAudioVolume.setText(String.valueOf(AppStatusUtil.DeviceStatusCheck.getMediaVolumeLevel(this)));
        } else {
            txtAudioType.setText(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_AlarmVolume_Label));
            txtCPRAudioVolume.setText(String.valueOf(AppStatusUtil.DeviceStatusCheck.getAlarmVolumeLevel(this)));
        }

        // The labels map differently for the two checks: a true result from checkDoNotDisturb
        // shows the Disabled string, while a true result from checkBatteryOptimization below shows
        // Enabled.
        if (AppStatusUtil.DeviceStatusCheck.checkDoNotDisturb(this)) {
            txtDND.setText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Disabled));
        } else {
            txtDND.setText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Enabled));
        }
        if (AppStatusUtil.DeviceStatusCheck.checkBatteryOptimization(this)) {
            txtDoze.setText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Enabled));
        } else {
            txtDoze.setText(PulsepointApp.getTranslatedString(R.string.Respond_Notification_Troubleshoot_Disabled));
        }
    }

    /**
     * Dispatches step statusNum and hands statusNum + 1 to the check so that it can continue.
     * Example: a pass starting at 1 falls into default and runs checkPlayServices(s, 2). On
     * success that calls initStatusCheck(s, 2), which leads to checkNotificationSettings(s, 3),
     * and so on until checkTestNotification(s, 8) succeeds and case 8 calls allChecksSuccessful.
     */
    public void initStatusCheck(Settings deviceSettings, int statusNum) {
        // Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread; the posted checks then run on that same thread.
        Handler handler = new Handler();
        // Captured when the task is scheduled; if onResume bumps checkGeneration during the 500 ms
        // delay, the posted check is dropped instead of running as part of the new pass.
        final int generation = checkGeneration;
        switch (statusNum) {
            // default is written first but still matches only values that have no case, which
            // includes the starting value 1; any other unmatched number, such as 0 or 9, would
            // also restart at the Play Services check.
            default:
                checkPlayServicesLoading.setVisibility(View.VISIBLE);
                // The 500 ms delay leaves each spinner on screen for about half a second before
                // the synchronous check replaces it with a result icon.
                handler.postDelayed(() -> { if (generation == checkGeneration) checkPlayServices(deviceSettings, statusNum + 1); }, 500);
                break;
            case 2:
                checkNotificationSettingsLoading.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> { if (generation == checkGeneration) checkNotificationSettings(deviceSettings, statusNum + 1); }, 500);
                break;
            case 3:
                checkLocationSettingsLoading.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> { if (generation == checkGeneration) checkLocationSettings(deviceSettings, statusNum + 1); }, 500);
                break;
            case 4:
                checkDataSettingsLoading.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> { if (generation == checkGeneration) checkDataSettings(deviceSettings, statusNum + 1); }, 500);
                break;
            case 5:
                checkAppSettingsLoading.setVisibility(View.VISIBLE);
                handler.postDelayed(() -> { if (generation == checkGeneration) checkAppSettings(deviceSettings, statusNum + 1); }, 500);
                break;
            // Steps 6 and 7 are asynchronous themselves, so they start at once without a delay and
            // do their own generation check in their callbacks.
            case 6:
                checkTestUploadLoading.setVisibility(View.VISIBLE);
                checkTestUpload(deviceSettings, statusNum + 1);
                break;
            case 7:
                checkTestNotificationLoading.setVisibility(View.VISIBLE);
                checkTestNotification(deviceSettings, statusNum + 1);
                break;
            // Reached only from the success path of checkTestNotification. A pass where the user
            // ignored failures in steps 2 to 5 also arrives here, with those rows still showing
            // red.
            case 8:
                allChecksSuccessful();
                break;
        }
    }

    /**
     * Step 1. Fails when Google Play Services is missing or there is no network connection. Both
     * failures call showError without a callback, so there is no ignore option and the chain stops
     * until the next resume.
     */
    public void checkPlayServices(Settings deviceSettings, int statusNum) {
        if (!AppStatusUtil.DeviceStatusCheck.checkGooglePlayServices(this)) {
            checkPlayServicesLoading.setVisibility(View.GONE);
            checkPlayServicesSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkPlayServicesSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_GooglePlayServices_Error));
            return;
        }
        // Network connectivity is also checked under this row, ahead of the server calls in steps
        // 6 and 7, and a failure here shows the same red icon.
        if (!AppStatusUtil.DeviceStatusCheck.checkNetworkConnectivity(this)) {
            checkPlayServicesLoading.setVisibility(View.GONE);
            checkPlayServicesSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkPlayServicesSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Network_Error));
            return;
        }
        checkPlayServicesLoading.setVisibility(View.GONE);
        checkPlayServicesSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
        checkPlayServicesSuccess.setVisibility(View.VISIBLE);
        txtPlayServices.setTextColor(getColor(R.color.PulsePoint_White_500));
        // statusNum is already 2 here, so this schedules the notification step.
        initStatusCheck(deviceSettings, statusNum);
    }

    /**
     * Step 2. Checks the app-level notification permission first, then the CPR channel chosen by
     * the media-volume preference. Each failure offers to open the app's notification settings,
     * and onIgnore continues with step 3 while this row stays red.
     */
    public void checkNotificationSettings(Settings deviceSettings, int statusNum) {
        if (!AppStatusUtil.DeviceStatusCheck.checkNotificationPermission(this)) {
            checkNotificationSettingsLoading.setVisibility(View.GONE);
            checkNotificationSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkNotificationSettingsSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_NotificationPermission_Error), new TroubleshootErrorCallback() {
                @Override
                public void onResolve() {
                    // onResolve only opens settings; when the user comes back, onResume starts a
                    // fresh pass that checks everything again.
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, TroubleshootCPRAlertActivity.this.getPackageName());
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    // statusNum was already advanced by initStatusCheck, so ignoring moves past
                    // this check instead of repeating it.
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        // hasMediaVolumeEnabled selects which of the two CPR channels must be enabled, and only
        // that one is checked.
        if (PulsepointApp.LocalSettings.hasMediaVolumeEnabled()) {
            if (!AppStatusUtil.DeviceStatusCheck.checkCPRNotificationMediaChannelEnabled(this)) {
                checkNotificationSettingsLoading.setVisibility(View.GONE);
                checkNotificationSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
                checkNotificationSettingsSuccess.setVisibility(View.VISIBLE);
                showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Notification_MediaChannel_Error), new TroubleshootErrorCallback() {
                    @Override
                    public void onResolve() {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, TroubleshootCPRAlertActivity.this.getPackageName());
                        // EXTRA_CHANNEL_ID asks the system to open this single channel's settings
                        // page instead of the app-wide notification list.
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "CPR_Alerts_Media_REPEAT");
                        startActivity(intent);
                    }

                    @Override
                    public void onIgnore() {
                        initStatusCheck(deviceSettings, statusNum);
                    }
                });
                return;
            }
        } else {
            if (!AppStatusUtil.DeviceStatusCheck.checkCPRNotificationStandardChannelEnabled(this)) {
                checkNotificationSettingsLoading.setVisibility(View.GONE);
                checkNotificationSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
                checkNotificationSettingsSuccess.setVisibility(View.VISIBLE);
                showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Notification_CPRChannel_Error), new TroubleshootErrorCallback() {
                    @Override
                    public void onResolve() {
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, TroubleshootCPRAlertActivity.this.getPackageName());
                        // Same as the media branch, but targets the standard CPR channel ID.
                        intent.putExtra(android.provider.Settings.EXTRA_CHANNEL_ID, "CPR_Alerts_REPEAT");
                        startActivity(intent);
                    }

                    @Override
                    public void onIgnore() {
                        initStatusCheck(deviceSettings, statusNum);
                    }
                });
                return;
            }
        }
        // The next step is scheduled before this row is marked. Case 3 of initStatusCheck only
        // shows a spinner and posts a delayed task, so this row's checkmark is set well before the
        // location check runs.
        initStatusCheck(deviceSettings, statusNum);
        checkNotificationSettingsLoading.setVisibility(View.GONE);
        checkNotificationSettingsSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
        checkNotificationSettingsSuccess.setVisibility(View.VISIBLE);
        txtNotificationSettings.setTextColor(getColor(R.color.PulsePoint_White_500));
    }

    /**
     * Step 4; it runs after the location step even though it is declared before it. The first of
     * three failing conditions that applies is reported: data restricted, background data
     * restricted, or the battery condition below. Each failure offers a settings page, and
     * onIgnore continues with step 5.
     */
    public void checkDataSettings(Settings deviceSettings, int statusNum) {
        if (AppStatusUtil.DeviceStatusCheck.checkDataRestricted(this)) {
            checkDataSettingsLoading.setVisibility(View.GONE);
            checkDataSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkDataSettingsSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Settings_RestrictedBackground_Description), new TroubleshootErrorCallback() {
                @Override
                public void onResolve() {
                    // ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, given a package: URI,
                    // opens the Data Saver exception setting for this app.
                    Intent intent = new Intent(android.provider.Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        if (AppStatusUtil.DeviceStatusCheck.checkBackgroundDataRestricted(this)) {
            checkDataSettingsLoading.setVisibility(View.GONE);
            checkDataSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkDataSettingsSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Settings_Battery_Error), new TroubleshootErrorCallback() {
                @Override
                public void onResolve() {
                    // ACTION_APPLICATION_DETAILS_SETTINGS with the package URI opens the system
                    // App info page for this app.
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        // Both parts must hold: checkBatteryOptimization returns false and battery saver is on.
        // With battery saver off, this condition never fails the step, whatever the first call
        // returns.
        if (!AppStatusUtil.DeviceStatusCheck.checkBatteryOptimization(this) && AppStatusUtil.DeviceStatusCheck.checkBatterySaverEnabled(this)) {
            checkDataSettingsLoading.setVisibility(View.GONE);
            checkDataSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkDataSettingsSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Settings_UnrestrictedBattery_Error), new TroubleshootErrorCallback() {
                @Override
                public void onResolve() {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        checkDataSettingsLoading.setVisibility(View.GONE);
        checkDataSettingsSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
        checkDataSettingsSuccess.setVisibility(View.VISIBLE);
        txtDataSettings.setTextColor(getColor(R.color.PulsePoint_White_500));
        initStatusCheck(deviceSettings, statusNum);
    }

    /**
     * Step 3. Checks that location services are on, that precise location is granted and, on
     * Android 10 and later, that background location is granted. Each failure offers the matching
     * settings page, and onIgnore moves on to step 4.
     */
    public void checkLocationSettings(final Settings deviceSettings, int statusNum) {
        if (!AppStatusUtil.DeviceStatusCheck.checkLocationServicesEnabled(this)) {
            checkLocationSettingsLoading.setVisibility(View.GONE);
            checkLocationSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkLocationSettingsSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_LocationServices_Error), new TroubleshootErrorCallback() {
                @Override
                public void onResolve() {
                    // ACTION_LOCATION_SOURCE_SETTINGS opens the device-wide location switch rather
                    // than an app page, because location services being off is a device-wide
                    // setting.
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        if (!AppStatusUtil.DeviceStatusCheck.checkPreciseLocationPermission(this)) {
            checkLocationSettingsLoading.setVisibility(View.GONE);
            checkLocationSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkLocationSettingsSuccess.setVisibility(View.VISIBLE);
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_PreciseLocation_Error), new TroubleshootErrorCallback() {
                @Override
                public void onResolve() {
                    Intent intent = new Intent();
                    intent.setData(Uri.parse("package:" + TroubleshootCPRAlertActivity.this.getPackageName()));
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        // The separate background location permission exists only from API 29 (Q), so older
        // devices skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!AppStatusUtil.DeviceStatusCheck.checkBackgroundLocationPermissions(this)) {
                checkLocationSettingsLoading.setVisibility(View.GONE);
                checkLocationSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
                checkLocationSettingsSuccess.setVisibility(View.VISIBLE);
                showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_AllowAlways_Error), new TroubleshootErrorCallback() {
                    @Override
                    public void onResolve() {
                        Intent intent = new Intent();
                        intent.setData(Uri.parse("package:" + TroubleshootCPRAlertActivity.this.getPackageName()));
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        startActivity(intent);
                    }

                    @Override
                    public void onIgnore() {
                        initStatusCheck(deviceSettings, statusNum);
                    }
                });
                return;
            }
        }
        checkLocationSettingsLoading.setVisibility(View.GONE);
        checkLocationSettingsSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
        checkLocationSettingsSuccess.setVisibility(View.VISIBLE);
        txtLocationSettings.setTextColor(getColor(R.color.PulsePoint_White_500));
        initStatusCheck(deviceSettings, statusNum);
    }

    /**
     * Step 5. Reads the CPR flag from the Settings fetched in onResume, so a change made in
     * NotificationsActivity is seen only after returning to this screen triggers a new fetch.
     */
    public void checkAppSettings(Settings deviceSettings, int statusNum) {
        if (!deviceSettings.isCPR()) {
            checkAppSettingsLoading.setVisibility(View.GONE);
            checkAppSettingsSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
            checkAppSettingsSuccess.setVisibility(View.VISIBLE);
            // Captured because inside the anonymous callback "this" refers to the callback rather
            // than the Activity, and the Intent needs the Activity as its Context.
            TroubleshootCPRAlertActivity context = this;
            showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_CPRAlerts_Error), new TroubleshootErrorCallback() {

                @Override
                public void onResolve() {
                    Intent intent = new Intent(context, NotificationsActivity.class);
                    startActivity(intent);
                }

                @Override
                public void onIgnore() {
                    initStatusCheck(deviceSettings, statusNum);
                }
            });
            return;
        }
        checkAppSettingsLoading.setVisibility(View.GONE);
        checkAppSettingsSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
        checkAppSettingsSuccess.setVisibility(View.VISIBLE);
        txtAppSettings.setTextColor(getColor(R.color.PulsePoint_White_500));
        initStatusCheck(deviceSettings, statusNum);
    }

    /**
     * Step 6. Delegates to canSendTestUpload, whose callback also reports how the location was
     * obtained. Success fills the location panel and continues to step 7. Failure shows the
     * callback's message without an ignore option, which stops the chain.
     */
    public void checkTestUpload(Settings deviceSettings, int statusNum) {
        // Captured before the async call, so a result that arrives after a later onResume is
        // ignored and cannot mark rows of the new pass.
        final int generation = checkGeneration;
        AppStatusUtil.AppStatusCheck.canSendTestUpload(this, new AppStatusUtil.AppStatusCheck.LocationSettingsCallback() {
            @Override
            public void onSuccess(LocationFetcher.LocationFetchStatus locationFetchStatus, Location location) {
                if (generation != checkGeneration) return;
                checkTestUploadLoading.setVisibility(View.GONE);
                checkTestUploadSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
                checkTestUploadSuccess.setVisibility(View.VISIBLE);
                txtTestUpload.setTextColor(getColor(R.color.PulsePoint_White_500));

                String locationType;
                // Maps the fetch status to a source label: LAST_KNOWN gives the stored label,
                // FRESH_LAST_KNOWN_STALE gives the stale label, and any other status, including
                // null, gives the fetch label.
                if (locationFetchStatus == LocationFetcher.LocationFetchStatus.LAST_KNOWN) {
                    locationType = PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Location_Stored);
                } else if (locationFetchStatus == LocationFetcher.LocationFetchStatus.FRESH_LAST_KNOWN_STALE) {
                    locationType = PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Location_Stale);
                } else {
                    locationType = PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Location_Fetch);
                }

                // The label patterns come from the translated strings. Latitude and longitude fill
                // arguments 0 and 1 here, while accuracy, the source label and the relative time
                // from Util.formatPrettyTimeSpan each fill argument 0 of their own pattern.
                txtLatLng.setText(MessageFormat.format(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Location_Label), location.getLatitude(), location.getLongitude()));
                txtAccuracy.setText(MessageFormat.format(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Accuracy_Label), location.getAccuracy()));
                txtProvider.setText(MessageFormat.format(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Source_Label), locationType));
                txtTime.setText(MessageFormat.format(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Updated_Label), Util.formatPrettyTimeSpan(location.getTime())));
                locationPanel.setVisibility(View.VISIBLE);
                // statusNum is 7 here, so the server test notification follows.
                initStatusCheck(deviceSettings, statusNum);
            }

            @Override
            public void onFailure(LocationFetcher.LocationFetchStatus locationFetchStatus, String errorMessage) {
                if (generation != checkGeneration) return;
                checkTestUploadLoading.setVisibility(View.GONE);
                checkTestUploadSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
                checkTestUploadSuccess.setVisibility(View.VISIBLE);
                showError(errorMessage);
            }
        });
    }

    /**
     * Step 7. Asks the server, with the device ID, true and the CPR type, to send a test
     * notification. The step passes only if the response carries a notification response that is
     * marked successful.
     */
    public void checkTestNotification(Settings deviceSettings, int statusNum) {
        final int generation = checkGeneration;
        RestClient.getPulsePointApiClient().testNotifications(DeviceID.getDeviceID().toString(), true, TestNotificationResponse.TEST_NOTIFICATION_TYPE.CPR.getText(), new Callback<TestNotificationResponse>() {
            @Override
            public void success(TestNotificationResponse testNotificationResponse, Response response) {
                if (generation != checkGeneration) return;
                // A missing notification response counts as a failure just like an unsuccessful
                // one, and the server's message text is shown as the error.
                if (testNotificationResponse.getNotificationResponse() == null ||
                        !testNotificationResponse.getNotificationResponse().isSuccess()) {
                    checkTestNotificationLoading.setVisibility(View.GONE);
                    checkTestNotificationSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
                    checkTestNotificationSuccess.setVisibility(View.VISIBLE);
                    showError(testNotificationResponse.getMessage());
                    return;
                }

                checkTestNotificationLoading.setVisibility(View.GONE);
                checkTestNotificationSuccess.setImageResource(R.drawable.pulsepoint_checkmark_white);
                checkTestNotificationSuccess.setVisibility(View.VISIBLE);
                txtTestNotification.setTextColor(getColor(R.color.PulsePoint_White_500));
                // statusNum is 8 here, so this ends the pass through allChecksSuccessful.
                initStatusCheck(deviceSettings, statusNum);
            }

            @Override
            public void failure(RetrofitError error) {
                if (generation != checkGeneration) return;
                checkTestNotificationLoading.setVisibility(View.GONE);
                checkTestNotificationSuccess.setImageResource(R.drawable.pulsepoint_cancel_red);
                checkTestNotificationSuccess.setVisibility(View.VISIBLE);
                showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_TestNotification_Error));
            }
        });
    }

    /**
     * Sends is_ready true to the readiness widget as a broadcast aimed at its provider class, then
     * reveals the manual test button.
     */
    public void allChecksSuccessful() {
        // No broadcast is sent when no widget is installed.
        if (ReadinessWidgetProvider.hasWidgetInstalled(this)) {
            Intent readinessUpdateIntent = new Intent(this, ReadinessWidgetProvider.class);
            readinessUpdateIntent.setAction("mobi.zallenex.ACTION_UPDATE_STATUS");
            readinessUpdateIntent.putExtra("mobi.zallenex.is_ready", true);
            sendBroadcast(readinessUpdateIntent);
        }
        butTestCPRNotification.setVisibility(View.VISIBLE);
    }

    /**
     * Overload for failures that offer no fix. The null callback selects the plain dialog, and
     * since it has no onIgnore path, the chain stops at the failing step.
     */
    public void showError(String errorMessage) {
        showError(errorMessage, null);
    }

    /**
     * Every failure reported here marks the widget not ready before the dialog appears, including
     * the connection error from onResume.
     */
    public void showError(String errorMessage, TroubleshootErrorCallback errorCallback) {
        if (ReadinessWidgetProvider.hasWidgetInstalled(this)) {
            Intent readinessUpdateIntent = new Intent(this, ReadinessWidgetProvider.class);
            readinessUpdateIntent.setAction("mobi.zallenex.ACTION_UPDATE_STATUS");
            readinessUpdateIntent.putExtra("mobi.zallenex.is_ready", false);
            sendBroadcast(readinessUpdateIntent);
        }

        // The callback decides the kind of dialog: without one, the plain dialog is shown in
        // troubleshoot_container; with one, the resolution dialog receives it to handle its two
        // actions.
        if (errorCallback == null) {
            PulsePointDialogs.showTroubleshootDialog(this, troubleshoot_container, errorMessage);
        } else {
            PulsePointDialogs.showTroubleshootResolutionDialog(this, errorMessage, errorCallback);
        }
    }

    /**
     * Every resume, including the return from a settings screen opened by onResolve, restarts the
     * whole chain from a reset screen.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // INVISIBLE keeps each spinner's space in the layout, while result icons go GONE until a
        // check sets them.
        checkPlayServicesLoading.setVisibility(View.INVISIBLE);
        checkPlayServicesSuccess.setVisibility(View.GONE);
        txtPlayServices.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        checkNotificationSettingsLoading.setVisibility(View.INVISIBLE);
        checkNotificationSettingsSuccess.setVisibility(View.GONE);
        txtNotificationSettings.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        checkLocationSettingsLoading.setVisibility(View.INVISIBLE);
        checkLocationSettingsSuccess.setVisibility(View.GONE);
        txtLocationSettings.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        checkDataSettingsLoading.setVisibility(View.INVISIBLE);
        checkDataSettingsSuccess.setVisibility(View.GONE);
        txtDataSettings.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        checkAppSettingsLoading.setVisibility(View.INVISIBLE);
        checkAppSettingsSuccess.setVisibility(View.GONE);
        txtAppSettings.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        checkTestUploadLoading.setVisibility(View.INVISIBLE);
        checkTestUploadSuccess.setVisibility(View.GONE);
        txtTestUpload.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        checkTestNotificationLoading.setVisibility(View.INVISIBLE);
        checkTestNotificationSuccess.setVisibility(View.GONE);
        txtTestNotification.setTextColor(getColor(R.color.PulsePoint_Blue_300));
        locationPanel.setVisibility(View.GONE);
        butTestCPRNotification.setVisibility(View.GONE);

        // Incrementing before the fetch starts invalidates every delayed task and callback still
        // pending from the previous pass, since each of them captured the old value.
        final int generation = ++checkGeneration;
        // The chain starts only after the device settings arrive, because step 5 reads
        // deviceSettings.isCPR().
        AppStatusUtil.AppStatusCheck.fetchDeviceSettings(new AppStatusUtil.AppStatusCheck.DeviceSettingsCallback() {
            @Override
            public void onSuccess(Settings deviceSettings) {
                if (generation != checkGeneration) return;
                showSettingsInfoPanel(deviceSettings);
                initStatusCheck(deviceSettings, 1);
            }

            @Override
            public void onFailure(String errorMessage) {
                if (generation != checkGeneration) return;
                // A failed fetch stops before step 1, so every row stays in its reset state.
                showError(PulsepointApp.getTranslatedString(R.string.Respond_Troubleshooting_Connection_Error));
            }
        });
    }

    /**
     * Sends the same request as step 7, but with false as the second argument; both callbacks
     * leave the screen unchanged.
     */
    @OnClick(R.id.butTestCPRNotification)
    @SuppressWarnings("unused")
    public void testCPRAlertOnClick() {
        RestClient.getPulsePointApiClient().testNotifications(DeviceID.getDeviceID().toString(), false, TestNotificationResponse.TEST_NOTIFICATION_TYPE.CPR.getText(), new Callback<TestNotificationResponse>() {
            @Override
            public void success(TestNotificationResponse testNotificationResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Implemented inline by each check that offers a fix, and passed to showError so the
     * resolution dialog gets the two follow-up actions.
     */
    public interface TroubleshootErrorCallback {
        /**
         * Implementations here only start a settings Activity; the checks run again when onResume
         * fires on return.
         */
        public void onResolve();

        /**
         * Implementations here call initStatusCheck with the already-advanced step number, so the
         * chain continues with the next check.
         */
        public void onIgnore();
    }
}
