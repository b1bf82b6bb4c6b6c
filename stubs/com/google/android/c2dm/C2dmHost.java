/* Stand-in for the host's C2DM push service (the Google host's push before GCM), which these machines lack. It answers an app's com.google.android.c2dm.intent.REGISTER request with the com.google.android.c2dm.intent.REGISTRATION broadcast: a registration id per app and sender, the same until the app's data is cleared, or an error when the request names no sender or app. It delivers a message as the com.google.android.c2dm.intent.RECEIVE broadcast. Whoever plays the host (a test) hands it the request the app sent and the messages to deliver. */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public final class C2dmHost {

    public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String PREFERENCES = "com.google.android.c2dm.host";

    private C2dmHost() {
    }

    /**
     * Answers a REGISTER request: broadcasts REGISTRATION to the requesting app with its
     * registration_id, or with error=INVALID_SENDER when it names no sender. A request that names no
     * app has nobody to answer to and is dropped.
     */
    public static void answer(Context context, Intent request) {
        if (!REGISTER.equals(request.getAction())) {
            throw new IllegalArgumentException("Not a C2DM registration request: " + request);
        }
        PendingIntent app = request.getParcelableExtra("app");
        String sender = request.getStringExtra("sender");
        String packageName = app != null ? app.getCreatorPackage() : null;
        if (packageName == null) {
            return;
        }
        Intent answer = new Intent(REGISTRATION);
        if (sender == null || sender.isEmpty()) {
            answer.putExtra("error", "INVALID_SENDER");
        } else {
            SharedPreferences ids = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String key = packageName + "|" + sender;
            String id = ids.getString(key, null);
            if (id == null) {
                id = UUID.randomUUID().toString().replace("-", "");
                ids.edit().putString(key, id).commit();
            }
            answer.putExtra("registration_id", id);
        }
        broadcast(context, answer, packageName);
    }

    /**
     * Delivers a message to the app: its data become the RECEIVE intent's extras.
     */
    public static void deliver(Context context, String packageName, Bundle data) {
        Intent message = new Intent(RECEIVE);
        message.putExtras(data);
        broadcast(context, message, packageName);
    }

    private static void broadcast(Context context, Intent intent, String packageName) {
        intent.addCategory(packageName);
        intent.setPackage(packageName);
        context.sendBroadcast(intent);
    }
}
