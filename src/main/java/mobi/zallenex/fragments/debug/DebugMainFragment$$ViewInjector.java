/*
 * Binds the landscape_mode view to the fragment's enableLandscape field and routes debounced
 * clicks on it to enableLandscapeMode; reset clears the field so the fragment no longer holds that
 * view.
 */
package mobi.zallenex.fragments.debug;

import android.view.View;
import android.widget.CheckBox;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import mobi.zallenex.R;

public class DebugMainFragment$$ViewInjector<T extends mobi.zallenex.fragments.debug.DebugMainFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws with the quoted description if the layout lacks landscape_mode, so
    // neither the field nor the click handler is left unbound.
    view = finder.findRequiredView(source, R.id.landscape_mode, "field 'enableLandscape' and method 'enableLandscapeMode'");
    target.enableLandscape = finder.castView(view, R.id.landscape_mode, "field 'enableLandscape'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.enableLandscapeMode();
      }
    });
  }

  @Override public void reset(T target) {
    target.enableLandscape = null;
  }
}
