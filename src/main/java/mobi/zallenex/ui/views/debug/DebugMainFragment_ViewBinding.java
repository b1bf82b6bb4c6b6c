/*
 * Connects each view field of DebugMainFragment to its view in the inflated layout and disconnects
 * them again. The constructor looks up every id in the source view and assigns it to the matching
 * package-private field; a missing id or a view of the wrong class fails the lookup, with the
 * quoted field name in the error. unbind nulls the same fields and works once per binding.
 */
package mobi.zallenex.ui.views.debug;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class DebugMainFragment_ViewBinding implements Unbinder {
  private DebugMainFragment target;

  @UiThread
  public DebugMainFragment_ViewBinding(DebugMainFragment target, View source) {
    this.target = target;

    // Each lookup is required and typed, so the constructor throws at the first absent or mistyped
    // view and leaves the later fields unassigned.
    target.txtDeviceId = Utils.findRequiredViewAsType(source, R.id.device_id, "field 'txtDeviceId'", TextView.class);
    target.txtAppVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'txtAppVersion'", TextView.class);
    target.butSandboxCheckbox = Utils.findRequiredViewAsType(source, R.id.sandbox_checkbox, "field 'butSandboxCheckbox'", ToggleButton.class);
    target.txtKeyInput = Utils.findRequiredViewAsType(source, R.id.key_input, "field 'txtKeyInput'", EditText.class);
    target.txtAPISubdomain = Utils.findRequiredViewAsType(source, R.id.api_subdomain, "field 'txtAPISubdomain'", EditText.class);
    target.swipe_refresh_layout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'swipe_refresh_layout'", SwipeRefreshLayout.class);
    target.butAPISubdomain = Utils.findRequiredViewAsType(source, R.id.api_subdomain_button, "field 'butAPISubdomain'", Button.class);
    target.getButAPISubdomainReset = Utils.findRequiredViewAsType(source, R.id.api_subdomain_reset_button, "field 'getButAPISubdomainReset'", Button.class);
    target.butDebugMapView = Utils.findRequiredViewAsType(source, R.id.debug_map_view, "field 'butDebugMapView'", Button.class);
    target.butDebugEmail = Utils.findRequiredViewAsType(source, R.id.debug_email_button, "field 'butDebugEmail'", Button.class);
    target.txtLastLocation = Utils.findRequiredViewAsType(source, R.id.last_location, "field 'txtLastLocation'", TextView.class);
    target.layoutDebugLocationHeader = Utils.findRequiredViewAsType(source, R.id.debug_location_header, "field 'layoutDebugLocationHeader'", LinearLayout.class);
    target.listLocation = Utils.findRequiredViewAsType(source, R.id.location_list, "field 'listLocation'", ListView.class);
    target.txtDebugText = Utils.findRequiredViewAsType(source, R.id.debug_text, "field 'txtDebugText'", TextView.class);
    target.butKey = Utils.findRequiredViewAsType(source, R.id.key_button, "field 'butKey'", Button.class);
    target.layoutAPIWrapper = Utils.findRequiredViewAsType(source, R.id.api_wrapper, "field 'layoutAPIWrapper'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local and the field cleared before the views are nulled, so a
    // second call finds null and throws IllegalStateException instead of repeating the work.
    DebugMainFragment target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Every field set in the constructor is cleared here; a view field added to the fragment needs
    // an entry in both places.
    target.txtDeviceId = null;
    target.txtAppVersion = null;
    target.butSandboxCheckbox = null;
    target.txtKeyInput = null;
    target.txtAPISubdomain = null;
    target.swipe_refresh_layout = null;
    target.butAPISubdomain = null;
    target.getButAPISubdomainReset = null;
    target.butDebugMapView = null;
    target.butDebugEmail = null;
    target.txtLastLocation = null;
    target.layoutDebugLocationHeader = null;
    target.listLocation = null;
    target.txtDebugText = null;
    target.butKey = null;
    target.layoutAPIWrapper = null;
  }
}
