/*
 * Holds two debug flags, loaded from SharedPreferences and written back by setPreferences. Both
 * getters also require the test_mode string resource to be exactly "true", so otherwise the stored
 * values have no effect.
 */
package mobi.zallenex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;

/**
 * Test preferences, only effective when the app is built in test mode.
 */
public class TestPreferences {

  public TestPreferences(SharedPreferences preferences) {
    // The sandbox flag defaults to the current test mode. Stack traces default to off.
    this.useSendBoxEndpoint = preferences.getBoolean(PulsePointPreferences.PROP_USE_SANDBOX_ENDPOINT, isTestMode());
    this.showErrorStackTraces = preferences.getBoolean(PulsePointPreferences.PROP_SHOW_ERROR_STACK_TRACES, false);
  }

  public void setPreferences(SharedPreferences preferences) {
    // The setters change only this object, and values reach storage only through this method.
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(PulsePointPreferences.PROP_USE_SANDBOX_ENDPOINT, this.useSendBoxEndpoint);
    editor.putBoolean(PulsePointPreferences.PROP_SHOW_ERROR_STACK_TRACES, this.showErrorStackTraces);
    editor.commit();
  }

  public boolean isUseSandBoxEndpoint() {
    return isTestMode() && this.useSendBoxEndpoint;
  }

  public boolean isShowErrorStackTraces() {
    return isTestMode() && this.showErrorStackTraces;
  }

  public void setUseSandBoxEndpoint(boolean useSendBoxEndpoint) {
    this.useSendBoxEndpoint = useSendBoxEndpoint;
  }

  public void setShowErrorStackTraces(boolean showErrorStackTraces) {
    this.showErrorStackTraces = showErrorStackTraces;
  }

  public boolean isTestMode() {
    Context context = PulsepointApp.getContext();
    // Read from the resources on every call, not cached.
    String testMode = context.getResources().getString(R.string.test_mode);
    return "true".equals(testMode);
  }

  private boolean useSendBoxEndpoint;
  private boolean showErrorStackTraces;
}
