/*
 * Connects the activity's description field to its view and clears it again on unbind.
 */
package mobi.zallenex.ui.views.incidents;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class AlertDetailActivity_ViewBinding implements Unbinder {
  private AlertDetailActivity target;

  @UiThread
  public AlertDetailActivity_ViewBinding(AlertDetailActivity target) {
    // Without an explicit root, views are searched in the window's decor view, so the content view
    // must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AlertDetailActivity_ViewBinding(AlertDetailActivity target, View source) {
    this.target = target;

    target.alertDescription = Utils.findRequiredViewAsType(source, R.id.alert_detail_description, "field 'alertDescription'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AlertDetailActivity target = this.target;
    // Clearing target before the fields means a second unbind throws instead of silently
    // repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alertDescription = null;
  }
}
