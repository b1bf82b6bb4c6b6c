/*
 * Connects FTUActivity's tab layout, pager and forward button fields to the views with the
 * matching ids, and clears them again on unbind. The one-argument constructor searches the
 * activity window's decor view. Utils.findRequiredViewAsType requires each view to be present and
 * of the stated type.
 */
package mobi.zallenex.ui.views.ftu;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;

import mobi.zallenex.R;
import mobi.zallenex.ui.widgets.ftu.NonSwipeableViewPager;

public class FTUActivity_ViewBinding implements Unbinder {
  private FTUActivity target;

  @UiThread
  public FTUActivity_ViewBinding(FTUActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FTUActivity_ViewBinding(FTUActivity target, View source) {
    this.target = target;

    target._ftuSlidingTabs = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field '_ftuSlidingTabs'", TabLayout.class);
    target._ftuViewPager = Utils.findRequiredViewAsType(source, R.id.ftu_viewpager, "field '_ftuViewPager'", NonSwipeableViewPager.class);
    target._ftuForwardButton = Utils.findRequiredViewAsType(source, R.id.ftu_forward_button, "field '_ftuForwardButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FTUActivity target = this.target;
    // target is nulled before the fields are cleared, so a second unbind throws instead of
    // clearing them twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target._ftuSlidingTabs = null;
    target._ftuViewPager = null;
    target._ftuForwardButton = null;
  }
}
