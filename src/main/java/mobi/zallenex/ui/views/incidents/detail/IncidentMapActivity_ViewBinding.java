/*
 * Binds the incident map activity's views into its fields from a given root view. The navigation
 * and settings image buttons also get debounced click listeners that call navigateToIncident and
 * mapSettingsClick; the rest are the layouts, images and texts of the map popup's AED and
 * map-layer panels. The constructor must finish before the activity reads those fields. unbind
 * nulls every field, detaches both listeners and drops the activity, and can run once per binding.
 */
package mobi.zallenex.ui.views.incidents.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Wires the incident map screen's two click handlers, navigation and map settings, and removes
 * them again in unbind. ButterKnife.bind(this) in onCreate uses this class.
 */
public class IncidentMapActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; null once unbind has run, which is how a second unbind is caught.
   */
  private IncidentMapActivity target;

  /**
   * Kept so unbind can remove the click listeners.
   */
  private View mapNavigationButtonView;

  /**
   * The settings button, held for the same reason as the navigation button.
   */
  private View mapSettingsButtonView;

  @UiThread
  public IncidentMapActivity_ViewBinding(IncidentMapActivity target) {
    // The decor view is the root of the whole window, so the activity's content view must already
    // be set, or the required lookups throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IncidentMapActivity_ViewBinding(final IncidentMapActivity target, View source) {
    this.target = target;

    View view;
    // Both lookups throw if the layout lacks the id.
    view = Utils.findRequiredView(source, R.id.map_navigation_btn, "field 'mapNavigationButton' and method 'navigateToIncident'");
    // castView throws if the view is not an ImageView; the uncast view is kept separately so
    // unbind can remove its listener.
    target.mapNavigationButton = Utils.castView(view, R.id.map_navigation_btn, "field 'mapNavigationButton'", ImageView.class);
    mapNavigationButtonView = view;
    // ButterKnife's debouncing listener ignores further clicks until its re-enable runs on the
    // main thread, so a quick double tap calls navigateToIncident once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.navigateToIncident();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_settings_btn, "field 'mapSettingsButton' and method 'mapSettingsClick'");
    target.mapSettingsButton = Utils.castView(view, R.id.map_settings_btn, "field 'mapSettingsButton'", ImageView.class);
    mapSettingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.mapSettingsClick();
      }
    });
    // These views get no listeners, so each is found and cast in one step and no plain view is
    // kept.
    target.mapOverlay = Utils.findRequiredViewAsType(source, R.id.mapOverlay, "field 'mapOverlay'", RelativeLayout.class);
    target.map_popup = Utils.findRequiredViewAsType(source, R.id.map_popup, "field 'map_popup'", RelativeLayout.class);
    target.mapAEDContent = Utils.findRequiredViewAsType(source, R.id.map_aed_content, "field 'mapAEDContent'", LinearLayout.class);
    target.mapAEDImage = Utils.findRequiredViewAsType(source, R.id.map_aed_img, "field 'mapAEDImage'", ImageView.class);
    target.mapAEDName = Utils.findRequiredViewAsType(source, R.id.map_aed_name, "field 'mapAEDName'", TextView.class);
    target.mapAEDDesc = Utils.findRequiredViewAsType(source, R.id.map_aed_desc, "field 'mapAEDDesc'", TextView.class);
    target.mapAEDAccess = Utils.findRequiredViewAsType(source, R.id.map_aed_access, "field 'mapAEDAccess'", LinearLayout.class);
    target.mapAEDAccessImage = Utils.findRequiredViewAsType(source, R.id.aed_access_img, "field 'mapAEDAccessImage'", ImageView.class);
    target.mapAEDAccessLabel = Utils.findRequiredViewAsType(source, R.id.aed_access_label, "field 'mapAEDAccessLabel'", TextView.class);
    target.moreInfoTxt = Utils.findRequiredViewAsType(source, R.id.more_info_txt, "field 'moreInfoTxt'", RelativeLayout.class);
    target.mapAEDIncludes = Utils.findRequiredViewAsType(source, R.id.map_aed_includes, "field 'mapAEDIncludes'", TextView.class);
    target.mapLayerContent = Utils.findRequiredViewAsType(source, R.id.map_layer_content, "field 'mapLayerContent'", LinearLayout.class);
    target.mapLayerName = Utils.findRequiredViewAsType(source, R.id.map_layer_name, "field 'mapLayerName'", TextView.class);
    target.layerMoreButton = Utils.findRequiredViewAsType(source, R.id.layer_more_button, "field 'layerMoreButton'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentMapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so any later unbind hits the check above.
    this.target = null;

    // Nulling the fields lets the old views be collected even if the activity outlives them.
    target.mapNavigationButton = null;
    target.mapSettingsButton = null;
    target.mapOverlay = null;
    target.map_popup = null;
    target.mapAEDContent = null;
    target.mapAEDImage = null;
    target.mapAEDName = null;
    target.mapAEDDesc = null;
    target.mapAEDAccess = null;
    target.mapAEDAccessImage = null;
    target.mapAEDAccessLabel = null;
    target.moreInfoTxt = null;
    target.mapAEDIncludes = null;
    target.mapLayerContent = null;
    target.mapLayerName = null;
    target.layerMoreButton = null;

    // The listeners hold the activity, so they are removed to let it be collected.
    mapNavigationButtonView.setOnClickListener(null);
    // The saved views are dropped too, since this binding cannot be used again.
    mapNavigationButtonView = null;
    mapSettingsButtonView.setOnClickListener(null);
    mapSettingsButtonView = null;
  }
}
