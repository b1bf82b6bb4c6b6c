/*
 * Keeps one process-wide copy of the user's feed settings and on-duty state in static fields, and
 * pushes each feed change to the server. The feed is stored as one comma-joined agency ID string,
 * which the edit and query methods split back into entries. The on-duty methods read the unit list
 * from initAppSettings or setOnDuty. They keep only agencies that ServerSettingsManager reports as
 * verified.
 */
package mobi.zallenex.managers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.models.AppSettings;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.verifiedresponder.VRUnitGroup;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AppSettingsManager {
    private static AppSettings appSettings = null;
    private static boolean initialized = false;
    private static boolean onDuty = false;
    private static ArrayList<VRUnitGroup> onDutyUnits = null;

    private AppSettingsManager() {
    }

    /**
     * Creates the settings object on first use, so the readers and writers below never see a null
     * settings object even before initAppSettings runs.
     */
    private static AppSettings get() {
        if (appSettings == null) {
            appSettings = new AppSettings();
        }
        return appSettings;
    }

    /**
     * Clears only the feed settings and the initialized flag; the on-duty flag and units are left
     * as they were.
     */
    public static AppSettings resetAppSettings() {
        appSettings = new AppSettings();
        initialized = false;
        return appSettings;
    }

    public static void initAppSettings(AppSettings init) {
        initAppSettings(init, false, null);
    }

    /**
     * Copies the two feed fields into the current settings object rather than replacing it, then
     * replaces the duty state wholesale.
     */
    public static void initAppSettings(AppSettings init, boolean isOnDuty, ArrayList<VRUnitGroup> initOnDutyUnits) {
        get().setMyFeedAgencyIDs(init.getMyFeedAgencyIDs());
        get().setMyFeedEnabled(init.isMyFeedEnabled());
        onDutyUnits = initOnDutyUnits;
        onDuty = isOnDuty;
        initialized = true;
    }

    public static boolean isInitialized() { return initialized; }

    /**
     * The flag alone is not enough: at least one on-duty unit must belong to a verified agency, or
     * this returns false.
     */
    public static boolean isOnDuty() { return getOnDutyUnitGroupAgencyIds() != null && onDuty; }

    public static void setOffDuty() {
        onDuty = false;
        onDutyUnits = null;
    }

    public static void setOnDuty(ArrayList<VRUnitGroup> newOnDutyUnits) {
        onDuty = true;
        onDutyUnits = newOnDutyUnits;
    }

    public static String getMyFeedAgencyIDs() { return get().getMyFeedAgencyIDs(); }

    public static ArrayList<Agency> getMyFeedAgencies(List<Agency> allAgencies) {
        ArrayList<Agency> myAgencies = new ArrayList<>();
        for (Agency agency : allAgencies) {
            // The stored string is split again for every agency; the result keeps the order of
            // allAgencies.
            if (splitIds(get().getMyFeedAgencyIDs()).contains(agency.getAgencyId())) {
                myAgencies.add(agency);
            }
        }
        return myAgencies;
    }

    public static void addAgencyToMyFeed(String agencyId) {
        String ids = get().getMyFeedAgencyIDs();
        // No duplicate check is made, so adding "b" to "a,b" stores "a,b,b"; removal later drops
        // every copy.
        if (!ids.isEmpty()) {
            get().setMyFeedAgencyIDs(ids + "," + agencyId);
        }
        else {
            get().setMyFeedAgencyIDs(agencyId);
        }
        uploadAppSettings();
    }

    /**
     * The IDs are a comma-joined string. A sole entry is cleared outright; otherwise every entry
     * equal to this ID is dropped and the rest are joined again.
     */
    public static void removeAgencyFromMyFeed(String agencyId) {
        String ids = get().getMyFeedAgencyIDs();
        if (ids.equals(agencyId)) {
            get().setMyFeedAgencyIDs("");
        }
        else {
            List<String> remaining = splitIds(ids);
            remaining.removeAll(Collections.singletonList(agencyId));
            get().setMyFeedAgencyIDs(String.join(",", remaining));
        }
        uploadAppSettings();
    }

    /**
     * Exact match against the entries of the joined string.
     */
    public static boolean hasAgencyInFeed(String agencyId) {
        return splitIds(get().getMyFeedAgencyIDs()).contains(agencyId);
    }

    /**
     * String.split drops trailing empty entries, so "a,," gives ["a"], while an empty string gives
     * one empty entry that matches no real ID. A fresh ArrayList is needed because the list from
     * Arrays.asList cannot shrink, and removeAll would fail on it.
     */
    private static List<String> splitIds(String ids) {
        return new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    public static boolean isMyFeedEnabled() {
        return get().isMyFeedEnabled();
    }

    public static void setMyFeedEnabled(boolean feedEnabled) {
        get().setMyFeedEnabled(feedEnabled);
        uploadAppSettings();
    }

    public static void clearMyFeed() {
        get().setMyFeedEnabled(false);
        get().setMyFeedAgencyIDs("");
        uploadAppSettings();
    }

    public static void uploadAppSettings() {
        // The call is asynchronous and both outcomes are ignored, so the local change stays even
        // if the upload fails.
        RestClient.getPulsePointApiClient().updateAppSettings(DeviceID.getDeviceID().toString(), get(), new Callback<AppSettings>() {
            @Override
            public void success(AppSettings appSettings, Response response) { }

            @Override
            public void failure(RetrofitError error) { }
        });
    }

    /**
     * Unlike the two methods below, this does not require the agency to be verified.
     */
    public static boolean hasAgencyOnDuty(String agencyID) {
        if (onDutyUnits == null) {
            return false;
        }
        for (VRUnitGroup unit : onDutyUnits) {
            if (unit.getAgencyId().equals(agencyID)) {
                return true;
            }
        }
        return false;
    }

    public static ArrayList<Agency> getMyOnDutyAgencies() {
        // Returns null when there are no units, but an empty list when units exist and none of
        // their agencies is verified. The HashMap drops repeated agencies and does not keep unit
        // order.
        if (onDutyUnits != null && !onDutyUnits.isEmpty()) {
            HashMap<String, Agency> onDutyAgencies = new HashMap<String, Agency>();
            for (VRUnitGroup unit : onDutyUnits) {
                if (!onDutyAgencies.containsKey(unit.getAgencyId()) && ServerSettingsManager.getVerifiedAgencyById(unit.getAgencyId()) != null) {
                    onDutyAgencies.put(unit.getAgencyId(), PulsepointApp.getMyAgencyById(unit.getAgencyId()));
                }
            }
            return new ArrayList<>(onDutyAgencies.values());
        }
        return null;
    }


    public static String getOnDutyUnitGroupAgencyIds() {
        if (onDutyUnits != null && !onDutyUnits.isEmpty()) {
            List<String> onDutyAgencies = new ArrayList<>();
            for (VRUnitGroup unit : onDutyUnits) {
                // First-seen order is kept; units for agencies A, B, A with B unverified give "A".
                if (!onDutyAgencies.contains(unit.getAgencyId()) && ServerSettingsManager.getVerifiedAgencyById(unit.getAgencyId()) != null) {
                    onDutyAgencies.add(unit.getAgencyId());
                }
            }
            // Null rather than an empty string when no agency qualifies, which isOnDuty relies on.
            if (!onDutyAgencies.isEmpty()) {
                return String.join(",", onDutyAgencies);
            }
        }
        return null;
    }
}
