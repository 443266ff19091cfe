/*
 * Turns a millisecond count into clock text in whole seconds.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from one hour on: 0 gives "0:00", 65000 gives "1:05".
     */
    static String format(long millis)
    {
        // Truncates rather than rounds, so 999 gives "0:00". Example: 3725000 is 3725 seconds,
        // which is 1 hour, 2 minutes and 5 seconds, giving "1:02:05".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0)
        {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
