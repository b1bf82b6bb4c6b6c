/*
 * Assigns the activity's agency list container by view id, throwing through
 * Utils.findRequiredViewAsType if it is missing or of another type. unbind clears the field and
 * drops the target.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class VRAgenciesActivity_ViewBinding implements Unbinder {
  private VRAgenciesActivity target;

  /**
   * Binds against the window's decor view, which holds the activity's whole content.
   */
  @UiThread
  public VRAgenciesActivity_ViewBinding(VRAgenciesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VRAgenciesActivity_ViewBinding(VRAgenciesActivity target, View source) {
    this.target = target;

    target.agencyGroupList = Utils.findRequiredViewAsType(source, R.id.agency_group_list, "field 'agencyGroupList'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    VRAgenciesActivity target = this.target;
    // A second unbind throws, because the target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.agencyGroupList = null;
  }
}
