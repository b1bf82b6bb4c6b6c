/*
 * Shows one agency's details fetched by id: header, name, logo, served cities, description, a map
 * preview, sponsor image, a follow toggle and social-link buttons. onCreate binds the views,
 * starts the embedded map and requests the agency. The success callback stores the result in
 * currentAgency and then fills the screen, and every click handler reads that field, so it must be
 * set before any button is used. The follow state arrives through a second asynchronous callback
 * from the app's followed-agency list, and that callback decides which listener the toggle gets.
 * The MapView is kept alive by forwarding the activity's lifecycle calls to it.
 */
package mobi.zallenex.ui.views.agencies;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.text.MessageFormat;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.ShapeAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.FlickrUser;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AgencyInfoActivity extends BaseActivity {
    private AlertDialog maxAgencyDialog;
    /**
     * Assigned only in the getAgency success callback and read by every click handler, so it is
     * null until that response arrives.
     */
    private Agency currentAgency;
    /**
     * Passed to the max-follow warning as its anchor view.
     */
    @BindView(R.id.rootView)
    RelativeLayout rootView;
    /**
     * Its listener is chosen once in initFollowState, after the followed-agency list loads.
     */
    @BindView(R.id.btn_following)
    ToggleButton followButton;
    @BindView(R.id.social_button_linkedin)
    ImageButton social_button_linkedin;
    @BindView(R.id.social_button_facebook)
    ImageButton social_button_facebook;
    @BindView(R.id.social_button_twitter)
    ImageButton social_button_twitter;
    @BindView(R.id.social_button_email)
    ImageButton social_button_email;
    @BindView(R.id.social_button_instagram)
    ImageButton social_button_instagram;
    @BindView(R.id.social_button_youtube)
    ImageButton social_button_youtube;
    @BindView(R.id.social_button_flickr)
    ImageButton social_button_flickr;
    @BindView(R.id.social_button_agency_website)
    ImageButton social_button_agency_website;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_info);
        // Must run after setContentView so the generated binding can find the views, and before
        // anything touches the bound fields.
        ButterKnife.bind(this);
        initHeader("");
        ImageView servingImageView = (ImageView) findViewById(R.id.serving_image);
        // Tints the serving icon with the theme blue, drawing the color only over the image's
        // opaque pixels (SRC_ATOP).
        servingImageView.setColorFilter(getResources().getColor(R.color.PulsePoint_Blue_200), android.graphics.PorterDuff.Mode.SRC_ATOP);

        if (getMapView() != null) {
            // MapView needs its host's lifecycle forwarded, starting with onCreate, before
            // getMapAsync is used; onPause, onResume and onDestroy below continue that chain.
            getMapView().onCreate(savedInstanceState);
        }
        // Initializes the Maps SDK so factory classes such as CameraUpdateFactory can be used in
        // the map callbacks.
        MapsInitializer.initialize(this);
        initMapIfNeeded();

        // The launching intent must carry the agency id under the key "id".
        String id = getIntent().getExtras().getString("id");

        // The device id is sent along with the agency id, and the Retrofit callback runs on the
        // main thread, so it can touch views directly.
        RestClient.getPulsePointApiClient().getAgency(id, DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {

            @Override
            public void success(ShapeAgency agency, Response response) {

                // Stored before the views are filled so the click handlers can read it once the
                // buttons appear.
                AgencyInfoActivity.this.currentAgency = agency;
                showAgencyInfo(agency);
                showSponsor(agency);

            }

            @Override
            public void failure(RetrofitError error) {
                // A failure is only logged: the screen keeps its layout defaults and currentAgency
                // stays null.
                Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());
            }
        });

    }

    /**
     * Loads the sponsor image only when an image name is set; otherwise the view keeps what the
     * layout gives it.
     */
    private void showSponsor(Agency agency) {
        if (!Util.isNullOrEmpty(agency.getSponsorImage())) {
            ImageView sponsorImg = (ImageView) findViewById(R.id.agency_sponsor_image);
            RestClient.getPulsePointImageLoader(this).load(RestClient.getPulsePointImageURL(agency.getSponsorImage(), this, 100)).into(sponsorImg);
        }
    }

    /**
     * Turns the map into a static preview by disabling all gestures and zoom controls. It runs
     * from onCreate and again on every onResume, and each call queues another callback that
     * reapplies the same settings.
     */
    private void initMapIfNeeded() {
        getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.getUiSettings().setAllGesturesEnabled(false);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
            }
        });
    }

    /**
     * Looks the view up on each call rather than caching it.
     */
    private MapView getMapView() {
        return (MapView) AgencyInfoActivity.this.findViewById(R.id.agency_info_map);
    }

    /**
     * Fills the text, logo and serving views from the loaded agency, then hands off to the map,
     * follow and social-button setup.
     */
    protected void showAgencyInfo(Agency agency) {
        TextView headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(agency.getInitial());

        TextView agencyTitle = (TextView) findViewById(R.id.agency_name);
        agencyTitle.setText(agency.getAgencyName());
        if (!Util.isNullOrEmpty(agency.getAgencyLogo())) {
            ImageView agencyLogo = (ImageView) findViewById(R.id.agency_logo);
            RestClient.getPulsePointImageLoader(this).load(RestClient.getPulsePointImageURL(agency.getAgencyLogo(), this, 110)).into(agencyLogo);

            // Fades the logo in from fully transparent to opaque over 200 ms.
            Animation ani = new AlphaAnimation(0.0f, 1.0f);
            ani.setDuration(200);
            agencyLogo.setAnimation(ani);
        }

        // Builds the translated serving label followed by each city in upper case, separated by
        // commas. For cities Oakland and Berkeley, i=0 appends " OAKLAND" and a comma, and i=1
        // appends " BERKELEY" with no comma because it is last, giving the label plus " OAKLAND,
        // BERKELEY". When the check fails, the view is left as laid out.
        if (!Util.isNullOrEmpty(agency.getServedCities())) {

            StringBuilder servingText = new StringBuilder(PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Serving));
            int size = agency.getServedCities().size();

            for (int i = 0; i < size; i++) {
                String city = agency.getServedCities().get(i).getAgencyCity();
                servingText.append(" ").append(city.toUpperCase());

                if (i != size - 1)
                    servingText.append(",");
            }
            TextView servingTextView = (TextView) findViewById(R.id.agency_serving);
            servingTextView.setText(servingText.toString());

        }

        TextView description = (TextView) findViewById(R.id.agency_description);
        description.setText(agency.getDescription());

        // All three use the agency just loaded; the map and follow steps finish later, inside
        // callbacks.
        loadAgencyMap(agency);
        initFollowState(agency);
        loadSocialMediaButtons(agency);

    }

    /**
     * Reads the followed agencies asynchronously and gives the toggle one of two listeners.
     * Membership is decided by List.contains, so it depends on Agency's equals.
     */
    private void initFollowState(final Agency agency) {
        PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {

            @Override
            public void onMyAgenciesReady(final List<Agency> selectedAgencies) {
                // A null list leaves the toggle with no listener at all.
                if (selectedAgencies != null) {
                    final boolean favorited = selectedAgencies.contains(agency);
                    // The shown state is set before any listener is attached, so this initial set
                    // neither adds nor removes the agency.
                    Util.toggleCheckmarkButton(followButton, favorited);

                    // Following is capped at 25 agencies
                    if (!favorited && selectedAgencies.size() >= NotificationsActivity.MAX_AGENCY_COUNT) {
                        // When the list is full and this agency is not in it, a click only shows
                        // the warning and forces the toggle back to unchecked. No checked-change
                        // listener is installed in this branch, so the agency is never added, and
                        // the choice stays fixed from load time.
                        followButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PulsePointDialogs.showMaxFollowWarning(AgencyInfoActivity.this, rootView);
                                Util.toggleCheckmarkButton(followButton, false);
                            }
                        });
                    } else {
                        // Checking follows the agency and makes it the selected one; unchecking
                        // unfollows it. This branch is also taken when the agency is already
                        // followed, whatever the list size.
                        followButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Util.toggleCheckmarkButton(followButton, isChecked);
                                if (isChecked) {
                                    PulsepointApp.addAgency(agency);
                                    PulsepointApp.setSelectedAgency(agency);
                                } else {
                                    PulsepointApp.removeAgency(agency);
                                }
                            }
                        });
                    }
                }
            }
        });
    }


    /**
     * Centers on the agency at zoom 14, then scrolls the camera 130 pixels down so the agency
     * point sits 130 pixels above the map's center. The order matters because scrollBy moves
     * relative to the current camera.
     */
    private void loadAgencyMap(Agency agency) {

        final LatLng loc = new LatLng(agency.getLatitude(), agency.getLongitude());

        getMapView().getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14f));
                googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, 130f));
            }

        });

    }

    /**
     * Only reveals buttons whose link or address exists and never hides any, so each button's
     * starting visibility comes from the layout.
     */
    private void loadSocialMediaButtons(Agency agency) {

        if (agency.hasAgencyEmail()) {
            social_button_email.setVisibility(View.VISIBLE);
        }

        if (agency.hasFacebookURL()) {
            social_button_facebook.setVisibility(View.VISIBLE);
        }

        if (agency.hasInstagramURL()) {
            social_button_instagram.setVisibility(View.VISIBLE);
        }

        if (agency.hasYoutubeURL()) {
            social_button_youtube.setVisibility(View.VISIBLE);
        }

        if (agency.hasTwitterURL()) {
            social_button_twitter.setVisibility(View.VISIBLE);
        }

        if (agency.hasLinkedinURL()) {
            social_button_linkedin.setVisibility(View.VISIBLE);
        }

        if (agency.hasFlickrURL()) {
            social_button_flickr.setVisibility(View.VISIBLE);
        }

        if (agency.hasAgencyWebsite()) {
            social_button_agency_website.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each link handler opens the matching URL from currentAgency through goToUrl.
     */
    @OnClick(R.id.social_button_facebook)
    public void onFBClick() {
        goToUrl(this.currentAgency.getFacebookURL());
    }

    @OnClick(R.id.social_button_twitter)
    public void onTwitterClick() {
        goToUrl(currentAgency.getTwitterURL());
    }

    @OnClick(R.id.social_button_youtube)
    public void onYoutubeClick() {
        goToUrl(currentAgency.getYoutubeURL());
    }

    @OnClick(R.id.social_button_instagram)
    public void onInstagramClick() {
        goToUrl(currentAgency.getInstagramURL());
    }

    @OnClick(R.id.social_button_linkedin)
    public void onLinkedinClick() {
        goToUrl(currentAgency.getLinkedInURL());
    }

    @OnClick(R.id.social_button_agency_website)
    public void onWebsiteClick() {
        goToUrl(currentAgency.getAgencyWebsite());
    }

    @OnClick(R.id.social_button_flickr)
    public void onFlickrClick() {

        // Resolves the stored user name to a user id with an extra API call, then opens that
        // user's photo page. A null user does nothing, and failures are only logged.
        RestClient.getFlickrAPIServiceAPIService().findUserId(currentAgency.getFlickrUserName(), new Callback<FlickrUser>() {
            @Override
            public void success(FlickrUser flickrUser, Response response) {
                if (flickrUser != null && flickrUser.getUser() != null) {
                    goToUrl(MessageFormat.format("https://www.flickr.com/photos/{0}", flickrUser.getUser().getId()));
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Crashlytics.log(Log.ERROR, "GeneralLog", error.getMessage());
            }
        });
    }

    @OnClick(R.id.social_button_email)
    public void onEmailClick() {

        // Uri.fromParts encodes the address into a mailto URI, so ACTION_SENDTO reaches apps that
        // compose mail, and the chooser lets the user pick one.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", this.currentAgency.getAgencyEmail(), null));
        startActivity(Intent.createChooser(emailIntent, PulsepointApp.getTranslatedString(R.string.PulsePoint_Debug_Contact_Title)));

    }

    /**
     * Hands the string to whichever app handles ACTION_VIEW for it; Uri.parse does no validation,
     * so the URL is passed on unchanged.
     */
    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent WebView = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(WebView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded after super so the map pauses together with the activity.
        getMapView().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the map UI settings before resuming the map view.
        initMapIfNeeded();
        getMapView().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map view's resources along with the activity.
        getMapView().onDestroy();
    }
}
