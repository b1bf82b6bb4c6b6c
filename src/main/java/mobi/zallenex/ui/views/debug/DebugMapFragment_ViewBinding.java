/*
 * Assigns DebugMapFragment's debugMap field from the inflated layout, failing if that id is
 * missing or not a MapView, and clears it on unbind, which throws when called a second time.
 */
package mobi.zallenex.ui.views.debug;

import android.view.View;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class DebugMapFragment_ViewBinding implements Unbinder {
  private DebugMapFragment target;

  @UiThread
  public DebugMapFragment_ViewBinding(DebugMapFragment target, View source) {
    this.target = target;

    target.debugMap = Utils.findRequiredViewAsType(source, R.id.debug_map, "field 'debugMap'", MapView.class);
  }

  @Override
  public void unbind() {
    DebugMapFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.debugMap = null;
  }
}
