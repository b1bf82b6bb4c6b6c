// Stand-in for the Google Play services host's MapView: a FrameLayout (usable from layouts) whose getMapAsync calls back on the main looper with the stand-in GoogleMap that this view owns.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String CAMERA_KEY = "com.google.android.gms.maps.MapView.camera";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private GoogleMap map;
    private CameraPosition restoredCamera;
    private boolean destroyed;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Posts the callback to the main looper; every call gets the same map. A destroyed view calls back no more. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(this);
            if (restoredCamera != null) {
                map.restoreCamera(restoredCamera);
            }
        }
        mainHandler.post(() -> {
            if (!destroyed) {
                map.deliverTo(callback);
            }
        });
    }

    /** Takes back the camera that onSaveInstanceState kept, as the real view does. */
    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        double[] camera = savedInstanceState != null ? savedInstanceState.getDoubleArray(CAMERA_KEY) : null;
        if (camera != null) {
            restoredCamera = new CameraPosition(new LatLng(camera[0], camera[1]), (float) camera[2], (float) camera[3], (float) camera[4]);
            if (map != null) {
                map.restoreCamera(restoredCamera);
            }
        }
    }

    /** Keeps the map's camera in the state, for onCreate of the view that replaces this one. */
    public void onSaveInstanceState(Bundle outState) {
        if (map != null) {
            CameraPosition camera = map.getCameraPosition();
            outState.putDoubleArray(CAMERA_KEY, new double[] {camera.target.latitude, camera.target.longitude, camera.zoom, camera.tilt, camera.bearing});
        }
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }
}
