/*
 * Background task that takes a Flickr user name as its first parameter and fetches that user's
 * photoset list as JSON through FlickrAPI; the callback and context go unchanged to the
 * JSONHttpTask base.
 */
package mobi.zallenex.photogallery.flickr;

import android.content.Context;

import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.JSONHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListHttpTask extends JSONHttpTask {

    public AlbumListHttpTask(DownloadReadyCallback<JSONObject> callback, Context context) {
        super(callback, context);
    }

    @Override
    protected JSONObject _doInBackground(String... params) throws JSONException {
        // Only params[0] is read, so the caller must pass the user name first. This makes two
        // requests in turn: a user id lookup, then the list.
        JSONObject imageInfos = FlickrAPI.getAlbumList(params[0]);
        return imageInfos;
    }   
}
