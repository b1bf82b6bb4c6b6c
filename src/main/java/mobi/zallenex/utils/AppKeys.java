/*
 * Holds string constants: log tags, shared preference names, and the keys under which settings and
 * the selected agency state are stored. Changing a value changes which stored entry is read, so
 * data saved under the old string is no longer found.
 */
package mobi.zallenex.utils;

/**
 * App constants file
 */
public class AppKeys {
    // Logging
    public static final String LOG = "GeneralLog";
    /**
     * Tags that group log output by the service they relate to.
     */
    public static final String LOG_PLAY = "GooglePlay";
    public static final String LOG_GCM = "GCM";

    // SharedPreferences
    public static final String PREF_PROD = "prod.shared_preference";
    /**
     * Both names end in ".shared_preference", unlike the key constants below.
     */
    public static final String PREF_LANDSCAPE = "allow_landscape.shared_preference";
    public static final String PREF_NARRATIVE_SORT_ASC_ID = "narrative_sort_asc_id";

    // Device
    public static final String PREF_DEVICE_ID = "device_id";

    // Map
    public static final String PREF_MAP_TYPE_ID = "map_type_id";

    // GCM
    public static final String KEY_GCM_TOKEN = "pref.gcm.token.key";

    // FTU
    public static final String KEY_COMPLETED_FTU = "pref.ftu.completed.boolean.key";
    /**
     * The boolean and date keys for the same feature use distinct strings, so both values can be
     * stored side by side.
     */
    public static final String KEY_COMPLETED_FTU_DATE = "pref.ftu.completed.date.key";

    // CPR Subscriptions
    public static final String KEY_CPR_SUBSCRIBED_STATE = "pref.cpr.subscribe.boolean.key";
    public static final String KEY_CPR_SUBSCRIBE_DATE = "pref.cpr.subscribe.date.key";

    // Media Volume Settings
    public static final String KEY_MEDIA_VOLUME_STATE = "pref.media.volume.boolean.key";

    // Feed Enabled
    public static final String KEY_FEED_STATE = "pref.feed.boolean.key";

    // Agency Roaming Enabled
    public static final String KEY_AGENCY_ROAMING_STATE = "pref.agency.roaming.boolean.key";

    // Incidents Settings
    public static final String KEY_INCIDENTS_MEDICAL_INCIDENT_STATE = "pref.incidents.recent.boolean.key";

    // Map Settings
    public static final String KEY_MAP_LAYERS_STATE = "pref.map.layers.set.key";
    /**
     * The map layers key ends in ".set.key", while its sibling map keys end in ".boolean.key".
     */
    public static final String KEY_MAP_AEDS_STATE = "pref.map.aeds.boolean.key";
    public static final String KEY_MAP_TRAFFIC_STATE = "pref.map.traffic.boolean.key";
    public static final String KEY_MAP_RECENT_STATE = "pref.map.recent.boolean.key";

    // Debug Settings
    public static final String KEY_SANDBOX_KEY = "pref.sandbox.key";
    /**
     * The sandbox key and the sandbox toggle are two separate stored entries.
     */
    public static final String KEY_SANDBOX_TOGGLE = "pref.sandbox.toggle";
    public static final String KEY_API_SUBDOMAIN = "pref.api.subdomain.key";

    // Selected Agency Roaming
    public static final String AGENCY_SELECTED_ID = "selected.agency.id";
    public static final String AGENCY_SELECTED_IS_ROAMING = "selected.agency.isroaming";
    /**
     * This string starts with the whole IS_ROAMING key text but is a different key, so the two
     * never share a stored value.
     */
    public static final String AGENCY_SELECTED_IS_ROAMING_MULTIPLE = "selected.agency.isroaming.multiple";

    // Selected Feed
    public static final String AGENCY_SELECTED_IS_FEED = "selected.agency.isfeed";

    // Selected On Duty Agency
    public static final String AGENCY_SELECTED_IS_ON_DUTY = "selected.agency.isonduty";
}
