/*
 * Connects VRDutySubscriptionActivity's view fields to views found under a root view and routes
 * submit-button clicks to target.submit(); unbind undoes both. The one-argument constructor uses
 * the window's decor view as the root, so the content view must be set first, as onCreate does
 * before ButterKnife.bind. target and view7f0a02e3 are kept only so that unbind can clear them.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class VRDutySubscriptionActivity_ViewBinding implements Unbinder {
  private VRDutySubscriptionActivity target;

  /**
   * Holds the submit button so unbind can remove its click listener.
   */
  private View view7f0a02e3;

  @UiThread
  public VRDutySubscriptionActivity_ViewBinding(VRDutySubscriptionActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VRDutySubscriptionActivity_ViewBinding(final VRDutySubscriptionActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup fails when the id is missing or the view has another type, and the quoted text
    // names the field in that error.
    target.subscriptionAgencyField = Utils.findRequiredViewAsType(source, R.id.subscription_agency_field, "field 'subscriptionAgencyField'", LinearLayout.class);
    target.subscriptionAgencyList = Utils.findRequiredViewAsType(source, R.id.subscription_agency_list, "field 'subscriptionAgencyList'", GridView.class);
    target.unitGroupEmptyContainer = Utils.findRequiredViewAsType(source, R.id.unit_group_empty_container, "field 'unitGroupEmptyContainer'", LinearLayout.class);
    target.subscriptionGroupsField = Utils.findRequiredViewAsType(source, R.id.subscription_groups_field, "field 'subscriptionGroupsField'", LinearLayout.class);
    target.unitGroupContainer = Utils.findRequiredViewAsType(source, R.id.unit_group_container, "field 'unitGroupContainer'", LinearLayout.class);
    target.dateField = Utils.findRequiredViewAsType(source, R.id.subscription_date_field, "field 'dateField'", EditText.class);
    target.timeField = Utils.findRequiredViewAsType(source, R.id.subscription_time_field, "field 'timeField'", EditText.class);
    view = Utils.findRequiredView(source, R.id.on_duty_button_submit, "method 'submit'");
    view7f0a02e3 = view;
    // DebouncingOnClickListener ignores rapid repeated taps, so a burst of taps calls submit only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.submit();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VRDutySubscriptionActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Drops the activity's view references so the views cannot be used after unbinding.
    target.subscriptionAgencyField = null;
    target.subscriptionAgencyList = null;
    target.unitGroupEmptyContainer = null;
    target.subscriptionGroupsField = null;
    target.unitGroupContainer = null;
    target.dateField = null;
    target.timeField = null;

    view7f0a02e3.setOnClickListener(null);
    view7f0a02e3 = null;
  }
}
