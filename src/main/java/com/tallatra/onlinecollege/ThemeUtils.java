/*
 * Static helpers that each look up one theme attribute through obtainStyledAttributes and recycle
 * the TypedArray in a finally block, so it is released even if a getter throws, plus a wrapper
 * that applies a theme to a context.
 */
package com.tallatra.onlinecollege;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a context's theme.
 */
public class ThemeUtils {

    /**
     * Returns 0, which is fully transparent black, when the theme does not set the attribute.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Returns 0 when the theme does not set the attribute. */
    static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The active colour faded by the theme's disabled alpha. */
    static int getInactiveColor(Context context, int activeColor) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // Falls back to 0.5 when the theme has no disabledAlpha.
            float alpha = a.getFloat(0, 0.5f);
            // Keeps the RGB bits and replaces only the alpha byte: 0xFF336699 with alpha 0.5 gives
            // 255 * 0.5 = 127.5, which rounds to 128, so the result is 0x80336699.
            return (activeColor & 0x00ffffff) | (Math.round(Color.alpha(activeColor) * alpha) << 24);
        } finally {
            a.recycle();
        }
    }
}
