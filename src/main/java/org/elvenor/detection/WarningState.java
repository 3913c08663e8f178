/*
 * Keeps a three-phase state machine. `begin` starts a 60 s warning, `tick` escalates to INCIDENT
 * at the deadline, `help` escalates at once, `cancel` returns to monitoring, and `resolve` resets
 * from any phase.
 */
package org.elvenor.detection;

public final class WarningState {
    public enum Phase { MONITORING, WARNING, INCIDENT }
    public Phase phase = Phase.MONITORING;
    public long deadline;
    public String origin = "", reason = "";

    /** A signal during an active warning can only bring its deadline forward. */
    public void begin(long now, boolean strong, String triggerOrigin, String triggerReason) {
        // For example, a second signal 20 s into a warning yields a later candidate, so the
        // deadline and the first origin and reason stay as they were.
        long candidate = now + 60_000L;
        // During an incident new signals are ignored until `resolve`.
        if (phase == Phase.INCIDENT) return;
        if (phase == Phase.WARNING) {
            deadline = Math.min(deadline, candidate);
            return;
        }
        origin = triggerOrigin;
        reason = triggerReason;
        deadline = candidate;
        phase = Phase.WARNING;
    }
    public boolean tick(long now) {
        // Returns true only on the transition itself, so a caller reacts once.
        if (phase == Phase.WARNING && now >= deadline) { phase = Phase.INCIDENT; return true; }
        return false;
    }
    public boolean help() {
        if (phase != Phase.WARNING) return false;
        phase = Phase.INCIDENT;
        return true;
    }
    public boolean cancel() {
        if (phase != Phase.WARNING) return false;
        phase = Phase.MONITORING;
        return true;
    }
    public void resolve() { phase = Phase.MONITORING; }
}
