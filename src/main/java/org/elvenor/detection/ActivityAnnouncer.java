package org.elvenor.detection;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * In lab mode, speaks each newly confirmed activity label, so a tester hears Walking or Driving
 * without looking. Audio analysis is paused while it speaks.
 */
final class ActivityAnnouncer {
    private final MonitorService service;
    private TextToSpeech speech;
    private boolean ready, failed;
    private volatile boolean interrupted;
    private String announced = "", spoken = "";

    ActivityAnnouncer(MonitorService service) { this.service = service; }

    void update(long now) {
        if (service.productMode || failed) return;
        String label = service.travelClassifier.label();
        // Uncertain labels and stale readings are never spoken.
        if (label.startsWith("Uncertain") || label.equals(announced)
                || now - service.travelClassifier.lastUpdate() > TravelClassifier.STALE_MS) return;
        // The first eligible update only opens the speech engine and returns. announced is still
        // unset, so the same label is spoken on a later update once initialisation reports ready.
        if (speech == null) { open(); return; }
        if (!ready) return;
        // Set before speaking, so a label whose speak call fails is not retried until another
        // label comes between.
        announced = label;
        interrupted = false;
        // Audio pauses before speaking so the announcement itself is not analysed as sound. An
        // ERROR result resumes at once because nothing was queued.
        service.pauseAudioForAnnouncement();
        if (speech.speak(label, TextToSpeech.QUEUE_FLUSH, null, "activity") == TextToSpeech.ERROR)
            service.resumeAudio();
        else spoken = label;
    }

    private void open() {
        // The init result is applied through the service handler, on the same thread as the resume
        // posts.
        speech = new TextToSpeech(service, status -> service.handler.post(() -> {
            ready = status == TextToSpeech.SUCCESS;
            failed = !ready;
        }));
        speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) { }
            @Override public void onDone(String id) { resume(); }
            @Override public void onError(String id) { resume(); }
        });
    }

    /** Resumes audio only when speech ended by itself, not after finish(true). */
    private void resume() {
        // Progress callbacks arrive off the handler thread, so the resume is posted. It is skipped
        // after finish(true) or once the service has stopped running.
        service.handler.post(() -> { if (!interrupted && service.running) service.resumeAudio(); });
    }

    /** A warning or a capture stops speech at once and keeps audio suppressed. */
    void finish(boolean interrupt) {
        // Set before stop(), so the onDone or onError that stop() triggers sees the flag.
        interrupted = interrupt;
        if (speech != null) speech.stop();
    }

    void close() {
        if (speech != null) speech.shutdown();
        speech = null;
    }

    String display() {
        if (service.productMode) return "Activity announcements: lab mode only";
        if (failed) return "Activity announcements: speech unavailable on this phone";
        return spoken.isEmpty() ? "Activity announcements: nothing announced yet"
                : "Activity announcements: last spoken \"" + spoken + "\"";
    }
}
