/*
 * Assigns the station_list LinearLayout to StationListActivity's contentPanel field when bound and
 * nulls it again in unbind; a second unbind throws because target is cleared first.
 */
package mobi.zallenex.ui.views.maplayers;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class StationListActivity_ViewBinding implements Unbinder {
  private StationListActivity target;

  public StationListActivity_ViewBinding(StationListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public StationListActivity_ViewBinding(StationListActivity target, View source) {
    this.target = target;

    // Fails at bind time, naming contentPanel, if the layout has no station_list view.
    target.contentPanel = Utils.findRequiredViewAsType(source, R.id.station_list, "field 'contentPanel'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    StationListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.contentPanel = null;
  }
}
