package io.moderne.connector.organization;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Metrics;
import io.moderne.connector.lst.ArtifactRepository;
import io.moderne.connector.lst.DescribeLstArtifactResponse;
import io.moderne.connector.lst.LstArtifact;
import io.moderne.connector.organization.wire.EnrichRow;
import io.moderne.connector.organization.wire.RepoKey;
import io.moderne.connector.organization.wire.ReposCsvRoutes;
import io.moderne.organizations.Organization;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Enriches {@code repos.csv} by polling the configured artifact repositories for LST artifacts.
 */
@Slf4j
class PollingEnrichmentStrategy implements EnrichmentStrategy {

    /**
     * The organization source this strategy enriches.
     */
    private final URI sourceUri;
    /**
     * Keyed by repository URI. processRepo resolves an artifact's repository here, and retry
     * entries whose repository is no longer a key are dropped from the queue.
     */
    private final Map<URI, ArtifactRepository> pollRepos;
    /**
     * When {@code true} the LSTs are streamed through the {@link EncryptedLstUploader} before the
     * per-repo Publication is stamped. When {@code false} the publication URL is the repository's
     * public URI of the artifact directly — no download, no upload.
     */
    private final boolean encrypt;
    private final ArtifactDescriber describer;
    private final EncryptedLstUploader uploader;
    /**
     * Scheduler this strategy runs its blocking LST describe and encrypt work on.
     */
    private final Scheduler lstOperationScheduler;
    /**
     * Parallelism shared by the describe and encrypt/publish stages.
     */
    private final int downloadParallelism;

    /**
     * Listing checkpoint: artifacts are listed since this time. Initially {@code null}
     * (full scan) unless seeded from the gateway baseline.
     */
    private @Nullable ZonedDateTime lastPolledAt;

    /**
     * Artifacts whose describe failed, keyed by {@link #retryKey}, to be retried on later cycles.
     */
    private final Map<String, RetryEntry> retryQueue = new ConcurrentHashMap<>();

    /**
     * Number of artifacts / org-repos remaining in the current cycle, exposed as a per-source gauge.
     */
    private final AtomicLong queueDepth;

    PollingEnrichmentStrategy(URI sourceUri,
                              Map<URI, ArtifactRepository> pollRepos,
                              boolean encrypt,
                              ArtifactDescriber describer,
                              EncryptedLstUploader uploader,
                              Scheduler lstOperationScheduler,
                              int downloadParallelism) {
        this.sourceUri = sourceUri;
        this.pollRepos = pollRepos;
        this.encrypt = encrypt;
        this.describer = describer;
        this.uploader = uploader;
        this.lstOperationScheduler = lstOperationScheduler;
        this.downloadParallelism = downloadParallelism;
        this.queueDepth = registerQueueDepth(sourceUri.toString());
    }

    /**
     * The returned counter must stay reachable through the queueDepth field, because a Micrometer
     * gauge built on an object holds only a weak reference to it by default.
     */
    private static AtomicLong registerQueueDepth(String sourceUri) {
        AtomicLong counter = new AtomicLong();
        Gauge.builder("moderne.connector.organization.enrichment.queue.depth", counter, AtomicLong::get)
                .description("Artifacts remaining to encrypt/publish in the current polling cycle")
                .tag("source", ReposCsvRoutes.sourceTag(sourceUri))
                .register(Metrics.globalRegistry);
        return counter;
    }

    @Override
    public byte[] enrich(byte[] rawCsv, byte @Nullable [] previousEnrichedCsv,
                         int incrementalBatchSize, Consumer<List<EnrichRow>> incrementalFlush) {
        // Empty input, blank input or no poll repos return the raw bytes unchanged. No listing or
        // describe runs, the checkpoint is not seeded, and previousEnrichedCsv is ignored.
        if (rawCsv.length == 0) {
            return rawCsv;
        }
        String csv = new String(rawCsv, StandardCharsets.UTF_8);
        if (csv.isBlank()) {
            return rawCsv;
        }
        if (pollRepos.isEmpty()) {
            return rawCsv;
        }

        EnrichmentCsv.ParsedCsv source = EnrichmentCsv.parse(csv);
        // Without a previous enriched CSV the map is empty, so seeding does nothing and repos with
        // no described artifact get their publication cleared.
        Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> previousByKey = previousEnrichedCsv == null
                ? Map.of()
                : EnrichmentCsv.indexByKey(EnrichmentCsv.parse(previousEnrichedCsv).tree());

        // Seed the poll checkpoint from the previous enriched CSV. A no-op once lastPolledAt is set.
        seedLastPolledAtFromBaseline(previousByKey);

        // Per-repo failures are gathered here across the whole pass and logged once at the end,
        // rather than once per repo.
        var failures = new FailureSummary();
        enrichTree(source.tree(), previousByKey, incrementalBatchSize, incrementalFlush, failures);
        failures.flush(log, sourceUri, "polling");
        // source.tree() has been changed in place by enrichTree, so serialising it yields the
        // enriched CSV.
        return EnrichmentCsv.serialize(source.tree(), source.metadata());
    }

