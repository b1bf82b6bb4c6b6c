/*
 * Retries push registration whenever this broadcast arrives. Failures are only logged, and the
 * result code is set to OK in every case.
 */
package mobi.zallenex.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class C2dmRetryBroadcastReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      C2dmUtil.register(context);
    } catch (Exception e) {
      Log.e("onReceive", String.valueOf(e.getMessage()), e);
    }
    setResult(Activity.RESULT_OK, null, null);
  }
}
