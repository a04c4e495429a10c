/*
 * Maps a list index to the string resource of a listed activity's title, and falls back to the
 * app's label when the index has no entry.
 */
package com.tallatra.onlinecollege;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes, by index.
 */
public class ActivityTitles {

    /**
     * Holds a single entry, so only index 0 resolves to a title resource.
     */
    private static final int[] TITLES = {R.string.Audio535506_activity_title};

    static String getTitle(Context context, int index) {
        // An index outside the list, such as -1 for an unlisted class, gives the app's name.
        if (index < 0 || index >= TITLES.length) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(TITLES[index]);
    }
}
