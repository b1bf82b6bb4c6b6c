/*
 * Shows one AED photo under a header with the AED's name, both taken from the launching intent
 * under the two key constants, and loads the photo asynchronously into the bound ImageView.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.os.Bundle;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

public class IncidentAEDActivity extends BaseActivity {

    @BindView(R.id.aed_image) ImageView aedPhoto;

    public static final String AED_IMAGE_KEY = "org.pulsepoint.aed.image";
    public static final String AED_NAME_KEY = "org.pulsepoint.aed.name";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aed_photo);
        // Must follow setContentView, since aedPhoto is looked up in the layout it inflates.
        ButterKnife.bind(this);
        String imagePath = getIntent().getStringExtra(AED_IMAGE_KEY);
        String name = getIntent().getStringExtra(AED_NAME_KEY);
        this.initHeader(name);

        RestClient.getPulsePointImageLoader(this)
                .load(RestClient.getPulsePointImageURL(imagePath, this, 500))
                .into(aedPhoto);
    }
}
