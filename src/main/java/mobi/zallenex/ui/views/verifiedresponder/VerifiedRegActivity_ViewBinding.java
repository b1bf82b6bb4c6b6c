/*
 * Binds VerifiedRegActivity's views from a root view and sends clicks on the submit and cancel
 * buttons to submitRegistration and cancelRegistration through debounced listeners. The
 * constructor must run after the activity's layout is set. unbind clears the five view fields and
 * both listeners, and it throws if it is called a second time.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class VerifiedRegActivity_ViewBinding implements Unbinder {
  private VerifiedRegActivity target;

  private View view2131755596;

  private View view2131755609;

  /**
   * Binding against the decor view needs the activity's content to be set first.
   */
  public VerifiedRegActivity_ViewBinding(VerifiedRegActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VerifiedRegActivity_ViewBinding(final VerifiedRegActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.register_submit, "field 'register_submit' and method 'submitRegistration'");
    target.register_submit = Utils.castView(view, R.id.register_submit, "field 'register_submit'", Button.class);
    // The submit view goes both into the activity field and into this holder, so that unbind can
    // clear its listener.
    view2131755609 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submitRegistration();
      }
    });
    target.agency_reg_name = Utils.findRequiredViewAsType(source, R.id.agency_registration_name, "field 'agency_reg_name'", TextView.class);
    target.agency_registration_desc = Utils.findRequiredViewAsType(source, R.id.agency_registration_desc, "field 'agency_registration_desc'", TextView.class);
    target.agency_image = Utils.findRequiredViewAsType(source, R.id.agency_registration_image, "field 'agency_image'", ImageView.class);
    target.agency_registration_title = Utils.findRequiredViewAsType(source, R.id.agency_registration_title, "field 'agency_registration_title'", TextView.class);
    // The cancel button has no field on the activity, so only its click listener is attached and
    // held here.
    view = Utils.findRequiredView(source, R.id.register_cancel, "method 'cancelRegistration'");
    view2131755596 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelRegistration();
      }
    });
  }

  @Override
  public void unbind() {
    VerifiedRegActivity target = this.target;
    // Because target is cleared first, a repeated unbind throws here instead of touching fields
    // that were already nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.register_submit = null;
    target.agency_reg_name = null;
    target.agency_registration_desc = null;
    target.agency_image = null;
    target.agency_registration_title = null;

    view2131755609.setOnClickListener(null);
    view2131755609 = null;
    view2131755596.setOnClickListener(null);
    view2131755596 = null;
  }
}
