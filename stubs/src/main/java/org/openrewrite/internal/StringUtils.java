// Small stand-in for the maker's org.openrewrite library (StringUtils), written from the
// connector's calls. It is not the real thing.
package org.openrewrite.internal;

import org.jspecify.annotations.Nullable;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True for null, empty and whitespace-only strings.
     */
    public static boolean isBlank(@Nullable String s) {
        return s == null || s.isBlank();
    }

    /**
     * True for null and empty strings; whitespace-only strings are not empty.
     */
    public static boolean isNullOrEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }
}
