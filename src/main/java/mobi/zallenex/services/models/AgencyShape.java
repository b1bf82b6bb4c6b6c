/*
 * Setters collect an agency's id, a geometry type and either polygon or multipolygon coordinates,
 * and getJson turns them into a GeoJSON Feature object. The setters can be called in any order,
 * and getJson builds new JSON from the current state on each call. The non-null coordinate list,
 * not the type string, decides which coordinates are written.
 */
package mobi.zallenex.services.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AgencyShape - Agency Shape object
 * stores shape data for an agency
 */
public class AgencyShape {

    /**
     * Written as geometry.type unchanged; getJson never checks it against the coordinate list that
     * is set.
     */
    String type;
    String agencyId;

    // for type "polygon" geometry
    ArrayList<ArrayList<ArrayList<Double>>> polygonCoordinates;

    // for type "multipolygon" geometry
    ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> multiPolygonCoordinates;

    public void setType(String type) {
        this.type = type;
    }

    public void setAgencyId(String agencyId) {
        this.agencyId = agencyId;
    }

    public void setPolygonCoordinates(ArrayList<ArrayList<ArrayList<Double>>> polygonCoordinates){
        this.polygonCoordinates = polygonCoordinates;
    }

    public void setMultiPolygonCoordinates(ArrayList<ArrayList<ArrayList<ArrayList<Double>>>> multiPolygonCoordinates) {
        this.multiPolygonCoordinates = multiPolygonCoordinates;
    }

    /**
     * Returns a GeoJSON object from this agency
     */
    public JSONObject getJson() {
        // Each put sits in its own try block, so a failed step only drops that part and the
        // Feature is still returned.
        JSONObject geometry = new JSONObject();
        try {
            geometry.put("type", type);
        } catch (Exception e) {
        }

        try {
            // Coordinates are written only when exactly one list is set; with both set or neither,
            // geometry carries type alone.
            if(polygonCoordinates == null && multiPolygonCoordinates != null) {
                JSONArray array = new JSONArray();
                // Copies four levels in order, so [[[[1.0,2.0],[3.0,4.0]]]] comes out as a JSON
                // array with the same nesting and values.
                for(ArrayList<ArrayList<ArrayList<Double>>> outerArray : multiPolygonCoordinates) {
                    JSONArray jsonOuterArray = new JSONArray();
                    for(ArrayList<ArrayList<Double>> internalArray : outerArray) {
                        JSONArray jsonInternalArray = new JSONArray();
                        for(ArrayList<Double> arr : internalArray) {
                            JSONArray jsonArr = new JSONArray();
                            for(Double coord : arr) {
                                jsonArr.put(coord);
                            }
                            jsonInternalArray.put(jsonArr);
                        }
                        jsonOuterArray.put(jsonInternalArray);
                    }
                    array.put(jsonOuterArray);
                }
                geometry.put("coordinates", array);
            } else if(polygonCoordinates != null && multiPolygonCoordinates == null) {
                // Three levels here: a list of rings, each ring a list of positions, each position
                // a list of doubles copied as they are.
                JSONArray array = new JSONArray();
                for(ArrayList<ArrayList<Double>> internalArray : this.polygonCoordinates) {
                    JSONArray jsonInternalArray = new JSONArray();
                    for(ArrayList<Double> arr : internalArray) {
                        JSONArray jsonArr = new JSONArray();
                        for(Double coord : arr) {
                            jsonArr.put(coord);
                        }
                        jsonInternalArray.put(jsonArr);
                    }
                    array.put(jsonInternalArray);
                }
                geometry.put("coordinates", array);
            }
        } catch(Exception e) {
        }
        // The result is {type: "Feature", properties: {agencyId}, geometry}, and agencyId is the
        // only property written.
        JSONObject feature = new JSONObject();
        try {
            JSONObject properties = new JSONObject();
            properties.put("agencyId", agencyId);
            feature.put("type", "Feature");
            feature.put("properties", properties);
            feature.put("geometry", geometry);
        } catch (Exception e) {
        }
        return feature;
    }
}
