/*
 * Gson target for an album-list response: albums sit under "photosets" and then "photoset", and
 * getAlbums returns that inner list.
 */
package mobi.zallenex.services.models;

import java.util.List;

import mobi.zallenex.models.gallery.GalleryAlbum;

public class FlickrGalleryList {
    FlickrPhotoSets photosets;

    public List<GalleryAlbum> getAlbums() {
        return photosets.getPhotoset();
    }

    private class FlickrPhotoSets {
        List<GalleryAlbum> photoset;

        public List<GalleryAlbum> getPhotoset() {
            return photoset;
        }
    }
}
