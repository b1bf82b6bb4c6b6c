/*
 * Plays the agency's radio feed through one MediaPlayer driven from a background HandlerThread.
 * The public methods only check the state and post message codes; the handler then prepares,
 * starts, pauses, resets or changes volume. The state field is written on the handler thread and
 * read by callers, so a check can see a state that a queued message is about to change. play from
 * NOT_STARTED queues PREPARE before START, and messages run in order, so preparation comes first.
 * Clients reach the instance through the binder.
 */
package mobi.zallenex.radio;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;

import mobi.zallenex.preferences.PulsePointPreferences;

public class RadioService extends Service {
    private static final String TAG = "PulsePoint RadioService";

    /**
     * Message codes understood by the handler callback set up in onCreate.
     */
    public static final int START = 1;
    public static final int PAUSE = 2;
    public static final int STOP = 3;
    public static final int ADJUST_VOLUME = 4;
    public static final int PREPARE = 5;

    private final IBinder mBinder =  new RadioBinder();

    private MediaPlayer player;

    Handler handler;
    HandlerThread thread;

    /**
     * Written only inside the handler callback, apart from this initial value.
     */
    private PlayerState state = PlayerState.NOT_STARTED;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    public enum PlayerState {NOT_STARTED, PREPARED, PLAYING, PAUSED, STOPPED};

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        player = new MediaPlayer();
        thread = new HandlerThread("RadioService");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper, new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                boolean handled = false;
                switch (message.what) {
                    case START:
                        Log.d(TAG," Starting");
                        state = PlayerState.PLAYING;
                        player.start();
                        handled = true;
                        break;
                    case PAUSE:
                        Log.d(TAG," Pausing");
                        state = PlayerState.PAUSED;
                        player.pause();
                        handled = true;
                        break;
                    case STOP:
                        Log.d(TAG," Stopping");
                        // reset returns the player to its idle state, so the state goes back to
                        // NOT_STARTED and the next play prepares again.
                        state = PlayerState.NOT_STARTED;
                        player.reset();
                        handled = true;
                        break;
                    case ADJUST_VOLUME:
                        Log.d(TAG," Adjusting Volume");
                        // adjustVolume boxes the float into obj; the same level is applied to the
                        // left and right channels.
                        float volume = (Float) message.obj;
                        player.setVolume(volume, volume);
                        handled = true;
                        break;
                    case PREPARE:
                        try {
                            state = PlayerState.PREPARED;
                            // The feed URL is read at prepare time. prepare blocks until the
                            // stream is ready, which is why it runs on the handler thread.
                            player.setDataSource(PulsePointPreferences.getAgency().getRadioFeedUrl());
                            player.prepare();
                        } catch (IOException e) {
                            Log.e("PulsePoint Radio Service",e.toString(), e);
                            // The player is not prepared, so the queued START is dropped and the
                            // next play() prepares again.
                            handler.removeMessages(START);
                            player.reset();
                            state = PlayerState.NOT_STARTED;
                        }
                        handled = true;
                        break;
                }
                return handled;
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Queued messages are dropped, and the player is released on the handler thread once the
        // message it is handling is done; quitting safely then ends the HandlerThread.
        handler.removeCallbacksAndMessages(null);
        handler.post(player::release);
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG," onStartCommand");
        // 2 is Service.START_NOT_STICKY, so the system does not restart the service on its own
        // after killing it.
        return 2;
    }

    public void prepare() {
        // A PREPARE still queued has not changed the state yet, so it is not sent twice.
        if(state == PlayerState.NOT_STARTED && !handler.hasMessages(RadioService.PREPARE)) {
            handler.sendMessage(handler.obtainMessage(RadioService.PREPARE));
        }
    }

    public void play() {
        if (state == PlayerState.NOT_STARTED) {
            prepare();
            // START is queued after PREPARE, and the handler runs messages in order, so the player
            // is started only after preparation.
            handler.sendMessage(handler.obtainMessage(RadioService.START));
        } else if(state == PlayerState.PREPARED || state == PlayerState.PAUSED) {
            handler.sendMessage(handler.obtainMessage(RadioService.START));
        }

    }

    public  void pause() {
        if (state == PlayerState.PLAYING) {
            handler.sendMessage(handler.obtainMessage(RadioService.PAUSE));
        }

    }

    public void stop() {
        if(state != PlayerState.NOT_STARTED) {
            handler.sendMessage(handler.obtainMessage(RadioService.STOP));
        }
    }

    public void adjustVolume(float volume) {
        // The float is boxed into the message object, and handleMessage casts it back to Float.
        handler.sendMessage(handler.obtainMessage(RadioService.ADJUST_VOLUME, volume));
    }

    public  PlayerState getState() {
        return state;
    }

    public class RadioBinder extends Binder {
        /**
         * Package-private, so only classes in this package, such as RadioActivity, can get the
         * instance.
         */
        RadioService getService() {
            // Return this instance of RadioService so clients can call public methods
            return RadioService.this;
        }
    }
}
