/*
 * Confirms a deliberate shake from accelerometer readings in m/s² after begin(), which arms
 * detection but ignores samples for the first 2000 ms. It then needs the phone to stay within
 * 0.8–1.2 g with little jerk for 400 ms, and records that reading as gravity. Next it counts
 * swings of at least 1 g about gravity that alternate along the first swing's direction. Five such
 * peaks spanning 600 ms or more return true once and disarm it. Gaps over 150 ms, non-finite
 * values or a backwards timestamp throw away progress.
 */
package org.elvenor.detection;

public final class ShakeConfirmation {
    private boolean active, ready;
    private long eligible, settled = -1, first, peakAt, last = -1;
    private int sign, count;
    private double gx, gy, gz, px, py, pz, dx, dy, dz;

    public void begin(long now) { stop(); active = true; eligible = now + 2000; }
    public void stop() { active = false; reset(); last = -1; }
    private void reset() { ready = false; settled = -1; count = 0; }

    public void suppressUntil(long until) {
        eligible = Math.max(eligible, until);
        reset();
    }

    public String diagnostic() {
        return "active=" + active + ";ready=" + ready + ";peaks=" + count +
                ";eligible=" + eligible + ";last=" + last + ";settled=" + settled;
    }

    public boolean sample(long ms, double rawX, double rawY, double rawZ) {
        if (!active) return false;
        // A repeated timestamp is dropped without losing progress, unlike a backwards one.
        if (ms == last) return false;
        if (!Double.isFinite(rawX) || !Double.isFinite(rawY) || !Double.isFinite(rawZ) || ms <= last) {
            reset();
            return false;
        }
        if (last >= 0 && ms - last > 150) reset();
        last = ms;
        double x = rawX / 9.80665;
        double y = rawY / 9.80665;
        double z = rawZ / 9.80665;
        double jerk = Math.sqrt((x - px) * (x - px) + (y - py) * (y - py) + (z - pz) * (z - pz));
        px = x; py = y; pz = z;
        // The previous reading is saved before this check, so jerk is still correct for the first
        // sample after the wait ends.
        if (ms < eligible) { reset(); return false; }
        if (!ready) {
            double magnitude = Math.sqrt(x * x + y * y + z * z);
            if (magnitude < .8 || magnitude > 1.2 || jerk > .2) { settled = -1; return false; }
            if (settled < 0) settled = ms;
            if (ms - settled >= 400) { gx = x; gy = y; gz = z; ready = true; }
            return false;
        }
        // The shake fails if more than 500 ms pass since the last peak or 2200 ms since the first.
        if (count > 0 && (ms - peakAt > 500 || ms - first > 2200)) { reset(); return false; }
        double rx = x - gx, ry = y - gy, rz = z - gz;
        double magnitude = Math.sqrt(rx * rx + ry * ry + rz * rz);
        if (count == 0) {
            if (magnitude < 1) return false;
            dx = rx / magnitude; dy = ry / magnitude; dz = rz / magnitude;
            count = 1; sign = 1; peakAt = first = ms; return false;
        }
        double projection = dx * rx + dy * ry + dz * rz;
        // A new peak needs a swing of at least 1 g opposite to the last one, at least 100 ms
        // later.
        if (sign * projection <= -1 && ms - peakAt >= 100) {
            sign = -sign; peakAt = ms; count++;
            if (count >= 5 && ms - first >= 600) { stop(); return true; }
        }
        return false;
    }
}
