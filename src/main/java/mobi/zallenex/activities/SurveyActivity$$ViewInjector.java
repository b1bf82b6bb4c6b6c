/*
 * Fills a SurveyActivity target's container and web view fields from a source by id, each lookup
 * failing with the quoted field name if its id is absent; reset() nulls both fields.
 */
package mobi.zallenex.activities;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.ButterKnife;

import mobi.zallenex.R;

public class SurveyActivity$$ViewInjector<T extends SurveyActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.survey_root, "field 'surveyContainer'");
    target.surveyContainer = finder.castView(view, R.id.survey_root, "field 'surveyContainer'");
    view = finder.findRequiredView(source, R.id.surveyView, "field 'webView'");
    target.webView = finder.castView(view, R.id.surveyView, "field 'webView'");
  }

  /**
   * Only the fields are cleared; the views themselves are left as they are.
   */
  @Override public void reset(T target) {
    target.surveyContainer = null;
    target.webView = null;
  }
}
