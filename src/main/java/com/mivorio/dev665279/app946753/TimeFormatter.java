/*
 * Turns a playback position into a clock-style string.
 */
package com.mivorio.dev665279.app946753;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Formats a player position in milliseconds as m:ss, or h:mm:ss from one hour on: 0 gives
     * "0:00", 65,000 gives "1:05" and 3,725,000 gives "1:02:05".
     */
    public static String format(int millis) {
        // Integer division drops the milliseconds, so 1,999 gives "0:01".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // The remainder by 60 matters only once hours are shown: 3,725 s gives 62 minutes, printed
        // as 02.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
