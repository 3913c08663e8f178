/*
 * Turns one activity-recognition reading, given as per-activity confidences, into a debounced text
 * label. `update` first drops readings that are stale, out of order or from the future. It then
 * picks the top-scoring candidate and promotes it only after two confident readings at least 2 s
 * apart; until then the label reads "Uncertain — checking …". `display` formats the label with the
 * reading's age and switches to a stale message after `STALE_MS`.
 */
package org.elvenor.detection;

public final class TravelClassifier {
    public static final long STALE_MS = 30_000;
    private long last = -1;
    private long pendingSince = -1;
    private String pending = "";
    private int count, score;
    private String label = "Uncertain";

    public boolean update(long observed, long now, int walking, int running,
                          int vehicle, int cycling, int still, int foot, int tilting, int unknown) {
        // A reading is dropped if it is negative, more than 1 s ahead of now, older than 30 s, or
        // not strictly newer than the last accepted one. For example, repeating observed=10000
        // after last=10000 returns false.
        if (observed < 0 || observed > now + 1_000 ||
                now - observed > STALE_MS || observed <= last) return false;
        // A gap of more than 30 s between accepted readings clears the streak, so a confirmation
        // never spans the gap.
        if (last >= 0 && observed - last > STALE_MS) {
            pending = "";
            count = 0;
        }
        last = observed;
        // Walking wins a tie with running. For example, walking 50 and running 65 gives Running,
        // while both below 60 falls back to the generic on-foot score.
        String footLabel = walking >= 60 && walking >= running ? "Walking"
                : running >= 60 ? "Running" : "On foot (uncertain gait)";
        int footScore = footLabel.equals("Walking") ? walking : footLabel.equals("Running") ? running : foot;
        String[] names = {footLabel, "Driving (in vehicle)", "Cycling", "Still",
                "Handling phone", "Uncertain"};
        int[] scores = {footScore, vehicle, cycling, still, tilting, unknown};
        int best = 0, second = 0;
        // Only a strictly higher score replaces the current best, so ties keep the earlier entry
        // and the foot label wins them.
        for (int i = 1; i < scores.length; i++) if (scores[i] > scores[best]) best = i;
        for (int i = 0; i < scores.length; i++) if (i != best)
            second = Math.max(second, scores[i]);
        score = Math.max(0, Math.min(100, scores[best]));
        // The winner needs at least 60 and a 15-point lead. For example, vehicle 75 against still
        // 62 leads by only 13, so the label becomes Uncertain and the streak resets.
        if (score >= 60 && score - second >= 15 && !names[best].equals("Uncertain")) {
            if (!pending.equals(names[best])) {
                pending = names[best];
                pendingSince = observed;
                count = 1;
            } else {
                count++;
            }
            label = count >= 2 && observed - pendingSince >= 2_000 ? pending
                    : "Uncertain — checking " + pending;
        } else {
            label = "Uncertain";
            pending = "";
            count = 0;
        }
        return true;
    }

    public String display(long now) {
        if (last < 0) return "Uncertain — waiting for activity recognition";
        if (now - last > STALE_MS) {
            return "Uncertain — activity update is stale (" + ((now - last) / 1000) + "s)";
        }
        return label + "\nProvider confidence: " + score + "/100 · updated "
                + Math.max(0, (now - last) / 1000) + "s ago";
    }

    public String label() { return label; }
    public long lastUpdate() { return last; }
}
