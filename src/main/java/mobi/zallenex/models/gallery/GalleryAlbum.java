/*
 * Gson-mapped album record: the album's nested title object is unwrapped through its "_content"
 * field, "primary" fills the image URL, and getGalleryData returns the album itself typed as its
 * base class.
 */
package mobi.zallenex.models.gallery;

import com.google.gson.annotations.SerializedName;

public class GalleryAlbum extends GalleryData {

    @SerializedName("title")
    private GalleryAlbumTitle title;

    @SerializedName("primary")
    private String imageUrl;

    public String getTitle() {
        return title.getTitle();
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public GalleryData getGalleryData() {
        return this;
    }

    /**
     * Mirrors the nested JSON title object, whose text sits under "_content".
     */
    private class GalleryAlbumTitle {
        @SerializedName("_content")
        private String title;

        public String getTitle() {
            return title;
        }
    }
}
