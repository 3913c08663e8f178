/*
 * Plain JUnit tests, with no Android runtime, of the rule classes: Detector for impact candidates,
 * DrivingProtection for the driving on/off state and AudioImpactDetector for microphone
 * transients. Time is passed as plain millisecond values. feed builds 100 Hz accelerometer input
 * at a constant multiple of gravity, so each test spells out a timeline of samples and checks the
 * decision it leads to.
 */
package org.elvenor.detection;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the jobs rest on: lab detection, driving state and audio evidence. */
public class RulesTest {
    /**
     * Standard gravity in m/s², used to turn multiples of g into sample values.
     */
    static final double G = 9.80665;

    /** Feeds g along z every 10 ms from start for ms; returns the last candidate. */
    static Detector.Candidate feed(Detector detector, long start, long ms, double g) {
        // Returns NONE if no sample in the window produced a candidate; a later non-NONE result
        // replaces an earlier one.
        Detector.Candidate last = Detector.Candidate.NONE;
        // For ms 500 this gives 50 samples: start, start+10, … start+490.
        for (long t = start; t < start + ms; t += 10) {
            Detector.Candidate result = detector.sample(t, 0, 0, g * G);
            if (result != Detector.Candidate.NONE) last = result;
        }
        return last;
    }

    @Test public void motorcyclePulseThresholdDropsOnlyWithRotation() {
        for (boolean motorcycle : new boolean[]{false, true}) {
            Detector detector = new Detector();
            detector.motorcycle = motorcycle;
            // Half a second at 1 g, then 60 ms at 2 g with rotation 3.5 at each sample. Only
            // motorcycle mode turns this into an AMBIGUOUS candidate and a counted decision.
            feed(detector, 0, 500, 1);
            for (long t = 500; t < 560; t += 10) { detector.rotation(t, 3.5); detector.sample(t, 0, 0, 2 * G); }
            assertEquals(motorcycle ? Detector.Candidate.AMBIGUOUS : Detector.Candidate.NONE, feed(detector, 560, 1_200, 1));
            assertEquals(motorcycle ? 1 : 0, detector.decisionSerial);
        }
    }

    @Test public void hardImpactIsStrongOnlyWithRotationWithin100Ms() {
        for (long rotationAt : new long[]{500, 700}) {
            Detector detector = new Detector();
            feed(detector, 0, 500, 1);
            // A 5 g impact at 500 ms is STRONG when rotation 4 arrives at the same time, and only
            // AMBIGUOUS when it arrives 200 ms later. The impact time stays 500 either way.
            detector.sample(500, 0, 0, 5 * G);
            detector.rotation(rotationAt, 4);
            assertEquals(rotationAt == 500 ? Detector.Candidate.STRONG : Detector.Candidate.AMBIGUOUS, feed(detector, 510, 1_100, 1));
            assertEquals(500, detector.candidateImpactMs);
            assertTrue(detector.progress().startsWith("Waiting for an impact · last decision: "));
        }
    }

    @Test public void sensorGapBreaksALowGravityRun() {
        Detector detector = new Detector();
        feed(detector, 0, 500, 1);
        // Low gravity runs from 500 to 540, then samples jump to 700. The 160 ms jump counts as
        // one gap and breaks the run, so the 2.2 g spike at 750 yields NONE.
        feed(detector, 500, 50, 0.1);
        feed(detector, 700, 50, 0.1);
        assertEquals(1, detector.gaps);
        detector.sample(750, 0, 0, 2.2 * G);
        assertEquals(Detector.Candidate.NONE, feed(detector, 760, 1_300, 1));
        // An unbroken 100 ms at 0.1 g (2050 to 2140) before the spike at 2150 gives an AMBIGUOUS
        // possible fall.
        feed(detector, 2_050, 100, 0.1);
        detector.sample(2_150, 0, 0, 2.2 * G);
        assertEquals(Detector.Candidate.AMBIGUOUS, feed(detector, 2_160, 1_100, 1));
        assertTrue(detector.lastDecision.contains("possible fall"));
    }

    @Test public void drivingStartsOnFreshDrivingAndEndsOnAWalkOnlyWhenIdle() {
        DrivingProtection driving = new DrivingProtection();
        // A Driving reading whose two times are 31 s apart is not taken, while one with matching
        // times starts protection.
        assertFalse(driving.observe(DrivingProtection.DRIVING, 0, 31_000, false));
        assertTrue(driving.observe(DrivingProtection.DRIVING, 40_000, 40_000, false));
        assertFalse(driving.observe("Still", 45_000, 45_000, false));
        // Still, and Walking with the last flag true, both leave protection on.
        assertFalse(driving.observe("Walking", 50_000, 50_000, true));
        // 25 s after the last Driving reading the reason is unchanged. At 31 s it notes the stale
        // reading, but protection stays active.
        driving.checkFreshness(65_000);
        assertEquals("Driving confirmed by activity recognition", driving.reason);
        driving.checkFreshness(71_000);
        assertTrue(driving.reason.endsWith("no Driving reading for 30 s; stays on until a walk or pause"));
        assertTrue(driving.active);
        // Running with the flag false ends protection.
        assertTrue(driving.observe("Running", 72_000, 72_000, false));
        assertFalse(driving.active);
    }

    @Test public void aWalkEndsAManualPauseSoTheNextTripStartsItself() {
        DrivingProtection driving = new DrivingProtection();
        driving.manualStart();
        // While paused, Driving does not start protection. Walking clears the pause, so the next
        // Driving starts it.
        driving.pause();
        assertFalse(driving.observe(DrivingProtection.DRIVING, 1_000, 1_000, false));
        assertTrue(driving.observe("Walking", 2_000, 2_000, false));
        assertFalse(driving.paused);
        assertTrue(driving.observe(DrivingProtection.DRIVING, 3_000, 3_000, false));
        assertTrue(driving.active);
    }

    @Test public void audioMarksImpactsOnlyAfterLearningAndNearTheMotion() {
        AudioImpactDetector detector = new AudioImpactDetector();
        short[] quiet = new short[800], click = new short[800];
        // quiet alternates ±60; click is the same frame with one full-scale sample at 400.
        for (int i = 0; i < 800; i++) quiet[i] = click[i] = (short) (i % 2 == 0 ? 60 : -60);
        click[400] = 32_767;
        // Before learning, even a click is not an impact. This frame plus LEARN_FRAMES − 1 quiet
        // frames complete learning, so the next click is ready, an impact and clipped.
        assertFalse(detector.analyse(click, 800).impact);
        for (int i = 1; i < AudioImpactDetector.LEARN_FRAMES; i++) assertFalse(detector.analyse(quiet, 800).ready);
        AudioImpactDetector.Frame frame = detector.analyse(click, 800);
        assertTrue(frame.ready && frame.impact && frame.clipped);
        assertFalse(detector.analyse(quiet, 800).impact);
        // relearn resets readiness, so a click right after it is not ready.
        detector.relearn();
        assertFalse(detector.analyse(click, 800).ready);
        // coincides rejects -1 and accepts an audio time 400 ms after the motion, but not one 600
        // ms after.
        assertFalse(AudioImpactDetector.coincides(-1, 0));
        assertTrue(AudioImpactDetector.coincides(10_400, 10_000));
        assertFalse(AudioImpactDetector.coincides(10_600, 10_000));
    }
}
