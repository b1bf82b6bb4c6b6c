/*
 * Immutable agency record with id, name, live stream URL and Flickr user name. It is built either
 * from a JSON entry or from values saved in SharedPreferences.
 */
package mobi.zallenex.preferences;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class Agency {

    private final String agencyId;
    private final String agencyName;
    private final String radioFeedUrl;
    private final String flickrUserName;

    public Agency(JSONObject agency) throws JSONException {
        // Id and name are required: a missing key throws JSONException. The stream URL and Flickr
        // name fall back to an empty string.
        agencyId = agency.getString("agencyid");
        agencyName = agency.getString("agencyname");
        radioFeedUrl = agency.optString("livestreamurl");
        flickrUserName = agency.optString("flickrusername");
    }

    public Agency(SharedPreferences sharedPreferences) {
        // Any key not yet saved reads as null, so this form can yield null fields where the JSON
        // form gives "".
        agencyId = sharedPreferences.getString("agency.id", null);
        agencyName = sharedPreferences.getString("agency.name", null);
        radioFeedUrl = sharedPreferences.getString("agency.radio.feed.url", null);
        flickrUserName = sharedPreferences.getString("agency.flickr.user", null);
    }

    public String getAgencyId() {
        return agencyId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public String getRadioFeedUrl() {
        return radioFeedUrl;
    }

    public String getFlickrUserName() {
        return flickrUserName;
    }
}
