/*
 * Connects the unit-group search screen's views to fields of VRUnitGroupsActivity through
 * ButterKnife lookups, and makes the clear-search icon call clearSearch on a debounced click. The
 * constructor looks up each view from a root view and fails if one is missing or has the wrong
 * type. unbind then nulls those fields, removes the listener, and can succeed only once per
 * binding.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class VRUnitGroupsActivity_ViewBinding implements Unbinder {
  private VRUnitGroupsActivity target;

  private View view2131755147;

  /**
   * Uses the window's decor view as the root, so the activity's layout must already be set before
   * this runs.
   */
  public VRUnitGroupsActivity_ViewBinding(VRUnitGroupsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public VRUnitGroupsActivity_ViewBinding(final VRUnitGroupsActivity target, View source) {
    this.target = target;

    View view;
    target.agency_result_count = Utils.findRequiredViewAsType(source, R.id.list_count, "field 'agency_result_count'", TextView.class);
    target.agency_list_label = Utils.findRequiredViewAsType(source, R.id.list_label, "field 'agency_list_label'", TextView.class);
    target.search_unitgroup_text = Utils.findRequiredViewAsType(source, R.id.search_unitgroup_text, "field 'search_unitgroup_text'", EditText.class);
    target.unitGroupList = Utils.findRequiredViewAsType(source, R.id.unit_group_list, "field 'unitGroupList'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.search_unitgroup_clear, "field 'search_unitgroup_clear' and method 'clearSearch'");
    target.search_unitgroup_clear = Utils.castView(view, R.id.search_unitgroup_clear, "field 'search_unitgroup_clear'", ImageView.class);
    // The same view is kept here so that unbind can remove the click listener that is set just
    // below.
    view2131755147 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clearSearch();
      }
    });
  }

  @Override
  public void unbind() {
    VRUnitGroupsActivity target = this.target;
    // The first unbind nulls target, so a second call finds null here and throws instead of
    // clearing fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.agency_result_count = null;
    target.agency_list_label = null;
    target.search_unitgroup_text = null;
    target.unitGroupList = null;
    target.search_unitgroup_clear = null;

    view2131755147.setOnClickListener(null);
    view2131755147 = null;
  }
}
