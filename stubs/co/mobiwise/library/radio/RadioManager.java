/* Replacement for the radio library's RadioManager (co.mobiwise.library.radio): one per application, it plays a stream URL through Android's MediaPlayer, keeps the agency the stream belongs to, tells the registered RadioListeners its state, and shows the radio notification (tap, play/stop, next) on the app's radio channel. */
package co.mobiwise.library.radio;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadioManager {

    private static final String TAG = "RadioManager";

    /** The notification channel the app creates for its radio (PulsepointApp.NOTIFICATION_CHANNEL_AGENCY_RADIO). */
    private static final String CHANNEL_ID = "Agency_Radio";
    private static final String NOTIFICATION_TAG = "radio";
    private static final int NOTIFICATION_ID = 1;

    private static RadioManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<RadioListener> listeners = new CopyOnWriteArrayList<>();
    private final String actionTap;
    private final String actionToggle;
    private final String actionNext;

    private MediaPlayer player;
    /** True from startRadio until the stream is stopped, ends or fails (loading counts as playing). */
    private boolean playing;
    /** True once the player has started (MediaPlayer's Started state). */
    private boolean started;
    private boolean connected;
    private boolean logging;
    private String streamURL;
    private String currentAgencyId;
    private String currentAgencyName;

    private boolean notificationShown;
    private String notificationTitle;
    private String notificationText;
    private int notificationIcon;
    private Bitmap notificationLargeIcon;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            log("notification action " + action);
            if (actionTap.equals(action)) {
                for (RadioListener listener : listeners) {
                    listener.onNotificationTap();
                }
            } else if (actionToggle.equals(action)) {
                if (playing) {
                    stopRadio();
                } else if (streamURL != null) {
                    startRadio(streamURL, currentAgencyId, currentAgencyName);
                }
            } else if (actionNext.equals(action)) {
                for (RadioListener listener : listeners) {
                    listener.onRadioNext();
                }
            }
        }
    };

    private RadioManager(Context context) {
        this.context = context;
        String prefix = context.getPackageName() + ".radio.";
        actionTap = prefix + "TAP";
        actionToggle = prefix + "TOGGLE";
        actionNext = prefix + "NEXT";
    }

    /**
     * The application's manager. An Application passed in that is not the one the manager was
     * made for gets a new manager; any other context gets the existing one.
     */
    public static synchronized RadioManager with(Context context) {
        if (instance == null || (context instanceof Application && instance.context != context)) {
            if (instance != null) {
                instance.disconnect();
            }
            Context appContext = context.getApplicationContext();
            instance = new RadioManager(appContext != null ? appContext : context);
        }
        return instance;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    /** Starts listening for the notification's buttons. */
    public void connect() {
        if (connected) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(actionTap);
        filter.addAction(actionToggle);
        filter.addAction(actionNext);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(notificationReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(notificationReceiver, filter);
        }
        connected = true;
        log("connected");
        for (RadioListener listener : listeners) {
            dispatch(listener::onRadioConnected);
        }
    }

    /** Stops the stream, removes the notification and stops listening for its buttons. */
    public void disconnect() {
        if (!connected) {
            return;
        }
        stopRadio();
        cancelNotification();
        context.unregisterReceiver(notificationReceiver);
        connected = false;
        log("disconnected");
    }

    /** Adds a listener; one added while connected is told so at once. */
    public void registerListener(RadioListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (connected) {
                dispatch(listener::onRadioConnected);
            }
        }
    }

    /** Removes a listener added by registerListener. */
    public void unregisterListener(RadioListener listener) {
        listeners.remove(listener);
    }

    public boolean isPlaying() {
        return playing;
    }

    public String getCurrentAgencyId() {
        return currentAgencyId;
    }

    public String getCurrentAgencyName() {
        return currentAgencyName;
    }

    /** Sets the stream (and its agency) that the notification's play button starts next. */
    public void setStreamURL(String url, String agencyId) {
        streamURL = url;
        currentAgencyId = agencyId;
    }

    /** Stops what is playing, then loads and plays the stream at url for the given agency. */
    public void startRadio(String url, String agencyId, String agencyName) {
        releasePlayer();
        streamURL = url;
        currentAgencyId = agencyId;
        currentAgencyName = agencyName;
        playing = true;
        log("loading " + url);
        notifyListeners(RadioListener::onRadioLoading);

        MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> {
            if (mp != player) {
                return;
            }
            mp.start();
            started = true;
            log("started " + streamURL);
            refreshNotification();
            notifyListeners(RadioListener::onRadioStarted);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (mp == player) {
                log("stream ended");
                stopRadio();
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            if (mp == player) {
                started = false; // the player is in its Error state, where stop() is not allowed
                fail("player error " + what + "/" + extra, null);
            }
            return true;
        });
        if (Build.VERSION.SDK_INT >= 23) {
            mediaPlayer.setOnTimedMetaDataAvailableListener((mp, data) -> {
                if (mp == player && data.getMetaData() != null) {
                    String value = new String(data.getMetaData(), StandardCharsets.UTF_8);
                    notifyListeners(l -> l.onMetaDataReceived("TimedMetaData", value));
                }
            });
        }
        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            fail("cannot open " + url, e);
        }
    }

    /** Stops and releases the player; the agency and stream URL are kept for the play button. */
    public void stopRadio() {
        boolean wasPlaying = playing;
        releasePlayer();
        if (wasPlaying) {
            log("stopped");
            refreshNotification();
            notifyListeners(RadioListener::onRadioStopped);
        }
    }

    public void updateNotification(String title, String text, int iconRes) {
        updateNotification(title, text, iconRes, null);
    }

    /** Shows, or replaces, the radio notification with these texts, small icon and large icon. */
    public void updateNotification(String title, String text, int iconRes, Bitmap largeIcon) {
        notificationTitle = title;
        notificationText = text;
        notificationIcon = iconRes;
        notificationLargeIcon = largeIcon;
        notificationShown = true;
        refreshNotification();
    }

    public void cancelNotification() {
        notificationShown = false;
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_TAG, NOTIFICATION_ID);
    }

    private void refreshNotification() {
        if (!notificationShown) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(notificationIcon)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setLargeIcon(notificationLargeIcon)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(broadcast(actionTap, 0))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Stop" : "Play", broadcast(actionToggle, 1))
                .addAction(android.R.drawable.ic_media_next, "Next", broadcast(actionNext, 2))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0, 1));
        Notification notification = builder.build();
        NotificationManagerCompat.from(context).notify(NOTIFICATION_TAG, NOTIFICATION_ID, notification);
    }

    private PendingIntent broadcast(String action, int requestCode) {
        Intent intent = new Intent(action).setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void fail(String message, Exception e) {
        Log.w(TAG, message, e);
        releasePlayer();
        refreshNotification();
        notifyListeners(RadioListener::onError);
    }

    private void releasePlayer() {
        playing = false;
        MediaPlayer mediaPlayer = player;
        player = null;
        if (mediaPlayer != null) {
            if (started) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
        }
        started = false;
    }

    private interface Callback {
        void call(RadioListener listener);
    }

    private void notifyListeners(Callback callback) {
        for (RadioListener listener : listeners) {
            dispatch(() -> callback.call(listener));
        }
    }

    /** Listeners are called on the main thread (at once when already on it). */
    private void dispatch(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    private void log(String message) {
        if (logging) {
            Log.d(TAG, message);
        }
    }
}
