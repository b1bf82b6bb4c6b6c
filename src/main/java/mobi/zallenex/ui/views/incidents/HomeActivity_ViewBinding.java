/*
 * Wires the home activity's header, content and CPR footer views into its fields, and sends clicks
 * on the toolbar, the radio button and the header dial to the matching activity methods. Unbinding
 * clears every field and listener it set, and can be done only once.
 */
package mobi.zallenex.ui.views.incidents;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  /**
   * Each clickable view is held here so unbind can remove its listener; the fields on the activity
   * are cleared separately.
   */
  private View toolbarView;

  private View radioView;

  private View headerDialView;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    // This form searches the window's decor view, so it must run after the activity's content view
    // is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(final HomeActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails with an exception if the id is absent from the layout or the view has
    // another type, so the layout and the fields must stay in step.
    target.homeContainer = Utils.findRequiredViewAsType(source, R.id.home_container, "field 'homeContainer'", ConstraintLayout.class);
    target.headerContainer = Utils.findRequiredViewAsType(source, R.id.header_root, "field 'headerContainer'", RelativeLayout.class);
    target.homeContent = Utils.findRequiredViewAsType(source, R.id.home_content, "field 'homeContent'", RelativeLayout.class);
    // The toolbar container is both a field and a click target, so it is found once and then cast
    // to its layout type.
    view = Utils.findRequiredView(source, R.id.layout_header, "field 'toolbarContainer' and method 'onToolbarClick'");
    target.toolbarContainer = Utils.castView(view, R.id.layout_header, "field 'toolbarContainer'", LinearLayout.class);
    toolbarView = view;
    // Debouncing drops repeat taps that arrive before the first one has been handled.
    toolbarView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onToolbarClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_button, "field 'radioButton' and method 'onRadioClick'");
    target.radioButton = Utils.castView(view, R.id.radio_button, "field 'radioButton'", ImageView.class);
    radioView = view;
    radioView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRadioClick();
      }
    });
    target.verified_header_text = Utils.findRequiredViewAsType(source, R.id.verified_responder_text, "field 'verified_header_text'", TextView.class);
    target.verified_responder_icon = Utils.findRequiredViewAsType(source, R.id.verified_responder_icon, "field 'verified_responder_icon'", ImageView.class);
    target.agencyShortName = Utils.findRequiredViewAsType(source, R.id.selected_agency_shortName, "field 'agencyShortName'", TextView.class);
    target.locationIcon = Utils.findRequiredViewAsType(source, R.id.selected_agency_location_icon, "field 'locationIcon'", ImageView.class);
    target.activeCPRFooter = Utils.findRequiredViewAsType(source, R.id.active_cpr_footer, "field 'activeCPRFooter'", LinearLayout.class);
    target.activeCPRFooterLabel = Utils.findRequiredViewAsType(source, R.id.cpr_banner_more_text, "field 'activeCPRFooterLabel'", TextView.class);
    target.activeCPRIcon = Utils.findRequiredViewAsType(source, R.id.cpr_icon, "field 'activeCPRIcon'", ImageView.class);
    // The header dial has no field on the activity; it is bound only for its click, and the view
    // is kept just for unbinding.
    view = Utils.findRequiredView(source, R.id.header_dial, "method 'onAgencyDropdownClick'");
    headerDialView = view;
    headerDialView.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAgencyDropdownClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    // Clearing target first means a second unbind throws instead of repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.homeContainer = null;
    target.headerContainer = null;
    target.homeContent = null;
    target.toolbarContainer = null;
    target.radioButton = null;
    target.verified_header_text = null;
    target.verified_responder_icon = null;
    target.agencyShortName = null;
    target.locationIcon = null;
    target.activeCPRFooter = null;
    target.activeCPRFooterLabel = null;
    target.activeCPRIcon = null;

    // Listeners are detached after the fields are cleared; all three stored views are non-null
    // here because the constructor always sets them.
    toolbarView.setOnClickListener(null);
    toolbarView = null;
    radioView.setOnClickListener(null);
    radioView = null;
    headerDialView.setOnClickListener(null);
    headerDialView = null;
  }
}
