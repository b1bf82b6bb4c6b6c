/*
 * Serializable wrapper that turns a Flickr photosets list reply into AlbumInfo objects in reply
 * order. It also offers indexed access, a count and clear.
 */
package mobi.zallenex.photogallery.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumInfoList implements Serializable {
    private static final long serialVersionUID = -2892160234854899396L;
    
    private final List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();

    public AlbumInfoList(JSONObject json) throws JSONException {
        // A null reply, or one without "photosets", leaves the list empty instead of failing.
        if (json != null && json.has("photosets")) {
            JSONObject photosets = json.getJSONObject("photosets");
            // The array is fetched again on each pass. A malformed entry throws JSONException and
            // stops the constructor.
            for (int i = 0; i < photosets.getJSONArray("photoset").length(); ++i) {
                JSONObject photoset = photosets.getJSONArray("photoset").getJSONObject(i);
                AlbumInfo album = new AlbumInfo(photoset);
                albumList.add(album);
            }   
        }
    }

    public AlbumInfo get(int i) {
        return albumList.get(i);
    }

    public int size() {
        return albumList.size();
    }

    public void clear() {
       albumList.clear();
    }
}
