/*
 * Launch screen that holds the app behind a EULA, then runs startup once the stored acceptance
 * matches the installed version code. Startup registers for push messages, fetches this device's
 * settings, may start location updates, and asks the server for active CPR incidents to choose
 * between the CPR screen and the home screen. The network steps are chained Retrofit callbacks, so
 * each starts from the result of the one before. The appInitStarted flag, set in initApp and
 * cleared in onStop, keeps onCreate and onResume from starting the chain twice in one visit.
 */
package mobi.zallenex.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.models.Agency;
import mobi.zallenex.models.Settings;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.services.GcmRegistrationIntentService;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.CPRIncidentList;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SplashScreenActivity extends Activity {

    @InjectView(R.id.splash)
    ImageView splashImage;

    @InjectView(R.id.content)
    ViewGroup contentContainer;

    private boolean appInitStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        ButterKnife.inject(this);

        if (hasReadEULA()) {
            initApp();
        } else {

            // Until the EULA is accepted, the splash image is hidden and the EULA layout is added
            // to the content container in its place.
            splashImage.setVisibility(View.GONE);

            getLayoutInflater().inflate(R.layout.eula, contentContainer, true);

            findViewById(R.id.eula_agree_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acceptance is stored before initApp runs, so a later onResume sees the EULA
                    // as read and may call initApp too, where the flag stops a second start.
                    agreeEULA();
                    findViewById(R.id.splash).setVisibility(View.VISIBLE);
                    contentContainer.removeView(findViewById(R.id.eula_root));
                    initApp();
                }
            });

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreate is always followed by onResume; initApp proceeds once per visit, so this call
        // retries only when Play Services was unavailable before, or on a return to this screen.
        if (hasReadEULA()) {
            initApp();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A return to this screen routes again.
        appInitStarted = false;
    }

    private void initApp() {
        if (appInitStarted) {
            return;
        }
        // The flag is set only when Play Services is usable, so a failed check leaves it false and
        // the next onResume retries.
        if (PulsepointApp.checkPlayServices(this)) {
            appInitStarted = true;
            registerGCMService();
            initSettings();
        }
    }

    private void initSettings() {
        RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
            @Override
            public void success(List<Settings> settingsList, Response response) {
                // Settings are saved only when the server returns exactly one entry; an empty list
                // or several entries leave the stored settings as they are, and startup goes on
                // either way.
                if (settingsList != null && settingsList.size() == 1) {
                    SettingManager.get().saveSettings(settingsList.get(0));
                }

                onAppInitComplete();

            }

            @Override
            public void failure(RetrofitError error) {

                // upload settings on failure
                SettingManager.get().uploadSettings();

                onAppInitComplete();
            }
        });
    }

    private void onAppInitComplete() {

        // start the location service if CPR enabled
        if (SettingManager.get().isCPREnabled()) {
            Intent serviceIntent = new Intent(SplashScreenActivity.this, LocationUpdateService.class);
            startService(serviceIntent);
        }

        // go to active CPR if we have active CPR incidents for responder
        RestClient.getPulsePointApiClient().getActiveCprIncidents(DeviceID.getDeviceID().toString(), new Callback<CPRIncidentList>() {
            @Override
            public void success(CPRIncidentList cprIncidentList, Response response) {
                List<CPRIncident> incidentInfos = cprIncidentList.getIncidents();
                // A null or empty list opens the home screen; otherwise the first incident is
                // logged as a custom event and opened in CPR mode.
                if (Util.isNullOrEmpty(incidentInfos)) {
                    goHome();
                } else {
                    CustomEvent launchInCPRModeEvent = new CustomEvent("Launch in CPR mode");
                    // The incident attribute is added only when the first entry is non-null; the
                    // event is logged either way.
                    if (incidentInfos.get(0) != null) {
                        launchInCPRModeEvent.putCustomAttribute("Incident", incidentInfos.get(0).getIncidentId());
                    }
                    Answers.getInstance().logCustom(launchInCPRModeEvent);
                    goCPR(incidentInfos);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                goHome();
            }
        });
    }

    public void registerGCMService() {
        // The push registration service starts only when registerForGCM returns true.
        if (PulsepointApp.registerForGCM()) {
            Intent serviceIntent = new Intent(SplashScreenActivity.this, GcmRegistrationIntentService.class);
            startService(serviceIntent);
        }
    }

    private void goHome() {
        // HomeActivity opens only once the agencies callback fires, with showSurvey set to true
        // and a left slide transition.
        PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {
            @Override
            public void onMyAgenciesReady(List<Agency> myAgencies) {

                Intent homeActivityIntent = new Intent(SplashScreenActivity.this, HomeActivity.class);
                homeActivityIntent.putExtra("showSurvey", true);
                startActivity(homeActivityIntent);
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
            }
        });
    }

    private void goCPR(List<CPRIncident> incidentInfos) {
        // Only the first incident of the list is passed to the CPR screen.
        startActivity(ActiveCPRActivity.createIntent(SplashScreenActivity.this, incidentInfos.get(0)));
    }

    private boolean hasReadEULA() {
        boolean hasBeenRead = false;

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

            // Acceptance is stored as the version code it was given for, and an absent entry reads
            // as 0. If 12 is stored and the app updates to 13, the check fails and the EULA is
            // shown again.
            long lastRead = PulsepointApp.getPref().getLong("pref.eula.read.boolean.key", 0);

            hasBeenRead = info.versionCode == lastRead ? true : false;

        }
        catch (PackageManager.NameNotFoundException ex) {
            // When the package info cannot be read, hasBeenRead stays false, so the EULA is shown.
            Crashlytics.log(Log.ERROR, "GeneralLog", "Cannot get AppVersion to check for EULA read status");
        }

        return hasBeenRead;
    }

    private void agreeEULA() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

            SharedPreferences.Editor editor = PulsepointApp.getPref().edit();
            editor.putLong("pref.eula.read.boolean.key", info.versionCode);
            editor.commit();

        }
        catch (PackageManager.NameNotFoundException ex) {
            // If the version code cannot be read nothing is stored, and the EULA appears again on
            // the next launch.
            Crashlytics.log(Log.ERROR, "GeneralLog", "Cannot get AppVersion to mark EULA as read");
        }
    }
}
