/*
 * Reads the Layers object into a single Layer whose Stations list holds the agency's stations.
 * getLayer returns null until layer is set, and getStations works the same way.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import mobi.zallenex.models.agency.Station;

/**
 * <p/>
 * Agency station information class
 */
public class StationDataResponse {

    public Layer getLayer() {
        return layer;
    }

    @SerializedName("Layers")
    Layer layer;

    public class Layer {

        public List<Station> getStations() {
            return stations;
        }

        @SerializedName("Stations")
        List<Station> stations;
    }
}
