/*
 * Each public method fills a parameter map or a JSON body and hands it to get or post, which add
 * the API key, build the URL from root and pass the request on to execute. execute adds Basic
 * authentication, reads the whole reply, throws IOException on any status outside 200–299 and
 * parses the body as one JSON object, which the public methods turn into models or drop. isSandbox
 * is read anew each time a key, root or credential is picked, so every part follows the test
 * setting of that moment. All requests share one static HTTP client.
 */
package mobi.zallenex.rest;

import android.location.Location;
import android.net.http.AndroidHttpClient;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.heartbeat.HeartBeatPreferences;
import mobi.zallenex.incidents.AEDInfo;
import mobi.zallenex.incidents.IncidentInfo;
import mobi.zallenex.incidents.IncidentInfoList;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.notifications.NotificationDB;
import mobi.zallenex.preferences.NotificationPreferences;
import mobi.zallenex.preferences.NotificationType;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.HttpUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first version's calls to the PulsePoint API. Each call blocks, so it runs off the UI thread
 * (PulsePointAsyncTask, the heartbeat's thread, CprAlertService). The API root, key and
 * credentials are the manifest's meta-data that the current RestClient reads; the test settings'
 * sandbox switch picks the sandbox ones.
 */
public final class PulsePointAPI {

    /**
     * Created once when the class loads and shared by every request of the process.
     */
    private static final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");

    private PulsePointAPI() {
    }

    public static HeartBeatPreferences getHeartBeatSettings() throws IOException, JSONException {
        // A fresh map is passed because get adds the apikey entry to the map it is given.
        return HeartBeatPreferences.parse(get("/heartbeat_settings", new HashMap<String, String>()));
    }

    /**
     * All agencies, in the order the server lists them.
     */
    public static List<Agency> getAgencies() throws IOException, JSONException {
        return agencies(get("/agencies", new HashMap<String, String>()));
    }

    /**
     * The server's current record of one agency.
     */
    public static Agency getAgency(String agencyId) throws IOException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("agencyid", agencyId);
        // The same /agencies path as getAgencies, narrowed by the agencyid parameter; only the
        // first entry of the reply is used.
        List<Agency> agencies = agencies(get("/agencies", params));
        // An empty list means the server returned no agency for that id; it is reported as
        // IOException so callers handle it like a failed request.
        if (agencies.isEmpty()) {
            throw new IOException("Unknown agency " + agencyId);
        }
        return agencies.get(0);
    }

    /**
     * The agency's incidents: the live (still open) ones, or the recent (closed) ones.
     */
    public static IncidentInfoList getIncidents(String agencyId, boolean live) throws IOException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("agencyid", agencyId);
        // The live flag picks the path and is passed on to IncidentInfoList as well.
        return new IncidentInfoList(get(live ? "/live_incidents" : "/recent_incidents", params), live);
    }

    /**
     * A CPR incident that this device is alerted to; the server refuses one that is not near the
     * device's last reported location.
     */
    public static IncidentInfo getCprIncident(String incidentId) throws IOException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("incidentid", incidentId);
        // The device id goes along with the incident id, so the request is tied to this device.
        params.put("deviceid", DeviceID.getDeviceID().toString());
        // Only the reply's "incident" object is parsed; a reply without it throws JSONException.
        return new IncidentInfo(get("/cpr_incident", params).getJSONObject("incident"), true, true);
    }

    /**
     * The AED nearest to the incident, or null when there is none nearby.
     */
    public static AEDInfo getNearestAED(String incidentId) throws IOException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("allNearby", "1");
        params.put("incidentid", incidentId);
        JSONArray aeds = get("/aed", params).getJSONArray("aeds");
        // Only the first entry is used, e.g. a reply listing three AEDs yields the first of the
        // three; a reply without an "aeds" array throws JSONException on the line above.
        return aeds.length() == 0 ? null : new AEDInfo(aeds.getJSONObject(0));
    }

    /**
     * The AEDs in the agency's area.
     */
    public static List<AEDInfo> getAEDs(String agencyId) throws IOException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("agencyid", agencyId);
        JSONArray aeds = get("/agency_aeds", params).getJSONArray("aeds");
        List<AEDInfo> list = new ArrayList<AEDInfo>();
        // Keeps the server's order; an empty array gives an empty list, not null.
        for (int i = 0; i < aeds.length(); i++) {
            list.add(new AEDInfo(aeds.getJSONObject(i)));
        }
        return list;
    }

    /**
     * Sends this device's notification choices, its push registration id and its agency.
     */
    public static void updateNotificationPreferences(NotificationPreferences preferences, String agencyId)
            throws IOException, JSONException {
        JSONObject settings = new JSONObject();
        settings.put("DeviceID", DeviceID.getDeviceID().toString());
        settings.put("DeviceType", "Android");
        settings.put("AgencyID", agencyId);
        // AgencyNotify carries the same id as AgencyID.
        settings.put("AgencyNotify", agencyId);
        settings.put("NotificationServiceID", preferences.getRegistrationId());
        // Each notification type goes in under the key from its getType, through option, as "1" or
        // "0".
        option(settings, NotificationType.CPR, preferences.isCPR());
        option(settings, NotificationType.STRUCTURE_FIRE, preferences.isStructureFile());
        option(settings, NotificationType.WORKING_STRUCTURE_FIRE, preferences.isWorkingStructureFire());
        option(settings, NotificationType.VEGETATION_FIRE, preferences.isVegetationFire());
        option(settings, NotificationType.WORKING_VEGETATION_FIRE, preferences.isWorkingVegetationFire());
        option(settings, NotificationType.TRAFFIC_COLLISION, preferences.isVihicleAccident());
        option(settings, NotificationType.EXPANDED_TRAFFIC_COLLISION, preferences.isExpandedVihicleAccident());
        option(settings, NotificationType.TECHNICAL_RESCUE, preferences.isTechnicalRescue());
        option(settings, NotificationType.HAZARDOUS_MATERIALS, preferences.isHazardousMaterials());
        option(settings, NotificationType.NEWS, preferences.isNews());
        option(settings, NotificationType.CERT, preferences.isCERT());
        option(settings, NotificationType.DISASTER, preferences.isDisaster());
        // The reply is parsed but not used; a non-2xx status throws from execute before that.
        post("/settings", settings);
    }

    /**
     * Reports the device's location and keeps it in the local log of location updates.
     */
    public static void updateLocation(Location location) throws IOException, JSONException {
        JSONObject report = new JSONObject();
        report.put("DeviceID", DeviceID.getDeviceID().toString());
        report.put("LastLocationLatitude", location.getLatitude());
        report.put("LastLocationLongitude", location.getLongitude());
        report.put("LastLocationAccuracy", location.getAccuracy());
        // The local log is written only after the post returns; a failed post throws and skips it.
        post("/location", report);

        NotificationDB db = new NotificationDB(PulsepointApp.getContext());
        db.open();
        db.addNLocation(location);
        db.close();
    }

    private static void option(JSONObject settings, NotificationType type, boolean on) throws JSONException {
        // Stores the flag as the string "1" or "0", not as a JSON boolean.
        settings.put(type.getType(), on ? "1" : "0");
    }

    private static List<Agency> agencies(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("agencies");
        List<Agency> agencies = new ArrayList<Agency>();
        // Each entry is turned back into a string and read by Gson, so Agency's fields are filled
        // from the entry's JSON keys.
        Gson gson = new Gson();
        for (int i = 0; i < array.length(); i++) {
            agencies.add(gson.fromJson(array.getJSONObject(i).toString(), Agency.class));
        }
        return agencies;
    }

    private static boolean isSandbox() {
        // Read on every call, so changing the test setting affects the very next request.
        return PulsePointPreferences.getTestPreferences().isUseSandBoxEndpoint();
    }

    private static JSONObject get(String path, Map<String, String> params) throws IOException, JSONException {
        // The key is put into the caller's map, so a map passed in comes back holding an apikey
        // entry.
        params.put("apikey", isSandbox() ? PulsepointApp.LocalSettings.getSandboxKey()
                : PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.PROD_API_KEY));
        return execute(new HttpGet(HttpUtils.buildURL(root() + path, params)));
    }

    private static JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("apikey", isSandbox() ? PulsepointApp.LocalSettings.getSandboxKey()
                : PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.PROD_API_KEY));
        // The API key goes in the query string for POST as well; the body carries only the JSON.
        HttpPost request = new HttpPost(HttpUtils.buildURL(root() + path, params));
        // The body is sent with the application/json content type in UTF-8.
        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        return execute(request);
    }

    /**
     * The v1 API root, as RestClient builds it.
     */
    private static String root() {
        // A null subdomain falls back to "api".
        String subdomain = PulsepointApp.LocalSettings.getSubdomain();
        if (subdomain == null) {
            subdomain = "api";
        }
        PulsepointApp.MetaData metaData = PulsepointApp.getMetaData();
        // The sandbox root ends in /v1-sandbox and the production root in /v1; get and post append
        // their path, e.g. "/agencies" becomes the root followed by "/agencies".
        return isSandbox() ? metaData.getString(PulsepointApp.MetaData.SANDBOX_URL, subdomain) + "/v1-sandbox"
                : metaData.getString(PulsepointApp.MetaData.PROD_URL, subdomain) + "/v1";
    }

    private static JSONObject execute(HttpRequestBase request) throws IOException, JSONException {
        PulsepointApp.MetaData metaData = PulsepointApp.getMetaData();
        // User and password are picked by the same test setting as the key and the root.
        String user = metaData.getString(isSandbox() ? PulsepointApp.MetaData.SANDBOX_USERNAME : PulsepointApp.MetaData.PROD_USERNAME);
        String password = metaData.getString(isSandbox() ? PulsepointApp.MetaData.SANDBOX_PASSWORD : PulsepointApp.MetaData.PROD_PASSWORD);
        // The header value is "Basic " plus the Base64 of "user:password" in UTF-8; NO_WRAP keeps
        // a line break out of the header.
        request.addHeader("Authorization", "Basic " + Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
        HttpResponse response = client.execute(request);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // A reply without an entity leaves the body empty.
        InputStream in = response.getEntity() != null ? response.getEntity().getContent() : null;
        try {
            if (in != null) {
                HttpUtils.copy(in, body);
            }
        } finally {
            // In a finally block, so it runs even when copying the body throws.
            HttpUtils.close(in, body);
        }
        // The status is checked only after the body has been read in full.
        int code = response.getStatusLine().getStatusCode();
        // Any code outside 200–299 throws, e.g. a 404 gives "Error Code: 404; " followed by the
        // server's reason phrase.
        if (code < 200 || code > 299) {
            throw new IOException("Error Code: " + code + "; " + response.getStatusLine().getReasonPhrase());
        }
        // A body that is not one JSON object, such as an array or an empty reply, throws
        // JSONException.
        return new JSONObject(body.toString("UTF-8"));
    }
}
