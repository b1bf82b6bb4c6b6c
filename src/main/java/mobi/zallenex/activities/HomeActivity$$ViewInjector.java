/*
 * Binds HomeActivity's layout views into its fields and attaches its click handlers, then clears
 * those fields on reset. inject looks up each view id on the given source through the Finder,
 * casts the view into the matching field, and for layout_header, map_button and header_dial sets a
 * DebouncingOnClickListener that forwards the click to the activity method named in the
 * description string. reset nulls the nine view fields. It does not remove the listeners from the
 * views.
 */
package mobi.zallenex.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mobi.zallenex.R;

public class HomeActivity$$ViewInjector<T extends mobi.zallenex.activities.HomeActivity>
    implements ButterKnife.Injector<T> {
  /**
   * The shared local view is reassigned for each id, so each setOnClickListener must come right
   * after its own lookup. Moving it after the next findRequiredView would attach the handler to
   * the wrong view.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.header_root, "field 'headerContainer'");
    target.headerContainer = finder.castView(view, R.id.header_root, "field 'headerContainer'");
    view = finder.findRequiredView(source, R.id.layout_header, "field 'toolbarContainer' and method 'onToolbarClick'");
    target.toolbarContainer = finder.castView(view, R.id.layout_header, "field 'toolbarContainer'");
    // The listener ignores its View argument and calls the target method with no arguments.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onToolbarClick();
        }
      });
    view = finder.findRequiredView(source, R.id.menu_button, "field 'menu_button'");
    target.menu_button = finder.castView(view, R.id.menu_button, "field 'menu_button'");
    view = finder.findRequiredView(source, R.id.map_button, "field 'mapButton' and method 'toggleView'");
    target.mapButton = finder.castView(view, R.id.map_button, "field 'mapButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.toggleView();
        }
      });
    view = finder.findRequiredView(source, R.id.map_button_circle, "field 'pinIconBackground'");
    target.pinIconBackground = finder.castView(view, R.id.map_button_circle, "field 'pinIconBackground'");
    view = finder.findRequiredView(source, R.id.map_button_icon, "field 'pinIcon'");
    target.pinIcon = finder.castView(view, R.id.map_button_icon, "field 'pinIcon'");
    view = finder.findRequiredView(source, R.id.selected_agency_short_name, "field 'agencyShortName'");
    target.agencyShortName = finder.castView(view, R.id.selected_agency_short_name, "field 'agencyShortName'");
    view = finder.findRequiredView(source, R.id.selected_agency_initial, "field 'agencyInitial'");
    target.agencyInitial = finder.castView(view, R.id.selected_agency_initial, "field 'agencyInitial'");
    view = finder.findRequiredView(source, R.id.selected_agency_location_icon, "field 'locationIcon'");
    target.locationIcon = finder.castView(view, R.id.selected_agency_location_icon, "field 'locationIcon'");
    // header_dial has only a method binding and no field, so this view is looked up just to attach
    // the dropdown listener.
    view = finder.findRequiredView(source, R.id.header_dial, "method 'onAgencyDropdownClick'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAgencyDropdownClick();
        }
      });
  }

  /**
   * Only the fields are cleared here; the activity must not touch these views after reset until
   * inject runs again.
   */
  @Override public void reset(T target) {
    target.headerContainer = null;
    target.toolbarContainer = null;
    target.menu_button = null;
    target.mapButton = null;
    target.pinIconBackground = null;
    target.pinIcon = null;
    target.agencyShortName = null;
    target.agencyInitial = null;
    target.locationIcon = null;
  }
}
