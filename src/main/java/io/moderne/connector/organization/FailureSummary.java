package io.moderne.connector.organization;

import io.moderne.connector.organization.wire.RepoKey;

import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

/**
 * Counts enrichment failures and keeps a single representative message for the per-source WARN
 * summary. {@link #flush} is called once at the end so the operator sees one log line per
 * source rather than one per failed row.
 */
final class FailureSummary {

    private final AtomicLong count = new AtomicLong();
    private final AtomicReference<String> firstSample = new AtomicReference<>();

    /**
     * Record one row's failure. The first call captures {@code key + ": " + message} as the
     * sample; later calls only bump the count.
     */
    void record(RepoKey key, Throwable e) {
        count.incrementAndGet();
        // A message-less exception is reported by its class name, for example
        // "NullPointerException".
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        // compareAndSet keeps only the first sample even under concurrent calls. The count is
        // bumped before the sample is set, so they are updated separately.
        firstSample.compareAndSet(null, key + ": " + message);
    }

    /**
     * Emit a single WARN summarizing accumulated failures for this enrichment pass. Silent when
     * nothing failed.
     */
    void flush(Logger log, URI sourceUri, String mode) {
        long failures = count.get();
        // Zero failures log nothing at all.
        if (failures == 0) {
            return;
        }
        String sample = firstSample.get();
        // The logger's own name is printed so the operator knows which logger to switch to DEBUG.
        log.warn(
                "Enrichment ({}) for {}: {} row(s) failed; first failure was {}. "
                        + "Enable DEBUG on {} for per-row detail.",
                mode, sourceUri, failures, sample, log.getName());
    }
}
