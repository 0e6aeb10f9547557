/*
 * Synthesizes short tones on the caller's thread and queues them as 16-bit mono PCM arrays for a
 * daemon thread. That thread streams them to an AudioTrack. When no tone arrives within 200 ms,
 * the worker writes 512 samples of silence to keep the stream fed. The constructor starts the
 * worker, and tone calls only enqueue.
 */
package ir.gardetor.app;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Synth UI blips played on an AudioTrack worker thread. */
final class Sfx {
    private static final int RATE = 22050;
    private final LinkedBlockingQueue<short[]> q = new LinkedBlockingQueue<>();
    volatile boolean on = true;

    Sfx() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() {
                int buf = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                AudioTrack tr = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(buf, 4096), AudioTrack.MODE_STREAM);
                tr.play();
                short[] silence = new short[512];
                try {
                    while (true) {
                        // Any exception, including an interrupt, ends the loop and with it the
                        // worker thread.
                        short[] pcm = q.poll(200, TimeUnit.MILLISECONDS);
                        tr.write(pcm != null ? pcm : silence, 0, pcm != null ? pcm.length : silence.length);
                    }
                } catch (Exception ignored) { }
            }
        }, "rb-sfx");
        t.setDaemon(true);
        t.start();
    }

    /** Synthesizes a blip; skipped when sound is off or the queue is backed up. */
    void tone(float freq, float dur, int wave, float vol) {
        // Once more than six blips are waiting, new ones are dropped rather than played late.
        if (!on || q.size() > 6) return;
        // The default 0.09 s gives 22050 * 0.09 = 1984 samples.
        int n = (int) (RATE * dur);
        short[] pcm = new short[n];
        double ph = 0;
        for (int i = 0; i < n; i++) {
            double fr = i / (double) n;
            // The pitch rises 25% across the blip; for example, 440 Hz ends near 550 Hz.
            ph += freq * (1 + 0.25 * fr) * (2 * Math.PI) / RATE;
            double s = wave == 0 ? Math.sin(ph)
                    : wave == 1 ? (2 / Math.PI) * Math.asin(Math.sin(ph))
                    : Math.signum(Math.sin(ph));
            // The attack ramps linearly over 4 ms, then the sound decays exponentially to 1e-4 of
            // full level by the last sample.
            double env = Math.min(1, i / (RATE * 0.004)) * Math.pow(1e-4, fr);
            pcm[i] = (short) (s * env * vol * 4.0 * 32767);
        }
        q.offer(pcm);
    }

    /**
     * vol 0.07 times 4 gives a peak near 0.28 of full scale.
     */
    void tone(float freq) { tone(freq, 0.09f, 0, 0.07f); }
}
