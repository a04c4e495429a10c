/*
 * Player kinds, with STREAM as the sole constant.
 */
package com.tallatra.onlinecollege;

/**
 * The kind of player the audio screens use.
 */
public enum PlayerType {
    STREAM
}
