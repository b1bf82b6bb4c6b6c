/*
 * Static helper for the Flickr REST API that builds request URLs from the app's metadata settings.
 * It turns photo fields into image addresses. Each public fetch builds a parameter map, and
 * getJSON adds the method name and the shared format and key parameters. getJSON then downloads
 * the reply and turns a "stat":"fail" reply into a RuntimeException. getAlbumList first resolves a
 * user name to a user id with a separate request, so it costs two round trips.
 */
package mobi.zallenex.photogallery.flickr;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FlickrAPI {

    /**
     * Read from app metadata when the class loads. Every REST call goes to this base URL.
     */
    public static final String FLICKR_ROOT_URL = PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.FLICKR_ROOT_URL);
    
    private FlickrAPI() {}

    public static String API_KEY = PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.FLICKR_API_KEY);

    // The photo hosts (farm N) are not the REST endpoint, so their address pattern is its own setting.
    public static final String PHOTO_FORMAT_STRING = PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.FLICKR_PHOTO_URL);

    /**
     * Built in the static block below. It relies on API_KEY being declared above it, because
     * static fields initialise in textual order; if the block came first, the key would be stored
     * as null.
     */
    public static final Map<String, String> STANDARD_URL_PAPARMETERS;
    static {
        final Map<String, String> m = new HashMap<String, String>();
        m.put("format", "json");
        m.put("nojsoncallback", "1");
        m.put("api_key", API_KEY);
        STANDARD_URL_PAPARMETERS = Collections.unmodifiableMap(m);
    }

    /**
     * Throws JSONException if the lookup reply has no user object. A "fail" status or network
     * error throws RuntimeException from getJSON.
     */
    public static JSONObject getAlbumList(String userName) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", findUserId(userName));

        JSONObject json = getJSON("flickr.photosets.getList", params);
        return json;
    }
    
    public static JSONObject getAlbum(String albumId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("photoset_id", albumId);

        JSONObject json = getJSON("flickr.photosets.getPhotos", params);

        return json;
    }
    
    /**
     * The size letters are passed straight into the photo format string: "b" here and "s" in
     * getSmallPhotoURL.
     */
    public static String getLargePhotoURL(String farm, String server, String id, String secret) {
        return getPhotoURL(farm, server, id, secret, "b");
    }
    
    public static String getSmallPhotoURL(String farm, String server, String id, String secret) {
        return getPhotoURL(farm, server, id, secret, "s");
    }
    

    /**
     * Arguments fill the format placeholders in the order farm, server, id, secret, size, so the
     * configured pattern must use five %s slots in that order.
     */
    public static String getPhotoURL(String farm, String server, String id, String secret, String size) {
        String url = String.format(PHOTO_FORMAT_STRING,
                farm,
                server,
                id,
                secret,
                size);
        return url;
    }
    
    private static String findUserId(String userName) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("username", userName);
        
        JSONObject json = getJSON("flickr.people.findByUsername", params);
        // Reads user.id from the reply, for example {"user":{"id":"X"}} gives "X".
        return json.getJSONObject("user").getString("id");
    }

    private static JSONObject getJSON(String method, Map<String, String> arguments) {
        final Map<String, String> allParams = new HashMap<String, String>();
        allParams.put("method", method);
        allParams.putAll(arguments);
        // The standard parameters go in last, so they overwrite any format, nojsoncallback or
        // api_key a caller put in its map. A caller key named "method" would overwrite the method
        // set above.
        allParams.putAll(STANDARD_URL_PAPARMETERS);
        String url = HttpUtils.buildURL(FLICKR_ROOT_URL, allParams);
        JSONObject toReturn = null;
        try {
            // Every download failure, checked or not, is rethrown as a RuntimeException, so
            // callers see no checked exception from the network.
            toReturn = HttpUtils.getJsonObject(url);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        checkForErros(toReturn);
        return toReturn;
    }
    
    /**
     * Replies without a "stat" field pass without error. With "stat":"fail", code 1 and message
     * "m", this throws "Error code: 1, Message: m". If code or message is missing, the
     * JSONException is wrapped instead.
     */
    private static void checkForErros(JSONObject object) {
        String error = null;
        try {
            if (object.has("stat") && object.getString("stat").equals("fail")) {
                    error = String.format("Error code: %s, Message: %s",
                            object.getString("code"),
                            object.getString("message"));
            } 
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        if (error != null) {
            throw new RuntimeException(error);
        }
    }

}
