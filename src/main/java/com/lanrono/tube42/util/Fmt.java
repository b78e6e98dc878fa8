package com.lanrono.tube42.util;

import java.util.Locale;

public final class Fmt {
    private Fmt() {}

    /** "m:ss", or "h:mm:ss" from an hour on. For example 3723000 ms gives "1:02:03". */
    public static String position(long ms) {
        // Negative input reads as 0 and gives "0:00"; 65000 ms gives "1:05". Locale.US keeps ASCII
        // digits.
        long seconds = Math.max(0L, ms) / 1000L;
        long hours = seconds / 3600L;
        long minutes = seconds % 3600L / 60L;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60L);
    }
}
