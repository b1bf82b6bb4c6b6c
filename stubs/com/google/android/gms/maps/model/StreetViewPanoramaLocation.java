// Stand-in for the Google Play services host's street view location: the panorama id and position that the stand-in StreetViewPanorama is showing.
package com.google.android.gms.maps.model;

public class StreetViewPanoramaLocation {
    public final LatLng position;
    public final String panoId;

    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StreetViewPanoramaLocation)) {
            return false;
        }
        StreetViewPanoramaLocation other = (StreetViewPanoramaLocation) o;
        return panoId.equals(other.panoId) && position.equals(other.position);
    }

    @Override
    public int hashCode() {
        return 31 * position.hashCode() + panoId.hashCode();
    }

    @Override
    public String toString() {
        return "StreetViewPanoramaLocation{panoId=" + panoId + ", position=" + position + "}";
    }
}
