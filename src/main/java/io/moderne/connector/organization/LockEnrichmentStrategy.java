package io.moderne.connector.organization;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.moderne.connector.lst.ArtifactSource;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.organization.wire.EnrichRow;
import io.moderne.connector.organization.wire.RepoKey;
import io.moderne.connector.organization.wire.ReposCsvRoutes;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Enrichment strategy for lock-mode organization configurations. Reads the upstream
 * LST source at enrich-time, encrypts and uploads it, and re-publishes each row with
 * the resulting encrypted URI.
 */
@Slf4j
class LockEnrichmentStrategy implements EnrichmentStrategy {

    private final URI sourceUri;
    private final boolean encrypt;
    private final Function<URI, Mono<InputStream>> sourceFetcher;
    private final EncryptedLstUploader uploader;
    private final Scheduler lstOperationScheduler;
    /**
     * Passed to flatMapSequential as max concurrency, which Reactor requires to be positive.
     */
    private final int downloadParallelism;
    /**
     * Held as a field so the counter stays reachable; Micrometer gauges reference their state
     * object weakly.
     */
    private final AtomicLong queueDepth;

    LockEnrichmentStrategy(URI sourceUri, boolean encrypt,
                                  Function<URI, Mono<InputStream>> sourceFetcher,
                                  EncryptedLstUploader uploader,
                                  Scheduler lstOperationScheduler,
                                  int downloadParallelism) {
        this.sourceUri = sourceUri;
        this.encrypt = encrypt;
        this.sourceFetcher = sourceFetcher;
        this.uploader = uploader;
        this.lstOperationScheduler = lstOperationScheduler;
        this.downloadParallelism = downloadParallelism;
        this.queueDepth = registerQueueDepth(sourceUri.toString());
    }

    private static AtomicLong registerQueueDepth(String sourceUri) {
        AtomicLong counter = new AtomicLong();
        Gauge.builder("moderne.connector.organization.enrichment.queue.depth", counter, AtomicLong::get)
                .description("Rows remaining to fetch/encrypt/publish in the current lock-mode cycle")
                .tag("source", ReposCsvRoutes.sourceTag(sourceUri))
                .register(Metrics.globalRegistry);
        return counter;
    }

    @Override
    public byte[] enrich(byte[] rawCsv, byte @Nullable [] previousEnrichedCsv, int incrementalBatchSize, Consumer<List<EnrichRow>> incrementalFlush) {
        // Empty or blank input comes back unchanged, with no gauge reset, no flush and no failure
        // report.
        if (rawCsv.length == 0) {
            return rawCsv;
        }
        String csv = new String(rawCsv, StandardCharsets.UTF_8);
        if (csv.isBlank()) {
            return rawCsv;
        }

        EnrichmentCsv.ParsedCsv source = EnrichmentCsv.parse(csv);
        // Prev is only used to short-circuit no-change repos.
        Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> previousByKey = previousEnrichedCsv == null
                ? Map.of()
                : EnrichmentCsv.indexByKey(EnrichmentCsv.parse(previousEnrichedCsv).tree());

        // Reset the queue-depth gauge at the start of the cycle so it reflects this batch's
        // backlog (rows still waiting to be processed). Decremented per-row as each row finishes.
        List<EnrichmentCsv.OrgRepo> all = EnrichmentCsv.collectRepos(source.tree());
        // Each processRepo call decrements this in its finally block, including skipped and failed
        // rows. With 10 rows and 4 finished, the gauge reads 6.
        queueDepth.set(all.size());

        // Per-cycle failure summary: row-level failures are folded together and reported
        // once at the end of the cycle.
        FailureSummary failures = new FailureSummary();

        List<EnrichmentCsv.Update> updates = new java.util.ArrayList<>();
        // Per-row outbox: enriched rows accumulate in `pending`; once the buffer hits
        // `incrementalBatchSize` the batch is handed to `incrementalFlush`. The residual
        // flush after the parallel walk emits any rows accumulated since the last
        // threshold-cross.
        List<EnrichRow> pending = new java.util.ArrayList<>();
        // flatMapSequential keeps at most `downloadParallelism` rows in flight and preserves
        // input order. `lstOperationScheduler` runs the blocking fetch+encrypt+upload off the
        // caller's thread.
        java.util.List<EnrichmentCsv.Update> updatesAll = Flux.fromIterable(all)
                .flatMapSequential(or -> Mono.fromCallable(() -> processRepo(or, previousByKey, failures))
                                .subscribeOn(lstOperationScheduler),
                        downloadParallelism)
                .doOnNext(update -> {
                    // Reactor completes fromCallable empty when processRepo returns null, so
                    // skipped rows never reach this step. flatMapSequential signals onNext
                    // serially, so `pending` is touched by one thread at a time.
                    EnrichRow row = ReposCsvPublisher.toEnrichRow(update.newSpec());
                    // A spec with no row is only left out of the flush; its Update is still
                    // collected and applied below.
                    if (row == null) return;
                    pending.add(row);
                    // With batch size 3 and 7 rows, the flushes are 3 and 3, then the residual 1
                    // after the walk. A size of 0 or 1 flushes every row.
                    if (pending.size() >= incrementalBatchSize) {
                        // Copy before clearing, because the consumer receives this list and
                        // clearing `pending` would empty it.
                        List<EnrichRow> batch = new java.util.ArrayList<>(pending);
                        pending.clear();
                        incrementalFlush.accept(batch);
                    }
                })
                .collectList()
                .block();
        // The residual flush runs on the caller's thread after block() returns, so every row has
        // been processed by then.
        if (!pending.isEmpty()) {
            incrementalFlush.accept(new java.util.ArrayList<>(pending));
        }
        if (updatesAll != null) {
            updates.addAll(updatesAll);
        }
        // Runs before serialize, which writes out source.tree().
        EnrichmentCsv.applyUpdates(updates);
        // Drain the queue-depth gauge to zero at the end of the cycle.
        queueDepth.set(0L);

        // Reported once per cycle, after every row has finished.
        failures.flush(log, sourceUri, "lock");

        return EnrichmentCsv.serialize(source.tree(), source.metadata());
    }

