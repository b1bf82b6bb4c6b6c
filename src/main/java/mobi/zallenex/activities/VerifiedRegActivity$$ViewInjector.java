/*
 * Binds the registration screen's submit button, agency name, description and image fields from a
 * source by id, and attaches click handlers that call the target's submitRegistration and
 * cancelRegistration. reset() nulls the four fields but leaves the click listeners on the views.
 */
package mobi.zallenex.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mobi.zallenex.R;

public class VerifiedRegActivity$$ViewInjector<T extends VerifiedRegActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.register_submit, "field 'register_submit' and method 'submitRegistration'");
    target.register_submit = finder.castView(view, R.id.register_submit, "field 'register_submit'");
    // The debouncing listener drops a second tap that comes before the first has been handled, so
    // one quick double press sends one registration request.
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.submitRegistration();
          }
        });
    view = finder.findRequiredView(source, R.id.agency_registration_name, "field 'agency_reg_name'");
    target.agency_reg_name = finder.castView(view, R.id.agency_registration_name, "field 'agency_reg_name'");
    view = finder.findRequiredView(source, R.id.agency_registration_desc, "field 'agency_registration_desc'");
    target.agency_registration_desc = finder.castView(view, R.id.agency_registration_desc, "field 'agency_registration_desc'");
    view = finder.findRequiredView(source, R.id.agency_registration_image, "field 'agency_image'");
    target.agency_image = finder.castView(view, R.id.agency_registration_image, "field 'agency_image'");
    // The cancel button is looked up only to attach its listener; no field holds it, so reset()
    // has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.register_cancel, "method 'cancelRegistration'");
    view.setOnClickListener(
        new DebouncingOnClickListener() {
          @Override public void doClick(
            View p0
          ) {
            target.cancelRegistration();
          }
        });
  }

  @Override public void reset(T target) {
    target.register_submit = null;
    target.agency_reg_name = null;
    target.agency_registration_desc = null;
    target.agency_image = null;
  }
}
