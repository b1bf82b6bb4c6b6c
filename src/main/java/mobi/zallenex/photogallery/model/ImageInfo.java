/*
 * Immutable, serializable record of one photo: its file name plus thumbnail and large image URLs.
 */
package mobi.zallenex.photogallery.model;

import java.io.Serializable;

public class ImageInfo implements Serializable{

    private static final long serialVersionUID = 6194312550336395738L;
    private final String imageName;
    private final String thumbnailURL;
    private final String largeImageURL;

    /**
     * The second argument becomes the thumbnail URL. AlbumInfo passes the small URL there and the
     * large URL third.
     */
    public ImageInfo(String imageFile, String imageURL, String largeImageURL) {
        this.imageName = imageFile;
        this.thumbnailURL = imageURL;
        this.largeImageURL = largeImageURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }


    public String getLargeImageURL() {
        return largeImageURL;
    }

    public String getImageName() {
        return imageName;
    }

}
