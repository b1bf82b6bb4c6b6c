// Stand-in for the Google Play services host's StreetViewPanorama: shows nothing, but keeps the panorama it was moved to and its camera, and reports each move to its change listener on the main looper. Like the real host, it looks a panorama id up in the street view metadata service: that of the Google web API the app's manifest names (com.googleapis.maps.URL, .API_KEY).
package com.google.android.gms.maps;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StreetViewPanorama {
    public interface OnStreetViewPanoramaChangeListener {
        void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
    }

    /** The panoramas this host knows, by pano id. */
    private static final Map<String, LatLng> PANORAMAS = new ConcurrentHashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private StreetViewPanoramaLocation location;
    private StreetViewPanoramaCamera camera = new StreetViewPanoramaCamera(0.0f, 0.0f, 0.0f);
    private OnStreetViewPanoramaChangeListener changeListener;

    StreetViewPanorama(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Stand-in: tells the host that a panorama with this id exists at this position, without
     * asking the metadata service.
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
        if (panoId == null || position != null) {
            moveTo(panoId, position);
        } else {
            new Thread(() -> {
                LatLng found = lookUp(panoId);
                mainHandler.post(() -> moveTo(panoId, found));
            }).start();
        }
    }

    private void moveTo(String panoId, LatLng position) {
        final StreetViewPanoramaLocation next = position == null ? null : new StreetViewPanoramaLocation(position, panoId);
        location = next;
        mainHandler.post(() -> {
            if (changeListener != null) {
                changeListener.onStreetViewPanoramaChange(next);
            }
        });
    }

    /** The position the metadata service gives for the panorama id; null when it names none or cannot be reached. */
    private LatLng lookUp(String panoId) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            URL url = new URL(meta.getString("com.googleapis.maps.URL") + "/maps/api/streetview/metadata?pano="
                    + URLEncoder.encode(panoId, "UTF-8") + "&key=" + URLEncoder.encode(meta.getString("com.googleapis.maps.API_KEY"), "UTF-8"));
            try (InputStream in = url.openStream()) {
                JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                if (!"OK".equals(answer.optString("status"))) {
                    return null;
                }
                JSONObject at = answer.getJSONObject("location");
                LatLng position = new LatLng(at.getDouble("lat"), at.getDouble("lng"));
                PANORAMAS.put(panoId, position);
                return position;
            }
        } catch (Exception e) {
            return null;
        }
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
