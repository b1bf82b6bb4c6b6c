/*
 * Shows one image attachment inside the map-layer item pager. newInstance packs the URL and a
 * refresh period in seconds into the fragment arguments, and onCreate unpacks them into fields.
 * onCreateView then loads the image with the app's image loader and opens
 * MapLayerImageFullscreenActivity with the same URL when the image is tapped. For a positive
 * period it also reloads the image on a repeating timer. Each of these stages logs a
 * map_layer_view analytics event tagged with the stage name.
 */
package mobi.zallenex.ui.views.maplayers;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;

public class MapLayerItemImageFragment extends Fragment {
    private String imageURL;
    /**
     * Refresh period in seconds; zero or less turns reloading off.
     */
    private Integer refresh;

    public static MapLayerItemImageFragment newInstance(String url, Integer refresh) {
        MapLayerItemImageFragment fragment = new MapLayerItemImageFragment();

        Bundle args = new Bundle();
        args.putString("mapitem_image", url);
        args.putInt("mapitem_refresh", refresh);
        fragment.setArguments(args);

        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString("image",  url);
        analyticsBundle.putString("item",  "newInstance");
        PulsepointApp.getFirebaseAnalytics().logEvent("map_layer_view", analyticsBundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageURL = getArguments().getString("mapitem_image");
            // The -1 default applies when the argument bundle has no refresh entry, which leaves
            // reloading off.
            refresh = getArguments().getInt("mapitem_refresh", -1);

            if(PulsepointApp.getFirebaseAnalytics() != null) {
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString("image",  imageURL);
                analyticsBundle.putString("item",  "onCreate");
                PulsepointApp.getFirebaseAnalytics().logEvent("map_layer_view", analyticsBundle);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pager_maplayeritem_image_view, container, false);

        final ImageView stationImageView = rootView.findViewById(R.id.mapitem_imageview);

        stationImageView.setOnClickListener(v -> {
            Intent i = new Intent(getActivity(), MapLayerImageFullscreenActivity.class);
            // The fullscreen activity reads the URL back under this same key.
            i.putExtra(MapLayerImageFullscreenActivity.MAP_LAYER_IMAGE_URL, imageURL);
            startActivity(i);
        });

        RestClient.getPulsePointImageLoader(getActivity())
                .load(imageURL)
                .into(stationImageView);

        if(PulsepointApp.getFirebaseAnalytics() != null) {
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("image",  imageURL);
            analyticsBundle.putString("item",  "onCreateView");
            PulsepointApp.getFirebaseAnalytics().logEvent("map_layer_view", analyticsBundle);
        }

        if(refresh > 0) {
            // Converted to milliseconds for postDelayed, e.g. a refresh of 30 gives a 30000 ms
            // delay.
            int refreshInterval = refresh * 1000;
            final Handler handlerTimer = new Handler();
            handlerTimer.postDelayed(new Runnable(){
                @Override
                public void run(){
                    // Once the fragment is detached, getActivity returns null. The reload is then
                    // skipped and the runnable is not posted again, which ends the loop.
                    if(getActivity() != null) {
                        RestClient.getPulsePointImageLoader(getActivity())
                                .load(imageURL)
                                .into(stationImageView);

                        if (PulsepointApp.getFirebaseAnalytics() != null) {
                            Bundle analyticsBundle = new Bundle();
                            analyticsBundle.putString("image", imageURL);
                            analyticsBundle.putString("item", "reload");
                            PulsepointApp.getFirebaseAnalytics().logEvent("map_layer_view", analyticsBundle);
                        }

                        // Re-posting the same runnable makes the reload repeat every interval
                        // rather than run once.
                        handlerTimer.postDelayed(this, refreshInterval);
                    }
                }
            }, refreshInterval);
        }

        return rootView;
    }
}
