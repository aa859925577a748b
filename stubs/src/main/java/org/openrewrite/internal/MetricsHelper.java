// Small stand-in for the maker's org.openrewrite library (MetricsHelper), written from the
// connector's calls. It is not the real thing.
package org.openrewrite.internal;

import io.micrometer.core.instrument.Timer;

/**
 * Common outcome tags for timers. A tag set on a {@link Timer.Builder} replaces an earlier tag
 * with the same key.
 */
public final class MetricsHelper {
    private MetricsHelper() {
    }

    /**
     * Adds {@code exception=none}. The {@code outcome} tag is left to the caller, which may have
     * set its own.
     */
    public static Timer.Builder successTags(Timer.Builder timer) {
        return timer.tag("exception", "none");
    }

    /**
     * Adds {@code outcome=error} and {@code exception=<simple class name of t>}.
     */
    public static Timer.Builder errorTags(Timer.Builder timer, Throwable t) {
        String name = t.getClass().getSimpleName();
        return timer
                .tag("outcome", "error")
                .tag("exception", name.isEmpty() ? t.getClass().getName() : name);
    }
}
