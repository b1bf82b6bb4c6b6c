package mobi.zallenex.services;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

/**
 * The CPR compression metronome: a short click at a steady 110 beats a minute, played through an
 * AudioTrack until stopped. One instance serves the whole app.
 */
public class MetronomeService {

    public static final int BEATS_PER_MINUTE = 110;

    private static final int SAMPLE_RATE = 22050;
    private static final int CLICK_MILLIS = 30;
    private static final int CLICK_HZ = 1000;

    private static MetronomeService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /** One beat of 16-bit little-endian PCM. */
    private final byte[] beat;
    private AudioTrack track;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            track.write(beat, 0, beat.length, AudioTrack.WRITE_NON_BLOCKING);
            handler.postDelayed(this, 60000 / BEATS_PER_MINUTE);
        }
    };

    private MetronomeService() {
        // One beat: a click followed by silence up to the next beat.
        beat = new byte[SAMPLE_RATE * 60 / BEATS_PER_MINUTE * 2];
        int clickSamples = SAMPLE_RATE * CLICK_MILLIS / 1000;
        for (int i = 0; i < clickSamples; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * CLICK_HZ * i / SAMPLE_RATE) * Short.MAX_VALUE / 2);
            beat[2 * i] = (byte) sample;
            beat[2 * i + 1] = (byte) (sample >> 8);
        }
    }

    public static synchronized MetronomeService get() {
        if (instance == null) {
            instance = new MetronomeService();
        }
        return instance;
    }

    public boolean isPlaying() {
        return track != null;
    }

    public void play() {
        if (isPlaying()) {
            return;
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, beat.length * 2, AudioTrack.MODE_STREAM);
        track.play();
        tick.run();
    }

    public void stop() {
        if (!isPlaying()) {
            return;
        }
        handler.removeCallbacks(tick);
        track.stop();
        track.release();
        track = null;
    }
}