    /**
     * Returns null, leaving the row untouched, when there is no publication, no or empty remote
     * URI, an already encrypted URI, or encryption is off.
     */
    private EnrichmentCsv.@Nullable Update processRepo(EnrichmentCsv.OrgRepo or,
                                                             Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> previousByKey,
                                                             FailureSummary failures) {
        try {
            RepositorySpec<EnrichmentMaterialization> spec = or.spec();
            Publication pub = spec.getPublication();
            if (pub == null) {
                return null;
            }
            URI remoteUri = pub.getRemoteUri();
            if (remoteUri == null) {
                return null;
            }
            String publishUri = remoteUri.toString();
            if (publishUri.isEmpty()) {
                return null;
            }
            // Already a prior surrogate; re-enriching its own encrypted blob would be a bug.
            if (publishUri.startsWith("encrypted://")) {
                return null;
            }
            // Checked after the URI checks; with encryption off nothing is fetched.
            if (!encrypt) {
                return null;
            }
            RepoKey key = EnrichmentCsv.keyOf(spec);
            // Null when the publication has no timestamp.
            Long ts = pub.getPublished() == null ? null : pub.getPublished().toEpochMilli();
            LstArtifact artifact = new LstArtifact(URI.create(publishUri), publishUri, ts);
            try {
                RepositorySpec<EnrichmentMaterialization> prev = previousByKey.get(key);
                Publication prevPub = prev == null ? null : prev.getPublication();
                // Shortcut: if the previous cycle's publication for this key points at the
                // same upstream URI and timestamp and itself resolves to an encrypted URI,
                // carry forward the prior outcome without re-fetching the upstream blob.
                if (prevPub != null && samePublication(pub, prevPub)) {
                    URI prevAlt = EnrichmentCsv.firstAlternate(prevPub);
                    if (prevAlt != null && prevAlt.toString().startsWith("encrypted://")) {
                        return new EnrichmentCsv.Update(or.org(), spec, EnrichmentCsv.applyOutcomeFromPrev(spec, prev));
                    }
                }
                // Fetch + encrypt + upload. A null outcome carries forward the previous
                // cycle's outcome when one exists, otherwise clears the publication columns.
                EncryptedLstUploader.UploadOutcome outcome = uploader.streamAndUpload(
                        spec, artifact, publishUri,
                        a -> sourceFetcher.apply(a.repository()).map(s -> new ArtifactSource.Streaming(s)));
                if (outcome == null) {
                    if (prev != null && prev.getPublication() != null) {
                        return new EnrichmentCsv.Update(or.org(), spec, EnrichmentCsv.applyOutcomeFromPrev(spec, prev));
                    }
                    return EnrichmentCsv.clearedPublication(or);
                }
                log.info("Encrypted LST from {} for {}", sourceUri, key);
                return new EnrichmentCsv.Update(or.org(), spec, outcome.applyTo(spec));
            } catch (Exception e) {
                // Don't propagate, so sibling rows still publish; record the failure in the
                // cycle summary and mark this row as failed.
                failures.record(key, e);
                log.debug("Failed to enrich {} from {}", key, sourceUri, e);
                return EnrichmentCsv.failedEnrichment(or, EnrichFailureReasons.format("upload", e));
            }
        } finally {
            queueDepth.decrementAndGet();
        }
    }

    /**
     * Both timestamps must be present; if either is missing this is false and the row is fetched
     * again. Instants are compared as epoch millis, so times differing only below a millisecond
     * count as equal.
     */
    private static boolean samePublication(Publication current, Publication prev) {
        return Objects.equals(current.getRemoteUri(), prev.getRemoteUri())
                && current.getPublished() != null && prev.getPublished() != null
                && current.getPublished().toEpochMilli() == prev.getPublished().toEpochMilli();
    }
}
