package com.tallatra.onlinecollege;

import android.content.Context;

/**
 * Player settings shared by the audio screens.
 */
public class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
