/*
 * Assigns AEDHowToActivity's two TextView fields from the views with ids textview_call_help and
 * textView_step_1, and nulls them again on unbind. The one-argument constructor searches the
 * activity's decor view. If a view is absent or has the wrong type, findRequiredViewAsType throws
 * with the quoted field name in its message.
 */
package mobi.zallenex.ui.views.howto;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class AEDHowToActivity_ViewBinding implements Unbinder {
  private AEDHowToActivity target;

  @UiThread
  public AEDHowToActivity_ViewBinding(AEDHowToActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AEDHowToActivity_ViewBinding(AEDHowToActivity target, View source) {
    this.target = target;

    target.aed_how_to_step1_text = Utils.findRequiredViewAsType(source, R.id.textview_call_help, "field 'aed_how_to_step1_text'", TextView.class);
    target.aed_how_to_step1_description = Utils.findRequiredViewAsType(source, R.id.textView_step_1, "field 'aed_how_to_step1_description'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AEDHowToActivity target = this.target;
    // Once target is nulled below, a second unbind call reaches this check and throws instead of
    // silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aed_how_to_step1_text = null;
    target.aed_how_to_step1_description = null;
  }
}
