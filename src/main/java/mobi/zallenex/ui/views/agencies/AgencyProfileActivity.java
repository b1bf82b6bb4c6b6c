/*
 * Shows one agency's profile screen. It reads an agency id from the launching intent, fetches the
 * agency from the sandbox or the regular API, and fills in the header, verified-responder badge,
 * description, served cities, logo, sponsor, social buttons, unit legend and a display-only map
 * with the agency's boundary outline. The fetch callback hands its result to loadAgency, which
 * stores it in currentAgency; the click handlers, menu handler and settings sheet read that state
 * afterwards. The follow toggle checks the list of followed agencies to decide between following
 * normally and showing a limit warning, and the embedded MapView is forwarded the activity's
 * create, pause, resume and destroy calls.
 */
package mobi.zallenex.ui.views.agencies;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.maps.android.collections.GroundOverlayManager;
import com.google.maps.android.collections.MarkerManager;
import com.google.maps.android.collections.PolygonManager;
import com.google.maps.android.collections.PolylineManager;
import com.google.maps.android.data.geojson.GeoJsonLayer;
import com.google.maps.android.data.geojson.GeoJsonPolygonStyle;

import java.text.MessageFormat;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.UnitLegend;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.agency.ShapeAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencyShape;
import mobi.zallenex.services.models.FlickrUser;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.cprmode.VerifiedBadgeActivity;
import mobi.zallenex.ui.views.maplayers.StationListActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Most public no-argument methods here open links, sheets or other screens for the loaded agency,
 * and they depend on currentAgency having been set.
 */
public class AgencyProfileActivity extends BaseActivity {

    /**
     * Stays null until the agency request succeeds. clickMap checks for null; the other handlers
     * that read this field expect a successful load.
     */
    private ShapeAgency currentAgency;

    /**
     * Made visible only from the unit legend success callback, so a failed or skipped legend
     * request leaves it in its layout state.
     */
    @BindView(R.id.agency_info_container)
    LinearLayout unitLegendContainer;

    /**
     * Legend rows are appended here one per item and never cleared, so a second showUnitLegend
     * call would add duplicate rows.
     */
    @BindView(R.id.agency_unit_legend_item_container)
    LinearLayout unitLegendItemContainer;

    @BindView(R.id.social_button_facebook)
    ImageButton social_button_facebook;
    @BindView(R.id.social_button_twitter)
    ImageButton social_button_twitter;
    @BindView(R.id.social_button_youtube)
    ImageButton social_button_youtube;
    @BindView(R.id.social_button_instagram)
    ImageButton social_button_instagram;
    @BindView(R.id.social_button_linkedin)
    ImageButton social_button_linkedin;
    @BindView(R.id.social_button_flickr)
    ImageButton social_button_flickr;
    @BindView(R.id.social_button_email)
    ImageButton social_button_email;
    @BindView(R.id.social_button_agency_website)
    ImageButton social_button_agency_website;

    /**
     * loadAgency shows this only for verified agencies and sets it to GONE otherwise.
     */
    @BindView(R.id.verified_container)
    LinearLayout verified_container;
    @BindView(R.id.verified_responder_text)
    TextView verified_responder_text;

    @BindView(R.id.profile_scrollview)
    ScrollView profile_scrollview;

    @BindView(R.id.btn_stations)
    Button btn_stations;

    /**
     * initFollowState picks which listener this gets: a limit warning on click, or a
     * checked-change listener that adds or removes the agency.
     */
    @BindView(R.id.follow_button)
    ToggleButton followButton;

    /**
     * Visible only while the agency is followed, and it is switched together with the follow
     * toggle.
     */
    @BindView(R.id.setting_button)
    Button settingsButton;

    /**
     * Passed to the max-follow warning dialog as the view it attaches to.
     */
    @BindView(R.id.rootView)
    RelativeLayout rootView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView and ButterKnife.bind must run before any view lookup or bound field below
        // is used.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agency_info);
        ButterKnife.bind(this);

        ImageView serving_image = (ImageView) findViewById(R.id.serving_image);
        // Tints the serving icon with a blue color; SRC_ATOP keeps the image's alpha and replaces
        // its color.
        serving_image.setColorFilter(getResources().getColor(R.color.PulsePoint_Blue_200), PorterDuff.Mode.SRC_ATOP);

