package org.elvenor.detection;

/** Pure sensor freshness and registration-retry policy. */
public final class SensorHealth {
    private SensorHealth() { }

    /** A sample is fresh when present, at most one second ahead and no older than three seconds. */
    public static boolean fresh(long sampleMs, long nowMs) {
        // Allows up to 1 s of clock skew ahead and 3 s of age; negative times mean no sample.
        return sampleMs >= 0 && sampleMs <= nowMs + 1_000 && nowMs - sampleMs <= 3_000;
    }

    /** Retry is due only after a real stall, with a bounded periodic retry. */
    public static boolean retryDue(long nowMs, long registeredMs,
            long lastMovementMs, long lastAttemptMs) {
        // Retry after 10 s without movement since registration, at most every 30 s; 0 means never
        // attempted.
        return nowMs - Math.max(registeredMs, lastMovementMs) >= 10_000
                && (lastAttemptMs == 0 || nowMs - lastAttemptMs >= 30_000);
    }
}
