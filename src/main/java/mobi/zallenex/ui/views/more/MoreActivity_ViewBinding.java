/*
 * Binds MoreActivity's contentPanel to the more_content LinearLayout and clears it on unbind. A
 * missing or mistyped view fails at bind time, and unbind may run only once.
 */
package mobi.zallenex.ui.views.more;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class MoreActivity_ViewBinding implements Unbinder {
  private MoreActivity target;

  @UiThread
  public MoreActivity_ViewBinding(MoreActivity target) {
    // With no source view given, lookups default to the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MoreActivity_ViewBinding(MoreActivity target, View source) {
    this.target = target;

    target.contentPanel = Utils.findRequiredViewAsType(source, R.id.more_content, "field 'contentPanel'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MoreActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentPanel = null;
  }
}
