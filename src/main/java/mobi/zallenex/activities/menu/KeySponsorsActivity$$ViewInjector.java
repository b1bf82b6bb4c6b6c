/*
 * ButterKnife injector for KeySponsorsActivity. inject finds the required sponsorsView and casts
 * it into target.webView, and reset sets that field back to null.
 */
package mobi.zallenex.activities.menu;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import mobi.zallenex.R;

public class KeySponsorsActivity$$ViewInjector<T extends mobi.zallenex.activities.menu.KeySponsorsActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView throws if the view is absent, and the field description is used in that
    // error message.
    view = finder.findRequiredView(source, R.id.sponsorsView, "field 'webView'");
    target.webView = (WebView) finder.castView(view, R.id.sponsorsView, "field 'webView'");
  }

  @Override public void reset(T target) {
    target.webView = null;
  }
}
