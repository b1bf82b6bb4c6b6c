/*
 * Binds the survey screen's Next and Back buttons and its ViewPager2 onto the activity's fields,
 * and routes button clicks to onNextClick and onBackClick. The lookups throw if any required view
 * is missing. unbind() clears the fields and both listeners and may run only once.
 */
package mobi.zallenex.ui.views.survey;

import android.view.View;
import android.widget.Button;

import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class NativeSurveyActivity_ViewBinding implements Unbinder {
  private NativeSurveyActivity target;

  private View view7f0a03bc;

  private View view7f0a03bb;

  public NativeSurveyActivity_ViewBinding(NativeSurveyActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NativeSurveyActivity_ViewBinding(final NativeSurveyActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.survey_button_next, "field 'surveyNextButton' and method 'onNextClick'");
    target.surveyNextButton = Utils.castView(view, R.id.survey_button_next, "field 'surveyNextButton'", Button.class);
    view7f0a03bc = view;
    // The debouncing listener drops rapid repeat taps, so Next is not triggered twice by one
    // double tap while a page post is in flight.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.survey_button_back, "field 'surveyBackButton' and method 'onBackClick'");
    target.surveyBackButton = Utils.castView(view, R.id.survey_button_back, "field 'surveyBackButton'", Button.class);
    view7f0a03bb = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick();
      }
    });
    // The pager gets no listener here, so unlike the two buttons it needs no extra field for
    // unbind().
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.surveyPager, "field 'viewPager'", ViewPager2.class);
  }

  @Override
  public void unbind() {
    NativeSurveyActivity target = this.target;
    // A second unbind() call fails here, because the first one already nulled the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.surveyNextButton = null;
    target.surveyBackButton = null;
    target.viewPager = null;

    view7f0a03bc.setOnClickListener(null);
    view7f0a03bc = null;
    view7f0a03bb.setOnClickListener(null);
    view7f0a03bb = null;
  }
}
