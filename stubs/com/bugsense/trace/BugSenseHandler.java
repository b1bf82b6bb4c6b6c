/* Stand-in for the BugSense crash-reporting service (com.bugsense.trace): no service here, so setup only notes in Android's log that crashes are not reported. */
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public class BugSenseHandler {

    public static void setup(Context context, String apiKey) {
        Log.i("BugSenseHandler", "crash reporting is not available; crashes are not sent");
    }
}
