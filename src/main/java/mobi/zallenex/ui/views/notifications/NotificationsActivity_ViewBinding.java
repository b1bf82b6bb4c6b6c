/*
 * Puts three LinearLayout panels of NotificationsActivity into the activity's fields and takes
 * them out again. The two-argument constructor does the lookups; each throws at bind time if the
 * layout has no such id or the view is not a LinearLayout. unbind nulls the stored target first,
 * then the three fields.
 */
package mobi.zallenex.ui.views.notifications;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Binds NotificationsActivity's three content panels; unbind() nulls them.
 */
public class NotificationsActivity_ViewBinding implements Unbinder {
  private NotificationsActivity target;

  @UiThread
  public NotificationsActivity_ViewBinding(NotificationsActivity target) {
    // The views come from the window's decor view, so setContentView must run before this binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NotificationsActivity_ViewBinding(NotificationsActivity target, View source) {
    this.target = target;

    target.notificationContentPanel = Utils.findRequiredViewAsType(source, R.id.notification_content_panel, "field 'notificationContentPanel'", LinearLayout.class);
    target.settingsContentPanel = Utils.findRequiredViewAsType(source, R.id.settings_content_panel, "field 'settingsContentPanel'", LinearLayout.class);
    target.agencyContentPanel = Utils.findRequiredViewAsType(source, R.id.agency_content_panel, "field 'agencyContentPanel'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NotificationsActivity target = this.target;
    // A second unbind finds target already null and throws, so unbind may run only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.notificationContentPanel = null;
    target.settingsContentPanel = null;
    target.agencyContentPanel = null;
  }
}
