/*
 * Binds StationMapFragment's map view from the fragment's root view and clears it on unbind.
 */
package mobi.zallenex.ui.views.stations;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class StationMapFragment_ViewBinding implements Unbinder {
  private StationMapFragment target;

  @UiThread
  public StationMapFragment_ViewBinding(StationMapFragment target, View source) {
    this.target = target;

    // Throws if the root view has no map view with this id.
    target.stationMapView = Utils.findRequiredViewAsType(source, R.id.station_map, "field 'stationMapView'", MapView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StationMapFragment target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stationMapView = null;
  }
}
