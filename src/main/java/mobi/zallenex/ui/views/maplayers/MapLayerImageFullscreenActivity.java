/*
 * Shows one map-layer image full screen in a pinch-zoomable view. The launching code passes the
 * image URL as an intent extra under MAP_LAYER_IMAGE_URL, and onCreate reads it and hands it to
 * the app's image loader.
 */
package mobi.zallenex.ui.views.maplayers;

import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ortiz.touchview.TouchImageView;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

public class MapLayerImageFullscreenActivity extends BaseActivity {

    public static final String MAP_LAYER_IMAGE_URL = "key.map.layer.image.url";

    @BindView(R.id.imageMapItemViewer)
    TouchImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maplayer_image_fullscreen);
        ButterKnife.bind(this);
        // An empty title is passed to the header.
        initHeader("");


        String imageUrl = getIntent().getExtras().getString(MAP_LAYER_IMAGE_URL);

        RestClient.getPulsePointImageLoader(this)
                .load(imageUrl)
                .into(image);
    }
}
