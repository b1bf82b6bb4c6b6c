/*
 * Runs once per process at startup. It loads the device ID, keeps itself in a static field for
 * getContext, sets up crash reporting, registers for push messages when needed, and starts the
 * heartbeat only when CPR notifications are enabled.
 */
package mobi.zallenex;

import android.app.Application;
import android.content.Context;

import com.bugsense.trace.BugSenseHandler;

import mobi.zallenex.c2dm.C2dmUtil;
import mobi.zallenex.heartbeat.HeartBeatManager;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

public class PulsePointApplication extends Application
{
  /**
   * Assigned in onCreate, so getContext returns null before the application has been created.
   */
  private static PulsePointApplication instance;

  @Override
  public void onCreate()
  {
    super.onCreate();
    DeviceID.loadDeviceID(this);
    instance = this;
    setCrashErrorHandler();
    registerWithC2DMService(this);
    startHeartBeatService();
  }

  private void setCrashErrorHandler()
  {
    BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY");
  }

  private void startHeartBeatService()
  {
    if (PulsePointPreferences.getNotificationPreferences().isCPR())
    {
      HeartBeatManager.startHeartBeat(this);
    }
  }

  /**
   * Registers only when no registration ID is stored yet and an agency is chosen. A failure is
   * shown as a toast instead of being thrown to the caller.
   */
  public static void registerWithC2DMService(Context context)
  {
    String regId = C2dmUtil.getRegistrationId(context);
    if (!StringUtils.hasValue(regId) && PulsePointPreferences.getAgency() != null)
    {
      try
      {
        C2dmUtil.register(context);
      }
      catch (Exception e)
      {
        UiUtils.showToastErrorMessage("Unable to register with Google Notification Service", e, context);
      }
    }
  }

  public static PulsePointApplication getContext()
  {
    return instance;
  }

}
