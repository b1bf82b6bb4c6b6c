/*
 * Binds the feedback form's views to `FeedbackActivity`: five text fields, the submit button, the
 * screenshot container and preview, and the add-screenshot icon. Two views trigger the activity's
 * `addScreenshot`: the add icon, and an edit control that gets no field of its own. The
 * constructor needs the content view to exist already. `unbind` clears the fields and listeners
 * once and throws if it is called again.
 */
package mobi.zallenex.ui.views.more.support;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  /**
   * These two fields keep the views that received click listeners so `unbind` can detach them.
   * `screenshotEditView` is not stored on the activity.
   */
  private View supportAddScreenshotView;
  private View screenshotEditView;

  /**
   * Searches the activity's whole window, so the layout must already be set.
   */
  public FeedbackActivity_ViewBinding(FeedbackActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public FeedbackActivity_ViewBinding(final FeedbackActivity target, View source) {
    this.target = target;

    View view;
    target.feedback_email = Utils.findRequiredViewAsType(source, R.id.feedback_email, "field 'feedback_email'", TextView.class);
    target.feedback_fname = Utils.findRequiredViewAsType(source, R.id.feedback_fname, "field 'feedback_fname'", TextView.class);
    target.feedback_lname = Utils.findRequiredViewAsType(source, R.id.feedback_lname, "field 'feedback_lname'", TextView.class);
    target.feedback_subject = Utils.findRequiredViewAsType(source, R.id.feedback_subject, "field 'feedback_subject'", TextView.class);
    target.feedback_comment = Utils.findRequiredViewAsType(source, R.id.feedback_comment, "field 'feedback_comment'", TextView.class);
    target.feedback_button_submit = Utils.findRequiredViewAsType(source, R.id.feedback_button_submit, "field 'feedback_button_submit'", Button.class);
    // Fetched as a plain `View` first so the same object is both cast into the activity's
    // `ImageView` field and given the click listener.
    view = Utils.findRequiredView(source, R.id.support_add_screenshot, "field 'support_add_screenshot' and method 'addScreenshot'");
    target.support_add_screenshot = Utils.castView(view, R.id.support_add_screenshot, "field 'support_add_screenshot'", ImageView.class);
    supportAddScreenshotView = view;
    // The debouncing listener drops a second click that arrives before the first has been handled,
    // so `addScreenshot` is not started twice by a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addScreenshot();
      }
    });
    target.screenshot_view_container = Utils.findRequiredViewAsType(source, R.id.screenshot_view_container, "field 'screenshot_view_container'", RelativeLayout.class);
    target.support_view_screenshot = Utils.findRequiredViewAsType(source, R.id.support_view_screenshot, "field 'support_view_screenshot'", ImageView.class);
    // The edit control shares the `addScreenshot` handler, so replacing an existing screenshot
    // goes through the same flow as adding one.
    view = Utils.findRequiredView(source, R.id.screenshot_edit, "method 'addScreenshot'");
    screenshotEditView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addScreenshot();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is nulled before any clearing happens, so a repeated call hits the null check and
    // throws.
    FeedbackActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.feedback_email = null;
    target.feedback_fname = null;
    target.feedback_lname = null;
    target.feedback_subject = null;
    target.feedback_comment = null;
    target.feedback_button_submit = null;
    target.support_add_screenshot = null;
    target.screenshot_view_container = null;
    target.support_view_screenshot = null;

    // The listeners capture the activity, so clearing them removes the views' references back to
    // it.
    supportAddScreenshotView.setOnClickListener(null);
    supportAddScreenshotView = null;
    screenshotEditView.setOnClickListener(null);
    screenshotEditView = null;
  }
}
