/*
 * Post attachment that stores a file path and turns it into an image URL through RestClient.
 * getImagePath passes 160 and getLargeImagePath passes 300.
 */
package mobi.zallenex.models.incident;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import mobi.zallenex.services.RestClient;

public class IncidentPostAttachment {

    @SerializedName("File")
    String filePath;

    public String getImagePath(Context context) {
        return RestClient.getPulsePointImageURL(filePath, context, 160);
    }

    public String getLargeImagePath(Context context) {
        return RestClient.getPulsePointImageURL(filePath, context, 300);
    }
}
