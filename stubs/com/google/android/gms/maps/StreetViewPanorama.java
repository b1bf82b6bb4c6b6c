// Stand-in for the Google Play services host's StreetViewPanorama: shows nothing, but keeps the panorama it was moved to (looked up among the panoramas the host knows) and its camera, and reports each move to its change listener on the main looper.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    /** The panoramas this host knows, by pano id. */
    private static final Map<String, LatLng> PANORAMAS = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0.0f, 0.0f, 0.0f);
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama() {
    }

    /**
     * Stand-in: tells the host that a panorama with this id exists at this position (the real
     * host looks panoramas up on its servers).
     */
    public static void addPanorama(String panoId, LatLng position) {
        PANORAMAS.put(panoId, position);
    }

    /**
     * Moves to the panorama with this id. The change listener then gets its location, or null
     * when the host knows no panorama with this id.
     */
    public void setPosition(String panoId) {
        LatLng position = panoId == null ? null : PANORAMAS.get(panoId);
        final StreetViewPanoramaLocation next = position == null ? null : new StreetViewPanoramaLocation(position, panoId);
        location = next;
        mainHandler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(next);
            }
        });
    }

    /** @return the panorama shown, or null when there is none */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    public StreetViewPanoramaCamera getPanoramaCamera() {
        return camera;
    }

    /** The stand-in turns in one step: the camera is at its end at once. */
    public void animateTo(StreetViewPanoramaCamera camera, long duration) {
        this.camera = camera;
    }

    public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
        changeListener = listener;
    }
}
