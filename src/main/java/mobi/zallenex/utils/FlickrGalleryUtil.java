package mobi.zallenex.utils;

import mobi.zallenex.PulsepointApp;

public class FlickrGalleryUtil {

    /**
     * Placeholders in order: farm, server, photo id, secret, size suffix; it follows the Flickr
     * root URL of the manifest.
     */
    public static final String PHOTO_FORMAT_STRING = "/farm%s/%s/%s_%s_%s.jpg";

    public static String getSquareThumbnailURL(String farmId, String serverId, String id, String secret) {
        return getPhotoURL(farmId, serverId, id, secret, "q");
    }

    public static String getPreviewPhotoURL(String farmId, String serverId, String id, String secret) {
        return getPhotoURL(farmId, serverId, id, secret, "m");
    }

    /**
     * All parts are inserted verbatim with no validation or encoding.
     */
    public static String getPhotoURL(String farmId, String serverId, String id, String secret, String size) {
        // size is the Flickr size suffix appended to the file name
        return PulsepointApp.getMetaData().getString(PulsepointApp.MetaData.FLICKR_ROOT_URL)
                + String.format(PHOTO_FORMAT_STRING, farmId, serverId, id, secret, size);
    }

}
