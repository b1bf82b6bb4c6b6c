/*
 * Binds StreetViewPanoActivity's streetViewContainer to the street_view_container view and clears
 * it on unbind; the one-argument constructor searches the window's decor view.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class StreetViewPanoActivity_ViewBinding implements Unbinder {
  private StreetViewPanoActivity target;

  @UiThread
  public StreetViewPanoActivity_ViewBinding(StreetViewPanoActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StreetViewPanoActivity_ViewBinding(StreetViewPanoActivity target, View source) {
    this.target = target;

    target.streetViewContainer = Utils.findRequiredViewAsType(source, R.id.street_view_container, "field 'streetViewContainer'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StreetViewPanoActivity target = this.target;
    // Fails on a second call, since target was nulled by the first; the activity's field is then
    // left null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.streetViewContainer = null;
  }
}
