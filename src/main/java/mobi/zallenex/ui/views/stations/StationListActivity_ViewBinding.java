/*
 * Binds StationListActivity's single list layout field by id and clears it on unbind.
 */
package mobi.zallenex.ui.views.stations;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class StationListActivity_ViewBinding implements Unbinder {
  private StationListActivity target;

  @UiThread
  public StationListActivity_ViewBinding(StationListActivity target) {
    // Uses the window's decor view as the lookup root.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StationListActivity_ViewBinding(StationListActivity target, View source) {
    this.target = target;

    target.contentPanel = Utils.findRequiredViewAsType(source, R.id.station_list, "field 'contentPanel'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StationListActivity target = this.target;
    // Throws if unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentPanel = null;
  }
}
