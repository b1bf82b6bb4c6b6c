/*
 * Binds the activity's layout views to its fields and wires one click handler, then undoes both on
 * request. The constructor looks up each view by resource id in a source view, casts it to the
 * expected widget type and stores it on the activity. The test button also gets a debounced click
 * listener that calls testCPRAlertOnClick on the activity. unbind clears every field and detaches
 * that listener, and it may run only once per binding instance.
 */
package mobi.zallenex.ui.views.notifications;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Keeps the target activity and the button view so that unbind can clear exactly what the
 * constructor set.
 */
public class TroubleshootCPRAlertActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until the first unbind, and unbind sets it to null to mark the
   * bindings as cleared.
   */
  private TroubleshootCPRAlertActivity target;

  /**
   * Held separately from the activity's button field so the listener can still be removed after
   * that field has been nulled.
   */
  private View butTestCPRNotificationView;

  /**
   * Uses the window's decor view as the source, so the lookups search the whole window. The
   * activity's content must already be set, or the required lookups fail.
   */
  public TroubleshootCPRAlertActivity_ViewBinding(TroubleshootCPRAlertActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Either constructor ends here, so the source view only needs to contain every bound id
   * somewhere in its hierarchy.
   */
  public TroubleshootCPRAlertActivity_ViewBinding(final TroubleshootCPRAlertActivity target,
      View source) {
    this.target = target;

    // Each required lookup throws if the id is absent or the view is not of the requested class.
    // The quoted text names the field in that error message.
    target.troubleshoot_container = Utils.findRequiredViewAsType(source, R.id.troubleshoot_container, "field 'troubleshoot_container'", LinearLayout.class);
    target.txtAudioType = Utils.findRequiredViewAsType(source, R.id.txtCPRAudioType, "field 'txtAudioType'", TextView.class);
    target.txtCPRAudioVolume = Utils.findRequiredViewAsType(source, R.id.txtCPRAudioVolume, "field 'txtCPRAudioVolume'", TextView.class);
    target.txtDND = Utils.findRequiredViewAsType(source, R.id.txtDND, "field 'txtDND'", TextView.class);
    target.txtDoze = Utils.findRequiredViewAsType(source, R.id.txtDozeMode, "field 'txtDoze'", TextView.class);
    target.checkPlayServicesLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_1_loading, "field 'checkPlayServicesLoading'", ProgressBar.class);
    target.checkPlayServicesSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_1_image, "field 'checkPlayServicesSuccess'", ImageView.class);
    target.txtPlayServices = Utils.findRequiredViewAsType(source, R.id.troubleshoot_1_text, "field 'txtPlayServices'", TextView.class);
    target.checkNotificationSettingsLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_2_loading, "field 'checkNotificationSettingsLoading'", ProgressBar.class);
    target.checkNotificationSettingsSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_2_image, "field 'checkNotificationSettingsSuccess'", ImageView.class);
    target.txtNotificationSettings = Utils.findRequiredViewAsType(source, R.id.troubleshoot_2_text, "field 'txtNotificationSettings'", TextView.class);
    target.checkLocationSettingsLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_3_loading, "field 'checkLocationSettingsLoading'", ProgressBar.class);
    target.checkLocationSettingsSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_3_image, "field 'checkLocationSettingsSuccess'", ImageView.class);
    target.txtLocationSettings = Utils.findRequiredViewAsType(source, R.id.troubleshoot_3_text, "field 'txtLocationSettings'", TextView.class);
    target.checkDataSettingsLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_3b_loading, "field 'checkDataSettingsLoading'", ProgressBar.class);
    target.checkDataSettingsSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_3b_image, "field 'checkDataSettingsSuccess'", ImageView.class);
    target.txtDataSettings = Utils.findRequiredViewAsType(source, R.id.troubleshoot_3b_text, "field 'txtDataSettings'", TextView.class);
    target.checkAppSettingsLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_4_loading, "field 'checkAppSettingsLoading'", ProgressBar.class);
    target.checkAppSettingsSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_4_image, "field 'checkAppSettingsSuccess'", ImageView.class);
    target.txtAppSettings = Utils.findRequiredViewAsType(source, R.id.troubleshoot_4_text, "field 'txtAppSettings'", TextView.class);
    target.checkTestUploadLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_5_loading, "field 'checkTestUploadLoading'", ProgressBar.class);
    target.checkTestUploadSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_5_image, "field 'checkTestUploadSuccess'", ImageView.class);
    target.txtTestUpload = Utils.findRequiredViewAsType(source, R.id.troubleshoot_5_text, "field 'txtTestUpload'", TextView.class);
    target.checkTestNotificationLoading = Utils.findRequiredViewAsType(source, R.id.troubleshoot_6_loading, "field 'checkTestNotificationLoading'", ProgressBar.class);
    target.checkTestNotificationSuccess = Utils.findRequiredViewAsType(source, R.id.troubleshoot_6_image, "field 'checkTestNotificationSuccess'", ImageView.class);
    target.txtTestNotification = Utils.findRequiredViewAsType(source, R.id.troubleshoot_6_text, "field 'txtTestNotification'", TextView.class);
    target.locationPanel = Utils.findRequiredViewAsType(source, R.id.locationPanel, "field 'locationPanel'", LinearLayout.class);
    target.txtLatLng = Utils.findRequiredViewAsType(source, R.id.location_latlng, "field 'txtLatLng'", TextView.class);
    target.txtAccuracy = Utils.findRequiredViewAsType(source, R.id.location_accuracy, "field 'txtAccuracy'", TextView.class);
    target.txtProvider = Utils.findRequiredViewAsType(source, R.id.location_provider, "field 'txtProvider'", TextView.class);
    target.txtTime = Utils.findRequiredViewAsType(source, R.id.location_timestamp, "field 'txtTime'", TextView.class);
    // The lookup and the cast are done in two steps because the same view object is also kept for
    // the listener. The description names both the field and the handler method for errors.
    View view = Utils.findRequiredView(source, R.id.butTestCPRNotification, "field 'butTestCPRNotification' and method 'testCPRAlertOnClick'");
    target.butTestCPRNotification = Utils.castView(view, R.id.butTestCPRNotification, "field 'butTestCPRNotification'", Button.class);
    butTestCPRNotificationView = view;
    // The debouncing listener filters rapid repeated taps, so a quick double tap does not start
    // two test alerts at once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The anonymous listener captures the final target parameter, which is why unbind must
        // detach it.
        target.testCPRAlertOnClick();
      }
    });
  }

  @Override
  public void unbind() {
    // The local copy lets the fields below be cleared after this.target has already been set to
    // null.
    TroubleshootCPRAlertActivity target = this.target;
    // A second unbind, or one after the bindings were cleared, fails here instead of dereferencing
    // null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the field resets, so the binding no longer counts as active even if a later
    // step fails.
    this.target = null;

    // Nulling each field drops the activity's references to the layout's views once the bindings
    // end.
    target.troubleshoot_container = null;
    target.txtAudioType = null;
    target.txtCPRAudioVolume = null;
    target.txtDND = null;
    target.txtDoze = null;
    target.checkPlayServicesLoading = null;
    target.checkPlayServicesSuccess = null;
    target.txtPlayServices = null;
    target.checkNotificationSettingsLoading = null;
    target.checkNotificationSettingsSuccess = null;
    target.txtNotificationSettings = null;
    target.checkLocationSettingsLoading = null;
    target.checkLocationSettingsSuccess = null;
    target.txtLocationSettings = null;
    target.checkDataSettingsLoading = null;
    target.checkDataSettingsSuccess = null;
    target.txtDataSettings = null;
    target.checkAppSettingsLoading = null;
    target.checkAppSettingsSuccess = null;
    target.txtAppSettings = null;
    target.checkTestUploadLoading = null;
    target.checkTestUploadSuccess = null;
    target.txtTestUpload = null;
    target.checkTestNotificationLoading = null;
    target.checkTestNotificationSuccess = null;
    target.txtTestNotification = null;
    target.locationPanel = null;
    target.txtLatLng = null;
    target.txtAccuracy = null;
    target.txtProvider = null;
    target.txtTime = null;
    target.butTestCPRNotification = null;

    // Removing the listener breaks the link from the button back to the activity through the
    // captured target.
    butTestCPRNotificationView.setOnClickListener(null);
    butTestCPRNotificationView = null;
  }
}
