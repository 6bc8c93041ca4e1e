package com.zenvetec.musicedcosta;

import android.content.Context;

/** The user's player settings. */
public class PodcastPreferences {

    /** STREAM is the only player type. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
