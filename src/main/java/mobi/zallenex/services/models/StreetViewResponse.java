/*
 * hasStreetView is true only for status ok in any case; a null status throws.
 */
package mobi.zallenex.services.models;

public class StreetViewResponse {

    String pano_id;
    String status;

    public boolean hasStreetView() {
        return status.toLowerCase().equals("ok");
    }

    public String getPanoId() {
        return pano_id;
    }
}
