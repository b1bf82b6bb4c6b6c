/*
 * Connects IncidentAEDActivity's aedPhoto field to the aed_image view and clears it again on
 * unbind; the one-argument constructor uses the window's decor view as the search root.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class IncidentAEDActivity_ViewBinding implements Unbinder {
  private IncidentAEDActivity target;

  @UiThread
  public IncidentAEDActivity_ViewBinding(IncidentAEDActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IncidentAEDActivity_ViewBinding(IncidentAEDActivity target, View source) {
    this.target = target;

    target.aedPhoto = Utils.findRequiredViewAsType(source, R.id.aed_image, "field 'aedPhoto'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentAEDActivity target = this.target;
    // A second unbind finds target already null and fails instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.aedPhoto = null;
  }
}
