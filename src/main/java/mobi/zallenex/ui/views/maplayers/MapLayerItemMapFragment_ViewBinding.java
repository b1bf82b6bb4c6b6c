/*
 * Connects the map fragment's mapView field to the view with id maplayeritem_map inside the given
 * root and nulls it again on unbind. Unbinding twice throws IllegalStateException.
 */
package mobi.zallenex.ui.views.maplayers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class MapLayerItemMapFragment_ViewBinding implements Unbinder {
  private MapLayerItemMapFragment target;

  @UiThread
  public MapLayerItemMapFragment_ViewBinding(MapLayerItemMapFragment target, View source) {
    this.target = target;

    // Throws if the root holds no view with this id or that view is not a MapView.
    target.mapView = Utils.findRequiredViewAsType(source, R.id.maplayeritem_map, "field 'mapView'", MapView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapLayerItemMapFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mapView = null;
  }
}
