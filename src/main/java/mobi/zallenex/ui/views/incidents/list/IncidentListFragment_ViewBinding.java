package mobi.zallenex.ui.views.incidents.list;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Binds IncidentListFragment's list, refresh container and map button, and routes map button
 * clicks to showMap(); unbind() clears them all.
 */
public class IncidentListFragment_ViewBinding implements Unbinder {
  private IncidentListFragment target;

  private View mapButtonView;

  @UiThread
  public IncidentListFragment_ViewBinding(final IncidentListFragment target, View source) {
    this.target = target;

    View view;
    target.incidentListView = Utils.findRequiredViewAsType(source, R.id.incident_list, "field 'incidentListView'", ListView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    // The map button is looked up once as a plain view because it serves both as a field and as
    // the click target.
    view = Utils.findRequiredView(source, R.id.remind_item_btn, "field 'mapButton' and method 'showMap'");
    target.mapButton = Utils.castView(view, R.id.remind_item_btn, "field 'mapButton'", Button.class);
    mapButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showMap();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.incidentListView = null;
    target.swipeRefreshLayout = null;
    target.mapButton = null;

    mapButtonView.setOnClickListener(null);
    mapButtonView = null;
  }
}
