/*
 * Keeps a sliding window of recent acceleration samples, bounded by RING_LIMIT entries and 5 s of
 * timestamps, and checks each accepted sample against five trigger patterns. When a trigger fires
 * and the caller allows it, the window is copied into a pending review that collects samples until
 * 3 s after the trigger. A later sample, tick or interrupt then closes the review into an
 * immutable Event. Samples must arrive with strictly increasing timestamps; others are only
 * counted as rejected. The detectors keep run state between calls, and that state is reset by gaps
 * over 120 ms or by clear().
 */
package org.elvenor.detection;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Ordered ring buffer capped by count and retained time. */
public final class MotionWindow {
    public static final int RING_LIMIT = 5 * 220;
    /**
     * Caps the samples held by one review, including the ring contents copied in at trigger time.
     */
    public static final int EVENT_LIMIT = 2000;

    public static final class Sample {
        public final long ns, receivedNs, gyroNs;
        public final double x, y, z, gx, gy, gz;
        public final int accuracy;
        public Sample(long ns, long receivedNs, double x, double y, double z,
                int accuracy, long gyroNs, double gx, double gy, double gz) {
            this.ns = ns; this.receivedNs = receivedNs; this.x = x; this.y = y; this.z = z;
            this.accuracy = accuracy; this.gyroNs = gyroNs; this.gx = gx; this.gy = gy; this.gz = gz;
        }
        /**
         * Vector length divided by standard gravity, so a device at rest reads about 1.0; for
         * example (0, 0, 19.6133) gives 2.0.
         */
        public double magnitude() { return Math.hypot(Math.hypot(x, y), z) / 9.80665; }
        public boolean gyroFresh() {
            // A gyro reading counts only if it is not later than the sample and at most 100 ms
            // older. With ns at 500 ms, a gyroNs of 420 ms passes and 380 ms fails. A negative
            // gyroNs means there is no reading.
            return gyroNs >= 0 && gyroNs <= ns && ns - gyroNs <= 100_000_000L
                    && Double.isFinite(gx) && Double.isFinite(gy) && Double.isFinite(gz);
        }
        /**
         * Returns NaN for a stale reading, so checks such as rotation() >= 3.0 come out false.
         */
        public double rotation() { return gyroFresh() ? Math.hypot(Math.hypot(gx, gy), gz) : Double.NaN; }
    }

    public static final class Event {
        public final List<Sample> samples;
        public final long triggerNs, finishedNs;
        public final String trigger;
        public final boolean interrupted, capacityLimited;
        public final long rejectedSamples;
        Event(List<Sample> samples, long triggerNs, long finishedNs, String trigger,
                boolean interrupted, boolean capacityLimited, long rejectedSamples) {
            this.samples = Collections.unmodifiableList(samples);
            this.triggerNs = triggerNs; this.finishedNs = finishedNs; this.trigger = trigger;
            this.interrupted = interrupted; this.capacityLimited = capacityLimited;
            this.rejectedSamples = rejectedSamples;
        }
    }

    private final ArrayDeque<Sample> ring = new ArrayDeque<>();
    private ArrayList<Sample> pending;
    /**
     * lastCapacityNs stays -1 until the ring first drops a sample for being full.
     * rejectedAtTrigger snapshots rejected so that an Event counts only the rejections after its
     * trigger.
     */
    private long triggerNs, rejected, rejectedAtTrigger, lastCapacityNs = -1;
    private boolean ringLimited, pendingLimited;
    private String trigger = "";
    private Sample previous;
    /**
     * -1 marks that no run is in progress.
     */
    private long lowStart = -1, pulseStart = -1, rotationStart = -1;
    private int lowCount, pulseCount;
    private boolean previousJerk, previousHard, rotationFired, pulseFired, lowFired;

    public int size() { return ring.size(); }
    public long spanMs() {
        return ring.size() < 2 ? 0 : (ring.getLast().ns - ring.getFirst().ns) / 1_000_000L;
    }
    public boolean reviewing() { return pending != null; }
    public long deadlineNs() { return pending == null ? -1 : triggerNs + 3_000_000_000L; }
    public String trigger() { return trigger; }

    public void clear() {
        ring.clear(); pending = null; previous = null; ringLimited = false; lastCapacityNs = -1; rejected = 0;
        clearTriggers();
    }
    private void clearTriggers() {
        lowStart = pulseStart = rotationStart = -1; lowCount = pulseCount = 0;
        previousJerk = previousHard = rotationFired = pulseFired = lowFired = false;
    }