    /**
     * Describes the listed (and retried) artifacts of every poll repository, then enriches each
     * repo of {@code tree} in place. Enriched rows are handed to {@code incrementalFlush} in
     * batches of {@code incrementalBatchSize}; a trailing partial batch is flushed after the last repo.
     */
    private void enrichTree(Organization<EnrichmentMaterialization> tree,
                            Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> previousByKey,
                            int incrementalBatchSize,
                            Consumer<List<EnrichRow>> incrementalFlush,
                            FailureSummary failures) {
        // Pass 1: describe every listed or retried artifact across all poll repos and remember which
        // describe calls succeeded this cycle, so the retry queue can be reconciled afterwards.
        Map<RepoKey, DescribedArtifact> byKey = new ConcurrentHashMap<>();
        // Concurrent sets and maps, because describe calls finish on lstOperationScheduler threads
        // in any order.
        Set<String> read = ConcurrentHashMap.newKeySet();
        Map<String, LstArtifact> unread = new ConcurrentHashMap<>();
        // A single listing checkpoint is shared by all poll repos, so one failed listing holds it
        // for every repo.
        boolean listingFailed = false;
        for (var entry : pollRepos.entrySet()) {
            URI repoUri = entry.getKey();
            ArtifactRepository repo = entry.getValue();
            List<LstArtifact> listed;
            try {
                // A null return means the listing could not be completed;
                // freeze the checkpoint so the window is replayed next cycle rather than skipped.
                listed = listFromRepo(repoUri, repo);
                if (listed == null) {
                    listingFailed = true;
                    listed = List.of();
                }
            } catch (Exception e) {
                // Skip just this repo and keep polling the rest of pollRepos rather than aborting
                // the whole cycle.
                listingFailed = true;
                listed = List.of();
                log.warn("Failed to list artifacts from {}: {}", repoUri, e.getMessage());
            }
            // Pending retries are merged even when the listing failed, so queued artifacts still
            // get re-described.
            List<LstArtifact> artifacts = withPendingRetries(repoUri, listed);
            if (artifacts.isEmpty()) {
                continue;
            }
            log.info("Describe phase for {}: total={} (listed={} retried={}) parallelism={}",
                    repoUri, artifacts.size(), listed.size(), artifacts.size() - listed.size(), downloadParallelism);
            // Each artifact adds one to the gauge here, and its describe removes one when it
            // terminates.
            queueDepth.addAndGet(artifacts.size());
            // Repos are described one after another, and blockLast waits for every describe of
            // this repo. Parallelism applies only within a repo.
            Flux.fromIterable(artifacts)
                    .flatMap(artifact -> Mono.fromCallable(() -> {
                                ArtifactDescriber.Described d = describer.describe(repo, artifact);
                                read.add(retryKey(artifact)); // describe succeeded — drop any queued retry
                                return d;
                            })
                                    .subscribeOn(lstOperationScheduler)
                                    // Release the queue-depth slot on success or failure.
                                    .doOnTerminate(queueDepth::decrementAndGet)
                                    // Describe failed: queue the artifact for retry on a later cycle and
                                    // emit nothing so the rest of the describe phase continues.
                                    .onErrorResume(error -> {
                                        unread.put(retryKey(artifact), artifact);
                                        return Mono.empty();
                                    }),
                            downloadParallelism)
                    .doOnNext(d -> {
                        if (d == null) {
                            return;
                        }
                        DescribeLstArtifactResponse description = d.response();
                        RepoKey key = repoKeyOf(description);
                        DescribedArtifact candidate = new DescribedArtifact(d.artifact(), description);
                        // Several artifacts, possibly from different poll repos, can describe the
                        // same RepoKey. The merge keeps one per key. Describes complete in any
                        // order, so between equal timestamps the survivor is not fixed.
                        byKey.merge(key, candidate, PollingEnrichmentStrategy::newerArtifactWins);
                    })
                    .blockLast();
        }

        // The updated checkpoint is the time after the describe phase, not the time the listing
        // started.
        ZonedDateTime now = ZonedDateTime.now();
        updateRetryQueue(now.toInstant(), read, unread);
        lastPolledAt = nextCheckpoint(now, listingFailed);

        // Pass 2: order the tree's repos by the timestamp of their described artifact, ascending;
        // repos without an artifact come last.
        List<EnrichmentCsv.OrgRepo> all = EnrichmentCsv.collectRepos(tree);
        // List.sort is stable, so repos with equal timestamps, and all repos without an artifact,
        // keep the order collectRepos produced.
        all.sort(Comparator.comparing(
                        (EnrichmentCsv.OrgRepo or) -> {
                            DescribedArtifact d = byKey.get(EnrichmentCsv.keyOf(or.spec()));
                            return d == null ? null : d.artifact().timestamp();
                        },
                        Comparator.nullsLast(Comparator.naturalOrder())));

        // Pass 3: publish (encrypting if enabled) and prepare an update per repo, in order, with
        // at most downloadParallelism repos in flight. Accumulate enriched rows and hand them to
        // incrementalFlush every incrementalBatchSize rows; flush a trailing partial batch after
        // the last repo.
        queueDepth.set(all.size());
        List<EnrichRow> pending = new ArrayList<>();
        // flatMapSequential runs up to downloadParallelism repos at once but emits results in the
        // sorted order. Reactor delivers onNext signals serially, so the unsynchronised pending
        // list is only touched by one thread at a time.
        List<EnrichmentCsv.Update> updates = Flux.fromIterable(all)
                .flatMapSequential(or -> Mono.fromCallable(() -> processRepo(or, previousByKey, byKey, failures))
                                .subscribeOn(lstOperationScheduler),
                        downloadParallelism)
                .doOnNext(update -> {
                    EnrichRow row = ReposCsvPublisher.toEnrichRow(update.newSpec());
                    if (row == null) {
                        return; // not publishable
                    }
                    pending.add(row);
                    // With incrementalBatchSize of 0 or less, this check holds after every add, so
                    // each row is flushed on its own.
                    if (pending.size() >= incrementalBatchSize) {
                        // A copy is handed over because pending is cleared and reused for the next
                        // batch.
                        List<EnrichRow> batch = new ArrayList<>(pending);
                        pending.clear();
                        incrementalFlush.accept(batch);
                    }
                })
                .collectList()
                .block();

        if (!pending.isEmpty()) {
            incrementalFlush.accept(new ArrayList<>(pending));
        }

        EnrichmentCsv.applyUpdates(updates == null ? List.of() : updates);
        queueDepth.set(0);
    }

