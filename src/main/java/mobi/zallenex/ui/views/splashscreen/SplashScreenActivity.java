/*
 * Gates app startup in a fixed order: a server status check, then the notification permission,
 * then the first-time-use or settings flow, and finally the home screen. onResume starts the chain
 * through checkAppStatus. A blocking status shows a retry or update button in place of continuing.
 * After permission handling, checkFTU either launches the first-time flow or fetches device
 * settings. Settings that load, or that the server rejects with 400, lead to background service
 * starts and HomeActivity. Any other settings failure shows a no-network dialog.
 */
package mobi.zallenex.ui.views.splashscreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import butterknife.ButterKnife;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.GcmRegistrationIntentService;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AppStatusRequestData;
import mobi.zallenex.services.models.AppStatusResponseData;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.PulsePointActivity;
import mobi.zallenex.ui.views.ftu.FTUActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreenActivity extends PulsePointActivity
{
    ImageView splashImage;
    ViewGroup contentContainer;
    TextView statusTitle;
    TextView statusMessage;
    Button statusButton;

    /**
     * Request code for the notification permission prompt; onRequestPermissionsResult matches on
     * it to continue the startup chain.
     */
    public static final int NOTIFICATIONS_ENABLED = 123123;

    /**
     * Set only just before the permission prompt is requested and cleared by the next onResume.
     */
    private boolean permissionRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is applied before the layout is inflated so the inflated views pick up its
        // styles.
        setTheme(R.style.AppTheme);
        setContentView(R.layout.activity_splash_screen);

        ButterKnife.bind(this);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The status check runs on every resume except the one after the notification permission
        // prompt, so coming back from the store page re-runs the whole startup gate.
        if (permissionRequestPending)
        {
            permissionRequestPending = false;
        }
        else
        {
            checkAppStatus();
        }
    }

    private void checkAppStatus()
    {
        // The status request is built with no arguments, so every device sends the same kind of
        // check.
        RestClient.getStatusClient().verifyAppStatus(new AppStatusRequestData(), new Callback<AppStatusResponseData>() {
            @Override
            public void success(AppStatusResponseData appStatusResponseData, Response response)
            {
                // Only a clear-to-proceed response continues startup; any other response stops
                // here and shows the server's title, message and optional store link.
                if (appStatusResponseData.clearToProceed())
                {
                    enableNotifications();
                } else
                {
                    showStatusInfo(appStatusResponseData.getTitle(), appStatusResponseData.getMessage(), appStatusResponseData.getStoreLink());
                }
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                // A failed status call, such as no network, does not block startup; it continues
                // exactly as if the server had said clear to proceed.
                enableNotifications();
            }
        });
    }

    private void enableNotifications()
    {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on older devices the flow
        // goes straight to checkFTU.
        if (Build.VERSION.SDK_INT >= 33) {
            // check if notifications are enabled
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PermissionChecker.PERMISSION_GRANTED) {
                // check for FTU conditions
                checkFTU();
            }
            else
            {
                permissionRequestPending = true;
                // The prompt pauses and later resumes this activity; the pending flag set just
                // before it stops that resume from restarting the status check, and
                // onRequestPermissionsResult carries on instead.
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS_ENABLED);
            }
        }
        else
        {
            // check for FTU conditions
            checkFTU();
        }
    }

    private void clearStatusInfo()
    {
        statusTitle.setVisibility(View.GONE);
        statusMessage.setVisibility(View.GONE);
        statusButton.setVisibility(View.GONE);
    }

    private void showStatusInfo(String title, String message, final String storeLink)
    {
        statusTitle.setText(title);
        statusMessage.setText(message);

        statusTitle.setVisibility(View.VISIBLE);
        statusMessage.setVisibility(View.VISIBLE);

        // A null or empty store link means the block is not an update requirement, so the button
        // offers a retry rather than a store page.
        if (storeLink == null || storeLink.equals(""))
        {
            statusButton.setText(getString(R.string.Respond_Setup_Retry));
            // Retry hides the previous status text first, so a second blocking response simply
            // re-shows the views with the new text.
            statusButton.setOnClickListener(v->{
                clearStatusInfo();
                checkAppStatus();
            });
        }
        else
        {
            statusButton.setText("Update");
            statusButton.setOnClickListener(v->{
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(storeLink));
                // The view intent is pinned to the com.android.vending package so the link opens
                // in that store app rather than in a chooser or browser.
                intent.setPackage("com.android.vending");
                startActivity(intent);
            });
        }

        statusButton.setVisibility(View.VISIBLE);
    }

    private void checkFTU()
    {
        // When this check fails, the chain stops here, with no settings fetch and no first-time
        // flow.
        if (PulsepointApp.checkPlayServices(this))
        {
            if (PulsepointApp.LocalSettings.hasFinishedFTU())
            {
                // init the app
                initSettings();
            }
            else
            {
                // starting GcmRegistrationIntentService
                Intent ftuIntent = new Intent(this, GcmRegistrationIntentService.class);
                // A failure to start the registration service is ignored so the first-time screen
                // below still opens.
                try {
                    startService(ftuIntent);
                } catch (Exception ignored) {}

                // user hasn't gone through FTU, do that first
                Intent intent = new Intent(this, FTUActivity.class);
                // The first-time screen is launched as a new task; this activity is not finished
                // here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }

    private void initSettings()
    {
        final Activity activity = this;
        // Settings are requested per device, keyed by the device ID's string form.
        RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
            @Override
            public void success(List<Settings> settings, Response response)
            {
                // only 1 settings object per device
                if (settings != null && settings.size() == 1)
                {
                    // A list that is empty, null or longer than one is not applied, yet startup
                    // still continues to onAppInitComplete.
                    ServerSettingsManager.initSettings(settings.get(0));
                }

                // run on setup complete
                onAppInitComplete();
            }

            @Override
            public void failure(RetrofitError retrofitError)
            {
                // A null response means no HTTP reply arrived at all, so only a real 400 status is
                // read as the server having no settings for this device.
                if ((retrofitError.getResponse() != null) && retrofitError.getResponse().getStatus() == 400)
                {
                    // no settings on the server, upload settings now
                    ServerSettingsManager.uploadSettings();

                    // run on setup complete
                    onAppInitComplete();
                }
                else
                {
                    // attempted to fetch settings but failed, show the no network connectivity dialog
                    PulsePointDialogs.showNoNetworkMessage((PulsePointActivity)activity);
                }
            }
        });
    }

    private void onAppInitComplete()
    {
        // re-run the GCM registration if no registration ID is stored
        if (!ServerSettingsManager.hasGCMRegistrationID())
        {
            // starting GcmRegistrationIntentService
            Intent intent = new Intent(this, GcmRegistrationIntentService.class);
            // Startup ignores a failed service start and still moves on to the CPR check and the
            // home screen.
            try {
                startService(intent);
            } catch (Exception ignored) {}
        }

        // if CPR is enabled in the settings, start the location update service
        if (ServerSettingsManager.isCPREnabled())
        {
            // start update service
            Intent intent = new Intent(this, LocationUpdateService.class);
            try {
                startService(intent);
            } catch (Exception ignored) {}
        }

        // take the user to the home activity
        goHome();
    }

    private void goHome()
    {
        // back to home screen
        PulsepointApp.getMyAgencies(member -> {
            startActivity(new Intent(SplashScreenActivity.this, HomeActivity.class));
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // checkFTU runs whether the user granted or denied the permission; grantResults is never
        // examined.
        if (requestCode == NOTIFICATIONS_ENABLED)
        {
            checkFTU();
        }
    }
}
