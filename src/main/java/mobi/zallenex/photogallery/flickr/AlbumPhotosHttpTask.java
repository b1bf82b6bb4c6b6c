/*
 * Background task that takes a photoset id as its first parameter and fetches that album's photo
 * list as JSON through FlickrAPI; the callback and context go unchanged to the JSONHttpTask base.
 */
package mobi.zallenex.photogallery.flickr;

import android.content.Context;

import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.JSONHttpTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AlbumPhotosHttpTask extends JSONHttpTask {

    public AlbumPhotosHttpTask(DownloadReadyCallback<JSONObject> callback, Context context) {
        super(callback, context);
    }

    @Override
    protected JSONObject _doInBackground(String... params) throws JSONException {
        // Only params[0] is read. Flickr error replies arrive here as RuntimeException from
        // FlickrAPI, not as JSONException.
        JSONObject imageInfos = FlickrAPI.getAlbum(params[0]);
        return imageInfos;
    }

}
