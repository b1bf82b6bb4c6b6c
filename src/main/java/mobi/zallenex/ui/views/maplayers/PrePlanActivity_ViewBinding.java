/*
 * Looks up each view that PrePlanActivity's fields need in a source view by resource ID, casts it
 * to the field's type and assigns it straight into the activity. It also wires the back and
 * forward arrows to previousPage and nextPage. unbind undoes this once: it nulls the activity's
 * fields and detaches both click listeners.
 */
package mobi.zallenex.ui.views.maplayers;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ortiz.touchview.TouchImageView;

import mobi.zallenex.R;

public class PrePlanActivity_ViewBinding implements Unbinder {
  private PrePlanActivity target;

  /**
   * Kept so unbind can still remove the click listeners after the target's pageBack and
   * pageForward fields have been nulled.
   */
  private View pageBackClickable;
  private View pageForwardClickable;

  public PrePlanActivity_ViewBinding(PrePlanActivity target) {
    // Binds against the window's decor view, so the content layout must already be set, as
    // onCreate does before ButterKnife.bind.
    this(target, target.getWindow().getDecorView());
  }

  public PrePlanActivity_ViewBinding(final PrePlanActivity target, View source) {
    this.target = target;

    target.txtLoading = Utils.findRequiredViewAsType(source, R.id.preplan_loading, "field 'txtLoading'", TextView.class);
    target.txtEmpty = Utils.findRequiredViewAsType(source, R.id.preplan_empty, "field 'txtEmpty'", TextView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.pdfViewer, "field 'mImageView'", TouchImageView.class);
    target.pageControls = Utils.findRequiredViewAsType(source, R.id.pageControls, "field 'pageControls'", LinearLayout.class);
    target.txtPage = Utils.findRequiredViewAsType(source, R.id.Page, "field 'txtPage'", TextView.class);
    View view;
    // A required view: a missing ID fails here with a message naming the field and method, instead
    // of surfacing later as a null reference.
    view = Utils.findRequiredView(source, R.id.pageBack, "field 'pageBack' and method 'previousPage'");
    target.pageBack = Utils.castView(view, R.id.pageBack, "field 'pageBack'", ImageView.class);
    pageBackClickable = view;
    // DebouncingOnClickListener ignores repeat clicks until the first has been handled, so a quick
    // double tap turns only one page.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.previousPage();
      }
    });
    view = Utils.findRequiredView(source, R.id.pageForward, "field 'pageForward' and method 'nextPage'");
    target.pageForward = Utils.castView(view, R.id.pageForward, "field 'pageForward'", ImageView.class);
    pageForwardClickable = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.nextPage();
      }
    });
  }

  @Override
  public void unbind() {
    PrePlanActivity target = this.target;
    // Clearing target before anything else makes a second unbind throw instead of touching the
    // fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtLoading = null;
    target.txtEmpty = null;
    target.mImageView = null;
    target.pageControls = null;
    target.txtPage = null;
    target.pageBack = null;
    target.pageForward = null;

    pageBackClickable.setOnClickListener(null);
    pageBackClickable = null;
    pageForwardClickable.setOnClickListener(null);
    pageForwardClickable = null;
  }
}
