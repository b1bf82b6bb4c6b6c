/*
 * Assigns the fragment's message and question-container fields by view id from a given source
 * view. Utils.findRequiredViewAsType throws if a view is missing or has another type. unbind sets
 * both fields back to null and drops the target.
 */
package mobi.zallenex.ui.views.survey;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class SurveyQuestionFragment_ViewBinding implements Unbinder {
  private SurveyQuestionFragment target;

  @UiThread
  public SurveyQuestionFragment_ViewBinding(SurveyQuestionFragment target, View source) {
    this.target = target;

    target.surveyMessage = Utils.findRequiredViewAsType(source, R.id.survey_message, "field 'surveyMessage'", TextView.class);
    target.surveyQuestions = Utils.findRequiredViewAsType(source, R.id.survey_questions_container, "field 'surveyQuestions'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SurveyQuestionFragment target = this.target;
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surveyMessage = null;
    target.surveyQuestions = null;
  }
}
