/*
 * Links the fragment's fields to views in its inflated layout, routes toggle clicks to onCPRClick,
 * and undoes both on unbind.
 */
package mobi.zallenex.ui.views.incidents;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class CPROnlyAgencyFragment_ViewBinding implements Unbinder {
  private CPROnlyAgencyFragment target;

  /**
   * Kept so unbind can detach the click listener it installed.
   */
  private View cprToggleView;

  @UiThread
  public CPROnlyAgencyFragment_ViewBinding(final CPROnlyAgencyFragment target, View source) {
    this.target = target;

    View view;
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", LinearLayout.class);
    target.map_container = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'map_container'", RelativeLayout.class);
    target.incidentMapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'incidentMapView'", MapView.class);
    // The toggle is looked up once as a plain view and then cast, because the same view serves
    // both the field and the click handler.
    view = Utils.findRequiredView(source, R.id.settings_item_toggle, "field 'cpr_toggle' and method 'onCPRClick'");
    target.cpr_toggle = Utils.castView(view, R.id.settings_item_toggle, "field 'cpr_toggle'", ToggleButton.class);
    cprToggleView = view;
    // A debouncing listener drops repeat clicks that arrive before the first one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCPRClick();
      }
    });
    target.cpr_only_description = Utils.findRequiredViewAsType(source, R.id.cpr_only_description, "field 'cpr_only_description'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    CPROnlyAgencyFragment target = this.target;
    // Nulling target first makes a second unbind throw rather than run twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.content = null;
    target.map_container = null;
    target.incidentMapView = null;
    target.cpr_toggle = null;
    target.cpr_only_description = null;

    // Removing the listener lets the view stop referring to the fragment after unbind.
    cprToggleView.setOnClickListener(null);
    cprToggleView = null;
  }
}
