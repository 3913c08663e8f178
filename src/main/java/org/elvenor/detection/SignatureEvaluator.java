/*
 * Classifies a buffered motion event around its trigger time as a possible fall, an impact, a
 * shake or nothing. A first pass over the samples takes magnitude statistics before and well after
 * the trigger, plus a resting gravity vector. A second pass follows low-g runs, high-g pulses,
 * jerk, rotation and peaks up to 250 ms before the trigger. It also resets these runs at any
 * sensor gap over 120 ms. The findings and a coverage check set the disposition, candidate
 * strength and a reason text that summarises the numbers.
 */
package org.elvenor.detection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SignatureEvaluator {
    private static final double G = 9.80665;

    public static final class Result {
        public int peaks, clippedSamples, gaps, baselineSamples, gyroSamples;
        public long longestLowMs, longestPulseMs, maxGapMs, preCoverageMs, postCoverageMs;
        public double peakG, maxDeliveryMs, maxJerkGPerS;
        public double preMeanG = Double.NaN, preStdG = Double.NaN;
        public double postMeanG = Double.NaN, postStdG = Double.NaN;
        public double minG = Double.POSITIVE_INFINITY;
        public double maxRotation = Double.NaN;
        public boolean lowThenImpact, sustainedImpact, regularShake, limited;
        public Detector.Candidate candidate = Detector.Candidate.NONE;
        public String disposition = "NO_SIGNATURE";
        public String reason = "No qualifying impact/fall signature";
    }

    static final class Peak {
        final long ns; final double g, projection;
        Peak(long ns, double g, double projection) {
            this.ns = ns; this.g = g; this.projection = projection;
        }
    }

    public static Result evaluate(MotionWindow.Event event, boolean motorcycle, double range) {
        Result result = new Result();
        List<MotionWindow.Sample> samples = event.samples;
        if (samples.isEmpty()) {
            result.reason = "No motion samples available";
            result.limited = true;
            return result;
        }
        // Coverage is measured in ms from the first and last samples to the trigger, and is
        // clamped to 0 when the window does not reach the trigger.
        result.preCoverageMs = Math.max(0, (event.triggerNs - samples.get(0).ns) / 1_000_000);
        result.postCoverageMs = Math.max(0, (samples.get(samples.size() - 1).ns - event.triggerNs) / 1_000_000);

        double baselineX = 0, baselineY = 0, baselineZ = 0, preSum = 0, preSquares = 0, postSum = 0, postSquares = 0;
        int preSamples = 0, postSamples = 0;
        for (MotionWindow.Sample sample : samples) {
            double magnitude = sample.magnitude();
            if (sample.ns < event.triggerNs) {
                preSamples++; preSum += magnitude; preSquares += magnitude * magnitude;
            }
            // The post-trigger statistics only use samples at least 2 s after the trigger, so the
            // impact itself is left out of the settled state.
            if (sample.ns >= event.triggerNs + 2_000_000_000L) {
                postSamples++; postSum += magnitude; postSquares += magnitude * magnitude;
            }
            // The resting baseline averages the raw components of calm samples (0.8–1.2 g) taken
            // more than 250 ms before the trigger. Without any, it falls back to gravity along +z.
            if (sample.ns < event.triggerNs - 250_000_000L &&
                    magnitude > .8 && magnitude < 1.2) {
                baselineX += sample.x; baselineY += sample.y; baselineZ += sample.z;
                result.baselineSamples++;
            }
        }
        if (preSamples > 0) {
            result.preMeanG = preSum / preSamples;
            // The standard deviation is computed as sqrt(E[m²] − mean²), clamped at 0 because
            // rounding can make the difference slightly negative.
            result.preStdG = Math.sqrt(Math.max(0, preSquares / preSamples -
                    result.preMeanG * result.preMeanG));
        }
        if (postSamples > 0) {
            result.postMeanG = postSum / postSamples;
            result.postStdG = Math.sqrt(Math.max(0, postSquares / postSamples -
                    result.postMeanG * result.postMeanG));
        }
        if (result.baselineSamples > 0) {
            baselineX /= result.baselineSamples; baselineY /= result.baselineSamples;
            baselineZ /= result.baselineSamples;
        } else baselineZ = G;

        MotionWindow.Sample previous = null;
        long lowStart = -1, pulseStart = -1, lastFreeFall = -1;
        int lowSamples = 0, pulseSamples = 0;
        double ax = 0, ay = 0, az = 1; boolean hasAxis = false, rotationAtImpact = false;
        ArrayList<Peak> peaks = new ArrayList<>(); Peak current = null;
        for (MotionWindow.Sample sample : samples) {
            double magnitude = sample.magnitude();
            long delta = previous == null ? 0 : (sample.ns - previous.ns) / 1_000_000;
            if (previous != null) {
                result.maxGapMs = Math.max(result.maxGapMs, delta);
                // A gap over 120 ms counts as a break and closes any open peak, so runs and peaks
                // never span the break.
                if (delta > 120) {
                    result.gaps++;
                    // A sensor gap makes continuity and duration unknowable; never bridge it.
                    lowStart = pulseStart = lastFreeFall = -1;
                    lowSamples = pulseSamples = 0;
                    if (current != null) { peaks.add(current); current = null; }
                }
            }
            // Delivery latency is the time between the sensor timestamp and when the sample was
            // received, in fractional ms.
            result.maxDeliveryMs = Math.max(result.maxDeliveryMs, (sample.receivedNs - sample.ns) / 1_000_000.0);

            // Samples more than 1 s before the trigger only set previous, so that the first
            // analysed sample still has a valid delta.
            if (sample.ns < event.triggerNs - 1_000_000_000L) { previous = sample; continue; }
            boolean impactWindow = sample.ns >= event.triggerNs - 250_000_000L;
            // Free fall needs at least three samples below 0.45 g spanning 80 ms. For example,
            // readings at 0, 40 and 90 ms qualify, but 0, 40 and 70 ms do not.
            if (magnitude < .45) {
                if (lowStart < 0) { lowStart = sample.ns; lowSamples = 0; }
                lowSamples++;
                long lowDurationMs = (sample.ns - lowStart) / 1_000_000;
                result.longestLowMs = Math.max(result.longestLowMs, lowDurationMs);
                if (lowSamples >= 3 && lowDurationMs >= 80) lastFreeFall = sample.ns;
            } else { lowStart = -1; lowSamples = 0; }
            // A free-fall mark expires 1 s later, so only an impact of at least 1.8 g within that
            // second, in the impact window, counts as low-then-impact.
            if (lastFreeFall >= 0 && sample.ns - lastFreeFall > 1_000_000_000L) lastFreeFall = -1;
            if (impactWindow && lastFreeFall >= 0 && magnitude >= 1.8) result.lowThenImpact = true;

            // For motorcycles, a fresh gyro reading of at least 3 lowers the pulse threshold from
            // 2.5 g to 1.8 g.
            double threshold = motorcycle && sample.gyroFresh() && sample.rotation() >= 3
                    ? 1.8 : 2.5;
            if (magnitude >= threshold) {
                if (pulseStart < 0) { pulseStart = sample.ns; pulseSamples = 0; }
                pulseSamples++;
                long pulseDuration = (sample.ns - pulseStart) / 1_000_000;
                result.longestPulseMs = Math.max(result.longestPulseMs, pulseDuration);
                // A sustained impact needs three or more consecutive samples above the threshold,
                // lasting at least 40 ms, inside the impact window.
                if (impactWindow && pulseSamples >= 3 && pulseDuration >= 40) result.sustainedImpact = true;
            } else { pulseStart = -1; pulseSamples = 0; }

            if (impactWindow) {
                result.peakG = Math.max(result.peakG, magnitude);
                result.minG = Math.min(result.minG, magnitude);
                // A sample counts as clipped when any raw component reaches 98% of the sensor
                // range. A range of 0 or less turns this check off.
                if (range > 0 && Math.max(Math.abs(sample.x),
                        Math.max(Math.abs(sample.y), Math.abs(sample.z))) >= 0.98 * range) {
                    result.clippedSamples++;
                }
                if (sample.gyroFresh()) {
                    result.gyroSamples++;
                    result.maxRotation = Double.isNaN(result.maxRotation) ? sample.rotation() :
                            Math.max(result.maxRotation, sample.rotation());
                    if (magnitude >= 4.0 && sample.rotation() >= 3.0)
                        rotationAtImpact = true;
                }
                if (previous != null) {
                    double gap = (sample.ns - previous.ns) / 1_000_000_000.0;
                    // Jerk is only computed for steps of 5–120 ms, so very close or very far
                    // timestamps cannot inflate it. The raw difference is divided by G to give g
                    // per second.
                    if (gap >= .005 && gap <= .12) {
                        double jerk = Math.hypot(Math.hypot(sample.x - previous.x,
                                sample.y - previous.y), sample.z - previous.z) / G / gap;
                        result.maxJerkGPerS = Math.max(result.maxJerkGPerS, jerk);
                    }
                }
                // The axis comes from the first sample of at least 1.8 g, taken relative to the
                // baseline. Every later peak is projected onto it, so regular() can tell which
                // direction each swing went.
                if (magnitude >= 1.8) {
                    if (!hasAxis) {
                        double dx = sample.x - baselineX, dy = sample.y - baselineY, dz = sample.z - baselineZ;
                        double length = Math.hypot(Math.hypot(dx, dy), dz);
                        if (length > .01) { ax = dx / length; ay = dy / length; az = dz / length; }
                        hasAxis = true;
                    }
                    double p = (sample.x - baselineX) * ax + (sample.y - baselineY) * ay +
                            (sample.z - baselineZ) * az;
                    // A peak keeps its strongest sample and only closes once magnitude drops below
                    // 1.6 g. This gap between 1.8 and 1.6 stops one noisy pulse from splitting
                    // into several peaks.
                    if (current == null || magnitude > current.g) current = new Peak(sample.ns, magnitude, p);
                } else if (magnitude < 1.6 && current != null) {
                    peaks.add(current); current = null;
                }
            }
            previous = sample;
        }
        if (current != null) peaks.add(current);
        result.peaks = peaks.size();
        // The result is limited when the buffer was full, samples were rejected, a gap occurred,
        // or coverage is under 4.5 s before or 2.5 s after the trigger.
        result.limited = event.capacityLimited || event.rejectedSamples > 0 || result.gaps > 0 ||
                result.preCoverageMs < 4500L ||
                result.postCoverageMs < 2500L;
        result.regularShake = result.baselineSamples >= 5 && result.preCoverageMs >= 1000 && !result.limited &&
                regular(peaks) && result.peakG < 6.0;
        // An interrupted event returns before the peak summary is added to its reason.
        if (event.interrupted) {
            result.disposition = "INTERRUPTED";
            result.reason = "Review interrupted; samples saved without a new warning";
            return result;
        }
        // The order of these checks decides the outcome: a low-then-impact fall wins over a
        // regular shake, which wins over a plain impact of at least 4 g or a sustained pulse.
        if (result.lowThenImpact) {
            result.disposition = "POSSIBLE_FALL";
            result.candidate = Detector.Candidate.AMBIGUOUS;
            result.reason = "Low-gravity phase followed by impact; possible phone fall";
        } else if (result.regularShake) {
            result.disposition = "SHAKE_LIKE";
            result.reason = "Regular alternating peaks resemble shaking; no accident prompt";
        } else if (result.peakG >= 4.0 || result.sustainedImpact) {
            result.disposition = "POSSIBLE_IMPACT";
            // STRONG needs a fresh gyro rotation of at least 3 at 4 g or more, and full coverage.
            result.candidate = rotationAtImpact && !result.limited
                    ? Detector.Candidate.STRONG : Detector.Candidate.AMBIGUOUS;
            result.reason = "Impact-like signature; confirmation needed";
        }
        result.reason += String.format(Locale.US, "; peak %.2f g, low-g span %d ms, %d peaks",
                result.peakG, result.longestLowMs, result.peaks);
        if (result.limited) result.reason += "; incomplete or interrupted sample coverage";
        if (result.clippedSamples > 0) result.reason += "; acceleration near sensor range limit";
        return result;
    }

    /**
     * A shake needs at least four peaks spanning 300 ms or more, whose projections alternate
     * beyond ±0.5 G. Spacing must be 60–300 ms, and both the longest spacing and the tallest peak
     * may be at most 1.8 times the smallest. For example, peaks 100 ms apart at 3, 3.5, 3.2 and 3
     * g pass, while spacings of 80 and 160 ms fail because 160 > 144.
     */
    static boolean regular(List<Peak> peaks) {
        if (peaks.size() < 4 || peaks.get(peaks.size() - 1).ns - peaks.get(0).ns < 300_000_000L)
            return false;
        long minimum = Long.MAX_VALUE, maximum = 0; double lowest = Double.MAX_VALUE, highest = 0;
        int previousSign = 0;
        for (int i = 0; i < peaks.size(); i++) {
            Peak peak = peaks.get(i);
            int sign = peak.projection > .5 * G ? 1 : peak.projection < -.5 * G ? -1 : 0;
            if (sign == 0 || (i > 0 && sign == previousSign)) return false; previousSign = sign;
            lowest = Math.min(lowest, peak.g); highest = Math.max(highest, peak.g);
            if (i > 0) {
                long interval = peak.ns - peaks.get(i - 1).ns;
                minimum = Math.min(minimum, interval); maximum = Math.max(maximum, interval);
            }
        }
        return minimum >= 60_000_000L && maximum <= 300_000_000L && maximum <= minimum * 1.8 &&
                highest <= lowest * 1.8;
    }
}
