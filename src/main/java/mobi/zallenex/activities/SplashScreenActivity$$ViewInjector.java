/*
 * Looks up the splash image and content container in a source by id, casts them into the target's
 * two fields, and reset() clears both fields again.
 */
package mobi.zallenex.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;

import mobi.zallenex.R;

public class SplashScreenActivity$$ViewInjector<T extends SplashScreenActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The quoted text names the field in the error raised when the layout has no view with this
    // id.
    view = finder.findRequiredView(source, R.id.splash, "field 'splashImage'");
    target.splashImage = finder.castView(view, R.id.splash, "field 'splashImage'");
    view = finder.findRequiredView(source, R.id.content, "field 'contentContainer'");
    target.contentContainer = finder.castView(view, R.id.content, "field 'contentContainer'");
  }

  @Override public void reset(T target) {
    target.splashImage = null;
    target.contentContainer = null;
  }
}
