/*
 * Gson target for a photoset response: the photos sit in a "photo" list inside a "photoset"
 * object, and getPhotos unwraps both levels.
 */
package mobi.zallenex.services.models;

import java.util.List;

import mobi.zallenex.models.gallery.GalleryPhoto;

public class FlickrAlbumList {
    FlickrPhotoSet photoset;

    public List<GalleryPhoto> getPhotos() {
        return photoset.getPhotos();
    }

    private class FlickrPhotoSet {
        List<GalleryPhoto> photo;

        public List<GalleryPhoto> getPhotos() {
            return photo;
        }
    }
}
