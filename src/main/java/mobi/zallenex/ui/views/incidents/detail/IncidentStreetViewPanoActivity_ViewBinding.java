/*
 * Binds an IncidentStreetViewPanoActivity's view fields to views looked up by resource id, and
 * attaches click handlers for its navigation and settings buttons. The constructor does every
 * lookup at once, so the layout must already be inflated in the given root. Utils' required-view
 * lookups throw if an id is missing. The two clickable views are also kept here, so that unbind
 * can detach their listeners after it has nulled the target's fields.
 */
package mobi.zallenex.ui.views.incidents.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class IncidentStreetViewPanoActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which then uses that null to refuse a second call.
   */
  private IncidentStreetViewPanoActivity target;

  /**
   * Kept apart from target.mapNavigationButton so unbind can still reach the view after that field
   * is cleared.
   */
  private View mapNavigationButtonView;

  private View mapSettingsButtonView;

  public IncidentStreetViewPanoActivity_ViewBinding(IncidentStreetViewPanoActivity target) {
    // Uses the window's decor view as the lookup root, so the activity's content view must be set
    // before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public IncidentStreetViewPanoActivity_ViewBinding(final IncidentStreetViewPanoActivity target,
      View source) {
    this.target = target;

    View view;
    target.streetViewContainer = Utils.findRequiredViewAsType(source, R.id.street_view_container, "field 'streetViewContainer'", LinearLayout.class);
    // Fetched as a plain View and then cast, so one reference fills both the typed field and the
    // listener holder; the description names both the field and the method for the error message.
    view = Utils.findRequiredView(source, R.id.mapNavigationButton, "field 'mapNavigationButton' and method 'navigateToIncident'");
    target.mapNavigationButton = Utils.castView(view, R.id.mapNavigationButton, "field 'mapNavigationButton'", ImageView.class);
    mapNavigationButtonView = view;
    // The debouncing listener ignores further taps that arrive before the previous click has been
    // handled, so navigateToIncident is not fired twice by a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.navigateToIncident();
      }
    });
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
    // Same pattern as the navigation button: one lookup feeds the typed field, the stored view and
    // the click handler.
    view = Utils.findRequiredView(source, R.id.map_settings_button, "field 'mapSettingsButton' and method 'mapSettingsClick'");
    target.mapSettingsButton = Utils.castView(view, R.id.map_settings_button, "field 'mapSettingsButton'", ImageView.class);
    mapSettingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.mapSettingsClick();
      }
    });
  }

  @Override
  public void unbind() {
    IncidentStreetViewPanoActivity target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.streetViewContainer = null;
    target.mapNavigationButton = null;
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
    target.mapSettingsButton = null;

    // Listeners are removed through this class's own copies of the views, because the target's
    // matching fields were nulled just above.
    mapNavigationButtonView.setOnClickListener(null);
    mapNavigationButtonView = null;
    mapSettingsButtonView.setOnClickListener(null);
    mapSettingsButtonView = null;
  }
}
