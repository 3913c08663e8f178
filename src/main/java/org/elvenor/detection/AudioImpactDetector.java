package org.elvenor.detection;

/**
 * Analyses 16-bit PCM frames for short loud transients well above the learned background. Only
 * levels are kept; no audio is stored.
 */
final class AudioImpactDetector {
    static final class Frame {
        boolean ready, clipped, impact;
        double rmsDb, peakDb, crest;
    }

    /** Frames averaged into the background before impacts can be marked. */
    static final int LEARN_FRAMES = 20;
    /** Motion and sound this close together, in ms on the elapsed-realtime clock, coincide. */
    static final long COINCIDENCE_MS = 500;

    private double background;
    private int learned;

    static boolean coincides(long audioImpactMs, long motionImpactMs) {
        // -1 means no audio impact yet. For example, sound at 1200 ms and motion at 1600 ms
        // coincide, while 1200 and 1800 do not.
        return audioImpactMs != -1 && Math.abs(audioImpactMs - motionImpactMs) <= COINCIDENCE_MS;
    }

    void relearn() { learned = 0; background = 0; }

    Frame analyse(short[] pcm, int count) {
        Frame frame = new Frame();
        double squares = 0;
        int peak = 0;
        for (int i = 0; i < count; i++) {
            int value = Math.abs((int) pcm[i]);
            squares += (double) value * value;
            peak = Math.max(peak, value);
        }
        double rms = count == 0 ? 0 : Math.sqrt(squares / count);
        // abs of -32768 is 32768, so full-scale samples of either sign count as clipped.
        frame.clipped = peak >= 32767;
        // dBFS against full scale, floored at -120 for silence.
        frame.rmsDb = Math.max(-120, 20 * Math.log10(Math.max(rms, 1e-6) / 32768.0));
        frame.peakDb = Math.max(-120, 20 * Math.log10(Math.max(peak, 1e-6) / 32768.0));
        frame.crest = rms > 0 ? peak / rms : 0;
        if (learned < LEARN_FRAMES) {
            // Running mean: after n learning frames, background is the plain average of their
            // rmsDb.
            background += (frame.rmsDb - background) / ++learned;
            return frame;
        }
        frame.ready = true;
        // A transient: the peak 30 dB above the background and at least 5 times the frame's RMS.
        frame.impact = frame.peakDb - background >= 30 && frame.crest >= 5;
        // Impact frames never feed the background, so a bang does not raise it. Other frames move
        // it 2% toward their level.
        if (!frame.impact) background += (frame.rmsDb - background) * .02;
        return frame;
    }
}
