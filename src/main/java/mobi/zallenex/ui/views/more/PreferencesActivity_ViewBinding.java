/*
 * Connects the preferences screen's layout to its activity: it finds the scroll root and eight
 * toggle buttons, stores them in the activity's fields, and routes clicks to the activity's
 * handler methods. Each feature row has two click targets, the toggle and its label, and both call
 * the same handler. The constructor must run after the activity's content view is set, because
 * every lookup is required and fails if the view is missing. `unbind` undoes all of this once; the
 * listener-holding views are kept in private fields so it can detach them later.
 */
package mobi.zallenex.ui.views.more;

import android.view.View;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class PreferencesActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound; set to null by `unbind`, which is how a second `unbind` call is
   * detected.
   */
  private PreferencesActivity target;

  /**
   * Each view that received a click listener is kept here, because `unbind` must clear those
   * listeners and the activity's own fields do not cover the label views.
   */
  private View mapSettingsViewMapView;
  private View mapSettingsViewSatView;
  private View trafficItemToggleView;
  private View recentsItemToggleView;
  private View roamingItemToggleView;
  private View medicalItemToggleView;
  private View feedItemToggleView;
  private View cprStreamItemToggleView;
  private View feedItemLabelView;
  private View roamingItemLabelView;
  private View cprStreamItemLabelView;
  private View medicalItemLabelView;
  private View recentsItemLabelView;
  private View trafficItemLabelView;

  /**
   * Convenience form that searches the whole window, so the activity must already have called
   * `setContentView`.
   */
  public PreferencesActivity_ViewBinding(PreferencesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * `source` is the root to search; each `findRequired*` call throws if its id is absent, and the
   * quoted description names the field or method in that error.
   */
  public PreferencesActivity_ViewBinding(final PreferencesActivity target, View source) {
    this.target = target;

    View view;
    target.rootView = Utils.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", ScrollView.class);
    // Looked up once as a plain `View` so the same object can be cast into the activity's
    // `ToggleButton` field and also receive the click listener.
    view = Utils.findRequiredView(source, R.id.map_settings_view_map, "field 'map_settings_view_map' and method 'showMap'");
    target.map_settings_view_map = Utils.castView(view, R.id.map_settings_view_map, "field 'map_settings_view_map'", ToggleButton.class);
    mapSettingsViewMapView = view;
    // The debouncing listener drops a repeat click that arrives before the previous one has been
    // handled, so a quick double tap calls `showMap` once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMap();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_settings_view_sat, "field 'map_settings_view_sat' and method 'showSat'");
    target.map_settings_view_sat = Utils.castView(view, R.id.map_settings_view_sat, "field 'map_settings_view_sat'", ToggleButton.class);
    mapSettingsViewSatView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showSat();
      }
    });
    // The traffic, recents, roaming, medical, feed and stream toggles pass the clicked view to
    // their handler; when the label below is tapped, the handler receives the label instead of the
    // toggle.
    view = Utils.findRequiredView(source, R.id.traffic_item_toggle, "field 'map_settings_traffic' and method 'toggleTraffic'");
    target.map_settings_traffic = Utils.castView(view, R.id.traffic_item_toggle, "field 'map_settings_traffic'", ToggleButton.class);
    trafficItemToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleTraffic(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.recents_item_toggle, "field 'map_settings_recent' and method 'toggleRecent'");
    target.map_settings_recent = Utils.castView(view, R.id.recents_item_toggle, "field 'map_settings_recent'", ToggleButton.class);
    recentsItemToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleRecent(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.roaming_item_toggle, "field 'roaming_item_toggle' and method 'toggleRoaming'");
    target.roaming_item_toggle = Utils.castView(view, R.id.roaming_item_toggle, "field 'roaming_item_toggle'", ToggleButton.class);
    roamingItemToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleRoaming(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.medical_item_toggle, "field 'medical_item_toggle' and method 'toggleMedical'");
    target.medical_item_toggle = Utils.castView(view, R.id.medical_item_toggle, "field 'medical_item_toggle'", ToggleButton.class);
    medicalItemToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleMedical(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.feed_item_toggle, "field 'feed_item_toggle' and method 'toggleFeed'");
    target.feed_item_toggle = Utils.castView(view, R.id.feed_item_toggle, "field 'feed_item_toggle'", ToggleButton.class);
    feedItemToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFeed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cpr_stream_item_toggle, "field 'cpr_stream_item_toggle' and method 'toggleMediaVolume'");
    target.cpr_stream_item_toggle = Utils.castView(view, R.id.cpr_stream_item_toggle, "field 'cpr_stream_item_toggle'", ToggleButton.class);
    cprStreamItemToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleMediaVolume(p0);
      }
    });
    // The label rows get no activity field, only a listener. A tap on a label calls the same
    // method as its toggle, so the whole row acts as one switch.
    view = Utils.findRequiredView(source, R.id.feed_item_label, "method 'toggleFeed'");
    feedItemLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleFeed(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.roaming_item_label, "method 'toggleRoaming'");
    roamingItemLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleRoaming(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.cpr_stream_item_label, "method 'toggleMediaVolume'");
    cprStreamItemLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleMediaVolume(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.medical_item_label, "method 'toggleMedical'");
    medicalItemLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleMedical(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.recents_item_label, "method 'toggleRecent'");
    recentsItemLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleRecent(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.traffic_item_label, "method 'toggleTraffic'");
    trafficItemLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toggleTraffic(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Copies the target into a local and nulls the field before clearing, so a second call finds
    // null and throws instead of clearing twice.
    PreferencesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field that the constructor assigned on the activity, so the activity does not
    // keep the views after unbinding.
    target.rootView = null;
    target.map_settings_view_map = null;
    target.map_settings_view_sat = null;
    target.map_settings_traffic = null;
    target.map_settings_recent = null;
    target.roaming_item_toggle = null;
    target.medical_item_toggle = null;
    target.feed_item_toggle = null;
    target.cpr_stream_item_toggle = null;

    // The anonymous listeners capture the activity, so removing them also removes each view's
    // reference back to it.
    mapSettingsViewMapView.setOnClickListener(null);
    mapSettingsViewMapView = null;
    mapSettingsViewSatView.setOnClickListener(null);
    mapSettingsViewSatView = null;
    trafficItemToggleView.setOnClickListener(null);
    trafficItemToggleView = null;
    recentsItemToggleView.setOnClickListener(null);
    recentsItemToggleView = null;
    roamingItemToggleView.setOnClickListener(null);
    roamingItemToggleView = null;
    medicalItemToggleView.setOnClickListener(null);
    medicalItemToggleView = null;
    feedItemToggleView.setOnClickListener(null);
    feedItemToggleView = null;
    cprStreamItemToggleView.setOnClickListener(null);
    cprStreamItemToggleView = null;
    feedItemLabelView.setOnClickListener(null);
    feedItemLabelView = null;
    roamingItemLabelView.setOnClickListener(null);
    roamingItemLabelView = null;
    cprStreamItemLabelView.setOnClickListener(null);
    cprStreamItemLabelView = null;
    medicalItemLabelView.setOnClickListener(null);
    medicalItemLabelView = null;
    recentsItemLabelView.setOnClickListener(null);
    recentsItemLabelView = null;
    trafficItemLabelView.setOnClickListener(null);
    trafficItemLabelView = null;
  }
}
