/*
 * Connects FTUFragment's annotated view fields to the views of its inflated layout and routes
 * clicks on the action button to onActionButtonClick. The constructor looks up each view by id and
 * casts it, failing when a view is missing or of the wrong type. unbind clears those fields and
 * the click listener again, and may be called only once per binding.
 */
package mobi.zallenex.ui.views.ftu;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class FTUFragment_ViewBinding implements Unbinder {
  private FTUFragment target;

  private View ftuButtonView;

  @UiThread
  public FTUFragment_ViewBinding(FTUFragment target, View source) {
    this.target = target;

    View view;
    target.ftuImageView = Utils.findRequiredViewAsType(source, R.id.ftu_image, "field 'ftuImageView'", ImageView.class);
    target.ftuHeadlineTextView = Utils.findRequiredViewAsType(source, R.id.ftu_headline, "field 'ftuHeadlineTextView'", TextView.class);
    target.ftuBodyTextView = Utils.findRequiredViewAsType(source, R.id.ftu_body_text, "field 'ftuBodyTextView'", TextView.class);
    target.ftuAgencyNameTextView = Utils.findRequiredViewAsType(source, R.id.ftu_agency_name, "field 'ftuAgencyNameTextView'", TextView.class);
    target.eulaTextView = Utils.findRequiredViewAsType(source, R.id.ftu_eula, "field 'eulaTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.ftu_button, "field 'ftuButton' and method 'onActionButtonClick'");
    target.ftuButton = Utils.castView(view, R.id.ftu_button, "field 'ftuButton'", ToggleButton.class);
    // The button view is kept separately so unbind can still remove its listener after the
    // fragment's field has been cleared.
    ftuButtonView = view;
    // The debouncing listener drops clicks that arrive in quick succession, so one tap toggles the
    // button once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onActionButtonClick();
      }
    });
    target.roaming_agency_list = Utils.findRequiredViewAsType(source, R.id.roaming_agency_list, "field 'roaming_agency_list'", RecyclerView.class);
    target.ftu_header_container = Utils.findRequiredViewAsType(source, R.id.ftu_header_container, "field 'ftu_header_container'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FTUFragment target = this.target;
    // After the first unbind, target is null, so any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ftuImageView = null;
    target.ftuHeadlineTextView = null;
    target.ftuBodyTextView = null;
    target.ftuAgencyNameTextView = null;
    target.eulaTextView = null;
    target.ftuButton = null;
    target.roaming_agency_list = null;
    target.ftu_header_container = null;

    ftuButtonView.setOnClickListener(null);
    ftuButtonView = null;
  }
}
