/*
 * Opens a Street View panorama by its id and turns the camera to face the incident's coordinates,
 * with the address as the header. onCreate reads the extras and requests the panorama
 * asynchronously; onStreetViewPanoramaReady installs a change listener and only then sets the
 * position, so the first location report already re-aims the camera.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.maps.android.SphericalUtil;

import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;

public class StreetViewPanoActivity extends BaseActivity implements OnStreetViewPanoramaReadyCallback {

    private double lat, lng;
    private String address, panoID;
    @BindView(R.id.street_view_container) LinearLayout streetViewContainer;

    public static final String STREET_VIEW_PANOID_KEY = "org.pulsepoint.panoID";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_street_view);
        ButterKnife.bind(this);

        address = getIntent().getStringExtra("org.pulsepoint.address");
        // Missing coordinates default to -1, and the camera then aims at that point instead.
        lat = getIntent().getDoubleExtra("org.pulsepoint.lat", -1);
        lng = getIntent().getDoubleExtra("org.pulsepoint.lng", -1);
        panoID = getIntent().getStringExtra(STREET_VIEW_PANOID_KEY);

        this.initHeader(address);

        StreetViewPanoramaFragment streetViewFragment =
                (StreetViewPanoramaFragment) getFragmentManager()
                        .findFragmentById(R.id.streetviewpanorama);
        streetViewFragment.getStreetViewPanoramaAsync(this);
    }

    @Override public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        streetViewPanorama.setOnStreetViewPanoramaChangeListener(
                new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
                    // Runs on every position change, including moves the user makes, so the camera
                    // is aimed again at the target each time.
                    @Override public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
                        if (location == null) {
                            return;
                        }
                        // Degrees clockwise from north, from the panorama to the target: a target
                        // due east gives 90, and due west gives -90.
                        double heading = SphericalUtil.computeHeading(location.position, new LatLng(lat, lng));
                        StreetViewPanoramaCamera newCamera = new StreetViewPanoramaCamera.Builder()
                                .zoom(streetViewPanorama.getPanoramaCamera().zoom)
                                .bearing((float)heading)
                                .build();
                        // A duration of 0 jumps straight to the new bearing while keeping the
                        // current zoom; the container is shown only after a location arrives.
                        streetViewPanorama.animateTo(newCamera, 0);
                        streetViewContainer.setVisibility(View.VISIBLE);
                    }
                });
        streetViewPanorama.setPosition(panoID);
    }
}
