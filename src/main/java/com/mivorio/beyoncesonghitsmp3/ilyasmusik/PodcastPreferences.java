/*
 * Reads the stored player type from a private preference file.
 */
package com.mivorio.beyoncesonghitsmp3.ilyasmusik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The listening settings the screens read when they start. They are kept in one shared
 * preference file of the app.
 */
public final class PodcastPreferences
{
    private static final String PREFS = "com.mivorio.beyoncesonghitsmp3.ilyasmusik.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences()
    {
    }

    /**
     * The stored player type, STREAM when none is stored. The stored text is a PlayerType name.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant, so whatever writes PLAYER_TYPE must store an exact constant name.
        return PlayerType.valueOf(sp.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
