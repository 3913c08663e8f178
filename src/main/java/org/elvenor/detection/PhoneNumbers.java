/*
 * Strips spaces, parentheses and hyphens, prefixes +91 to bare ten-digit numbers starting 6 to 9,
 * and rejects anything else that is not E.164.
 */
package org.elvenor.detection;

/** Strict E.164 validation. */
public final class PhoneNumbers {
    public static String normalize(String raw) {
        String p = raw.replaceAll("[\\s()-]", "");
        if (p.matches("[6-9][0-9]{9}")) p = "+91" + p;
        if (!p.matches("\\+[1-9][0-9]{7,14}"))
            throw new IllegalArgumentException("Use a valid international phone number (+91…)");
        return p;
    }
}
