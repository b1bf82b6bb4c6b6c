/*
 * Binds the sponsors screen's WebView into the activity's webView field; unbind sets that field
 * back to null and drops this binding's hold on the activity.
 */
package mobi.zallenex.activities.menu;

import android.view.View;
import android.webkit.WebView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class KeySponsorsActivity_ViewBinding implements Unbinder {
  private KeySponsorsActivity target;

  @UiThread
  public KeySponsorsActivity_ViewBinding(KeySponsorsActivity target) {
    // Views come from the window's decor view, so the activity's layout must already be set when
    // this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public KeySponsorsActivity_ViewBinding(KeySponsorsActivity target, View source) {
    this.target = target;

    // Throws if sponsorsView is missing from the layout or is not a WebView.
    target.webView = Utils.findRequiredViewAsType(source, R.id.sponsorsView, "field 'webView'", WebView.class);
  }

  @Override
  public void unbind() {
    KeySponsorsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
  }
}