    /**
     * When several artifacts map to the same repo, the one with the newer timestamp wins; an
     * artifact without a timestamp loses to one with a timestamp, and ties go to the newer candidate.
     */
    private static DescribedArtifact newerArtifactWins(DescribedArtifact oldV, DescribedArtifact newV) {
        // For example, old timestamp 100 and new timestamp 100 keeps the new candidate, while old
        // 200 and new 100 keeps the old one.
        Long oldTs = oldV.artifact().timestamp();
        Long newTs = newV.artifact().timestamp();
        if (oldTs == null) {
            return newV;
        }
        if (newTs == null) {
            return oldV;
        }
        return newTs >= oldTs ? newV : oldV;
    }

    /**
     * Builds the update for one repo:
     * <ul>
     *   <li>no artifact described this cycle — keep the previous publication if it had one with a
     *       non-empty changeset, otherwise clear the publication;</li>
     *   <li>artifact found and {@link #encrypt} off — publish the artifact's public URI;</li>
     *   <li>artifact found and {@link #encrypt} on — stream it through the uploader and apply the outcome.</li>
     * </ul>
     * Exceptions are recorded in the {@link FailureSummary} and logged at DEBUG; the repo gets a
     * failed-enrichment update.
     */
    private EnrichmentCsv.@Nullable Update processRepo(
            EnrichmentCsv.OrgRepo or,
            Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> previousByKey,
            Map<RepoKey, DescribedArtifact> byKey,
            FailureSummary failures) {
        try {
            RepositorySpec<EnrichmentMaterialization> spec = or.spec();
            RepoKey key = EnrichmentCsv.keyOf(spec);
            DescribedArtifact described = byKey.get(key);
            RepositorySpec<EnrichmentMaterialization> prev = previousByKey.get(key);
            // Without a fresh artifact, the previous publication is carried over only when its
            // changeset is non-empty. Any other case clears the publication.
            if (described == null) {
                if (prev != null &&
                        prev.getPublication() != null &&
                        prev.getChangeset() != null && !prev.getChangeset().isEmpty()) {
                    return new EnrichmentCsv.Update(or.org(), spec,
                            EnrichmentCsv.applyOutcomeFromPrev(spec, prev));
                }
                return EnrichmentCsv.clearedPublication(or);
            }

            // Resolve the LST URL for this entry.
            //   encrypt=true  → stream through the uploader; the outcome is applied to the spec.
            //   encrypt=false → URL is the repository's public URI of the artifact. No download,
            //                   no upload.
            LstArtifact artifact = described.artifact();
            ArtifactRepository repo = pollRepos.get(artifact.repository());
            // An artifact whose repository is not in pollRepos cannot be opened or given a public
            // URI, so its publication is cleared.
            if (repo == null) {
                return EnrichmentCsv.clearedPublication(or);
            }
            String originalPublishUri = repo.publicUri(artifact);

            RepositorySpec<EnrichmentMaterialization> newSpec;
            if (!encrypt) {
                // A malformed public URI makes URI.create throw. The catch below turns that into a
                // failed-enrichment update for this repo only.
                URI original = URI.create(originalPublishUri);
                Long ts = artifact.timestamp();
                // The artifact timestamp is read as epoch milliseconds. Without a timestamp the
                // publication has no published instant.
                Publication newPub = new Publication(original, List.of(), ts == null ? null : Instant.ofEpochMilli(ts));
                newSpec = spec.withPublication(newPub)
                        .withChangeset(described.description().changeset())
                        .withMaterialized(EnrichmentMaterialization.EMPTY);
                log.info("POLLING published raw LST URL from {} for {}", sourceUri, key);
                return new EnrichmentCsv.Update(or.org(), spec, newSpec);
            }

            EncryptedLstUploader.UploadOutcome outcome = uploader.streamAndUpload(
                    spec, artifact, originalPublishUri, repo::openArtifactSource);
            // A null outcome from the uploader clears the publication instead of keeping a stale
            // one.
            if (outcome == null) {
                return EnrichmentCsv.clearedPublication(or);
            }
            newSpec = outcome.applyTo(spec);
            log.info("POLLING encrypted LST from {} for {}", sourceUri, key);
            return new EnrichmentCsv.Update(or.org(), spec, newSpec);
        } catch (Exception e) {
            // Per-repo failures must not abort the whole pass. The exception goes to DEBUG here
            // and is captured into the FailureSummary, which is flushed at the end of the pass.
            RepoKey key = EnrichmentCsv.keyOf(or.spec());
            failures.record(key, e);
            log.debug("Failed to enrich (polling) {} from {}", key, sourceUri, e);
            return EnrichmentCsv.failedEnrichment(or, EnrichFailureReasons.format("enrich", e));
        } finally {
            // The finally block runs on every return path and on failure, so the gauge always
            // drops by exactly one per repo.
            queueDepth.decrementAndGet();
        }
    }

