package org.elvenor.detection;

/**
 * Driving protection state: activity recognition's confirmed Driving turns it on, a confirmed walk
 * or run turns it off. reason is user-facing text.
 */
final class DrivingProtection {
    static final String DRIVING = "Driving (in vehicle)";
    boolean active, paused;
    String reason = "Waiting for a confirmed Driving reading";
    private String cause = "";
    private long lastDriving = -1;

    /** Returns true when active or paused changed. */
    boolean observe(String label, long lastUpdate, long now, boolean busy) {
        // Missing or stale readings change nothing.
        if (lastUpdate < 0 || now - lastUpdate > TravelClassifier.STALE_MS) return false;
        if (label.equals(DRIVING)) {
            // Records the reading's own time, not now, for checkFreshness.
            lastDriving = lastUpdate;
            // Driving never ends a manual pause. Only a confirmed walk, a run or manualStart does.
            if (active || paused) return false;
            active = true;
            cause = reason = "Driving confirmed by activity recognition";
            return true;
        }
        if (!label.equals("Walking") && !label.equals("Running")) return false;
        if (paused) {
            // A confirmed walk ends a manual pause, so the next trip starts again by itself.
            paused = false;
            reason = label + " confirmed; pause ended, the next Driving reading starts protection";
            return true;
        }
        // A review, warning, capture or replay keeps driving on until it ends.
        if (!active || busy) return false;
        active = false;
        reason = label + " confirmed; driving protection ended";
        return true;
    }

    void restore(boolean active, boolean paused) {
        this.active = active;
        this.paused = paused;
        // Cleared so checkFreshness calls it stale until a fresh Driving reading arrives.
        lastDriving = -1;
        cause = reason = active ? "Driving protection restored after restart"
                : paused ? "Driving protection paused before restart"
                : "Waiting for a confirmed Driving reading";
    }

    void manualStart() {
        active = true;
        paused = false;
        lastDriving = -1;
        cause = reason = "Driving protection started manually";
    }

    void pause() {
        active = false;
        paused = true;
        reason = "Paused manually; a confirmed walk or a manual start ends the pause";
    }

    /** Keeps driving on, saying so when no Driving reading came for STALE_MS. */
    void checkFreshness(long now) {
        // Only reason changes. Building it from cause keeps repeated calls from stacking the
        // suffix.
        if (active && (lastDriving < 0 || now - lastDriving > TravelClassifier.STALE_MS))
            reason = cause + " · no Driving reading for "
                    + TravelClassifier.STALE_MS / 1000 + " s; stays on until a walk or pause";
    }
}
