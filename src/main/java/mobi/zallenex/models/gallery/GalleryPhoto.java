/*
 * Photo record holding a square thumbnail URL and a medium image URL, filled either by Gson from
 * the annotated names or by hand from a JSONObject.
 */
package mobi.zallenex.models.gallery;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryPhoto extends GalleryData {

    @SerializedName("url_sq")
    private String thumbnailUrl;

    @SerializedName("url_m")
    private String imageUrl;

    /**
     * Both keys are required here; getString throws JSONException when either is missing.
     */
    public GalleryPhoto(JSONObject jsonObject) throws JSONException {
        this.thumbnailUrl = jsonObject.getString("url_sq");
        this.imageUrl = jsonObject.getString("url_m");
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
