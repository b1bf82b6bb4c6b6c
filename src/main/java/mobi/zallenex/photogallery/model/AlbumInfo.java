/*
 * Serializable model of one Flickr photoset built from a photosets list entry. The constructor
 * keeps the album's id and title and derives a cover file name and cover thumbnail URL from its
 * primary photo. addPhotos later fills the image list from a getPhotos reply, so a fresh object
 * has no images until that call.
 */
package mobi.zallenex.photogallery.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.zallenex.photogallery.flickr.FlickrAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumInfo implements Serializable {
    private static final long serialVersionUID = -1630105700460947366L;
    
    private final String albumId;
    private final String albumName;
    private final String albumImageFile;
    private final String albumImageURL;
    /**
     * Filled only by addPhotos; each call appends, so feeding the same reply twice duplicates
     * every image.
     */
    private final List<ImageInfo> imageURLs = new ArrayList<ImageInfo>();

    public AlbumInfo(JSONObject album) throws JSONException {
        albumId = album.getString("id");
        // The title is nested, as {"title":{"_content":"Name"}}. A missing key throws
        // JSONException and no object is made.
        albumName = album.getJSONObject("title").getString("_content");
        // The cover file name is the primary photo id plus ".jpg", for example "123" gives
        // "123.jpg".
        albumImageFile = album.getString("primary") + ".jpg";
        albumImageURL = FlickrAPI.getSmallPhotoURL(
                album.getString("farm"),
                album.getString("server"),
                album.getString("primary"),
                album.getString("secret"));
    }

    /**
     * Expects {"photoset":{"photo":[...]}}. Each entry gives one ImageInfo with a small and a
     * large URL from the same farm, server, id and secret. If one entry lacks a field, entries
     * before it stay added.
     */
    public void addPhotos(JSONObject json) throws JSONException {
        JSONArray images = json.getJSONObject("photoset").getJSONArray("photo");
        for (int i = 0; i < images.length(); ++i) {
            JSONObject image = images.getJSONObject(i);
            String thumbnailURL = FlickrAPI.getSmallPhotoURL(
                    image.getString("farm"),
                    image.getString("server"),
                    image.getString("id"),
                    image.getString("secret"));
            String largeImageURL = FlickrAPI.getLargePhotoURL(
                    image.getString("farm"),
                    image.getString("server"),
                    image.getString("id"),
                    image.getString("secret"));
            ImageInfo imageInfo = new ImageInfo(image.getString("id") + ".jpg", thumbnailURL, largeImageURL);
            imageURLs.add(imageInfo);
        }
    }

    public String getAlbumImageURL() {
        return albumImageURL;
    }

    public String getAlbumName() {
        return albumName;
    }

    public String getAlbumImageFile() {
        return albumImageFile;
    }

    public String getAlbumId() {
        return albumId;
    }

    @Override
    public String toString() {
        return "Album [albumName=" + albumName + "]";
    }

    /**
     * Returns a read-only view, so callers cannot add images except through addPhotos.
     */
    public List<ImageInfo> getImageURLs() {
        return Collections.unmodifiableList(imageURLs);
    }
}
