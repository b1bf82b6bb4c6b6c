/*
 * Holds the layers listed under the AvailableLayers key; getLayers returns that same list, or null
 * when nothing set it.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import mobi.zallenex.models.MapLayer;

/**
 * <p/>
 * Available map layer called
 * Field: AvailableLayers
 */
public class MapLayerAvailabilityResponse {

    public ArrayList<MapLayer> getLayers() {
        return layers;
    }

    @SerializedName("AvailableLayers")
    ArrayList<MapLayer> layers;
}
