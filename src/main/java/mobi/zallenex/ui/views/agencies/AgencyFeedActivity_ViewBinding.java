/*
 * Binds AgencyFeedActivity's agencyContentPanel to the agency_content LinearLayout and throws if
 * that view is absent. unbind sets the field back to null, and a second unbind throws because
 * target is already cleared.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class AgencyFeedActivity_ViewBinding implements Unbinder {
  private AgencyFeedActivity target;

  @UiThread
  public AgencyFeedActivity_ViewBinding(AgencyFeedActivity target) {
    // Searches from the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AgencyFeedActivity_ViewBinding(AgencyFeedActivity target, View source) {
    this.target = target;

    target.agencyContentPanel = Utils.findRequiredViewAsType(source, R.id.agency_content, "field 'agencyContentPanel'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AgencyFeedActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.agencyContentPanel = null;
  }
}
