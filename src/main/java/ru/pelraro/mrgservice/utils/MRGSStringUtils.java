/*
 * Provides string emptiness checks that accept null.
 */
package ru.pelraro.mrgservice.utils;

import androidx.annotation.Nullable;

public final class MRGSStringUtils {
    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(@Nullable String value) {
        // A string of spaces has a length above zero, so it is not empty.
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable String value) {
        return !isEmpty(value);
    }
}
