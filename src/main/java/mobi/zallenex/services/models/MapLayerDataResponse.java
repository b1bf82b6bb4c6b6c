/*
 * Maps each key under Layers to its list of items; getLayers returns the map itself, so changes
 * made by callers change this object.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.zallenex.models.MapLayerItem;

/**
 * <p/>
 * Map layer item information class
 */
public class MapLayerDataResponse {

    public HashMap<String, ArrayList<MapLayerItem>> getLayers() {
        return layers;
    }

    @SerializedName("Layers")
    HashMap<String, ArrayList<MapLayerItem>> layers;
}
