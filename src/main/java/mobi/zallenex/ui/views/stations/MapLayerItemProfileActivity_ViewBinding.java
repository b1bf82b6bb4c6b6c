/*
 * Connects the four view fields of MapLayerItemProfileActivity to views looked up by id, and sets
 * them back to null on unbind.
 */
package mobi.zallenex.ui.views.stations;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import mobi.zallenex.R;

public class MapLayerItemProfileActivity_ViewBinding implements Unbinder {
  private MapLayerItemProfileActivity target;

  @UiThread
  public MapLayerItemProfileActivity_ViewBinding(MapLayerItemProfileActivity target) {
    // Without an explicit root, views are looked up in the activity window's decor view, so
    // setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapLayerItemProfileActivity_ViewBinding(MapLayerItemProfileActivity target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing or the view has
    // another type.
    target.stationImagesPager = Utils.findRequiredViewAsType(source, R.id.station_images_pager, "field 'stationImagesPager'", ViewPager2.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.mapLayerItemInfoContent = Utils.findRequiredViewAsType(source, R.id.map_layer_item_info_content, "field 'mapLayerItemInfoContent'", LinearLayout.class);
    target.mapLayerItemInfoButtons = Utils.findRequiredViewAsType(source, R.id.map_layer_item_info_buttons, "field 'mapLayerItemInfoButtons'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapLayerItemProfileActivity target = this.target;
    // Unbind can run only once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.stationImagesPager = null;
    target.tabLayout = null;
    target.mapLayerItemInfoContent = null;
    target.mapLayerItemInfoButtons = null;
  }
}
