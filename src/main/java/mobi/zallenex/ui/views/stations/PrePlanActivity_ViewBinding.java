/*
 * Binds PrePlanActivity's five view fields by id and wires the back and forward views to
 * previousPage and nextPage through debouncing click listeners. The two clickable views are kept
 * here so unbind can remove their listeners and clear the fields.
 */
package mobi.zallenex.ui.views.stations;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ortiz.touchview.TouchImageView;

import mobi.zallenex.R;

public class PrePlanActivity_ViewBinding implements Unbinder {
  private PrePlanActivity target;

  private View pageBackButtonView;

  private View pageForwardButtonView;

  @UiThread
  public PrePlanActivity_ViewBinding(PrePlanActivity target) {
    // Looks views up in the window's decor view, so the content view must be set first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrePlanActivity_ViewBinding(PrePlanActivity target, View source) {
    this.target = target;

    target.mImageView = Utils.findRequiredViewAsType(source, R.id.pdfViewer, "field 'mImageView'", TouchImageView.class);
    target.pageControls = Utils.findRequiredViewAsType(source, R.id.pageControls, "field 'pageControls'", LinearLayout.class);
    target.txtPage = Utils.findRequiredViewAsType(source, R.id.Page, "field 'txtPage'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.pageBack, "field 'pageBack' and method 'previousPage'");
    target.pageBack = Utils.castView(view, R.id.pageBack, "field 'pageBack'", ImageView.class);
    pageBackButtonView = view;
    // DebouncingOnClickListener ignores a click that arrives right after one it has already
    // handled, so a rapid double tap moves one page, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousPage();
      }
    });
    view = Utils.findRequiredView(source, R.id.pageForward, "field 'pageForward' and method 'nextPage'");
    target.pageForward = Utils.castView(view, R.id.pageForward, "field 'pageForward'", ImageView.class);
    pageForwardButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextPage();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PrePlanActivity target = this.target;
    // A second unbind throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageView = null;
    target.pageControls = null;
    target.txtPage = null;
    target.pageBack = null;
    target.pageForward = null;

    // Removing the listeners drops their reference to the activity.
    pageBackButtonView.setOnClickListener(null);
    pageBackButtonView = null;
    pageForwardButtonView.setOnClickListener(null);
    pageForwardButtonView = null;
  }
}
