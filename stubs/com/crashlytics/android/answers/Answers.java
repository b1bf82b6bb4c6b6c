/* Stand-in for the Answers analytics service (com.crashlytics.android.answers): no service here, so each custom event is written to Android's log. */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static final String TAG = "Answers";
    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        Log.d(TAG, event.toString());
    }
}