    /**
     * Unread artifact kept for retry on a later poll. {@link #failedAgain} stores the latest
     * artifact and advances {@link #attempts} without losing the original {@link #firstFailedAt},
     * so the retry budget and deadline are measured against the very first failure.
     */
    private record RetryEntry(LstArtifact artifact, int attempts, Instant firstFailedAt) {

        RetryEntry failedAgain(LstArtifact latest) {
            return new RetryEntry(latest, attempts + 1, firstFailedAt);
        }

        /**
         * An entry is dropped once it hits either the attempt cap or the wall-clock deadline.
         */
        boolean exhausted(Instant now) {
            // A new entry starts at attempts=1 and failedAgain runs before this check. That makes
            // 12 failed describes in all, the first plus 11 retries, before the entry is dropped.
            // The age limit applies only when the first failure is strictly more than 6 hours
            // before now.
            return attempts >= MAX_RETRY_ATTEMPTS || firstFailedAt.isBefore(now.minus(MAX_RETRY_AGE));
        }
    }

    /**
     * Retry unread artifacts up to this many poll cycles before dropping them.
     */
    static final int MAX_RETRY_ATTEMPTS = 12;
    /**
     * Give up on unread artifacts older than this, measured from the first failure.
     */
    private static final Duration MAX_RETRY_AGE = Duration.ofHours(6);
    /**
     * Caps only the number of new entries. Artifacts already queued keep being updated when the
     * queue is full.
     */
    private static final int MAX_RETRY_QUEUE_SIZE = 500;

