/*
 * Wires the badge activity's seven display views to its fields and its back button to back(), and
 * undoes both in unbind.
 */
package mobi.zallenex.ui.views.cprmode;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class VerifiedBadgeActivity_ViewBinding implements Unbinder {
  private VerifiedBadgeActivity target;

  /**
   * The only view kept, because it is the only one with a listener that unbind must remove.
   */
  private View backButtonView;

  public VerifiedBadgeActivity_ViewBinding(VerifiedBadgeActivity target) {
    // Searches the window's decor view, so this must run after the activity sets its content view,
    // as the call order in onCreate provides.
    this(target, target.getWindow().getDecorView());
  }

  public VerifiedBadgeActivity_ViewBinding(final VerifiedBadgeActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if its id is missing or if the view has a different class.
    target.agency_name = Utils.findRequiredViewAsType(source, R.id.agency_name, "field 'agency_name'", TextView.class);
    target.incident_address = Utils.findRequiredViewAsType(source, R.id.incident_address, "field 'incident_address'", TextView.class);
    target.incident_container = Utils.findRequiredViewAsType(source, R.id.incident_container, "field 'incident_container'", LinearLayout.class);
    target.agency_image = Utils.findRequiredViewAsType(source, R.id.agency_image, "field 'agency_image'", ImageView.class);
    target.profile_img = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'profile_img'", ImageView.class);
    target.responder_name = Utils.findRequiredViewAsType(source, R.id.responder_name, "field 'responder_name'", TextView.class);
    target.responder_id = Utils.findRequiredViewAsType(source, R.id.responder_id, "field 'responder_id'", TextView.class);
    // The back button is bound for its click only; the activity keeps no field for it.
    view = Utils.findRequiredView(source, R.id.back_button, "method 'back'");
    backButtonView = view;
    // The debouncing listener ignores a second tap that lands before the posted re-enable runs, so
    // a quick double tap calls back once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.back();
      }
    });
  }

  @Override
  public void unbind() {
    VerifiedBadgeActivity target = this.target;
    // Calling unbind a second time throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.agency_name = null;
    target.incident_address = null;
    target.incident_container = null;
    target.agency_image = null;
    target.profile_img = null;
    target.responder_name = null;
    target.responder_id = null;

    // Removing the listener drops its captured reference to the activity.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
