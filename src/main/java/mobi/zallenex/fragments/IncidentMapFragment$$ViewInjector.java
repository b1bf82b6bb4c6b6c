/*
 * Binds the views of an IncidentMapFragment's layout to that fragment's fields by resource id, and
 * makes the map, satellite and AED buttons call the fragment's click handlers. inject must run on
 * the inflated layout before the fragment uses any of these fields. reset sets every field back to
 * null so the fragment holds no more views.
 */
package mobi.zallenex.fragments;

import android.view.View;

import butterknife.ButterKnife;

import mobi.zallenex.R;

public class IncidentMapFragment$$ViewInjector<T extends mobi.zallenex.fragments.IncidentMapFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The single `view` local is reused for each lookup. findRequiredView fails with an exception
    // if the id is missing from `source`, and the quoted description names the field in that
    // error.
    view = finder.findRequiredView(source, R.id.map_view, "field 'incidentMapView'");
    target.incidentMapView = finder.castView(view, R.id.map_view, "field 'incidentMapView'");
    view = finder.findRequiredView(source, R.id.map_root, "field 'mapContainer'");
    target.mapContainer = finder.castView(view, R.id.map_root, "field 'mapContainer'");
    view = finder.findRequiredView(source, R.id.map_map_button, "field 'mapButton' and method 'onMapClick'");
    target.mapButton = finder.castView(view, R.id.map_map_button, "field 'mapButton'");
    // The listener goes on the view just cast to mapButton, so a tap on it runs onMapClick. The
    // debouncing listener filters out repeated clicks that come in quick succession.
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onMapClick();
        }
      });
    view = finder.findRequiredView(source, R.id.map_map_text, "field 'mapText'");
    target.mapText = finder.castView(view, R.id.map_map_text, "field 'mapText'");
    view = finder.findRequiredView(source, R.id.map_satellite_button, "field 'satButton' and method 'onSatClick'");
    target.satButton = finder.castView(view, R.id.map_satellite_button, "field 'satButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onSatClick();
        }
      });
    view = finder.findRequiredView(source, R.id.map_satellite_text, "field 'satText'");
    target.satText = finder.castView(view, R.id.map_satellite_text, "field 'satText'");
    view = finder.findRequiredView(source, R.id.map_aed_button, "field 'aedButton' and method 'toggleAEDs'");
    target.aedButton = finder.castView(view, R.id.map_aed_button, "field 'aedButton'");
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.toggleAEDs();
        }
      });
    view = finder.findRequiredView(source, R.id.map_aed_icon, "field 'aedIcon'");
    target.aedIcon = finder.castView(view, R.id.map_aed_icon, "field 'aedIcon'");
    view = finder.findRequiredView(source, R.id.map_aed_text, "field 'aedText'");
    target.aedText = finder.castView(view, R.id.map_aed_text, "field 'aedText'");
  }

  /**
   * Clears exactly the nine fields that inject sets.
   */
  @Override public void reset(T target) {
    target.incidentMapView = null;
    target.mapContainer = null;
    target.mapButton = null;
    target.mapText = null;
    target.satButton = null;
    target.satText = null;
    target.aedButton = null;
    target.aedIcon = null;
    target.aedText = null;
  }
}
