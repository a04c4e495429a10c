/*
 * Null-safe equality test.
 */
package com.tallatra.onlinecollege;

/**
 * Null-safe object helpers.
 */
public class ObjectUtils {

    static boolean areEqual(Object a, Object b) {
        // Two nulls are equal, and null never equals a non-null; otherwise a.equals(b) decides.
        return (a == null) ? (b == null) : a.equals(b);
    }
}
