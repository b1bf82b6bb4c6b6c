/*
 * Reads and writes the agency, notification and test settings in the app's default
 * SharedPreferences, and keeps one cached copy of each in static fields. The getters load their
 * cache on first use. The setters replace the cache and write through with commit, so every caller
 * in the app sees the same objects. Every method except hasAgency is synchronized on the class.
 */
package mobi.zallenex.preferences;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.models.agency.Agency;

/**
 * Utility class providing access to application preferences.
 * Saves a bit of boiler plate code to read/write application preferences..
 */
public class PulsePointPreferences {

  // property keys
  public static final String PROP_AGENCY_API_KEY = "agency.apikey";
  /**
   * These strings are the keys that stored values are found under. Changing one leaves values
   * saved under the old string unreachable.
   */
  public static final String PROP_AGENCY_ID = "agency.id";
  public static final String PROP_AGENCY_NAME = "agency.name";
  public static final String PROP_RADIO_FEED_URL = "agency.radio.feed.url";
  public static final String PROP_FLICKR_USER = "agency.flickr.user";
  public static final String PROP_CPR = "notification.cpr";
  public static final String PROP_STRUCTURE_FIRE = "notification.structure.fire";
  public static final String PROP_WORKING_STRUCTURE_FIRE = "notification.working.structure.fire";
  public static final String PROP_VEGETATION_FIRE = "notification.vegetation.fire";
  public static final String PROP_WORKING_VEGATATION_FIRE = "notification.working.vegetation.fire";
  public static final String PROP_VIHICLE_ACIDENT = "notification.vihicle.accident";
  public static final String PROP_EXPANDED_VIHICLE_ACCIDENT = "notification.expanded.vihicle.accident";
  public static final String PROP_TECHNICAL_RESCUE = "notification.technical.rescue";
  public static final String PROP_NEWS = "notification.news";
  public static final String PROP_CERT = "notification.cert";
  public static final String PROP_DISASTER = "notification.disaster";
  public static final String PROP_HAZARDOUS_MATERIALS = "notification.hazaqrdous.materials";
  public static final String PROP_USE_SANDBOX_ENDPOINT = "use.sandbox.endpoint";
  public static final String PROP_SHOW_ERROR_STACK_TRACES = "show.error.stack.traces";
  public static final String PROP_TEST_MODE = "test.mode";

  /**
   * Caches where null means not loaded yet. Each getter loads its own cache on its first call.
   */
  private static TestPreferences testPrefs;
  private static Agency agency;
  private static NotificationPreferences notifications;

  /**
   * Gets the agency, may return null if one isn't found in the shared preferences.
   */
  public static synchronized Agency getAgency() {
    // When no agency id is stored, the cache stays null and each later call checks storage again,
    // so an agency saved later is still picked up.
    if (agency == null) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());

      if (preferences.getString(PROP_AGENCY_ID, null) != null) { // if
                                                                 // PROP_AGENCY_ID
                                                                 // exists
        // Read under the agency's JSON names, which the Agency model maps.
        JsonObject stored = new JsonObject();
        stored.addProperty("agencyid", preferences.getString(PROP_AGENCY_ID, null));
        stored.addProperty("agencyname", preferences.getString(PROP_AGENCY_NAME, null));
        stored.addProperty("livestreamurl", preferences.getString(PROP_RADIO_FEED_URL, null));
        stored.addProperty("flickrusername", preferences.getString(PROP_FLICKR_USER, null));
        // Missing name, feed or Flickr values reach Gson as JSON nulls, because addProperty stores
        // a null string that way. The matching model fields stay null.
        agency = new Gson().fromJson(stored, Agency.class);
      }
    }
    return agency;
  }

  public static synchronized TestPreferences getTestPreferences() {
    if (testPrefs == null) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
      // Loaded once. Changes made to storage outside setTestPreferences are not seen by this
      // cache.
      testPrefs = new TestPreferences(preferences);
    }
    return testPrefs;
  }

  public static synchronized void setTestPreferences(TestPreferences save) {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
    // The passed object becomes the cache and is also written, so getTestPreferences returns this
    // same instance.
    testPrefs = save;
    save.setPreferences(preferences);
  }

  /**
   * Gets a boolean value which indicates whether the agency is saved.
   */
  public static boolean hasAgency() {
    // Reads storage directly rather than the cached agency, and is not synchronized.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
    return preferences.getString(PROP_AGENCY_ID, null) != null;
  }

  /**
   * Sets the agency.
   */
  public static synchronized void setAgency(Agency agency) {
    // The cache is updated first, then storage. The agency must be non-null, because each field is
    // read from it. commit writes synchronously, and its result is not checked.
    PulsePointPreferences.agency = agency;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
    SharedPreferences.Editor editor = preferences.edit();

    editor.putString(PROP_AGENCY_ID, agency.getAgencyId());
    editor.putString(PROP_AGENCY_NAME, agency.getAgencyName());
    editor.putString(PROP_RADIO_FEED_URL, agency.getRadioFeedUrl());
    editor.putString(PROP_FLICKR_USER, agency.getFlickrUserName());
    editor.commit();
  }

  /**
   * Gets the notification preferences, loading them from the shared preferences on first use.
   */
  public static synchronized NotificationPreferences getNotificationPreferences() {
    if (notifications == null) {
      SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
      notifications = new mobi.zallenex.preferences.NotificationPreferences(preferences);
    }
    return notifications;
  }

  /**
   * Sets the notification preferences.
   */
  public static synchronized void setNotificationPreferences(NotificationPreferences save) {
    // The cache holds the caller's object itself, so later changes to that object show through
    // getNotificationPreferences without another save.
    notifications = save;

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
    SharedPreferences.Editor editor = preferences.edit();

    // Only the twelve flags are written. The registration id on the object is not written and
    // lives only in the cache.
    editor.putBoolean(PROP_CPR, save.isCPR());
    editor.putBoolean(PROP_STRUCTURE_FIRE, save.isStructureFile());
    editor.putBoolean(PROP_WORKING_STRUCTURE_FIRE, save.isWorkingStructureFire());
    editor.putBoolean(PROP_DISASTER, save.isDisaster());
    editor.putBoolean(PROP_VEGETATION_FIRE, save.isVegetationFire());
    editor.putBoolean(PROP_WORKING_VEGATATION_FIRE, save.isWorkingVegetationFire());
    editor.putBoolean(PROP_VIHICLE_ACIDENT, save.isVihicleAccident());
    editor.putBoolean(PROP_EXPANDED_VIHICLE_ACCIDENT, save.isExpandedVihicleAccident());
    editor.putBoolean(PROP_TECHNICAL_RESCUE, save.isTechnicalRescue());
    editor.putBoolean(PROP_NEWS, save.isNews());
    editor.putBoolean(PROP_CERT, save.isCERT());
    editor.putBoolean(PROP_HAZARDOUS_MATERIALS, save.isHazardousMaterials());

    editor.commit();
  }

}