    /**
     * Artifact identity — repository plus location — used to key the retry queue and to
     * deduplicate listed artifacts against pending retries.
     */
    private static String retryKey(LstArtifact artifact) {
        // The key includes the repository, so the same location in two poll repos makes two
        // distinct entries.
        return artifact.repository() + "#" + artifact.location();
    }

    /**
     * Merges the repo's listing with the pending retries for that repo, deduplicated by
     * {@link #retryKey}. For a given key the listing entry wins; retries only fill in keys the
     * listing didn't return.
     */
    private List<LstArtifact> withPendingRetries(URI repoUri, List<LstArtifact> listed) {
        // Insertion order keeps the listing's timestamp-ascending order, with retries appended
        // after it.
        Map<String, LstArtifact> merged = new LinkedHashMap<>();
        for (LstArtifact a : listed) {
            merged.put(retryKey(a), a);
        }
        for (RetryEntry entry : retryQueue.values()) {
            LstArtifact a = entry.artifact();
            if (!repoUri.equals(a.repository())) {
                continue;
            }
            // putIfAbsent rejects a retry that the fresh listing already covers — listed wins,
            // and the retry log below is skipped for that case.
            if (merged.putIfAbsent(retryKey(a), a) != null) {
                continue;
            }
            log.info("Retrying unread artifact {} from {} (attempt {} of {})",
                    a.location(), repoUri, entry.attempts() + 1, MAX_RETRY_ATTEMPTS);
        }
        return new ArrayList<>(merged.values());
    }

    /**
     * Reconciles the retry queue after a poll cycle: artifacts described successfully are removed,
     * entries of repos no longer polled are dropped, newly unread artifacts are queued (unless the
     * queue is full), and entries that failed again advance their attempt count or are dropped
     * once exhausted.
     */
    private void updateRetryQueue(Instant now, Set<String> read, Map<String, LstArtifact> unread) {
        // Any artifact that described successfully this cycle no longer needs retrying.
        read.forEach(retryQueue::remove);
        // Drop entries whose repo has left the pollable set so the queue doesn't leak across config changes.
        retryQueue.values().removeIf(entry -> !pollRepos.containsKey(entry.artifact().repository()));

        int dropped = 0;
        for (var e : unread.entrySet()) {
            String key = e.getKey();
            RetryEntry existing = retryQueue.get(key);
            if (existing == null) {
                // The size is taken after the removals above, so freed slots can be reused in the
                // same cycle.
                if (retryQueue.size() >= MAX_RETRY_QUEUE_SIZE) {
                    dropped++;
                    continue;
                }
                // firstFailedAt is fixed here and measures both the age limit and the attempt
                // budget from this first failure.
                retryQueue.put(key, new RetryEntry(e.getValue(), 1, now));
                continue;
            }
            RetryEntry next = existing.failedAgain(e.getValue());
            if (next.exhausted(now)) {
                retryQueue.remove(key);
                log.warn("Giving up on unread artifact {} for {} after {} attempts since {}: it stays unenriched until it is republished.",
                        e.getValue().location(), sourceUri, next.attempts(), next.firstFailedAt());
            } else {
                retryQueue.put(key, next);
            }
        }
        if (dropped > 0) {
            log.warn("Retry queue for {} is full at {} entries; {} newly unread artifact(s) were not queued for retry this cycle.",
                    sourceUri, MAX_RETRY_QUEUE_SIZE, dropped);
        }
        if (!retryQueue.isEmpty()) {
            log.info("Retry queue for {}: {} artifact(s) pending re-describe", sourceUri, retryQueue.size());
        }
    }

