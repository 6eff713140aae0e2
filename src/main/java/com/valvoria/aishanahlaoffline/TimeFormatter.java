/*
 * Formats a duration in milliseconds as clock text; integer division drops any partial second.
 */
package com.valvoria.aishanahlaoffline;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. For example 65000 gives "1:05" and 3725000
     * gives "1:02:05".
     */
    static String format(long millisecs) {
        long seconds = millisecs / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        // Hours are not wrapped at a day, so 90000000 gives "25:00:00"; Locale.US keeps the digits
        // ASCII.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
