/*
 * Binds `SupportItemActivity`'s WebView field to the view with id `support_list_item_webview`, and
 * `unbind` clears it once.
 */
package mobi.zallenex.ui.views.more.support;

import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class SupportItemActivity_ViewBinding implements Unbinder {
  private SupportItemActivity target;

  public SupportItemActivity_ViewBinding(SupportItemActivity target) {
    // Searches the activity's window, so the layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public SupportItemActivity_ViewBinding(SupportItemActivity target, View source) {
    this.target = target;

    target.webview = Utils.findRequiredViewAsType(source, R.id.support_list_item_webview, "field 'webview'", WebView.class);
  }

  @Override
  public void unbind() {
    SupportItemActivity target = this.target;
    // The target is nulled before clearing, so a repeated call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webview = null;
  }
}
