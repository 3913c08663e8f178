package org.elvenor.detection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lab mode's streaming rules ("rules-lab-0.2"), with the thresholds of MotionWindow and
 * SignatureEvaluator. An impact opens one review; the review closes on the first sample a second
 * after the impact, and only then is a candidate returned.
 */
final class Detector {
    enum Candidate { NONE, AMBIGUOUS, STRONG }

    private static final double G = 9.80665;

    boolean motorcycle;
    long gaps, decisionSerial, candidateImpactMs;
    String lastDecision = "No decision yet";

    private long last = -1, lowStart = -1, lowPhase = -1, pulseStart = -1;
    private int lowCount, pulseCount;
    /** Last times of rotation at 3 rad/s or more and of a sample at 4 g or more. */
    private long rotationAt = -1, hardAt = -1;
    private boolean previousHard;
    /** The open review's impact time; -1 while waiting. */
    private long impactMs = -1;
    private boolean fall, strong;
    private double peakG;
    private boolean hasBaseline, hasAxis;
    private double bx, by, bz = G, ax, ay, az;
    private final ArrayList<SignatureEvaluator.Peak> peaks = new ArrayList<>();
    private SignatureEvaluator.Peak current;

    void rotation(long ms, double radPerSecond) {
        if (radPerSecond < 3.0) return;
        rotationAt = ms;
        // A rotation up to 100 ms after a 4 g sample marks the open review strong. sample() covers
        // rotation that comes first.
        if (impactMs >= 0 && hardAt >= 0 && ms - hardAt <= 100) strong = true;
    }

    Candidate sample(long ms, double x, double y, double z) {
        // Repeated or out-of-order timestamps are dropped without touching any state.
        if (ms <= last) return Candidate.NONE;
        // A gap over 120 ms makes continuity unknowable, so the runs restart instead of bridging it.
        if (last >= 0 && ms - last > 120) { gaps++; restartRuns(); }
        last = ms;
        // Magnitude in g. A phone at rest reads about 1.
        double g = Math.sqrt(x * x + y * y + z * z) / G;
        // A rotation counts for samples up to 100 ms after it.
        boolean rotating = rotationAt >= 0 && ms - rotationAt <= 100;

        // Low g counts after 3 samples over 80 ms, and a landing counts within a second of it.
        if (g < .45) {
            if (lowStart < 0) { lowStart = ms; lowCount = 0; }
            lowCount++;
            // For example, low samples at 0, 40 and 80 ms set lowPhase at 80. Each further low
            // sample moves it forward.
            if (lowCount >= 3 && ms - lowStart >= 80) lowPhase = ms;
        } else { lowStart = -1; lowCount = 0; }
        // A landing must come within 1000 ms of the last qualifying low-g sample.
        if (lowPhase >= 0 && ms - lowPhase > 1_000) lowPhase = -1;
        boolean landing = lowPhase >= 0 && g >= 1.8;

        // On a motorcycle, rotation lowers the sustained-pulse threshold from 2.5 g to 1.8 g.
        double threshold = motorcycle && rotating ? 1.8 : 2.5;
        boolean sustained = false;
        if (g >= threshold) {
            if (pulseStart < 0) { pulseStart = ms; pulseCount = 0; }
            pulseCount++;
            // Sustained means at least 3 samples at the threshold spanning 40 ms or more.
            sustained = pulseCount >= 3 && ms - pulseStart >= 40;
        } else { pulseStart = -1; pulseCount = 0; }
        boolean hard = g >= 4.0;
        // Only the first sample of a 4 g run counts as single, so one long hard run opens a single
        // review.
        boolean single = hard && !previousHard;
        previousHard = hard;
        if (hard) hardAt = ms;

        // The baseline is learned only near 1 g and outside a review, moving 5% toward each such
        // sample.
        if (impactMs < 0 && g > .8 && g < 1.2) {
            if (!hasBaseline) { bx = x; by = y; bz = z; hasBaseline = true; }
            else { bx += (x - bx) * .05; by += (y - by) * .05; bz += (z - bz) * .05; }
        }
        trackPeak(ms, g, x, y, z);

        if (impactMs < 0) {
            if (!landing && !sustained && !single) {
                // Outside a review only the last second of peaks is kept for the shake rule.
                if (current == null) peaks.removeIf(p -> ms - p.ns / 1_000_000L > 1_000);
                // With no peaks left, the axis is forgotten, so the next shake sets its own axis.
                if (peaks.isEmpty() && current == null) hasAxis = false;
                return Candidate.NONE;
            }
            // The review starts from this sample, with its g as the first peak.
            impactMs = ms; peakG = g; fall = false; strong = false;
        }
        peakG = Math.max(peakG, g);
        if (landing) fall = true;
        if (hard && rotating) strong = true;
        // The decision comes on the first sample at least 1000 ms after the impact. For example,
        // with an impact at 5000 ms, it comes on the first sample at 6000 ms or later.
        return ms - impactMs < 1_000 ? Candidate.NONE : decide();
    }

