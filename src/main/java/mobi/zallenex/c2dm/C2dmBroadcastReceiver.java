package mobi.zallenex.c2dm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver for C2DM messages. Hands each received intent over to
 * {@link C2dmIntentService}.
 */
public class C2dmBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Passes the intent to the intent service and reports RESULT_OK to the broadcast sender.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		C2dmIntentService.runIntentInService(context, intent);
		setResult(Activity.RESULT_OK, null, null);
	}

}
