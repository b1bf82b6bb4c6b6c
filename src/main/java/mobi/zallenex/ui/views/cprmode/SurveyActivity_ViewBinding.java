/*
 * Looks up the survey activity's container and web view by resource id and stores them in its
 * fields, then clears those fields on unbind, which can succeed only once per binding.
 */
package mobi.zallenex.ui.views.cprmode;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class SurveyActivity_ViewBinding implements Unbinder {
    private SurveyActivity target;

    public SurveyActivity_ViewBinding(SurveyActivity target) {
        // Searches from the window's decor view, so the activity's layout must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public SurveyActivity_ViewBinding(SurveyActivity target, View source) {
        this.target = target;
        // Throws if the id is missing or the view has another type.
        target.surveyContainer = Utils.findRequiredViewAsType(source, R.id.survey_root, "field 'surveyContainer'", ViewGroup.class);
        target.webView = Utils.findRequiredViewAsType(source, R.id.surveyView, "field 'webView'", WebView.class);
    }

    @Override
    public void unbind() {
        SurveyActivity target = this.target;
        // Nulled by the first unbind, so a second call throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.surveyContainer = null;
            target.webView = null;
        }
    }
}
