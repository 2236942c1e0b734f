/*
 * Reads the player type the user chose from the app's default shared preferences, with streaming
 * as the default.
 */
package com.mivorio.dev665279.app946753;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored under "player_type" in the default preferences, STREAM when none is.
     */
    public static PlayerType getPlayerType(Context context) {
        // Enum.valueOf throws IllegalArgumentException if the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
