/*
 * Holds the string constants for server requests and outbound links. Most values are relative
 * paths that begin with "/" and carry a fixed query string, with no host. A few are absolute URL
 * templates with numbered slots. The constants are plain public static finals, so any class can
 * read them without creating an instance.
 */
package mobi.zallenex.utils;

public class ServerConstants {

    // Agency directory search URL patterns
    public static final String AGENCIES = "/agencies/?all=1&approved=1";
    /**
     * Each *_SANDBOX constant matches the constant above it except that approved=1 becomes
     * reviewed=1. When editing either member of a pair, keep the other query parameters identical.
     */
    public static final String AGENCIES_SANDBOX = "/agencies/?all=1&reviewed=1";
    public static final String AGENCIES_LIST = "/searchagencies?allagencies=1&approved=1";
    public static final String AGENCIES_LIST_SANDBOX = "/searchagencies?allagencies=1&reviewed=1";
    public static final String AGENCIES_SEARCH = "/searchagencies?approved=1";
    public static final String AGENCIES_SEARCH_SANDBOX = "/searchagencies?reviewed=1";
    /**
     * The literal {id} segment is a named placeholder, not a MessageFormat index. It has to be
     * replaced with a real id before this path is requested; the same holds for {ogr_fid} and
     * {resource} below.
     */
    public static final String AGENCY = "/agencies/{id}?list=1&geojson=1&approved=1";
    public static final String AGENCY_SANDBOX = "/agencies/{id}?list=1&geojson=1&reviewed=1";
    public static final String AGENCIES_MY = "/agencies?approved=1&geojson=1";
    public static final String AGENCIES_MY_SANDBOX = "/agencies?reviewed=1&geojson=1";
    public static final String AGENCY_SHAPE = "/agencyshape/{ogr_fid}";

    /**
     * These Maps API paths carry no host or query string, so the host and any parameters come from
     * wherever the path is joined.
     */
    public static final String GOOGLE_PLACES = "/maps/api/place/details/json";
    public static final String GOOGLE_STREET_VIEW = "/maps/api/streetview";
    public static final String GOOGLE_STREET_VIEW_METADATA = "/maps/api/streetview/metadata";

    // Incident URL patterns
    public static final String INCIDENTS = "/incidents?both=1";
    public static final String INCIDENTS_ON_DUTY = "/incidents?onduty=1&both=1";
    public static final String INCIDENT_DETAIL = "/incidents/{id}";
    /**
     * An absolute URL whose {0} (agencies) and {1} (incident) slots follow java.text.MessageFormat
     * syntax. The tab=3 parameter stays fixed.
     */
    public static final String INCIDENT_WEB_URL = "https://web.incidents.example/?agencies={0}&incident={1}&tab=3";

    // AED URL patterns
    public static final String AED_NEARBY = "/aed?allNearby=1";

    /**
     * The Flickr method is passed as a query parameter on the root path, not as a path segment.
     */
    public static final String FLICKR_USER = "/?method=flickr.people.findByUsername";

    // Social links
    public static final String SOCIAL_URL_FACEBOOK = "https://www.facebook.com/{0}";
    /**
     * Each social URL has a single {0} slot for the account name. One MessageFormat argument fills
     * it, for example the handle "abc" yields the profile page for "abc".
     */
    public static final String SOCIAL_URL_FLICKR = "https://www.flickr.com/photos/{0}";
    public static final String SOCIAL_URL_INSTAGRAM = "https://www.instagram.com/{0}";
    public static final String SOCIAL_URL_LINKEDIN = "https://www.linkedin.com/company/{0}";
    public static final String SOCIAL_URL_TWITTER = "https://www.twitter.com/{0}";
    public static final String SOCIAL_URL_YOUTUBE = "https://www.youtube.com/{0}";

    // Verified Responder URL patterns
    public static final String AGENCY_IMAGE = "/agencyimage/{id}";
    public static final String CPR_RESPONSE = "/alert_response";
    public static final String VR_RESPONSE_STATUS = "/personnel";
    public static final String VR_RESPONSE_STATUSES = "/personnel_statuses";

    // Profile URL patterns
    public static final String PROFILE_IMAGE = "/profile_image";

    // Map layer URL patterns
    public static final String MAP_LAYER_DATA = "/map_layers";
    public static final String MAP_LAYERS_AVAILABLE = "/available_map_layers";
    /**
     * This uses the same /aed path as AED_NEARBY but with a different query, includepending=0
     * instead of allNearby=1.
     */
    public static final String MAP_LAYER_AED_DATA = "/aed?includepending=0";
    /**
     * This is MAP_LAYER_DATA with a layers=stations filter added.
     */
    public static final String STATION_DATA = "/map_layers?layers=stations";

    // Misc URLs
    public static final String CPR_INCIDENTS = "/cpr";

    // Native backend URL patterns
    public static final String APP_SETTINGS = "/app_settings/{id}";
    public static final String APP_STATUS = "/application_status";
    public static final String LOCATION = "/location?complete=1";
    public static final String LOCATION_STRINGS = "/region_strings";
    /**
     * The whole path here is the {resource} placeholder, so the caller supplies the entire
     * segment.
     */
    public static final String NATIVE_SURVEY = "/{resource}";
    public static final String REGISTER_KNOWN_RESPONDER = "/register_verified";
    public static final String SETTINGS = "/settings";
    public static final String SURVEY = "/survey";
    public static final String SURVEY_COMPLETE = "/survey?complete=1";
    /**
     * Unlike the other relative paths, this one ends with a trailing slash.
     */
    public static final String TEST_NOTIFICATION = "/send_test_notification/fcm/";
    public static final String UNIT_GROUPS = "/unit_groups";
    public static final String UNIT_GROUP_SUBSCRIPTIONS = "/unit_group_subscriptions";
    public static final String UNIT_LEGEND = "/unit_legend";
    public static final String UPLOAD_PROFILE_IMAGE = "/update_profile_image";

    // Support Endpoint URL pattern
    public static final String SUPPORT_LIST = "/get-support-faqs";
    public static final String SUPPORT_CREATE = "/create-support-ticket";

}