    /**
     * The next poll checkpoint: {@code now} after a cycle in which every listing succeeded. A
     * listing failure holds the current checkpoint so the unsettled window is re-listed next
     * cycle rather than skipped.
     */
    private @Nullable ZonedDateTime nextCheckpoint(ZonedDateTime now, boolean listingFailed) {
        // When no checkpoint has been set yet, this stays null and the next cycle does a full scan
        // again.
        if (listingFailed) {
            log.warn("Listing failed for {}; holding the poll checkpoint at {}", sourceUri, lastPolledAt);
            return lastPolledAt;
        }
        return now;
    }

    private @Nullable List<LstArtifact> listFromRepo(URI repoUri, ArtifactRepository repo) {
        // Scope the listing to artifacts newer than the poll checkpoint.
        // Null on the first cycle against an empty baseline (full scan).
        ZonedDateTime since = lastPolledAt;

        // A failed listing throws out of block, and enrichTree treats that as a listing failure
        // for this repo.
        List<LstArtifact> raw = repo.listLstArtifacts(since, null).collectList().block();
        if (raw == null) {
            return null;
        }
        // Defend against duplicate LstArtifact rows from the source — keyed by location, the last
        // duplicate wins. Then sort date-ascending (artifacts without a timestamp last).
        Map<String, LstArtifact> dedup = new LinkedHashMap<>();
        for (LstArtifact a : raw) {
            // Only location is used as the key, which is unique enough within one repository. A
            // later duplicate replaces the value but keeps the first one's slot, and the sort
            // below reorders everything anyway.
            dedup.put(a.location(), a);
        }
        List<LstArtifact> artifacts = new ArrayList<>(dedup.values());
        artifacts.sort(Comparator.comparing(
                LstArtifact::timestamp,
                Comparator.nullsLast(Comparator.naturalOrder())));
        log.info("Listed {} artifacts from {} (since={}; {} raw \u2192 {} unique, sorted asc)",
                artifacts.size(), repoUri, since, raw.size(), artifacts.size());
        return artifacts;
    }

    private void seedLastPolledAtFromBaseline(Map<RepoKey, RepositorySpec<EnrichmentMaterialization>> previousByKey) {
        // The baseline seeds the checkpoint at most once per instance. After that the checkpoint
        // only advances through nextCheckpoint.
        if (lastPolledAt != null || previousByKey.isEmpty()) {
            return;
        }
        // Only entries whose first alternate is an encrypted:// URI count. Keep the greatest
        // Publication#published among them and use it as the checkpoint.
        Instant maxPublished = null;
        for (RepositorySpec<EnrichmentMaterialization> p : previousByKey.values()) {
            Publication pub = p.getPublication();
            if (pub == null) {
                continue;
            }
            URI prevAlt = EnrichmentCsv.firstAlternate(pub);
            if (prevAlt == null || !prevAlt.toString().startsWith("encrypted://")) {
                continue;
            }
            Instant published = pub.getPublished();
            if (published != null && (maxPublished == null || published.isAfter(maxPublished))) {
                maxPublished = published;
            }
        }
        if (maxPublished != null) {
            // The checkpoint is pinned to UTC, so the listing receives a zone-independent time.
            lastPolledAt = maxPublished.atZone(ZoneOffset.UTC);
            log.info("Seeded lastPolledAt from gateway baseline for {}: {}", sourceUri, lastPolledAt);
        }
    }

    /**
     * Maps a {@link DescribeLstArtifactResponse} to the {@link RepoKey} of its repo, built from the
     * origin, path and branch of its {@code repositoryInput}.
     */
    private static RepoKey repoKeyOf(DescribeLstArtifactResponse d) {
        // byKey is filled with these keys and read with EnrichmentCsv.keyOf, so a repo is matched
        // only when both build equal keys from origin, path and branch.
        return new RepoKey(
                d.repositoryInput().getOrigin(),
                d.repositoryInput().getPath(),
                d.repositoryInput().getBranch());
    }

    private record DescribedArtifact(LstArtifact artifact, DescribeLstArtifactResponse description) {
    }
}
