/*
 * Connects AgencySearchActivity's annotated fields and click handlers to its layout. The
 * constructor looks up each required view under the source root, stores it in the activity's
 * field, and attaches debounced click listeners that call searchByLocation, clearSearch and
 * focusOnSearch. The three clicked views are also kept here so that unbind can detach their
 * listeners and null every bound field.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class AgencySearchActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; a second unbind fails on this.
   */
  private AgencySearchActivity target;

  private View searchLocationView;
  private View searchClearView;
  private View findButtonView;

  @UiThread
  public AgencySearchActivity_ViewBinding(AgencySearchActivity target) {
    // Binding an activity uses its window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AgencySearchActivity_ViewBinding(final AgencySearchActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, when the id is absent or the view is
    // of another type.
    target.empty_container = Utils.findRequiredViewAsType(source, R.id.followed_agencies_empty_container, "field 'empty_container'", LinearLayout.class);
    target.agency_result_count = Utils.findRequiredViewAsType(source, R.id.list_count, "field 'agency_result_count'", TextView.class);
    target.agency_list_label = Utils.findRequiredViewAsType(source, R.id.list_label, "field 'agency_list_label'", TextView.class);
    target.search_agency_list = Utils.findRequiredViewAsType(source, R.id.search_agency_list, "field 'search_agency_list'", ListView.class);
    View view = Utils.findRequiredView(source, R.id.search_agency_location, "field 'search_agency_location' and method 'searchByLocation'");

    target.search_agency_location = Utils.castView(view, R.id.search_agency_location, "field 'search_agency_location'", ImageView.class);
    searchLocationView = view;
    // DebouncingOnClickListener ignores further clicks until its posted re-enable runs, so a quick
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.searchByLocation();
      }
    });
    view = Utils.findRequiredView(source, R.id.search_agency_clear, "field 'search_agency_clear' and method 'clearSearch'");
    target.search_agency_clear = Utils.castView(view,  R.id.search_agency_clear, "field 'search_agency_clear'", ImageView.class);
    searchClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearSearch();
      }
    });
    target.search_agency_text = Utils.findRequiredViewAsType(source, R.id.search_agency_text, "field 'search_agency_text'", EditText.class);
    // find_button only has a click handler, no field, so it is looked up untyped and only its
    // listener is set.
    view = Utils.findRequiredView(source, R.id.find_button, "method 'focusOnSearch'");
    findButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.focusOnSearch();
      }
    });
  }

  @Override
  public void unbind() {
    AgencySearchActivity target = this.target;
    // Unbinding twice throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.empty_container = null;
    target.agency_result_count = null;
    target.agency_list_label = null;
    target.search_agency_list = null;
    target.search_agency_location = null;
    target.search_agency_clear = null;
    target.search_agency_text = null;

    // Removing the listeners stops these views from holding the anonymous listeners that reference
    // the activity.
    searchLocationView.setOnClickListener(null);
    searchLocationView = null;
    searchClearView.setOnClickListener(null);
    searchClearView = null;
    findButtonView.setOnClickListener(null);
    findButtonView = null;
  }
}