    private void trackPeak(long ms, double g, double x, double y, double z) {
        if (g >= 1.8) {
            // The first peak fixes the axis; later peaks are projected onto it for their sign.
            if (!hasAxis) {
                double dx = x - bx, dy = y - by, dz = z - bz;
                double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (length > .01) { ax = dx / length; ay = dy / length; az = dz / length; }
                else { ax = 0; ay = 0; az = 1; }
                hasAxis = true;
            }
            double p = (x - bx) * ax + (y - by) * ay + (z - bz) * az;
            // A peak keeps its highest-g sample. Its time is stored in ns.
            if (current == null || g > current.g) current = new SignatureEvaluator.Peak(ms * 1_000_000L, g, p);
        } else if (g < 1.6 && current != null) { peaks.add(current); current = null; }
    }

    private Candidate decide() {
        // The still-open peak is included in the shake check.
        if (current != null) { peaks.add(current); current = null; }
        Candidate result;
        String text;
        // A fall is checked before the shake rule, so a regular shake never hides a fall. A shake
        // does override strong.
        if (fall) {
            result = Candidate.AMBIGUOUS;
            text = String.format(Locale.US, "AMBIGUOUS · possible fall: low gravity then landing, peak %.2f g", peakG);
        } else if (SignatureEvaluator.regular(peaks)) {
            result = Candidate.NONE;
            text = "NONE · " + peaks.size() + " regular alternating peaks look like a deliberate shake; no prompt";
        } else if (strong) {
            result = Candidate.STRONG;
            text = String.format(Locale.US, "STRONG · %.2f g impact with rotation of 3 rad/s or more", peakG);
        } else {
            result = Candidate.AMBIGUOUS;
            text = String.format(Locale.US, "AMBIGUOUS · impact-like motion, peak %.2f g", peakG);
        }
        // Keeps the review's impact time after impactMs is reset below.
        candidateImpactMs = impactMs;
        decisionSerial++;
        lastDecision = text;
        impactMs = -1; fall = false; strong = false;
        peaks.clear(); hasAxis = false;
        return result;
    }

    private void restartRuns() {
        // Clearing previousHard lets the first 4 g sample after a gap count as single again.
        lowStart = lowPhase = pulseStart = -1; lowCount = pulseCount = 0; previousHard = false;
        if (current != null) { peaks.add(current); current = null; }
    }

    /** Forgets all motion; the gap count and the last decision stay for the status. */
    void reset() {
        restartRuns();
        // gaps, decisionSerial and lastDecision survive a reset. The baseline is learned again.
        last = rotationAt = hardAt = impactMs = -1;
        fall = strong = hasBaseline = hasAxis = false;
        bx = by = 0; bz = G;
        peaks.clear();
    }

    String progress() {
        // last − impactMs is the time elapsed since the impact.
        return (impactMs < 0 ? "Waiting for an impact" : String.format(Locale.US,
                "Reviewing impact · peak %.2f g · %d of 1000 ms", peakG, last - impactMs))
                + " · last decision: " + lastDecision;
    }
}
