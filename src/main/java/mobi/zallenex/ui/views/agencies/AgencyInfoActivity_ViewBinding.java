/*
 * Wires AgencyInfoActivity's bound fields and click handlers to views found under a given root,
 * and undoes that wiring on unbind. The one-argument constructor uses the window's decor view as
 * that root. For each social button it looks the view up once, casts it into the activity field,
 * keeps a private reference, and installs a debouncing listener that calls the matching handler.
 * unbind clears the target first so that a second call throws, then nulls the activity's fields
 * and removes each listener through the kept references.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class AgencyInfoActivity_ViewBinding implements Unbinder {
  /**
   * Set from construction until unbind, which uses null to mark the bindings as already cleared.
   */
  private AgencyInfoActivity target;

  /**
   * Kept apart from the activity's fields so unbind can still remove the listeners after those
   * fields are nulled.
   */
  private View socialLinkedinView;
  private View socialFacebookView;
  private View socialTwitterView;
  private View socialEmailView;
  private View socialInstagramView;
  private View socialYoutubeView;
  private View socialFlickrView;
  private View socialWebsiteView;

  @UiThread
  public AgencyInfoActivity_ViewBinding(AgencyInfoActivity target) {
    // Uses the window's decor view as the search root, so any view in the activity's layout can be
    // found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AgencyInfoActivity_ViewBinding(final AgencyInfoActivity target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view is of another type; the quoted description names the
    // field in that error.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", RelativeLayout.class);
    target.followButton = Utils.findRequiredViewAsType(source, R.id.btn_following, "field 'followButton'", ToggleButton.class);
    // Found and cast in two steps because the same view serves both the field and the click
    // listener, and the description names both so that an error points at each.
    view = Utils.findRequiredView(source, R.id.social_button_linkedin, "field 'social_button_linkedin' and method 'onLinkedinClick'");
    target.social_button_linkedin = Utils.castView(view, R.id.social_button_linkedin, "field 'social_button_linkedin'", ImageButton.class);
    socialLinkedinView = view;
    // The debouncing listener drops repeat clicks that arrive before the previous one has been
    // handled, then calls the activity's handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onLinkedinClick();
      }
    });
    // The same find, cast, keep and listen steps repeat for each remaining social button, each one
    // calling its own handler.
    view = Utils.findRequiredView(source, R.id.social_button_facebook, "field 'social_button_facebook' and method 'onFBClick'");
    target.social_button_facebook = Utils.castView(view, R.id.social_button_facebook, "field 'social_button_facebook'", ImageButton.class);
    socialFacebookView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onFBClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.social_button_twitter, "field 'social_button_twitter' and method 'onTwitterClick'");
    target.social_button_twitter = Utils.castView(view, R.id.social_button_twitter, "field 'social_button_twitter'", ImageButton.class);
    socialTwitterView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onTwitterClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.social_button_email, "field 'social_button_email' and method 'onEmailClick'");
    target.social_button_email = Utils.castView(view, R.id.social_button_email, "field 'social_button_email'", ImageButton.class);
    socialEmailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onEmailClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.social_button_instagram, "field 'social_button_instagram' and method 'onInstagramClick'");
    target.social_button_instagram = Utils.castView(view, R.id.social_button_instagram, "field 'social_button_instagram'", ImageButton.class);
    socialInstagramView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onInstagramClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.social_button_youtube, "field 'social_button_youtube' and method 'onYoutubeClick'");
    target.social_button_youtube = Utils.castView(view, R.id.social_button_youtube, "field 'social_button_youtube'", ImageButton.class);
    socialYoutubeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onYoutubeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.social_button_flickr, "field 'social_button_flickr' and method 'onFlickrClick'");
    target.social_button_flickr = Utils.castView(view, R.id.social_button_flickr, "field 'social_button_flickr'", ImageButton.class);
    socialFlickrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onFlickrClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.social_button_agency_website, "field 'social_button_agency_website' and method 'onWebsiteClick'");
    target.social_button_agency_website = Utils.castView(view, R.id.social_button_agency_website, "field 'social_button_agency_website'", ImageButton.class);
    socialWebsiteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onWebsiteClick();
      }
    });
  }

  /**
   * Can succeed only once: it clears the target first, then the activity's fields, then detaches
   * each click listener.
   */
  @Override
  @CallSuper
  public void unbind() {
    AgencyInfoActivity target = this.target;
    // A second call finds null here and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before anything else so the check above trips on any later call.
    this.target = null;

    // The follow button's listeners are set by the activity rather than here, so only its field is
    // cleared.
    target.rootView = null;
    target.followButton = null;
    target.social_button_linkedin = null;
    target.social_button_facebook = null;
    target.social_button_twitter = null;
    target.social_button_email = null;
    target.social_button_instagram = null;
    target.social_button_youtube = null;
    target.social_button_flickr = null;
    target.social_button_agency_website = null;

    // Listeners are removed through the kept references because the activity's own fields are
    // already null at this point.
    socialLinkedinView.setOnClickListener(null);
    socialLinkedinView = null;
    socialFacebookView.setOnClickListener(null);
    socialFacebookView = null;
    socialTwitterView.setOnClickListener(null);
    socialTwitterView = null;
    socialEmailView.setOnClickListener(null);
    socialEmailView = null;
    socialInstagramView.setOnClickListener(null);
    socialInstagramView = null;
    socialYoutubeView.setOnClickListener(null);
    socialYoutubeView = null;
    socialFlickrView.setOnClickListener(null);
    socialFlickrView = null;
    socialWebsiteView.setOnClickListener(null);
    socialWebsiteView = null;
  }
}
