/*
 * Connects the CPR activity's fields to views in its layout and routes taps on those views to the
 * activity's handler methods. The two-argument constructor looks up each view id under a root
 * view. It stores the typed views in the activity's fields, attaches a debouncing click listener
 * to each clickable view, and keeps those views in private fields. Six handlers are each wired to
 * two views, a container and a button, so a tap on either runs the same method. unbind undoes this
 * once: it nulls the activity's fields, then detaches every listener and drops the kept views.
 */
package mobi.zallenex.ui.views.cprmode;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class ActiveCPRActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, which is how a second unbind call is detected.
   */
  private ActiveCPRActivity target;

  /**
   * Clickable views are kept only so unbind can remove their listeners; views with no handler are
   * not kept here.
   */
  private View cprDetailsContainerView;
  private View cprVerifiedContainerView;
  private View cprCPRContainerView;
  private View cprAEDContainerView;
  private View cprRadioContainerView;
  private View cprMetronomeContainerView;
  private View btnAEDSView;
  private View btnMetronomeView;
  private View btnRadioView;
  /**
   * btnCprView, btnVerifiedView and btnDetailsView have no matching activity field; they exist
   * only as click sources.
   */
  private View btnCprView;
  private View btnVerifiedView;
  private View btnDetailsView;

  public ActiveCPRActivity_ViewBinding(ActiveCPRActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set; any id not yet in the hierarchy makes the required lookup throw.
    this(target, target.getWindow().getDecorView());
  }

  public ActiveCPRActivity_ViewBinding(final ActiveCPRActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or, for typed lookups, if the view is not of the
    // given class; the quoted description is used only in that error message.
    target.container = Utils.findRequiredViewAsType(source, R.id.active_cpr_root, "field 'container'", ViewGroup.class);
    target.incidents_item_icon = Utils.findRequiredViewAsType(source, R.id.incidents_item_icon, "field 'incidents_item_icon'", ImageView.class);
    target.cprIncidentTime = Utils.findRequiredViewAsType(source, R.id.active_cpr_time, "field 'cprIncidentTime'", TextView.class);
    target.cprIncidentName = Utils.findRequiredViewAsType(source, R.id.active_cpr_location_name, "field 'cprIncidentName'", TextView.class);
    target.cprIncidentAddress = Utils.findRequiredViewAsType(source, R.id.active_cpr_location_address, "field 'cprIncidentAddress'", TextView.class);
    // A view that is both a field and a click target is fetched once untyped, cast for the field,
    // then kept for the listener.
    view = Utils.findRequiredView(source, R.id.cpr_details_container, "field 'cprDetailsContainer' and method 'DetailsClick'");
    target.cprDetailsContainer = Utils.castView(view, R.id.cpr_details_container, "field 'cprDetailsContainer'", LinearLayout.class);
    cprDetailsContainerView = view;
    // The debouncing listener ignores further clicks on debounced views until the re-enable it
    // posts to the main thread has run, so a quick double tap calls DetailsClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.DetailsClick();
      }
    });
    // The verified container and btn_verified below both call BadgeClick.
    view = Utils.findRequiredView(source, R.id.cpr_verified_container, "field 'cprVerifiedContainer' and method 'BadgeClick'");
    target.cprVerifiedContainer = Utils.castView(view, R.id.cpr_verified_container, "field 'cprVerifiedContainer'", LinearLayout.class);
    cprVerifiedContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.BadgeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cpr_cpr_container, "field 'cprCPRContainer' and method 'CPRClick'");
    target.cprCPRContainer = Utils.castView(view, R.id.cpr_cpr_container, "field 'cprCPRContainer'", LinearLayout.class);
    cprCPRContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.CPRClick();
      }
    });
    // The AED container is a RelativeLayout, unlike the other LinearLayout containers; changing
    // its layout type means changing the class given here as well.
    view = Utils.findRequiredView(source, R.id.cpr_aeds_container, "field 'cprAEDContainer' and method 'AEDClick'");
    target.cprAEDContainer = Utils.castView(view, R.id.cpr_aeds_container, "field 'cprAEDContainer'", RelativeLayout.class);
    cprAEDContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.AEDClick();
      }
    });
    target.cprAEDcount = Utils.findRequiredViewAsType(source, R.id.aed_count, "field 'cprAEDcount'", TextView.class);
    view = Utils.findRequiredView(source, R.id.cpr_radio_container, "field 'cprRadioContainer' and method 'RadioClick'");
    target.cprRadioContainer = Utils.castView(view, R.id.cpr_radio_container, "field 'cprRadioContainer'", LinearLayout.class);
    cprRadioContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.RadioClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.cpr_metronome_container, "field 'cprMetronomeContainer' and method 'MetronomeClick'");
    target.cprMetronomeContainer = Utils.castView(view, R.id.cpr_metronome_container, "field 'cprMetronomeContainer'", LinearLayout.class);
    cprMetronomeContainerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.MetronomeClick();
      }
    });
    // Has the same handler as the AED container: tapping either view calls AEDClick, so the
    // handler cannot tell which one was used.
    view = Utils.findRequiredView(source, R.id.btn_aeds, "field 'btnAEDS' and method 'AEDClick'");
    target.btnAEDS = Utils.castView(view, R.id.btn_aeds, "field 'btnAEDS'", ToggleButton.class);
    btnAEDSView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.AEDClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_metronome, "field 'btnMetronome' and method 'MetronomeClick'");
    target.btnMetronome = Utils.castView(view, R.id.btn_metronome, "field 'btnMetronome'", ToggleButton.class);
    btnMetronomeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.MetronomeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_radio, "field 'btnRadio' and method 'RadioClick'");
    target.btnRadio = Utils.castView(view, R.id.btn_radio, "field 'btnRadio'", ToggleButton.class);
    btnRadioView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.RadioClick();
      }
    });
    // The views from here to mapNavigationButton are display-only and get no listener, so unbind
    // only has to null them.
    target.map_popup = Utils.findRequiredViewAsType(source, R.id.map_popup, "field 'map_popup'", RelativeLayout.class);
    target.mapAEDContent = Utils.findRequiredViewAsType(source, R.id.map_aed_content, "field 'mapAEDContent'", LinearLayout.class);
    target.mapAEDImage = Utils.findRequiredViewAsType(source, R.id.map_aed_img, "field 'mapAEDImage'", ImageView.class);
    target.mapAEDName = Utils.findRequiredViewAsType(source, R.id.map_aed_name, "field 'mapAEDName'", TextView.class);
    target.mapAEDDesc = Utils.findRequiredViewAsType(source, R.id.map_aed_desc, "field 'mapAEDDesc'", TextView.class);
    target.mapAEDAccessCode = Utils.findRequiredViewAsType(source, R.id.map_aed_access_code, "field 'mapAEDAccessCode'", TextView.class);
    target.mapAEDAccess = Utils.findRequiredViewAsType(source, R.id.map_aed_access, "field 'mapAEDAccess'", LinearLayout.class);
    target.mapAEDAccessImage = Utils.findRequiredViewAsType(source, R.id.aed_access_img, "field 'mapAEDAccessImage'", ImageView.class);
    target.mapAEDAccessLabel = Utils.findRequiredViewAsType(source, R.id.aed_access_label, "field 'mapAEDAccessLabel'", TextView.class);
    target.moreInfoTxt = Utils.findRequiredViewAsType(source, R.id.more_info_txt, "field 'moreInfoTxt'", RelativeLayout.class);
    target.mapAEDIncludes = Utils.findRequiredViewAsType(source, R.id.map_aed_includes, "field 'mapAEDIncludes'", TextView.class);
    target.mapNavigationButton = Utils.findRequiredViewAsType(source, R.id.mapNavigationButton, "field 'mapNavigationButton'", ImageView.class);
    // Bound for the click only: the activity has no field for this button, yet a missing id still
    // fails the lookup.
    view = Utils.findRequiredView(source, R.id.btn_cpr, "method 'CPRClick'");
    btnCprView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.CPRClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_verified, "method 'BadgeClick'");
    btnVerifiedView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.BadgeClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_details, "method 'DetailsClick'");
    btnDetailsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.DetailsClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Reads the target into a local so the field can be cleared before the rest of the teardown.
    ActiveCPRActivity target = this.target;
    // A second call finds target null and throws, so calling unbind twice fails on the second call
    // with "Bindings already cleared."
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.container = null;
    target.incidents_item_icon = null;
    target.cprIncidentTime = null;
    target.cprIncidentName = null;
    target.cprIncidentAddress = null;
    target.cprDetailsContainer = null;
    target.cprVerifiedContainer = null;
    target.cprCPRContainer = null;
    target.cprAEDContainer = null;
    target.cprAEDcount = null;
    target.cprRadioContainer = null;
    target.cprMetronomeContainer = null;
    target.btnAEDS = null;
    target.btnMetronome = null;
    target.btnRadio = null;
    target.map_popup = null;
    target.mapAEDContent = null;
    target.mapAEDImage = null;
    target.mapAEDName = null;
    target.mapAEDDesc = null;
    target.mapAEDAccessCode = null;
    target.mapAEDAccess = null;
    target.mapAEDAccessImage = null;
    target.mapAEDAccessLabel = null;
    target.moreInfoTxt = null;
    target.mapAEDIncludes = null;
    target.mapNavigationButton = null;

    // Each anonymous listener captures the final target, so removing it stops these views from
    // keeping the activity reachable; the view fields are then nulled for the same reason.
    cprDetailsContainerView.setOnClickListener(null);
    cprDetailsContainerView = null;
    cprVerifiedContainerView.setOnClickListener(null);
    cprVerifiedContainerView = null;
    cprCPRContainerView.setOnClickListener(null);
    cprCPRContainerView = null;
    cprAEDContainerView.setOnClickListener(null);
    cprAEDContainerView = null;
    cprRadioContainerView.setOnClickListener(null);
    cprRadioContainerView = null;
    cprMetronomeContainerView.setOnClickListener(null);
    cprMetronomeContainerView = null;
    btnAEDSView.setOnClickListener(null);
    btnAEDSView = null;
    btnMetronomeView.setOnClickListener(null);
    btnMetronomeView = null;
    btnRadioView.setOnClickListener(null);
    btnRadioView = null;
    btnCprView.setOnClickListener(null);
    btnCprView = null;
    btnVerifiedView.setOnClickListener(null);
    btnVerifiedView = null;
    btnDetailsView.setOnClickListener(null);
    btnDetailsView = null;
  }
}
