package mobi.zallenex.models.gallery;

/**
 * The Flickr ids an album or photo carries; a photo's image URL is built from them.
 */
public class GalleryData {

    private String id;
    private String farm;
    private String server;
    private String secret;

    public String getId() {
        return id;
    }

    public String getFarm() {
        return farm;
    }

    public String getServer() {
        return server;
    }

    public String getSecret() {
        return secret;
    }
}
