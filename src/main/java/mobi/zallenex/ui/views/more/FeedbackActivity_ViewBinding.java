/*
 * Butter Knife binding that fills FeedbackActivity's email, comment and submit-button fields from
 * its layout and clears them on unbind.
 */
package mobi.zallenex.ui.views.more;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class FeedbackActivity_ViewBinding implements Unbinder {
  private FeedbackActivity target;

  public FeedbackActivity_ViewBinding(FeedbackActivity target) {
    // Looks views up under the window's decor view, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  public FeedbackActivity_ViewBinding(FeedbackActivity target, View source) {
    this.target = target;

    // Throws if the ID is missing or the view has the wrong type, and the quoted text names the
    // field in that error.
    target.feedback_email = Utils.findRequiredViewAsType(source, R.id.feedback_email, "field 'feedback_email'", TextView.class);
    target.feedback_comment = Utils.findRequiredViewAsType(source, R.id.feedback_comment, "field 'feedback_comment'", TextView.class);
    target.feedback_button_submit = Utils.findRequiredViewAsType(source, R.id.feedback_button_submit, "field 'feedback_button_submit'", Button.class);
  }

  @Override
  public void unbind() {
    FeedbackActivity target = this.target;
    // A second unbind fails here, after the first call has set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.feedback_email = null;
    target.feedback_comment = null;
    target.feedback_button_submit = null;
  }
}
