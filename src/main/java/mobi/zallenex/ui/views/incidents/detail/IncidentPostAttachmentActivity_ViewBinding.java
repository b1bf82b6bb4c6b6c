/*
 * Fills the activity's pager field from a root view, by default the window's decor view. unbind
 * nulls that field and the activity reference, and a second unbind throws.
 */
package mobi.zallenex.ui.views.incidents.detail;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Binds the attachment pager of IncidentPostAttachmentActivity and clears it on unbind.
 */
public class IncidentPostAttachmentActivity_ViewBinding implements Unbinder {
  private IncidentPostAttachmentActivity target;

  @UiThread
  public IncidentPostAttachmentActivity_ViewBinding(IncidentPostAttachmentActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IncidentPostAttachmentActivity_ViewBinding(IncidentPostAttachmentActivity target,
      View source) {
    this.target = target;

    // Throws if the layout has no view with this id or if the view is not a ViewPager2.
    target.attachmentPager = Utils.findRequiredViewAsType(source, R.id.incident_post_attachment_pager, "field 'attachmentPager'", ViewPager2.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentPostAttachmentActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so a repeated unbind fails the check above.
    this.target = null;

    target.attachmentPager = null;
  }
}
