/*
 * Binds MapSettingsBottomSheet's two view-mode toggles and its layer container inside a given root
 * View, and routes a click on each toggle to showMap or showSat. The toggle views are also kept
 * here so unbind can detach their listeners after clearing the sheet's fields.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class MapSettingsBottomSheet_ViewBinding implements Unbinder {
  private MapSettingsBottomSheet target;

  private View mapButtonView;

  private View satButtonView;

  @UiThread
  public MapSettingsBottomSheet_ViewBinding(final MapSettingsBottomSheet target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.map_settings_view_map, "field 'map_settings_view_map' and method 'showMap'");
    target.map_settings_view_map = Utils.castView(view, R.id.map_settings_view_map, "field 'map_settings_view_map'", ToggleButton.class);
    mapButtonView = view;
    // Debounced, so clicks delivered before the listener re-enables itself are not passed on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showMap();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_settings_view_sat, "field 'map_settings_view_sat' and method 'showSat'");
    target.map_settings_view_sat = Utils.castView(view, R.id.map_settings_view_sat, "field 'map_settings_view_sat'", ToggleButton.class);
    satButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showSat();
      }
    });
    target.mapLayers = Utils.findRequiredViewAsType(source, R.id.mapLayers, "field 'mapLayers'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapSettingsBottomSheet target = this.target;
    // Only the first unbind passes; the target is nulled before any field, so a repeat fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.map_settings_view_map = null;
    target.map_settings_view_sat = null;
    target.mapLayers = null;

    mapButtonView.setOnClickListener(null);
    mapButtonView = null;
    satButtonView.setOnClickListener(null);
    satButtonView = null;
  }
}
