/*
 * Records the microphone and reports loud transients. start() spawns a thread running read(),
 * which opens a 16 kHz mono 16-bit AudioRecord, reads 800-sample frames, runs each through its own
 * AudioImpactDetector and posts the result to the listener on the handler. The running, suppressed
 * and relearn flags are volatile because other threads set them while the reader thread polls
 * them. Every post checks running again when it runs, so text or frames queued before stop() are
 * dropped. stop() clears running and interrupts the thread; the loop then ends, and the finally
 * block stops and releases the recorder.
 */
package org.elvenor.detection;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioRecordingConfiguration;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.List;

/**
 * Reads the microphone on its own thread in 50 ms frames and delivers each frame's analysis and
 * any status change to the listener on the given handler.
 */
final class AudioMonitor {
    interface Listener {
        void status(String text);
        void frame(AudioImpactDetector.Frame frame, long timeMs, long frames);
    }

    /**
     * FRAME is 800 samples at RATE 16,000 Hz, which is 800 / 16,000 = 50 ms per frame.
     */
    static final int RATE = 16_000, FRAME = 800;
    /** Two seconds of frames holding nothing but zero samples. */
    static final int ZERO_FRAMES = 40;

    private final Handler handler;
    private final Listener listener;
    private final AudioImpactDetector detector = new AudioImpactDetector();
    private volatile boolean running, suppressed, relearn;
    private Thread thread;

    AudioMonitor(Handler handler, Listener listener) {
        this.handler = handler;
        this.listener = listener;
    }

    void start() {
        running = true;
        thread = new Thread(this::read, "AudioMonitor");
        thread.start();
    }

    void stop() {
        running = false;
        if (thread != null) thread.interrupt();
    }

    /** While suppressed frames are read but not delivered; lifting it relearns the background. */
    void suppress(boolean on) {
        // The detector is reset on the reader thread at its next frame, not here, because only
        // that thread touches it; afterwards no impact is marked until LEARN_FRAMES frames have
        // rebuilt the background.
        if (!on) relearn = true;
        suppressed = on;
    }

    /**
     * Only posts a status; reading goes on, and the zero-sample check reports if the frames go
     * flat.
     */
    private final AudioManager.AudioRecordingCallback silence = new AudioManager.AudioRecordingCallback() {
        @Override public void onRecordingConfigChanged(List<AudioRecordingConfiguration> configs) {
            for (AudioRecordingConfiguration config : configs)
                if (config.isClientSilenced()) status("Microphone silenced by Android; audio evidence paused");
        }
    };

    private void status(String text) { handler.post(() -> { if (running) listener.status(text); }); }

    private void read() {
        AudioRecord record = null;
        try {
            // 16-bit mono uses 2 bytes per sample, so FRAME * 4 = 3,200 bytes holds two frames
            // (100 ms) when the platform minimum is smaller.
            int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            // Returning here still runs the finally block, so a recorder that failed to initialise
            // is released.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                status("Audio unavailable: microphone could not be opened");
                return;
            }
            record.startRecording();
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                status("Audio unavailable: recording did not start");
                return;
            }
            status("Learning background");
            short[] pcm = new short[FRAME];
            long frames = 0;
            int zeroFrames = 0;
            // Android may silence this app's recording while another app holds the microphone.
            if (Build.VERSION.SDK_INT >= 29) record.registerAudioRecordingCallback(handler::post, silence);
            while (running) {
                int count = record.read(pcm, 0, FRAME);
                // A negative count is an error code; returning ends the thread and the finally
                // block releases the recorder.
                if (count < 0) { status("Audio unavailable: read error " + count); return; }
                // An empty read is neither counted nor analysed.
                if (count == 0) continue;
                frames++;
                boolean zero = true;
                for (int i = 0; i < count && zero; i++) zero = pcm[i] == 0;
                // Counts consecutive all-zero frames; one non-zero sample resets the run to 0.
                zeroFrames = zero ? zeroFrames + 1 : 0;
                // Equality, not >=, reports once per run of 40 silent frames; a fresh run after
                // any sound reports again.
                if (zeroFrames == ZERO_FRAMES)
                    status("Zero samples from the microphone; Android or another app may be blocking it");
                if (relearn) { relearn = false; detector.relearn(); }
                AudioImpactDetector.Frame frame = detector.analyse(pcm, count);
                // Analysis runs even while suppressed, so the background keeps adapting and frames
                // keeps counting; only delivery is skipped.
                if (suppressed) continue;
                // The time is taken at read time on the elapsed-realtime clock that
                // AudioImpactDetector.coincides compares; total is a copy for the lambda.
                long time = SystemClock.elapsedRealtime(), total = frames;
                // suppressed is checked again when the post runs, so frames queued just before
                // suppression began are not delivered.
                handler.post(() -> { if (running && !suppressed) listener.frame(frame, time, total); });
            }
        } catch (RuntimeException e) {
            // Any runtime exception from opening or reading ends the thread, showing the
            // exception's class name.
            status("Audio unavailable: " + e.getClass().getSimpleName());
        } finally {
            if (record != null) {
                if (Build.VERSION.SDK_INT >= 29) record.unregisterAudioRecordingCallback(silence);
                // stop() throws when recording never started; ignoring it lets release() still
                // run.
                try { record.stop(); } catch (IllegalStateException ignored) { }
                record.release();
            }
        }
    }
}
