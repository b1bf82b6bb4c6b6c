/*
 * Binds the two step-one TextView fields of AEDHowToActivity by resource id and keeps the target,
 * so unbind can null those fields exactly once.
 */
package mobi.zallenex.ui.views.more;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class AEDHowToActivity_ViewBinding implements Unbinder {
  private AEDHowToActivity target;

  @UiThread
  public AEDHowToActivity_ViewBinding(AEDHowToActivity target) {
    // With no source view given, the lookups search the activity's whole window decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AEDHowToActivity_ViewBinding(AEDHowToActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws at bind time if the id is missing or the view is not a
    // TextView.
    target.aed_how_to_step1_text = Utils.findRequiredViewAsType(source, R.id.textview_call_help, "field 'aed_how_to_step1_text'", TextView.class);
    target.aed_how_to_step1_description = Utils.findRequiredViewAsType(source, R.id.textView_step_1, "field 'aed_how_to_step1_description'", TextView.class);
  }

  @Override
  public void unbind() {
    AEDHowToActivity target = this.target;
    // A second unbind call throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aed_how_to_step1_text = null;
    target.aed_how_to_step1_description = null;
  }
}
