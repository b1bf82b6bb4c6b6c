/*
 * Sets up process-wide services when the app starts and holds static state and helpers that other
 * code reads through this class. onCreate connects analytics, loads the device id, moves old
 * preference keys, creates notification channels and connects a radio manager. Most helpers read
 * the static application context, so they depend on onCreate having run first. The followed-agency
 * list is fetched once from the REST client and cached; callers that arrive while the fetch is out
 * are queued and answered together. Each fetch picks the sandbox or production endpoint from a
 * stored toggle. LocalSettings wraps one private preferences file, and MetaData wraps the manifest
 * meta-data bundle.
 */
package mobi.zallenex;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ProcessLifecycleOwner;

import co.mobiwise.library.radio.RadioManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mobi.zallenex.managers.LocationManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.FeedAgency;
import mobi.zallenex.models.agency.OnDutyFeedAgency;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencyShapeList;
import mobi.zallenex.services.models.LocationalStringsAPICall;
import mobi.zallenex.services.models.RoamingAgencyList;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.FabricEventsTracker;
import mobi.zallenex.utils.Util;
import mobi.zallenex.widgets.ReadinessWidgetObserver;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PulsepointApp extends Application {

    //region Variables
    private static List<Agency> myAgencies;
    /**
     * Non-null only while a followed-agencies request is out; it holds the callers waiting for
     * that reply. It is cleared when the reply arrives or when resetMyAgencies runs.
     */
    private static List<GetMyAgenciesCallback> myAgenciesCallbacks;
    /**
     * Null until a setVRAgencies request succeeds. Each success replaces the whole list, and a
     * failure leaves the previous list in place.
     */
    private static ArrayList<Agency> vrAgencies;

    /**
     * Built lazily by getMetaData. If the package lookup fails it stays null, so the next call
     * tries the lookup again.
     */
    private static MetaData metaData;
    /**
     * Written by setLocationAgency. Every path there that ends without a usable agency list stores
     * an empty RoamingAgency rather than null.
     */
    private static RoamingAgency currentLocationAgency;
    /**
     * Created and connected in onCreate; onTerminate disconnects it.
     */
    private static RadioManager mRadioManager;

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static final int CPR_ALERTS_LOCATION_REQUEST_ID = 505;
    public static final int DAYS_UNTIL_PROMPT = 10;
    public static final int DAYS_UNTIL_PROMPT_FOR_REMIND_LATER = 10;
    public static final int LAUNCHES_UNTIL_PROMPT = 10;
    public static final int LAUNCHES_UNTIL_PROMPT_FOR_REMIND_LATER = 10;

    /**
     * The plain CPR ids have the same values as the literals that createNotificationChannels
     * deletes. The channels it actually creates use the _REPEAT ids.
     */
    public static final String NOTIFICATION_CHANNEL_CPR = "CPR_Alerts";
    public static final String NOTIFICATION_CHANNEL_CPR_REPEAT = "CPR_Alerts_REPEAT";
    public static final String NOTIFICATION_CHANNEL_CPR_MEDIA_REPEAT = "CPR_Alerts_Media_REPEAT";
    public static final String NOTIFICATION_CHANNEL_CPR_MEDIA = "CPR_Alerts_Media";
    public static final String NOTIFICATION_CHANNEL_INCIDENTS = "Incident_Notification";
    public static final String NOTIFICATION_CHANNEL_UNIT = "Unit_Notifications";
    public static final String NOTIFICATION_CHANNEL_AGENCY_MESSAGES = "Agency_Messages";
    public static final String NOTIFICATION_CHANNEL_AGENCY_RADIO = "Agency_Radio";
    public static final String NOTIFICATION_CHANNEL_LOCATION_UPDATES = "Location_Updates";

    /**
     * Holds incident ids. addActiveCPRIncident keeps duplicates out, and only
     * clearActiveCPRIncidents empties the list.
     */
    private final static ArrayList<String> activeCPREvents = new ArrayList<>();
    /**
     * Only added to and queried. A repeated id is stored a second time, but hasCPRIncidentResponse
     * gives the same answer either way.
     */
    private final static ArrayList<String> respondingCPRIncidents = new ArrayList<>();

    private static String testNotificationToken;

    /**
     * Application context captured in onCreate. getTranslatedString, the channel builders,
     * getMetaData and every LocalSettings call read it.
     */
    private static Context context;

    //endregion

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before context is assigned. It uses this instance's own getSharedPreferences and
        // getFilesDir, so it does not need the static field.
        googleMapsFix();

        // Must come before migrateSharedPreferences and createNotificationChannels, which reach
        // the context through LocalSettings.get, getPref and getTranslatedString.
        context = getApplicationContext();

        // Stored statically so getFirebaseAnalytics can hand out the same instance. Collection is
        // switched on explicitly at every start.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);

        Locale currentLocale = Locale.getDefault();
        // Compares the whole Locale.toString() value, so only exactly "en_US" skips the event. For
        // example "en_GB" and "es_US" are both logged.
        if (!currentLocale.toString().equals("en_US")) {
            FabricEventsTracker.logDeviceLanguageEvent(currentLocale);
        }

        DeviceID.loadDeviceID(this);
        migrateSharedPreferences();
        // Runs at every start. Android only updates the name of a channel whose id already exists
        // and keeps its sound and vibration settings, so the later deletions act only on the old
        // ids.
        createNotificationChannels();

        // init Radio Manager
        mRadioManager = RadioManager.with(this);
        mRadioManager.setLogging(true);
        mRadioManager.connect();
        // The observer is tied to the whole process lifecycle rather than to any one activity, so
        // it sees the app move to the foreground and the background.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new ReadinessWidgetObserver(this));
    }

    // Deletes possibly corrupted Google Maps cache files, once per install
    private void googleMapsFix() {
        // Any exception ends the method before the marker is written, so the deletes are tried
        // again on the next start.
        try {
            SharedPreferences prefs = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            // Only the presence of the "fixed" key matters, not its value.
            if (prefs.contains("fixed")) {
                return;
            }
            // bug not yet fixed
            File corruptedZoomTables = new File(getFilesDir(), "ZoomTables.data");
            File corruptedSavedParams = new File(getFilesDir(), "SavedClientParameters.data.cs");
            // The third file name ends with this app's package name.
            File possiblyCorruptedCachyParams = new File(getFilesDir(), "DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
            //noinspection ResultOfMethodCallIgnored
            corruptedZoomTables.delete();
            //noinspection ResultOfMethodCallIgnored
            corruptedSavedParams.delete();
            //noinspection ResultOfMethodCallIgnored
            possiblyCorruptedCachyParams.delete();
            // The delete results are ignored, so the marker is written even if a file was missing
            // or could not be removed. apply writes it asynchronously.
            prefs.edit().putBoolean("fixed", true).apply();
        } catch (Exception e) {
            // whatever, this is just a fix for a Google bug, there's no need to handle exceptions
        }
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        // Pairs with the connect call in onCreate.
        mRadioManager.disconnect();
    }

    public static void setTestNotificationToken(String token) {
        testNotificationToken = token;
    }

    /**
     * Null until setTestNotificationToken has been called.
     */
    public static String getTestNotificationToken() {
        return testNotificationToken;
    }

    public static RadioManager getRadioManager() {
        return mRadioManager;
    }

    public static String getTranslatedString(@StringRes int resourceId) {
        // Resolves against the application context's resources, so the text follows the current
        // locale configuration.
        return context.getString(resourceId);
    }

    public static String getTranslatedString(@StringRes int resourceId, Object... format) {
        String nonformattedString = getTranslatedString(resourceId);
        // Placeholders are {0}, {1} and so on. For example "Hello {0}" with "Sam" gives "Hello
        // Sam", and a Number argument is formatted with grouping, so 1234 becomes "1,234" in
        // English. MessageFormat treats a single quote as an escape, so a literal apostrophe in
        // the resource must be written as two.
        return MessageFormat.format(nonformattedString, format);
    }

    //region Notification Channels
    public static void createCPRAlertMediaNotificationChannel() {
        // Reuses the NOTIFICATION_CHANNEL_CPR_MEDIA_REPEAT id with " (Media)" added to the name.
        // USAGE_MEDIA plays the sound on the media stream instead of the alarm stream.
        // createNotificationChannels does not create this channel; it exists only after this
        // method has been called.
        NotificationChannel cprChannel = new NotificationChannel(NOTIFICATION_CHANNEL_CPR_MEDIA_REPEAT, getTranslatedString(R.string.Respond_Notification_Category_CPR) + " (Media)", NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        cprChannel.setSound(getSoundFileUrl(R.raw.cpr_notification_sound_3db), audioAttributes);
        // Android reads the array as delay, on, off, so this waits 3000 ms, vibrates for 3000 ms,
        // then pauses for 3000 ms.
        cprChannel.setVibrationPattern(new long[]{3000, 3000, 3000}); // 3 seconds on 3 seconds off
        // Once a channel with this id exists, Android keeps its sound, vibration and DND settings.
        // Changing them here reaches only devices where the channel has not been created yet.
        cprChannel.setBypassDnd(true);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // getSystemService may return null; the channel is then left uncreated without an error.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(cprChannel);
        }
    }

    public static void createNotificationChannels() {
        // Collected so every channel is registered in one createNotificationChannels call.
        List<NotificationChannel> channels = new ArrayList<>();

        // CPR Notification Channel
        NotificationChannel cprChannel = new NotificationChannel(NOTIFICATION_CHANNEL_CPR_REPEAT, getTranslatedString(R.string.Respond_Notification_Category_CPR), NotificationManager.IMPORTANCE_HIGH);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        cprChannel.setSound(getSoundFileUrl(R.raw.cpr_notification_sound_3db), audioAttributes);
        cprChannel.setVibrationPattern(new long[]{3000, 3000, 3000}); // 3 seconds on 3 seconds off
        cprChannel.setBypassDnd(true);
        channels.add(cprChannel);

        // Incident Notification Channel
        NotificationChannel incidentChannel = new NotificationChannel(NOTIFICATION_CHANNEL_INCIDENTS, getTranslatedString(R.string.Respond_Notification_Category_Incidents), NotificationManager.IMPORTANCE_DEFAULT);
        AudioAttributes incidentAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        incidentChannel.setSound(getSoundFileUrl(R.raw.notification_sound), incidentAttributes);
        channels.add(incidentChannel);

        // Unit Notification Channel
        NotificationChannel unitChannel = new NotificationChannel(NOTIFICATION_CHANNEL_UNIT, getTranslatedString(R.string.PulsePoint_VR_UnitsAndGroups), NotificationManager.IMPORTANCE_DEFAULT);
        AudioAttributes unitAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        unitChannel.setSound(getSoundFileUrl(R.raw.unitnotificationsound), unitAttributes);
        channels.add(unitChannel);

        // Agency Message Channel
        NotificationChannel agencyChannel = new NotificationChannel(NOTIFICATION_CHANNEL_AGENCY_MESSAGES, getTranslatedString(R.string.Respond_Notification_Category_Agency), NotificationManager.IMPORTANCE_DEFAULT);
        channels.add(agencyChannel);

        // Agency Radio
        NotificationChannel agencyRadioChannel = new NotificationChannel(NOTIFICATION_CHANNEL_AGENCY_RADIO, getTranslatedString(R.string.Respond_Notification_Category_Radio), NotificationManager.IMPORTANCE_LOW);
        channels.add(agencyRadioChannel);

        // Background Location Channel
        NotificationChannel locationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_LOCATION_UPDATES, getTranslatedString(R.string.Respond_Notification_Location_Name), NotificationManager.IMPORTANCE_NONE);
        channels.add(locationChannel);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager != null) {
            notificationManager.createNotificationChannels(channels);
            // Remove the old CPR channels
            notificationManager.deleteNotificationChannel("CPR_Alerts");
            notificationManager.deleteNotificationChannel("CPR_Alerts_Media");
        }
    }

    public static Uri getSoundFileUrl(int id) {
        return Uri.parse("android.resource://" + context.getResources().getResourcePackageName(id) + "/" + id);
    }

    public static boolean checkPlayServices(Activity activity) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        // Any result other than SUCCESS returns false. The dialog path leaves the activity open,
        // while an error the user cannot fix also finishes the activity.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // 9000 is the request code the dialog reports back to the activity.
                googleAPI.getErrorDialog(activity, result,
                        9000).show();
            } else {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public static void openAppByName(Activity activity, String appName) {
        PackageManager manager = activity.getPackageManager();
        Intent i = manager.getLaunchIntentForPackage(appName);
        activity.startActivity(i);
        // The calling activity is finished right after the other app is started.
        activity.finish();
    }

    public static boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = true;
        try {
            // Only whether the lookup throws matters. The parameter is used as a package name, and
            // the returned info is discarded.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    public static MetaData getMetaData() {
        // The cache is filled only after a successful lookup, so a lookup that failed is repeated
        // on the next call.
        if (metaData == null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                metaData = new MetaData(appInfo.metaData);
            } catch (PackageManager.NameNotFoundException e1) {
            }
        }
        // Null when the package lookup failed.
        return metaData;
    }

    public static Context getContext() {
        return context;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        return mFirebaseAnalytics;
    }

    public static void getLastLocation(Activity activity, LocationManager.LocationCallback locationCallback) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        // The activity-scoped listener is removed when the activity stops. The location, which may
        // be null, is then passed to setLocationAgency.
        fusedLocationClient.getLastLocation().addOnSuccessListener(activity, location -> setLocationAgency(location, locationCallback));
    }

    public static boolean isLocationEnabled(Context context) {
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            // A device with no LOCATION_MODE setting is reported as disabled through the catch.
            // Otherwise every mode except OFF counts as enabled.
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }

    private static void setLocationAgency(Location location, LocationManager.LocationCallback locationCallback) {
        // Checked in order: the user preference first, then a missing fix. In both cases an empty
        // RoamingAgency is stored before onFailure runs, so callers never read a stale agency
        // afterwards.
        if (!LocalSettings.hasRoamingAgencyShowing()) {
            setCurrentLocationAgency(new RoamingAgency());
            locationCallback.onFailure(null, "Roaming Agency is Disabled");
        } else if (location == null) {
            setCurrentLocationAgency(new RoamingAgency());
            locationCallback.onFailure(null, "No Location Found");
        } else {
            // Plain concatenation keeps every digit and a dot decimal in any locale.
            String locationString = location.getLatitude() + "," + location.getLongitude();
            // The sandbox and production branches are identical apart from the endpoint method
            // called.
            if (LocalSettings.isSandbox()) {
                RestClient.getPulsePointApiClient().getRoamingAgency_Sandbox(locationString, DeviceID.getDeviceID().toString(), new Callback<RoamingAgencyList>() {
                    @Override
                    public void success(RoamingAgencyList list, Response response) {
                        // An empty or missing list still counts as success. onSuccess receives the
                        // location while the stored agency is empty.
                        if (list == null || list.getRoamingAgencies().isEmpty()) {
                            setCurrentLocationAgency(new RoamingAgency());
                        } else {
                            // The agency is stored before onSuccess runs, so the callback can read
                            // it through getCurrentLocationAgency.
                            setCurrentLocationAgency(new RoamingAgency(list.getRoamingAgencies()));
                        }
                        locationCallback.onSuccess(location);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setCurrentLocationAgency(new RoamingAgency());
                        // The first argument is always null here, and the message is the Retrofit
                        // error's text.
                        locationCallback.onFailure(null, error.toString());
                    }
                });
            } else {
                // Production endpoint; the handling mirrors the sandbox branch above.
                RestClient.getPulsePointApiClient().getRoamingAgency(locationString, DeviceID.getDeviceID().toString(), new Callback<RoamingAgencyList>() {
                    @Override
                    public void success(RoamingAgencyList list, Response response) {
                        if (list == null || list.getRoamingAgencies().isEmpty()) {
                            setCurrentLocationAgency(new RoamingAgency());
                        } else {
                            setCurrentLocationAgency(new RoamingAgency(list.getRoamingAgencies()));
                        }
                        locationCallback.onSuccess(location);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        setCurrentLocationAgency(new RoamingAgency());
                        locationCallback.onFailure(null, error.toString());
                    }
                });
            }
        }
    }

    public static void fetchLocationStrings(Activity activity, LocationStringsCallback callback) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Each path through this listener ends in exactly one callback call: either the region's
        // ETN string or the default instruction text.
        fusedLocationClient.getLastLocation().addOnSuccessListener(activity, location -> {
            // Set Default instructions
            if (location == null || location.getLatitude() == 0 || location.getLongitude() == 0) {
                callback.callback(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Default));
                return;
            }
            mobi.zallenex.services.RestClient.getPulsePointApiClient().getLocationStrings(location.getLatitude(), location.getLongitude(), new Callback<LocationalStringsAPICall>() {
                @Override
                public void success(LocationalStringsAPICall call, Response response) {
                    // The checks short-circuit from left to right, so each getter is only called
                    // on a non-null object. A null or empty ETN both fall back to the default.
                    if (call == null || call.getRegionStrings() == null || call.getRegionStrings().getETN() == null || call.getRegionStrings().getETN().equals("")) {
                        callback.callback(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Default));
                    } else {
                        callback.callback(call.getRegionStrings().getETN());
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // A network or server failure falls back to the same default text.
                    callback.callback(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Default));
                }
            });
        });
    }

    /**
     * Searches the followed list, then the current location agency, then the VR list, and the
     * first match wins. If the same id is both followed and roaming, the followed entry is
     * returned. No fetch is started, so an id in a list that has not been loaded yet gives null.
     */
    public static Agency getMyAgencyById(String id) {
        if (myAgencies != null) {
            for (Agency agency : myAgencies) {
                if (agency.getAgencyId().equals(id)) {
                    return agency;
                }
            }
        }
        // The roaming agency's id is checked for null first, because an empty RoamingAgency is
        // stored on many paths.
        if (currentLocationAgency != null && currentLocationAgency.getAgencyId() != null && currentLocationAgency.getAgencyId().equals(id))
            return currentLocationAgency;

        // Null until setVRAgencies has succeeded at least once.
        if (getMyVRAgencies() != null) {
            for (Agency agency : getMyVRAgencies()) {
                if (agency.getAgencyId().equals(id)) {
                    return agency;
                }
            }
        }

        return null;
    }

    public static ArrayList<Agency> getMyVRAgencies() {
        return vrAgencies;
    }

    public static void setVRAgencies(ArrayList<String> agencies) {
        // An empty list sends no request and leaves vrAgencies as it was rather than clearing it.
        // Ids are joined with commas, so ["a","b"] is sent as "a,b".
        if (!agencies.isEmpty()) {
            if (LocalSettings.isSandbox()) {
                mobi.zallenex.services.RestClient.getPulsePointApiClient().getAgenciesByAgencyID_Sandbox(String.join(",", agencies), DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                    @Override
                    public void success(AgencyShapeList list, Response response) {
                        // Copies the response list, so later changes to vrAgencies do not touch
                        // the response object.
                        vrAgencies = new ArrayList<>(list.getAgencies());
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            } else {
                mobi.zallenex.services.RestClient.getPulsePointApiClient().getAgenciesByAgencyID(String.join(",", agencies), DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                    @Override
                    public void success(AgencyShapeList list, Response response) {
                        vrAgencies = new ArrayList<>(list.getAgencies());
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        }
    }

    /**
     * Works in three states. A cached list is passed to the callback at once, on the calling
     * thread. A request already out queues the callback. Otherwise a new request starts with this
     * callback as its first waiter. The list always arrives through the callback.
     */
    public static ArrayList<Agency> getMyAgencies(GetMyAgenciesCallback callback) {
        // Calls made while the request is out wait for its reply, so every caller gets the same list.
        if (myAgencies == null && myAgenciesCallbacks != null) {
            myAgenciesCallbacks.add(callback);
        } else if (myAgencies == null) {
            // The local copy marks which request this is, so myAgenciesReady can tell whether
            // resetMyAgencies has run since it was sent.
            List<GetMyAgenciesCallback> callbacks = myAgenciesCallbacks = new ArrayList<>(Collections.singletonList(callback));
            if (LocalSettings.isSandbox()) {
                // The device id is passed twice, once for each of the endpoint's two parameters.
                mobi.zallenex.services.RestClient.getPulsePointApiClient().getSelectedAgencies_Sandbox(DeviceID.getDeviceID().toString(), DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                    @Override
                    public void success(AgencyShapeList list, Response response) {
                        myAgencies = new ArrayList<>();
                        myAgencies.addAll(list.getAgencies());

                        // Sorted by Agency's natural ordering before any waiter sees it.
                        sortAgencyList(myAgencies);
                        myAgenciesReady(callbacks);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // getResponse is null for network errors, which therefore take the null
                        // branch. For example, status 500 or a timeout leaves myAgencies null,
                        // while status 400 caches an empty list that later calls get without a new
                        // request.
                        if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                            // For 400, we complete with an empty list
                            myAgencies = new ArrayList<>();
                        } else {
                            // For all other failures, we complete with null, so we'll attempt a retry
                            myAgencies = null;
                        }
                        // Waiters are notified on failure too, so every queued caller gets an
                        // answer, which may be null.
                        myAgenciesReady(callbacks);
                    }
                });
            } else {
                // Production endpoint; the handling mirrors the sandbox branch above.
                mobi.zallenex.services.RestClient.getPulsePointApiClient().getSelectedAgencies(DeviceID.getDeviceID().toString(), DeviceID.getDeviceID().toString(), new Callback<AgencyShapeList>() {
                    @Override
                    public void success(AgencyShapeList list, Response response) {
                        myAgencies = new ArrayList<>();
                        myAgencies.addAll(list.getAgencies());

                        sortAgencyList(myAgencies);
                        myAgenciesReady(callbacks);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (error.getResponse() != null && error.getResponse().getStatus() == 400) {
                            // For 400, we complete with an empty list
                            myAgencies = new ArrayList<>();
                        } else {
                            // For all other failures, we complete with null, so we'll attempt a retry
                            myAgencies = null;
                        }
                        myAgenciesReady(callbacks);
                    }
                });
            }
        } else {
            // we already have our agencies, just return it
            callback.onMyAgenciesReady(myAgencies);
        }
        // Always null; callers must take the list from the callback.
        return null;
    }

    /**
     * The pending marker is cleared before the callbacks run, so a callback that calls
     * getMyAgencies after a failure starts a fresh request instead of joining a finished one.
     * Waiters receive the current static list, not a copy.
     */
    private static void myAgenciesReady(List<GetMyAgenciesCallback> callbacks) {
        // A reply to a request sent before resetMyAgencies leaves the later request's callers waiting.
        if (myAgenciesCallbacks == callbacks) {
            myAgenciesCallbacks = null;
        }
        for (GetMyAgenciesCallback callback : callbacks) {
            callback.onMyAgenciesReady(myAgencies);
        }
    }

    public static void setSelectedAgency(Agency agency) {
        // The selection is stored only if the agency is in the followed list, by equals. If the
        // fetch failed, nothing is stored. This may happen after the method returns.
        getMyAgencies(agencies -> {
            if (agencies != null && agencies.contains(agency)) {
                LocalSettings.setSelectedAgencyId(agency);
            }
        });
    }

    /**
     * For each new agency the list is re-sorted and the whole list is sent to
     * ServerSettingsManager, so two new agencies mean two sends. Notifications are switched on for
     * every agency passed in, including ones already followed.
     */
    public static void addAgencies(List<Agency> agencies) {
        // The lambda parameter hides the static field. Null means the followed list could not be
        // fetched, so it is left as it is rather than replaced by the new agencies alone.
        getMyAgencies(myAgencies -> {
            if (myAgencies == null) {
                return;
            }
            // The passed list is read inside the callback, which may run later, so changes the
            // caller makes in between are seen here.
            for (Agency agency : agencies) {
                if (!myAgencies.contains(agency)) {
                    myAgencies.add(agency);

                    sortAgencyList(myAgencies);
                    ServerSettingsManager.setFollowedAgencies(myAgencies);
                }
                if (!ServerSettingsManager.followedAgencyHasNotificationsEnabled(agency.getAgencyId())) {
                    ServerSettingsManager.addFollowedAgencyToNotifyList(agency.getAgencyId());
                }
            }
        });
    }

    /**
     * Same steps as addAgencies for one agency: add if absent, re-sort, send the list, then make
     * sure notifications are on.
     */
    public static void addAgency(Agency agency) {
        // As in addAgencies, a followed list that could not be fetched (null) is left as it is.
        getMyAgencies(myAgencies -> {
            if (myAgencies == null) {
                return;
            }
            if (!myAgencies.contains(agency)) {
                myAgencies.add(agency);

                sortAgencyList(myAgencies);
                ServerSettingsManager.setFollowedAgencies(myAgencies);
            }
            if (!ServerSettingsManager.followedAgencyHasNotificationsEnabled(agency.getAgencyId())) {
                ServerSettingsManager.addFollowedAgencyToNotifyList(agency.getAgencyId());
            }
        });
    }

    public static void removeAgency(Agency agency) {
        getMyAgencies(myAgencies -> {
            // Notifications are switched off even when the followed list could not be fetched,
            // because this step does not depend on it.
            if (ServerSettingsManager.followedAgencyHasNotificationsEnabled(agency.getAgencyId())) {
                ServerSettingsManager.removeFollowedAgencyFromNotifyList(agency.getAgencyId());
            }
            // The list is sent only when remove actually found the agency, by equals.
            if (myAgencies != null && myAgencies.remove(agency)) {
                ServerSettingsManager.setFollowedAgencies(myAgencies);
            }
        });
    }

    public static Agency findAgencyByAgencyId(List<Agency> agencies, String agencyId) {
        // A null or empty list or id gives null without searching. Calling equals on agencyId
        // means entries whose own id is null are skipped without error.
        if (!Util.isNullOrEmpty(agencies) && !Util.isNullOrEmpty(agencyId)) {
            for (Agency agency : agencies) {
                if (agencyId.equals(agency.getAgencyId())) {
                    return agency;
                }
            }
        }
        return null;
    }

    private static void sortAgencyList(List<Agency> agencies) {
        // Sorts in place, so callers holding the same list see the new order.
        Collections.sort(agencies);
    }

    /**
     * Order matters: the key is stored first so the endpoint refresh reads the new settings, and
     * the cache is cleared last so the next getMyAgencies fetches from the new endpoint.
     */
    public static void enableSandbox(String key) {
        LocalSettings.setSandboxKey(key);
        RestClient.refreshPulsePointEndpoint();
        RestClient.refreshPulsePointV2Endpoint();
        resetMyAgencies();
    }

    /**
     * Same order as enableSandbox. The toggle is turned off and the stored key removed in one
     * write.
     */
    public static void disableSandbox() {
        LocalSettings.removeSandboxKey();
        RestClient.refreshPulsePointEndpoint();
        RestClient.refreshPulsePointV2Endpoint();
        resetMyAgencies();
    }

    /**
     * Same order as enableSandbox. The sandbox toggle is left as it is.
     */
    public static void enableSubdomain(String domain) {
        LocalSettings.setSubdomain(domain);
        RestClient.refreshPulsePointEndpoint();
        RestClient.refreshPulsePointV2Endpoint();
        resetMyAgencies();
    }

    public static boolean checkLocationPermission(Activity activity, FragmentManager fragmentManager) {
        // Only background location is checked; foreground permission is not looked at here.
        int location = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // On API 28 and below the method returns true whatever the check said, since Android
        // grants background access with foreground access there. It returns false while a dialog
        // is shown and does not request the permission itself.
        if (location != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            // true when the user has already denied the permission once. Otherwise the
            // instructional dialog is used.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                PulsePointDialogs.showAllowAlwaysLocation(activity, fragmentManager);
            } else {
                PulsePointDialogs.showInstructionalAllowAlwaysLocation(activity, fragmentManager);
            }
            return false;
        } else {
            return true;
        }
    }

    //region Repeating CPR Alerts
    public static void addCPRIncidentResponse(String id) {
        respondingCPRIncidents.add(id);
    }

    public static Boolean hasCPRIncidentResponse(String id) {
        // Returns a boxed Boolean, built from contains.
        return respondingCPRIncidents.contains(id);
    }

    public static void clearActiveCPRIncidents() {
        activeCPREvents.clear();
    }

    public static void addActiveCPRIncident(CPRIncident cprIncident) {
        // Compares incident ids, so two CPRIncident objects with the same id count as one.
        if (!isActiveCPRIncident(cprIncident))
            activeCPREvents.add(cprIncident.getIncidentId());
    }

    public static boolean isActiveCPRIncident(CPRIncident cprIncident) {
        return activeCPREvents.contains(cprIncident.getIncidentId());
    }
    //endregion

    public static void setCurrentLocationAgency(RoamingAgency agency) {
        // A null argument is stored as is. setLocationAgency always passes an object.
        currentLocationAgency = agency;
    }

    public static RoamingAgency getCurrentLocationAgency() {
        return currentLocationAgency;
    }

    /**
     * Clearing the pending marker means the next caller starts a new request. Callers already
     * waiting are still answered by the old request, through the copy of the list it captured.
     */
    public static void resetMyAgencies() {
        myAgencies = null;
        myAgenciesCallbacks = null;
    }

    /**
     * Returns the integer version code as text, or "" if the lookup fails.
     */
    public static String getVersionOfApp() {
        String versionOfApp = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            versionOfApp = String.valueOf(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionOfApp;
    }

    private static SharedPreferences getPref() {
        // The default preferences file, which migrateSharedPreferences treats as the old store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Each key is copied only when the new file lacks it and the old file has it, and it is
     * removed from the old file only after the copy. Booleans move only when the old value is
     * true, so an old false is left behind. A second run finds nothing to move.
     */
    public static void migrateSharedPreferences() {
        SharedPreferences prefs = LocalSettings.get();
        SharedPreferences oldPrefs = getPref();

        // sandbox toggle
        if (!prefs.getBoolean("pref.sandbox.toggle", false) && oldPrefs.getBoolean("pref.sandbox.toggle", false)) {
            prefs.edit().putBoolean("pref.sandbox.toggle", true).apply();
            oldPrefs.edit().remove("pref.sandbox.toggle").apply();
        }

        // sandbox key
        if (prefs.getString("pref.sandbox.key", null) == null && oldPrefs.getString("pref.sandbox.key", null) != null) {
            // The value is read from the old file again, not from the check above, and is non-null
            // by the condition.
            prefs.edit().putString("pref.sandbox.key", oldPrefs.getString("pref.sandbox.key", null)).apply();
            oldPrefs.edit().remove("pref.sandbox.key").apply();
        }

        // deviceID
        if (prefs.getString("device_id", null) == null && oldPrefs.getString("device_id", null) != null) {
            prefs.edit().putString("device_id", oldPrefs.getString("device_id", null)).apply();
            oldPrefs.edit().remove("device_id").apply();
        }

        // ftu completed
        if (!prefs.getBoolean("pref.ftu.completed.boolean.key", false) && oldPrefs.getBoolean("pref.ftu.completed.boolean.key", false)) {
            prefs.edit().putBoolean("pref.ftu.completed.boolean.key", true).apply();
            oldPrefs.edit().remove("pref.ftu.completed.boolean.key").apply();
        }

        // allow landscape
        if (!prefs.getBoolean("allow_landscape.shared_preference", false) && oldPrefs.getBoolean("allow_landscape.shared_preference", false)) {
            prefs.edit().putBoolean("allow_landscape.shared_preference", true).apply();
            oldPrefs.edit().remove("allow_landscape.shared_preference").apply();
        }

        // map view
        if (!prefs.getBoolean("map_type_id", false) && oldPrefs.getBoolean("map_type_id", false)) {
            prefs.edit().putBoolean("map_type_id", true).apply();
            oldPrefs.edit().remove("map_type_id").apply();
        }
    }


    //region Accessors
    public static class MetaData {

        /**
         * Keys looked up in the manifest meta-data bundle through getString.
         */
        public static final String FLICKR_API_KEY = "com.flickr.api.API_KEY";
        public static final String FLICKR_ROOT_URL = "com.flickr.api.URL";
        public static final String FLICKR_PHOTO_URL = "com.flickr.photo.URL";
        public static final String GOOGLE_API_KEY = "com.googleapis.maps.API_KEY";
        public static final String GOOGLE_MAPS_URL = "com.googleapis.maps.URL";
        public static final String PROD_URL = "mobi.zallenex.productionURL";
        public static final String PROD_USERNAME = "mobi.zallenex.productionUsername";
        public static final String PROD_PASSWORD = "mobi.zallenex.productionPassword";
        public static final String PROD_API_KEY = "mobi.zallenex.productionAPIKey";
        public static final String SANDBOX_URL = "mobi.zallenex.sandboxURL";
        public static final String SANDBOX_USERNAME = "mobi.zallenex.sandboxUsername";
        public static final String SANDBOX_PASSWORD = "mobi.zallenex.sandboxPassword";
        public static final String STATUS_URL = "mobi.zallenex.statusURL";
        public static final String SUPPORT_URL = "mobi.zallenex.supportURL";
        public static final String SUPPORT_API_KEY = "mobi.zallenex.supportAPIKey";
        public static final String GCM_SENDER_ID = "mobi.zallenex.GCMSenderId";
        public static final String API_HOSTNAME = "mobi.zallenex.APIHostname";
        public static final String PULSEPOINT_CERT_SHA = "mobi.zallenex.pulsepointCertSHA256";
        public static final String PULSEPOINT_2020_CERT_SHA_a = "mobi.zallenex.pulsepoint2020CertSHA256a";

        /**
         * The application's meta-data bundle, passed in by getMetaData.
         */
        private final Bundle bundle;

        /**
         * Private, so getMetaData, with its single cached instance, is the only way to get one.
         */
        private MetaData(Bundle bundle) {
            this.bundle = bundle;
        }

        /**
         * Gives "" for a null key or a missing entry. Values that are not strings, such as a
         * number Android stored as Integer, come back through toString, so 42 becomes "42".
         */
        public String getString(String key) {
            String output = "";
            if (key != null) {
                Object obj = bundle.get(key);
                if (obj != null) {
                    output = obj.toString();
                }
            }

            return output;
        }

        /**
         * Same lookup, then MessageFormat fills placeholders such as {0}. For example "v{0}" with
         * "2" gives "v2", and a missing key still gives "".
         */
        public String getString(String key, Object... format) {
            String output = "";
            if (key != null) {
                Object obj = bundle.get(key);
                if (obj != null) {
                    output = MessageFormat.format(obj.toString(), format);
                }
            }

            return output;
        }
    }

    /**
     * Every method reads or writes one private preferences file through get(), so each needs the
     * static context to be set.
     */
    public static class LocalSettings {
        //region Global Settings

        public static SharedPreferences get() {
            // Android caches the instance by file name, so repeated calls return the same object.
            return context.getSharedPreferences("prod.shared_preference", Context.MODE_PRIVATE);
        }

        //endregion

        //region 'Dev' settings
        public static boolean isSandbox() {
            // Defaults to false when the key was never written.
            return get().getBoolean("pref.sandbox.toggle", false);
        }

        /**
         * Turns the toggle off and drops the key in one apply, so they never disagree on disk.
         */
        private static void removeSandboxKey() {
            get().edit()
                    .putBoolean("pref.sandbox.toggle", false)
                    .remove("pref.sandbox.key")
                    .apply();
        }

        /**
         * Turns the toggle on and stores the key together in one apply.
         */
        private static void setSandboxKey(String key) {
            get().edit().putBoolean("pref.sandbox.toggle", true).putString("pref.sandbox.key", key).apply();
        }

        public static String getSandboxKey() {
            // Gives "" when unset, while getSubdomain gives null.
            return get().getString("pref.sandbox.key", "");
        }

        private static void setSubdomain(String domain) {
            get().edit()
                    .putString("pref.api.subdomain.key", domain)
                    .apply();
        }

        public static String getSubdomain() {
            return get().getString("pref.api.subdomain.key", null);
        }
        //endregion

        //region Shared Preferences
        public static String getSelectedAgencyId() {
            // Null when no id is stored. setSelectedAgencyId removes the id for feed, on-duty and
            // roaming-without-agency selections.
            return get().getString("selected.agency.id", null);
        }

        public static String getDeviceID() {
            return get().getString("device_id", null);
        }

        public static void setDeviceID(String deviceToken) {
            get().edit().putString("device_id", deviceToken).apply();
        }

        public static boolean isSelectedAgencyRoaming() {
            return get().getBoolean("selected.agency.isroaming", false);
        }

        /**
         * The multiple flag is left in place by the null, feed and on-duty branches of
         * setSelectedAgencyId. Requiring the roaming flag here keeps an old true from counting.
         */
        public static boolean isSelectedAgencyRoamingMultiple() {
            boolean isRoaming = isSelectedAgencyRoaming();
            return isRoaming && get().getBoolean("selected.agency.isroaming.multiple", false);
        }

        public static boolean isSelectedAgencyFeed() {
            return get().getBoolean("selected.agency.isfeed", false);
        }

        public static boolean isSelectedAgencyOnDuty() {
            return get().getBoolean("selected.agency.isonduty", false);
        }

        /**
         * Two separate apply calls. The date is milliseconds since the epoch, taken when the
         * method runs.
         */
        public static void setFTUAsCompleted() {
            get().edit().putBoolean("pref.ftu.completed.boolean.key", true).apply();
            get().edit().putLong("pref.ftu.completed.date.key", Calendar.getInstance().getTimeInMillis()).apply();
        }

        /**
         * Milliseconds since the epoch.
         */
        public static void setCPRSubscriptionDate() {
            get().edit().putLong("pref.cpr.subscribe.date.key", Calendar.getInstance().getTimeInMillis()).apply();
        }

        public static boolean hasFinishedFTU() {
            return get().getBoolean("pref.ftu.completed.boolean.key", false);
        }

        public static boolean hasMapShowingRecentIncidents() {
            // Defaults to true, so recent incidents show until the user turns them off.
            return get().getBoolean("pref.map.recent.boolean.key", true);
        }

        public static void setMapRecentIncidents(boolean hasRecentShowing) {
            get().edit().putBoolean("pref.map.recent.boolean.key", hasRecentShowing).apply();
        }

        public static boolean hasMapShowingTraffic() {
            return get().getBoolean("pref.map.traffic.boolean.key", false);
        }

        public static void setMapTraffic(boolean hasTrafficShowing) {
            get().edit().putBoolean("pref.map.traffic.boolean.key", hasTrafficShowing).apply();
        }

        public static boolean hasMapShowingAEDs() {
            return get().getBoolean("pref.map.aeds.boolean.key", false);
        }

        public static void setMapAEDs(boolean hasFirstAidShowing) {
            get().edit().putBoolean("pref.map.aeds.boolean.key", hasFirstAidShowing).apply();
        }

        /**
         * Android returns the stored set itself, so callers must not change it in place. Build a
         * new set and pass it to setSavedMapLayers.
         */
        public static Set<String> getSavedMapLayers() {
            return get().getStringSet("pref.map.layers.set.key", new HashSet<>());
        }

        /**
         * Pass a new set rather than the one from getSavedMapLayers changed in place, or the
         * change may not be saved.
         */
        public static void setSavedMapLayers(Set<String> layers) {
            get().edit().putStringSet("pref.map.layers.set.key", layers).apply();
        }

        public static boolean hasCPRENabled() {
            return get().getBoolean("pref.cpr.subscribe.boolean.key", false);
        }

        public static void setCPREnabled(boolean isCPREnabled) {
            get().edit().putBoolean("pref.cpr.subscribe.boolean.key", isCPREnabled).apply();
        }

        public static boolean hasRoamingAgencyShowing() {
            // Defaults to true. setLocationAgency reads it before any location lookup.
            return get().getBoolean("pref.agency.roaming.boolean.key", true);
        }

        public static void setRoamingAgencyVisible(boolean hasRoamingAgencyShowing) {
            get().edit().putBoolean("pref.agency.roaming.boolean.key", hasRoamingAgencyShowing).apply();
        }

        public static boolean hasMediaVolumeEnabled() {
            return get().getBoolean("pref.media.volume.boolean.key", false);
        }

        public static void setMediaVolumeEnabled(boolean mediaVolumeEnabled) {
            get().edit().putBoolean("pref.media.volume.boolean.key", mediaVolumeEnabled).apply();
        }

        public static boolean hasMedicalIncidentsShowing() {
            return get().getBoolean("pref.incidents.recent.boolean.key", true);
        }

        public static void setMedicalIncidentsVisible(boolean hasMedicalIncidentsShowing) {
            get().edit().putBoolean("pref.incidents.recent.boolean.key", hasMedicalIncidentsShowing).apply();
        }

        /**
         * Stores only a flag that registration happened, not an id.
         */
        public static void setGCMRegistrationID() {
            get().edit().putBoolean("pref.gcm.token.key", true).apply();
        }

        public static boolean hasGCMRegistrationID() {
            return get().getBoolean("pref.gcm.token.key", false);
        }

        public static boolean isViewAsMap() {
            // Defaults to true, while migrateSharedPreferences reads this key with a default of
            // false.
            return get().getBoolean("map_type_id", true);
        }

        public static void setMapView(boolean isMap) {
            get().edit().putBoolean("map_type_id", isMap).apply();
        }

        public static boolean isNarrativeSortAsc() {
            // Defaults to true, meaning ascending order.
            return get().getBoolean("narrative_sort_asc_id", true);
        }

        public static void setNarrativeSortAsc(boolean ascending) {
            get().edit().putBoolean("narrative_sort_asc_id", ascending).apply();
        }


        /**
         * The instanceof tests run in this order, so an object that matches several types takes
         * the first branch. OnDutyFeedAgency is tested before FeedAgency and RoamingAgency. Each
         * branch leaves at most one of the feed, on-duty and roaming flags set.
         */
        public static void setSelectedAgencyId(Agency myAgency) {
            SharedPreferences.Editor editor = get().edit();

            // Clears the id and the three flags. The roaming multiple flag stays, and
            // isSelectedAgencyRoamingMultiple ignores it without the roaming flag.
            if (myAgency == null) {
                editor.remove("selected.agency.isroaming");
                editor.remove("selected.agency.isfeed");
                editor.remove("selected.agency.isonduty");
                editor.remove("selected.agency.id");

            } else if (myAgency instanceof OnDutyFeedAgency) {
                editor.remove("selected.agency.isroaming");
                editor.remove("selected.agency.isfeed");
                editor.putBoolean("selected.agency.isonduty", true);
                editor.remove("selected.agency.id");

            } else if (myAgency instanceof FeedAgency) {
                editor.remove("selected.agency.isroaming");
                editor.putBoolean("selected.agency.isfeed", true);
                editor.remove("selected.agency.isonduty");
                editor.remove("selected.agency.id");

            } else if (myAgency instanceof RoamingAgency) {
                RoamingAgency a = (RoamingAgency) myAgency;
                editor.putBoolean("selected.agency.isroaming", true);
                // Stored for isSelectedAgencyRoamingMultiple, which only trusts it while the
                // roaming flag is true.
                editor.putBoolean("selected.agency.isroaming.multiple", a.hasMultipleAgencies());
                editor.remove("selected.agency.isfeed");
                editor.remove("selected.agency.isonduty");

                // only store an id when the roaming agency has one
                if (a.hasAgency()) {
                    editor.putString("selected.agency.id", myAgency.getAgencyId());
                } else {
                    editor.remove("selected.agency.id");
                }
            } else {
                // The roaming flag is written as false rather than removed. Reads default to
                // false, so both give the same answer.
                editor.putBoolean("selected.agency.isroaming", false);
                editor.remove("selected.agency.isroaming.multiple");
                editor.remove("selected.agency.isfeed");
                editor.remove("selected.agency.isonduty");
                editor.putString("selected.agency.id", myAgency.getAgencyId());
            }
            // A single apply commits every edit from whichever branch ran, together.
            editor.apply();
        }

        //endregion
    }
    //endregion

    //region Callbacks
    public interface GetMyAgenciesCallback {
        /**
         * Receives an empty list after a 400 response and null after any other failure, so
         * implementations must handle null.
         */
        void onMyAgenciesReady(List<Agency> myAgencies);
    }

    public interface LocationStringsCallback {
        /**
         * Receives either the default instruction text or the region's ETN value, never null in
         * the paths shown.
         */
        void callback(String primaryText);
    }
    //endregion
}