        // MapView needs its onCreate call with the saved state before getMapAsync or the other
        // forwarded lifecycle calls.
        if(getMapView() != null){
            getMapView().onCreate(savedInstanceState);
        }
        // Initializes the Maps SDK before the map callbacks below configure the map.
        MapsInitializer.initialize(this);
        initMapIfNeeded();
        final String agencyId = getIntent().getExtras().getString("id");
        // Fallback id, used when the intent's "id" extra is null or empty.
        String id = "10";
        if(agencyId != null && !agencyId.isEmpty() )
        {
            id = agencyId;
        }

        // The sandbox setting selects the sandbox endpoint; both branches use the same device id
        // and the same callbacks.
        if(PulsepointApp.LocalSettings.isSandbox()){
            RestClient.getPulsePointApiClient().getAgency_Sandbox(id, DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {
            @Override
            public void success(ShapeAgency a, Response response) {
                loadAgency(a);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                // On failure the header is set up with an empty title and no menu, and every other
                // view keeps its layout state.
                initHeader("");
            }
            });
        }
        else {
            RestClient.getPulsePointApiClient().getAgency(id, DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {
                @Override
                public void success(ShapeAgency a, Response response) {
                    loadAgency(a);
                }
                @Override
                public void failure(RetrofitError retrofitError) {
                    initHeader("");
                }
            });
        }
    }
    /**
     * Runs on a successful fetch and drives all the other filling steps. The verified menu, and
     * with it the badge menu item, is added only when the server has verified agencies and the
     * user is verified for this one.
     */
    private void loadAgency(ShapeAgency a){
        currentAgency = a;
        if(ServerSettingsManager.hasVerifiedAgencies() && ServerSettingsManager.isVerifiedForAgency(currentAgency)){
            initHeader("", R.menu.profile_menu);
            // When the type is neither community nor professional, the container is still shown
            // but its text is left as it is.
            if(ServerSettingsManager.isCommunityVRType(currentAgency)){
                verified_responder_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_RegisteredCPRResponder));
            }
            else if(ServerSettingsManager.isProfessionalVRType(currentAgency)){
                verified_responder_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_ProfessionalResponder));
            }
            verified_container.setVisibility(View.VISIBLE);
        }
        else{
            // Non-verified path: a plain header without the profile menu.
            initHeader("");
            verified_container.setVisibility(View.GONE);
        }

        showAgencyInfo(a);
        showSponsor(a);
        // The legend needs its own request and is only made when the agency reports having one.
        if (a.hasUnitLegend()){
            showUnitLegend(a);
        }
    }

    /**
     * Returns true only for the badge item, which launches the badge screen with this agency's id
     * and name. Any other id returns false.
     */
    @Override
    protected boolean onMenuItemPressed(int itemId) {
        switch(itemId) {
            case R.id.vr_badge: {
                Intent intent = new Intent(this, VerifiedBadgeActivity.class);
                intent.putExtra("verified.agency.id", currentAgency.getId());
                intent.putExtra("verified.agency.name", currentAgency.getAgencyName());
                startActivity(intent);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * The sponsor image is loaded at a requested size of 100. With no sponsor image name the view
     * is left untouched.
     */
    private void showSponsor(Agency a) {
        if (!Util.isNullOrEmpty(a.getSponsorImage())) {
            ImageView logo = (ImageView) findViewById(R.id.agency_sponsor_image);
            RestClient.getPulsePointImageLoader(this).load(RestClient.getPulsePointImageURL(a.getSponsorImage(), this, 100)).into(logo);
        }
    }

    /**
     * Registers a callback that turns off all gestures and zoom controls, so the map is for
     * display only. It runs from onCreate and again from onResume, and each call adds another
     * async callback.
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
     * Looks the map view up by id on every call and does not cache it.
     */
    private MapView getMapView() {
        return ((MapView) findViewById(R.id.agency_info_map));
    }

    /**
     * Fetches the legend separately by agency id. Each item becomes an inflated row holding its
     * key and description. Inflating with a null parent means the row's layout params come from
     * addView.
     */
    protected void showUnitLegend(final Agency a) {

        final AgencyProfileActivity context = this;
        RestClient.getPulsePointApiClient().getAgencyUnitLegend(a.getAgencyId(), new Callback<UnitLegend>()
        {
            @Override
            public void success(final UnitLegend agencyUnitLegend, Response arg1)
            {
                unitLegendContainer.setVisibility(View.VISIBLE);
                for (final UnitLegend.UnitLegendItem item : agencyUnitLegend.getLegendItems())
                {
                    // A new row is inflated for each item, so rows appear in the order
                    // getLegendItems returns them.
                    final View v = getLayoutInflater().inflate(R.layout.list_item_agency_unit_status, null);
                    ((TextView)v.findViewById(R.id.unit_key_label)).setText(item.getUnitKey());
                    ((TextView)v.findViewById(R.id.unit_description_label)).setText(item.getUnitDescription());

                    // Rows with a link get an underlined description that opens the link through
                    // goToUrl when tapped.
                    if(item.hasLink()){
                        ((TextView)v.findViewById(R.id.unit_description_label)).setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
                        ((TextView)v.findViewById(R.id.unit_description_label)).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View arg0) {
                                AgencyProfileActivity.this.goToUrl(item.getUnitLink());
                            }
                        });
                    }

                    // Header rows use the title text style on both labels, with padding of 10
                    // above and 5 below.
                    if (item.isHeader()){
                        ((TextView)v.findViewById(R.id.unit_key_label)).setPadding(0,10,0,5);
                        ((TextView)v.findViewById(R.id.unit_key_label)).setTextAppearance(context, R.style.PulsePoint_Text_Title);
                        ((TextView)v.findViewById(R.id.unit_description_label)).setPadding(0,10,0,5);
                        ((TextView)v.findViewById(R.id.unit_description_label)).setTextAppearance(context, R.style.PulsePoint_Text_Title);
                    }
                    unitLegendItemContainer.addView(v);
                }
            }

            // Failure is ignored, and the legend container keeps whatever visibility it had.
            @Override
            public void failure(RetrofitError arg0) { }
        });
    }

    /**
     * Sets the initials as the header title and the full name below it, then runs the optional
     * sections and the map, follow and social setup.
     */
    protected void showAgencyInfo(ShapeAgency a) {
        ((TextView) findViewById(R.id.header_title)).setText(a.getInitial());
        ((TextView) findViewById(R.id.agency_name)).setText(a.getAgencyName());

        // The logo is requested at a size of 110 and fades in from fully transparent to opaque
        // over 200 ms.
        if (!Util.isNullOrEmpty(a.getAgencyLogo())) {
            ImageView logo = (ImageView) findViewById(R.id.agency_logo);
            RestClient.getPulsePointImageLoader(this).load(RestClient.getPulsePointImageURL(a.getAgencyLogo(), this, 110)).into(logo);

            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(200);
            logo.setAnimation(animation);
        }
        // Builds the served-cities line as the translated prefix followed by each city in upper
        // case with a comma between them. For example, two cities "Ames" and "Boone" give prefix +
        // " AMES, BOONE".
        if (!Util.isNullOrEmpty(a.getServedCities())) {
            StringBuilder sb = new StringBuilder(
                    PulsepointApp.getTranslatedString(R.string.Respond_AgencySearch_Serving));
            // The size is read once, and the comma is left off only for the last index.
            final int size = a.getServedCities().size();
            for (int i = 0; i < size; i++) {
                String city = a.getServedCities().get(i).getAgencyCity();
                sb.append(" ").append(city.toUpperCase());
                if (i != size - 1)
                    sb.append(",");
            }
            ((TextView) findViewById(R.id.agency_serving)).setText(sb.toString());
        }
        ((TextView) findViewById(R.id.agency_description)).setText(a.getDescription());

        // Map, follow state and social buttons are each set up from the same agency object passed
        // in.
        loadAgencyMap(a);
        initFollowState(a);
        loadSocialMediaButtons(a);
        // The stations button is only ever made visible here and is never hidden.
        if (a.hasStations()) {
            btn_stations.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the followed agencies asynchronously. A null list installs no listener at all.
     * Membership is tested with List.contains, so it relies on Agency.equals.
     */
    private void initFollowState(final Agency a) {
        PulsepointApp.getMyAgencies(new PulsepointApp.GetMyAgenciesCallback() {
            @Override
            public void onMyAgenciesReady(List<Agency> agencies) {
                if (agencies != null) {
                    boolean isFollowing = agencies.contains(a);
                    // The initial checkmark is set before any listener is attached, so restoring
                    // the state does not add or remove the agency.
                    Util.toggleCheckmarkButton(followButton, isFollowing);
                    // Example: when not following and the list already holds MAX_AGENCY_COUNT
                    // entries or more, a tap shows the warning and forces the toggle back to
                    // unchecked instead of following.
                    if (!isFollowing && agencies.size() >= NotificationsActivity.MAX_AGENCY_COUNT) {
                        followButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PulsePointDialogs.showMaxFollowWarning(AgencyProfileActivity.this, rootView);
                                Util.toggleCheckmarkButton(followButton, false);
                            }
                        });
                    }
                    else{
                        if (isFollowing)
                        {
                            settingsButton.setVisibility(View.VISIBLE);
                        }

                        // Checking the toggle shows settings, adds the agency and makes it the
                        // selected one. Unchecking hides settings, drops the agency from My Feed
                        // and then removes it.
                        followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                Util.toggleCheckmarkButton(followButton, isChecked);
                                if (isChecked) {
                                    settingsButton.setVisibility(View.VISIBLE);
                                    PulsepointApp.addAgency(a);
                                    PulsepointApp.setSelectedAgency(a);
                                } else {
                                    settingsButton.setVisibility(View.GONE);
                                    AppSettingsManager.removeAgencyFromMyFeed(a.getAgencyId());
                                    PulsepointApp.removeAgency(a);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Opens a bottom sheet with notification and feed toggles for currentAgency. Each toggle gets
     * its checked state before its listener is attached, so setting it up writes nothing. Every
     * later change is saved at once.
     */
    public void agencySettingsClick()
    {
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.fragment_agency_settings);

        ToggleButton notifyButton = dialog.findViewById(R.id.agency_settings_notify);
        notifyButton.setChecked(ServerSettingsManager.followedAgencyHasNotificationsEnabled(currentAgency.getAgencyId()));
        notifyButton.setOnCheckedChangeListener((v,isChecked) -> {
            if(isChecked)
                ServerSettingsManager.addFollowedAgencyToNotifyList(currentAgency.getAgencyId());
            else
                ServerSettingsManager.removeFollowedAgencyFromNotifyList(currentAgency.getAgencyId());
        });

        ToggleButton feedButton = dialog.findViewById(R.id.agency_settings_feed);
        feedButton.setChecked(AppSettingsManager.hasAgencyInFeed(currentAgency.getAgencyId()));
        feedButton.setOnCheckedChangeListener((v,isChecked) -> {
            // Turning the feed toggle on also turns on My Feed when it is off, so the added agency
            // actually appears.
            if(isChecked) {
                if(!AppSettingsManager.isMyFeedEnabled())
                    AppSettingsManager.setMyFeedEnabled(true);
                AppSettingsManager.addAgencyToMyFeed(currentAgency.getAgencyId());
            }
            else
                AppSettingsManager.removeAgencyFromMyFeed(currentAgency.getAgencyId());
        });
        dialog.show();
    }

    /**
     * Places the camera once the map is ready. With no boundary box it centers on the agency's
     * coordinates at zoom 10; otherwise it fits the box with 10 px padding. It then applies the
     * traffic and map-type settings and fetches the shape to outline.
     */
    private void loadAgencyMap(final ShapeAgency agency) {
        getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap gmap) {

                if (agency.getBoundaryBox() == null)
                {
                    gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(agency.getLatitude(), agency.getLongitude()), 10));
                }
                else
                {
                    gmap.moveCamera(CameraUpdateFactory.newLatLngBounds(agency.getBoundaryBox(), 10));
                }

                gmap.setTrafficEnabled(PulsepointApp.LocalSettings.hasMapShowingTraffic());
                // Normal map type when the view-as-map setting is on, hybrid otherwise.
                gmap.setMapType(PulsepointApp.LocalSettings.isViewAsMap() ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_HYBRID);

                // The shape is fetched only after the map is ready, because drawPolygon needs the
                // GoogleMap instance.
                RestClient.getPulsePointApiClient().getAgencyShape(agency.getShapeId(),"1", new Callback<AgencyShape>() {
                    @Override
                    public void success(final AgencyShape agencyShape, Response response) {
                        if (agencyShape != null) {
                            // The shape is tagged with this agency's id before its GeoJSON is
                            // taken out and drawn.
                            agencyShape.setAgencyId(agency.getId());
                            JSONObject json = agencyShape.getJson();
                            drawPolygon(json, gmap);
                        }
                    }

                    // Failure is ignored, and the map stays positioned but without an outline.
                    @Override
                    public void failure(RetrofitError retrofitError) {

                    }
                });
            }
        });
    }

    /**
     * Builds a GeoJSON layer with new marker, polygon, polyline and ground-overlay managers for
     * this map. The default polygon style gets a red stroke of width 3 and the mask variant of red
     * as fill, set before addLayerToMap draws the features.
     */
    private void drawPolygon(JSONObject j, GoogleMap map) {
        GeoJsonLayer layer = new GeoJsonLayer(map, j, new MarkerManager(map), new PolygonManager(map), new PolylineManager(map), new GroundOverlayManager(map));
        GeoJsonPolygonStyle style = layer.getDefaultPolygonStyle();
        style.setStrokeColor(getResources().getColor(R.color.PulsePoint_Red_700));
        style.setFillColor(getResources().getColor(R.color.PulsePoint_Red_700_Mask));
        style.setStrokeWidth(3);
        layer.addLayerToMap();
    }

    /**
     * Each button is only made visible when the agency has that channel. None are hidden here, so
     * buttons without a channel keep their layout visibility.
     */
    private void loadSocialMediaButtons(Agency a) {
        if (a.hasAgencyEmail()) {
            social_button_email.setVisibility(View.VISIBLE);
        }
        if (a.hasFacebookURL()) {
            social_button_facebook.setVisibility(View.VISIBLE);
        }
        if (a.hasInstagramURL()) {
            social_button_instagram.setVisibility(View.VISIBLE);
        }
        if (a.hasYoutubeURL()) {
            social_button_youtube.setVisibility(View.VISIBLE);
        }
        if (a.hasTwitterURL()) {
            social_button_twitter.setVisibility(View.VISIBLE);
        }
        if (a.hasLinkedinURL()) {
            social_button_linkedin.setVisibility(View.VISIBLE);
        }
        if (a.hasFlickrURL()) {
            social_button_flickr.setVisibility(View.VISIBLE);
        }
        if (a.hasAgencyWebsite()) {
            social_button_agency_website.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each URL handler passes the matching field of currentAgency to goToUrl.
     */
    public void onFBClick() {
        goToUrl(currentAgency.getFacebookURL());
    }

    public void onTwitterClick() {
        goToUrl(currentAgency.getTwitterURL());
    }

    public void onYoutubeClick() {
        goToUrl(currentAgency.getYoutubeURL());
    }

    public void onInstagramClick() {
        goToUrl(currentAgency.getInstagramURL());
    }

    public void onLinkedinClick() {
        goToUrl(currentAgency.getLinkedInURL());
    }

    public void onWebsiteClick() {
        goToUrl(currentAgency.getAgencyWebsite());
    }

    /**
     * Flickr needs a user-id lookup from the username first. The photos page is opened only when
     * the response and its user are non-null; failures do nothing.
     */
    public void onFlickrClick() {
        RestClient.getFlickrAPIServiceAPIService().findUserId(currentAgency.getFlickrUserName(), new Callback<FlickrUser>() {
            @Override
            public void success(final FlickrUser user, Response response) {
                if(user != null && user.getUser() != null){
                    goToUrl(MessageFormat.format("https://www.flickr.com/photos/{0}", user.getUser().getId()));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {

            }
        });
    }

    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, with the
     * agency address filled in.
     */
    public void onEmailClick() {
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", currentAgency.getAgencyEmail(), null)), PulsepointApp.getTranslatedString(R.string.PulsePoint_Debug_Contact_Title)));
    }

    /**
     * Opens the URL with whatever app handles ACTION_VIEW for it.
     */
    private void goToUrl(String url) {
        Uri uriUrl = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uriUrl));
    }

    /**
     * Does nothing until an agency has loaded. It passes the shape id, a center point and the
     * initials to the shape screen, using the boundary box's center when there is one and the
     * agency's coordinates otherwise.
     */
    public void clickMap(){
        if(currentAgency != null){
            Intent intent = new Intent(this, AgencyShapeActivity.class);
            intent.putExtra("shapeID", currentAgency.getShapeId());
            if(currentAgency.getBoundaryBox() == null){
                intent.putExtra("shapeLat", currentAgency.getLatitude());
                intent.putExtra("shapeLng", currentAgency.getLongitude());
            }
            else {
                intent.putExtra("shapeLat", currentAgency.getBoundaryBox().getCenter().latitude);
                intent.putExtra("shapeLng", currentAgency.getBoundaryBox().getCenter().longitude);
            }
            intent.putExtra("shapeAgencyName", currentAgency.getInitial());
            startActivity(intent);
        }
    }

    /**
     * Opens the station list filtered by this agency's id.
     */
    public void viewStations(){
        Intent intent = new Intent(this, StationListActivity.class);
        intent.putExtra("agencyId", currentAgency.getAgencyId());
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pause, resume and destroy are forwarded to the MapView, as MapView requires of its host.
        getMapView().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers the map UI setup again before resuming the MapView.
        initMapIfNeeded();
        getMapView().onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getMapView().onDestroy();
    }
}
