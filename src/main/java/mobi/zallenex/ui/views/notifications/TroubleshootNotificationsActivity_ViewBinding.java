/*
 * Binds the notification troubleshooting screen's views onto fields of the activity and routes
 * clicks on its two test buttons to the activity's send methods. The one-argument constructor
 * takes the window's decor view as the search root. The two-argument constructor does the lookups
 * and throws if any required view is missing from that root. unbind() clears every bound field and
 * both click listeners, and can run only once per binding.
 */
package mobi.zallenex.ui.views.notifications;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class TroubleshootNotificationsActivity_ViewBinding implements Unbinder {
  private TroubleshootNotificationsActivity target;

  /**
   * Kept only so unbind() can detach the incident test button's click listener; the news button
   * has its own field below for the same reason.
   */
  private View view7f0a00bd;

  private View view7f0a00be;

  public TroubleshootNotificationsActivity_ViewBinding(TroubleshootNotificationsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TroubleshootNotificationsActivity_ViewBinding(final TroubleshootNotificationsActivity target,
      View source) {
    this.target = target;

    View view;
    target.troubleshoot_container = Utils.findRequiredViewAsType(source, R.id.troubleshoot_container, "field 'troubleshoot_container'", LinearLayout.class);
    target.txtNotificationVolume = Utils.findRequiredViewAsType(source, R.id.txtNotificationVolume, "field 'txtNotificationVolume'", TextView.class);
    target.txtDND = Utils.findRequiredViewAsType(source, R.id.txtDND, "field 'txtDND'", TextView.class);
    // Looked up as a plain View first because the same reference is both cast into the field and
    // given the click listener.
    view = Utils.findRequiredView(source, R.id.butTestIncidentNotification, "field 'butTestIncidentNotification' and method 'sendTestIncidentNotification'");
    target.butTestIncidentNotification = Utils.castView(view, R.id.butTestIncidentNotification, "field 'butTestIncidentNotification'", Button.class);
    view7f0a00bd = view;
    // The debouncing listener drops clicks that arrive right after an accepted one, so a double
    // tap sends one test notification rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendTestIncidentNotification();
      }
    });
    view = Utils.findRequiredView(source, R.id.butTestNewsNotification, "field 'butTestNewsNotification' and method 'sendTestNewsNotification'");
    target.butTestNewsNotification = Utils.castView(view, R.id.butTestNewsNotification, "field 'butTestNewsNotification'", Button.class);
    view7f0a00be = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.sendTestNewsNotification();
      }
    });
  }

  @Override
  public void unbind() {
    TroubleshootNotificationsActivity target = this.target;
    // A null target means unbind() has already run, so a second call fails loudly instead of
    // dereferencing cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.troubleshoot_container = null;
    target.txtNotificationVolume = null;
    target.txtDND = null;
    target.butTestIncidentNotification = null;
    target.butTestNewsNotification = null;

    // Listeners are removed before the view references are dropped so the released buttons no
    // longer hold callbacks into the activity.
    view7f0a00bd.setOnClickListener(null);
    view7f0a00bd = null;
    view7f0a00be.setOnClickListener(null);
    view7f0a00be = null;
  }
}