    /** Reject invalid/nonmonotonic samples, then trigger only if caller permits. */
    public Event sample(Sample s, boolean allowTrigger) {
        if (s.ns < 0 || !Double.isFinite(s.x) || !Double.isFinite(s.y) || !Double.isFinite(s.z)
                || !Double.isFinite(s.magnitude()) || (previous != null && s.ns <= previous.ns)) {
            rejected++; return null;
        }
        // After a gap over 120 ms, run lengths and edge flags no longer describe consecutive
        // samples, so every detector starts over.
        if (previous != null && s.ns - previous.ns > 120_000_000L) clearTriggers();
        while (!ring.isEmpty() && s.ns - ring.getFirst().ns > 5_000_000_000L) ring.removeFirst();
        // Trimming by age runs first. Only if the ring is still at RING_LIMIT does the oldest
        // sample go, and the drop time is recorded.
        if (ring.size() >= RING_LIMIT) { ring.removeFirst(); lastCapacityNs = s.ns; }
        // Stays true for 5 s after the last capacity drop, the same span the ring retains, so it
        // shows whether the current window may be missing samples.
        ringLimited = lastCapacityNs >= 0 && s.ns - lastCapacityNs <= 5_000_000_000L;
        ring.addLast(s);
        // triggerFor must run before previous is replaced, because its jerk check compares against
        // the prior sample.
        String next = triggerFor(s); previous = s;
        if (pending != null) {
            // A sample more than 50 ms past the deadline still closes the review but is not added
            // to it. Past EVENT_LIMIT, samples are dropped and the event is marked
            // capacity-limited.
            if (s.ns <= triggerNs + 3_050_000_000L) {
                if (pending.size() < EVENT_LIMIT) pending.add(s);
                else pendingLimited = true;
            }
            if (s.ns >= deadlineNs()) return finish(s.ns, false);
        } else if (allowTrigger && next != null) {
            // The trigger sample is already in the ring, so the event starts with up to 5 s of
            // history that ends with the trigger.
            pending = new ArrayList<>(ring); triggerNs = s.ns; trigger = next;
            pendingLimited = ringLimited; rejectedAtTrigger = rejected;
        }
        return null;
    }

    /**
     * Returns at most one name per sample. sustained_acceleration overrides sustained_low_g, and a
     * brief_high_acceleration edge overrides both. rapid_acceleration_change and
     * sustained_rotation only fill an empty result.
     */
    private String triggerFor(Sample s) {
        double g = s.magnitude(); String result = null;
        if (g < 0.45) {
            if (lowStart < 0) {lowStart = s.ns; lowCount = 0;}
            lowCount++;
            // Needs at least three consecutive samples under 0.45 g spanning 80 ms; samples at 0,
            // 40 and 80 ms fire on the third. lowFired blocks repeats until g rises again.
            if (!lowFired && lowCount >= 3 && (s.ns - lowStart) / 1_000_000L >= 80) {
                result = "sustained_low_g"; lowFired = true;
            }
        } else { lowStart = -1; lowCount = 0; lowFired = false; }
        if (g >= 2.5) {
            if (pulseStart < 0) {pulseStart = s.ns; pulseCount = 0;}
            pulseCount++;
            // Needs the same kind of run at 2.5 g or more, spanning 40 ms, and it fires once per
            // run.
            if (!pulseFired && pulseCount >= 3 && (s.ns - pulseStart) / 1_000_000L >= 40) {
                result = "sustained_acceleration"; pulseFired = true;
            }
        } else { pulseStart = -1; pulseCount = 0; pulseFired = false; }
        boolean hard = g >= 4.0;
        // Fires only on the rising edge, so a run of samples at 4 g or more yields a single
        // trigger.
        if (hard && !previousHard) result = "brief_high_acceleration";
        previousHard = hard;
        boolean jerk = false;
        if (previous != null) {
            double dt = (s.ns - previous.ns) / 1_000_000_000d;
            // Jerk is measured only for gaps of 5 to 120 ms. A change of 1.2 g over 10 ms is 120
            // g/s, which is over 60, and it counts if either sample reaches 1.8 g.
            if (dt >= 0.005 && dt <= 0.120) {
                double jerkGs = Math.hypot(Math.hypot(s.x - previous.x, s.y - previous.y), s.z - previous.z)
                        / 9.80665 / dt;
                jerk = jerkGs >= 60 && Math.max(g, previous.magnitude()) >= 1.8;
            }
        }
        if (result == null && jerk && !previousJerk) result = "rapid_acceleration_change";
        previousJerk = jerk;
        if (s.gyroFresh() && s.rotation() >= 3.0) {
            if (rotationStart < 0) rotationStart = s.ns;
            // A gyro magnitude of at least 3.0 must hold for 100 ms from the first such sample. A
            // stale or lower reading restarts the timer.
            if (!rotationFired && s.ns - rotationStart >= 100_000_000L) {
                if (result == null) result = "sustained_rotation"; rotationFired = true;
            }
        } else { rotationStart = -1; rotationFired = false; }
        return result;
    }

    /**
     * Closes a review by clock time when samples stop arriving; finishedNs is then the time passed
     * in, not a sample time.
     */
    public Event tick(long nowNs) { return pending != null && nowNs >= deadlineNs() ? finish(nowNs, false) : null; }
    public Event interrupt(long nowNs) { return pending == null ? null : finish(nowNs, true); }
    private Event finish(long nowNs, boolean interrupted) {
        Event e = new Event(pending, triggerNs, nowNs, trigger, interrupted, pendingLimited,
                rejected - rejectedAtTrigger);
        pending = null; return e;
    }
}
