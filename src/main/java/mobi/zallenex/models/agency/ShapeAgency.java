/*
 * Agency that also carries a GeoJSON boundary polygon and a shape id. getBoundaryBox turns the
 * polygon's first ring into a LatLngBounds box, and getCenter takes the middle of that box.
 * GeoJSON stores each position as longitude then latitude, so the order is swapped when building
 * map points. The inner GeoJSONObject holds the parsed polygon and can rebuild it as an org.json
 * object.
 */
package mobi.zallenex.models.agency;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShapeAgency extends Agency {

    @SerializedName("boundary")
    GeoJSONObject boundaryGeoJsonRectangle;

    @SerializedName("ogr_fid")
    String shapeId;

    public String getShapeId() {
        return this.shapeId;
    }

    public LatLngBounds getBoundaryBox() {
        if (boundaryGeoJsonRectangle != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();

            // GeoJSON positions are [longitude, latitude]
            List<ArrayList<ArrayList<Double>>> lists = boundaryGeoJsonRectangle.coordinates;
            // Only the outer ring at index 0 is used, so any holes in the polygon are ignored; a
            // ring with no points makes build() throw.
            for (ArrayList<Double> g : lists.get(0)) {
                // Index 1 is latitude and index 0 is longitude, e.g. [-122.27, 37.80] becomes
                // LatLng(37.80, -122.27).
                builder.include(new LatLng(g.get(1), g.get(0)));
            }
            return builder.build();
        }

        return null;
    }

    public LatLng getCenter() {
        LatLngBounds llb = getBoundaryBox();
        if (llb != null) {
            // The centre of the bounding box, which can differ from the centre of an irregular
            // polygon.
            return llb.getCenter();
        }
        return null;
    }

    /**
     * Parsed boundary: a type string plus rings of positions, each position a list of doubles.
     */
    public class GeoJSONObject {
        String type;
        ArrayList<ArrayList<ArrayList<Double>>> coordinates;

        /**
         * Each put has its own try block, so a failure while building coordinates, such as a null
         * list, still returns the object with its type set.
         */
        public JSONObject getJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("type", type);
            } catch (Exception ignored) {
            }

            try {
                JSONArray outerArray = new JSONArray();
                for (ArrayList<ArrayList<Double>> list : coordinates) {
                    JSONArray outer = new JSONArray();
                    for (ArrayList<Double> innerList : list) {
                        JSONArray inner = new JSONArray();
                        for (Double d : innerList) {
                            inner.put(d);
                        }
                        outer.put(inner);
                    }
                    outerArray.put(outer);
                }
                json.put("coordinates", outerArray);
            } catch (Exception ignored) {
            }

            return json;
        }
    }
}
