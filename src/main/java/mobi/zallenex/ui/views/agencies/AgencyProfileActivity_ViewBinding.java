/*
 * Connects an AgencyProfileActivity to the views in its layout: the constructor finds each
 * required view by resource id, stores it in a field of the activity, and for clickable views
 * installs a listener that forwards the click to a matching method on the activity. The binding
 * keeps its own reference to every view that got a listener. unbind() must run at most once, after
 * the constructor. It clears the activity's view fields, detaches those listeners and drops the
 * binding's references.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Created once per activity instance; the activity's fields must be visible to this class because
 * they are assigned here directly.
 */
public class AgencyProfileActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind(); unbind() also uses it as its "already cleared"
     * flag.
     */
    private AgencyProfileActivity target;

    /**
     * These fields exist only so unbind() can remove the listeners set in the constructor. The
     * agency_map_overlay view has no matching field on the activity, so the reference here is the
     * only one the binding keeps to it.
     */
    private View view7f0900ab;
    private View view7f0900af;
    private View view7f0900b0;
    private View view7f0900b1;
    private View view7f0900b2;
    private View view7f0900b3;
    private View view7f0900ae;
    private View view7f0900b5;
    private View view7f0900ac;
    private View view7f0900aa;
    private View view7f0900a4;

    /**
     * Searches the whole window via its decor view, so the activity's content view must already be
     * set when this runs; otherwise the required lookups below throw.
     */
    public AgencyProfileActivity_ViewBinding(AgencyProfileActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each Utils lookup throws if the id is absent from source or the view has the wrong type. The
     * quoted text names the field or method in that error message. One missing view therefore
     * aborts the whole binding partway through.
     */
    public AgencyProfileActivity_ViewBinding(final AgencyProfileActivity target, View source) {
        this.target = target;

        View view;
        target.profile_scrollview = Utils.findRequiredViewAsType(source, R.id.profile_scrollview, "field 'profile_scrollview'", ScrollView.class);
        target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
        target.followButton = Utils.findRequiredViewAsType(source, R.id.btn_following, "field 'followButton'", ToggleButton.class);
        // Clickable views are found and cast in two steps because the untyped View is also needed
        // to store it for unbind() and to attach the listener.
        view = Utils.findRequiredView(source, R.id.btn_settings, "field 'settingsButton' and method 'agencySettingsClick'");
        target.settingsButton = Utils.castView(view, R.id.btn_settings, "field 'settingsButton'", Button.class);
        view7f0900ac = view;
        // The debouncing listener ignores a click that arrives while a previous click from a
        // debounced listener is still pending, so a fast double tap calls agencySettingsClick()
        // once. The anonymous class captures the final target parameter, not the field, so it
        // keeps working regardless of this.target.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.agencySettingsClick();
            }
        });
        target.unitLegendContainer = Utils.findRequiredViewAsType(source, R.id.agency_unit_legend, "field 'unitLegendContainer'", LinearLayout.class);
        target.unitLegendItemContainer = Utils.findRequiredViewAsType(source, R.id.agency_unit_legend_item_container, "field 'unitLegendItemContainer'", LinearLayout.class);
        view = Utils.findRequiredView(source, R.id.social_button_linkedin, "field 'social_button_linkedin' and method 'onLinkedinClick'");
        target.social_button_linkedin = Utils.castView(view, R.id.social_button_linkedin, "field 'social_button_linkedin'", ImageButton.class);
        view7f0900b0 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLinkedinClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_facebook, "field 'social_button_facebook' and method 'onFBClick'");
        target.social_button_facebook = Utils.castView(view, R.id.social_button_facebook, "field 'social_button_facebook'", ImageButton.class);
        view7f0900ab = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFBClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_twitter, "field 'social_button_twitter' and method 'onTwitterClick'");
        target.social_button_twitter = Utils.castView(view, R.id.social_button_twitter, "field 'social_button_twitter'", ImageButton.class);
        view7f0900af = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTwitterClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_email, "field 'social_button_email' and method 'onEmailClick'");
        target.social_button_email = Utils.castView(view, R.id.social_button_email, "field 'social_button_email'", ImageButton.class);
        view7f0900ae = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onEmailClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_instagram, "field 'social_button_instagram' and method 'onInstagramClick'");
        target.social_button_instagram = Utils.castView(view, R.id.social_button_instagram, "field 'social_button_instagram'", ImageButton.class);
        view7f0900b3 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onInstagramClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_youtube, "field 'social_button_youtube' and method 'onYoutubeClick'");
        target.social_button_youtube = Utils.castView(view, R.id.social_button_youtube, "field 'social_button_youtube'", ImageButton.class);
        view7f0900b5 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onYoutubeClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_flickr, "field 'social_button_flickr' and method 'onFlickrClick'");
        target.social_button_flickr = Utils.castView(view, R.id.social_button_flickr, "field 'social_button_flickr'", ImageButton.class);
        view7f0900b1 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFlickrClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.social_button_agency_website, "field 'social_button_agency_website' and method 'onWebsiteClick'");
        target.social_button_agency_website = Utils.castView(view, R.id.social_button_agency_website, "field 'social_button_agency_website'", ImageButton.class);
        view7f0900b2 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onWebsiteClick();
            }
        });
        target.verified_container = Utils.findRequiredViewAsType(source, R.id.verified_container, "field 'verified_container'", LinearLayout.class);
        target.verified_responder_text = Utils.findRequiredViewAsType(source, R.id.verified_responder_text, "field 'verified_responder_text'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_stations, "field 'btn_stations' and method 'viewStations'");
        target.btn_stations = Utils.castView(view, R.id.btn_stations, "field 'btn_stations'", Button.class);
        view7f0900aa = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.viewStations();
            }
        });
        // This view is bound only for its click: there is no target field to assign, so no
        // castView step.
        view = Utils.findRequiredView(source, R.id.agency_map_overlay, "method 'clickMap'");
        view7f0900a4 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickMap();
            }
        });
    }

    @Override
    public void unbind() {
        AgencyProfileActivity target = this.target;
        // A second call fails here instead of nulling fields of an activity that may have been
        // rebound.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The binding's own reference is cleared first; the local copy is used for the rest of the
        // method.
        this.target = null;

        // Nulling the activity's fields lets the views be released when the activity outlives its
        // view hierarchy; code in the activity that touches these fields after unbind() will see
        // null.
        target.profile_scrollview = null;
        target.rootView = null;
        target.followButton = null;
        target.settingsButton = null;
        target.unitLegendContainer = null;
        target.unitLegendItemContainer = null;
        target.social_button_linkedin = null;
        target.social_button_facebook = null;
        target.social_button_twitter = null;
        target.social_button_email = null;
        target.social_button_instagram = null;
        target.social_button_youtube = null;
        target.social_button_flickr = null;
        target.social_button_agency_website = null;
        target.verified_container = null;
        target.verified_responder_text = null;
        target.btn_stations = null;

        // Removing each listener matters because every listener captures the activity. Left
        // attached, a view could still call the activity's click methods, and the activity could
        // not be released while the view lives. The stored field is then nulled so the binding
        // holds no views either.
        view7f0900ac.setOnClickListener(null);
        view7f0900ac = null;
        view7f0900b0.setOnClickListener(null);
        view7f0900b0 = null;
        view7f0900ab.setOnClickListener(null);
        view7f0900ab = null;
        view7f0900af.setOnClickListener(null);
        view7f0900af = null;
        view7f0900ae.setOnClickListener(null);
        view7f0900ae = null;
        view7f0900b3.setOnClickListener(null);
        view7f0900b3 = null;
        view7f0900b5.setOnClickListener(null);
        view7f0900b5 = null;
        view7f0900b1.setOnClickListener(null);
        view7f0900b1 = null;
        view7f0900b2.setOnClickListener(null);
        view7f0900b2 = null;
        view7f0900aa.setOnClickListener(null);
        view7f0900aa = null;
        view7f0900a4.setOnClickListener(null);
        view7f0900a4 = null;
    }
}
