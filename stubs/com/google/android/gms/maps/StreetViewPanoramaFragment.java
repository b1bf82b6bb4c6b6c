// Stand-in for the Google Play services host's StreetViewPanoramaFragment: a platform Fragment (usable from layouts) with an empty view, whose getStreetViewPanoramaAsync calls back on the main looper with its stand-in StreetViewPanorama.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressWarnings("deprecation")
public class StreetViewPanoramaFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StreetViewPanorama panorama;

    public StreetViewPanoramaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Posts the callback to the main looper; every call gets the same panorama. */
    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (panorama == null) {
            panorama = new StreetViewPanorama(getActivity());
        }
        mainHandler.post(() -> callback.onStreetViewPanoramaReady(panorama));
    }
}
