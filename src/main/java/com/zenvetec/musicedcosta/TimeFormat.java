package com.zenvetec.musicedcosta;

import java.util.Locale;

/** Track times for the player's labels. */
public class TimeFormat {

    /** ms as "m:ss", or "h:mm:ss" from an hour on; negative times show as "0:00". */
    public static String format(int ms) {
        int s = Math.max(ms, 0) / 1000;
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }
}
