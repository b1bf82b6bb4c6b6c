/*
 * Binds `SupportActivity`'s ticket list, its count label and its new-ticket button to the
 * activity's fields. It attaches no listeners, because the activity wires its own. `unbind` clears
 * the three fields once and throws if it is called again.
 */
package mobi.zallenex.ui.views.more.support;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class SupportActivity_ViewBinding implements Unbinder {
  private SupportActivity target;

  /**
   * Searches the activity's window, so the layout must already be set.
   */
  public SupportActivity_ViewBinding(SupportActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SupportActivity_ViewBinding(SupportActivity target, View source) {
    this.target = target;

    target.supportListView = Utils.findRequiredViewAsType(source, R.id.support_list, "field 'supportListView'", ListView.class);
    target.support_list_count = Utils.findRequiredViewAsType(source, R.id.support_list_count, "field 'support_list_count'", TextView.class);
    target.feedback_button_new_ticket = Utils.findRequiredViewAsType(source, R.id.feedback_button_new_ticket, "field 'feedback_button_new_ticket'", Button.class);
  }

  @Override
  public void unbind() {
    // The target is nulled first, so a second `unbind` finds null and throws.
    SupportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.supportListView = null;
    target.support_list_count = null;
    target.feedback_button_new_ticket = null;
  }
}
