/*
 * Connects the profile activity's pager, tab layout and two info containers to their views by id,
 * and clears all four on unbind. The single-argument constructor looks them up under the activity
 * window's decor view. Each lookup throws if the view is missing or has a different type.
 */
package mobi.zallenex.ui.views.maplayers;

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
    // The decor view is the root of the whole window, so it contains the content set by
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapLayerItemProfileActivity_ViewBinding(MapLayerItemProfileActivity target, View source) {
    this.target = target;

    target.imagesPager = Utils.findRequiredViewAsType(source, R.id.maplayeritem_images_pager, "field 'imagesPager'", ViewPager2.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.mapLayerItemInfoContent = Utils.findRequiredViewAsType(source, R.id.map_layer_item_info_content, "field 'mapLayerItemInfoContent'", LinearLayout.class);
    target.mapLayerItemInfoButtons = Utils.findRequiredViewAsType(source, R.id.map_layer_item_info_buttons, "field 'mapLayerItemInfoButtons'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapLayerItemProfileActivity target = this.target;
    // The target is nulled on the first unbind, so a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imagesPager = null;
    target.tabLayout = null;
    target.mapLayerItemInfoContent = null;
    target.mapLayerItemInfoButtons = null;
  }
}
