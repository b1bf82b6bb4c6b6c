// Stand-in for the Google Play services host's GcmListenerService: a Service to which the host delivers a push message as a com.google.android.c2dm.intent.RECEIVE intent; it hands the sender and data to onMessageReceived on a worker thread, then stops.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class GcmListenerService extends Service {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor;

    public GcmListenerService() {
    }

    /**
     * A message that the host delivered.
     *
     * @param from the sender id
     * @param data the message's data, without the sender and the host's own keys
     */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
        String from = data.getString("from");
        data.remove("from");
        data.remove("collapse_key");
        for (String key : data.keySet().toArray(new String[0])) {
            if (key.startsWith("google.")) {
                data.remove(key);
            }
        }
        synchronized (this) {
            if (executor == null) {
                executor = Executors.newSingleThreadExecutor();
            }
        }
        executor.execute(() -> {
            try {
                onMessageReceived(from, data);
            } finally {
                mainHandler.post(() -> stopSelf(startId));
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            if (executor != null) {
                executor.shutdown();
            }
        }
        super.onDestroy();
    }
}
