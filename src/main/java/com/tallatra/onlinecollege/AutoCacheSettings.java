/*
 * Fixed switches for the audio cache with no stored setting behind them: isEnabled always returns
 * true and isAutoDownloadEnabled always returns false.
 */
package com.tallatra.onlinecollege;

/**
 * Switches of the audio cache: downloads on request are on, automatic downloads are off.
 */
public final class AutoCacheSettings {

    private AutoCacheSettings() {
    }

    static boolean isEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
