/*
 * Binds the coverage map activity's mapView and agencyPager fields to the agency_coverage_map and
 * agency_pager views. findRequiredViewAsType throws when either view is missing or of the wrong
 * type, and unbind sets both fields back to null.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class AgencyCoverageMapActivity_ViewBinding implements Unbinder {
  private AgencyCoverageMapActivity target;

  @UiThread
  public AgencyCoverageMapActivity_ViewBinding(AgencyCoverageMapActivity target) {
    // Searches from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AgencyCoverageMapActivity_ViewBinding(AgencyCoverageMapActivity target, View source) {
    this.target = target;

    target.mapView = Utils.findRequiredViewAsType(source, R.id.agency_coverage_map, "field 'mapView'", MapView.class);
    target.agencyPager = Utils.findRequiredViewAsType(source, R.id.agency_pager, "field 'agencyPager'", ViewPager2.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AgencyCoverageMapActivity target = this.target;
    // The first unbind clears target, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
    target.agencyPager = null;
  }
}
