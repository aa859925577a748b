package io.moderne.connector.organization;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.moderne.connector.GatewayRequesterHolder;
import io.moderne.connector.codeartifact.CodeArtifactRepositoryUrl;
import io.moderne.connector.config.ConnectorConfig;
import io.moderne.connector.config.ConnectorOnlyConfig;
import io.moderne.connector.config.ConnectorOrganizationConfig;
import io.moderne.connector.config.OrganizationProperties;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.config.artifact.ArtifactoryConfiguration;
import io.moderne.connector.config.artifact.MavenPollConfiguration;
import io.moderne.connector.lst.ArtifactRepository;
import io.moderne.connector.lst.artifactory.ArtifactoryMavenRepository;
import io.moderne.connector.lst.maven.IndexedMavenRepository;
import io.moderne.connector.lst.streaming.RangeArtifactDescriber;
import io.moderne.connector.lst.streaming.StreamingArtifactPipeline;
import io.moderne.connector.organization.wire.EnrichBatch;
import io.moderne.connector.organization.wire.RawCsvPush;
import io.moderne.connector.organization.wire.ReposCsvRoutes;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.InputStream;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Scheduler;

/**
 * Routes each configured organization source through its appropriate
 * {@link EnrichmentStrategy} on a fixed-delay tick.
 *
 * <p>Strategy selection per source:
 * <ul>
 *   <li>If the source has a per-source {@code poll:} block and at least one of its
 *       catalog URIs has a configured {@code ArtifactRepository},
 *       {@link PollingEnrichmentStrategy} is used.</li>
 *   <li>Otherwise, {@link LockEnrichmentStrategy} is used together with the
 *       source's CSV fetcher.</li>
 * </ul>
 *
 * <p>The per-source merged output is stored in {@link ReposCsvCache} and published to the
 * gateway via {@link ReposCsvPublisher}.
 */
@Slf4j
@Service
public class OrganizationSyncScheduler {

    private final OrganizationProperties organizationProperties;
    private final ConnectorOrganizationConfig connectorOrganizationConfig;
    private final ReposCsvFetcher fetcher;
    private final ReposCsvCache cache;
    private final ReposCsvPublisher publisher;
    private final ReposCsvBaselineFetcher baselineFetcher;
    private final GatewayRequesterHolder gatewayRequester;
    private final TaskScheduler taskScheduler;
    private final StreamingArtifactPipeline pipeline;
    private final ArtifactUploader uploader;
    private final @Nullable String symmetricKey;
    private final Scheduler lstOperationScheduler;
    private final int downloadParallelism;
    private final RangeArtifactDescriber rangeDescriber = new RangeArtifactDescriber();
    private final List<ScheduledFuture<?>> scheduledTasks = new ArrayList<>();

    /**
     * Maps a poll catalog URI (an Artifactory or Maven poll entry) to the live
     * {@link ArtifactRepository}. Per-source {@code poll:} slices pick out the
     * subset of catalogs they reference, so all sources share the same
     * underlying repo connections.
     */
    private final Map<URI, ArtifactRepository> pollRepos = new ConcurrentHashMap<>();

    /**
     * Whether a usable symmetric key is configured. Checked in {@link #start()} to
     * reject encrypting sources when no key is present.
     */
    private final boolean haveSymmetricKey;

    /** Connector id used in every push body; cached so we don't re-read it on each cycle. */
    private final String connectorId;

    /**
     * Flips to {@code true} once {@link #bootstrapAndRepublish()} has run after the
     * first gateway connect. Until then, {@link #runOne} defers every cycle.
     */
    private final AtomicBoolean bootstrapDone = new AtomicBoolean();

    /**
     * Per-source monotonic {@code cycleId}. Starts at 0 before the first cycle;
     * incremented once per call to {@link #runOne} and once per republished
     * source. Keyed by source id so multiple sources on the same connector each
     * get their own sequence.
     */
    private final Map<String, AtomicLong> cycleIds = new ConcurrentHashMap<>();

    public OrganizationSyncScheduler(
            OrganizationProperties organizationProperties,
            ConnectorOrganizationConfig connectorOrganizationConfig,
            ConnectorConfig connectorConfig,
            ReposCsvFetcher fetcher,
            ReposCsvCache cache,
            ReposCsvPublisher publisher,
            ReposCsvBaselineFetcher baselineFetcher,
            GatewayRequesterHolder gatewayRequester,
            TaskScheduler taskScheduler,
            WebClient.Builder webClientBuilder,
            ArtifactUploader uploader,
            StreamingArtifactPipeline pipeline,
            Scheduler lstOperationScheduler,
            @Qualifier("mavenRepositories") List<IndexedMavenRepository> mavenRepositories) {
        this.organizationProperties = organizationProperties;
        this.connectorOrganizationConfig = connectorOrganizationConfig;
        this.fetcher = fetcher;
        this.cache = cache;
        this.publisher = publisher;
        this.baselineFetcher = baselineFetcher;
        this.gatewayRequester = gatewayRequester;
        this.taskScheduler = taskScheduler;
        this.pipeline = pipeline;
        this.uploader = uploader;
        this.lstOperationScheduler = lstOperationScheduler;
        // Read once at construction. Later config changes do not reach strategies that were
        // already built.
        this.downloadParallelism = connectorOrganizationConfig.getDownloadParallelism();
        this.symmetricKey = symmetricKey(connectorConfig);
        this.haveSymmetricKey = this.symmetricKey != null;
        this.connectorId = connectorConfig.getConnector().getId().toString();
        // Pre-build live ArtifactRepository instances once; sliceFor then only does a cheap Map.get.
        for (ArtifactoryConfiguration a : organizationProperties.getSources().allArtifactoryPolls()) {
            // Keyed by catalog URI, so sources naming the same Artifactory URI share one
            // repository instance. If two entries repeat a URI, the first one's configuration
            // wins.
            pollRepos.computeIfAbsent(a.getUri(),
                    u -> new ArtifactoryMavenRepository(a, webClientBuilder));
        }
        // CodeArtifact cannot host organization CSVs or serve as a Maven poll source; fail fast.
        for (OrganizationSources.HttpSource h : organizationProperties.getSources().getHttp()) {
            if (CodeArtifactRepositoryUrl.parse(h.getUri()) != null) {
                throw new IllegalStateException(
                        ("Organization source %s cannot be hosted in CodeArtifact: package assets are "
                                + "immutable, so an updated repos.csv cannot be re-published in place. "
                                + "Host organization CSVs and LSTs outside CodeArtifact.")
                                .formatted(h.getUri()));
            }
        }
        // The mavenRepositories bean built one repository per poll, in this same order, after
        // assigning each poll's default local repository.
        Iterator<IndexedMavenRepository> builtMavenRepos = mavenRepositories.iterator();
        for (MavenPollConfiguration m : organizationProperties.getSources().allMavenPolls()) {
            IndexedMavenRepository mavenRepo = builtMavenRepos.next();
            if (CodeArtifactRepositoryUrl.parse(m.getUri()) != null) {
                throw new IllegalStateException(
                        ("CodeArtifact repository %s cannot be used as a Maven LST poll source: "
                                + "CodeArtifact does not serve the maven-indexer index that poll discovery "
                                + "requires, so no LSTs would ever be found. Host LST sources outside CodeArtifact.")
                                .formatted(m.getUri()));
            }
            // A rejected URI fails the start before its repository is used. Artifactory polls get
            // no such check.
            pollRepos.putIfAbsent(m.getUri(), mavenRepo);
        }
    }

    @PostConstruct
    void start() {
        var interval = connectorOrganizationConfig.getInterval();
        var http = organizationProperties.getSources().getHttp();
        var s3 = organizationProperties.getSources().getS3();
        var gcs = organizationProperties.getSources().getGcs();
        var file = organizationProperties.getSources().getFile();
        // With no sources, no tasks are scheduled. A later gateway connect still runs bootstrap,
        // which finds the cache empty unless the baseline seeds it.
        if (http.isEmpty() && s3.isEmpty() && gcs.isEmpty() && file.isEmpty()) {
            log.info("OrganizationSyncScheduler: no organization sources configured");
            return;
        }

        // Pass-through is not supported for Cloud Storage sources yet; fail fast.
        var passThroughGcs = gcs.stream()
                .filter(OrganizationSources.GcsSource::isPassThrough)
                .map(s -> s.getUri().toString())
                .toList();
        // Because pass-through GCS sources are rejected here, the GCS loop in start() needs no
        // pass-through skip.
        if (!passThroughGcs.isEmpty()) {
            throw new IllegalStateException(
                    "Cloud Storage sources do not support pass-through (encrypt: false with no "
                            + "poll: block) yet. Set encrypt: true so the connector fetches and "
                            + "encrypts the LSTs itself, or add a poll: block. "
                            + "Affected sources: " + passThroughGcs);
        }

        // Encrypting sources need a symmetric key. Pass-through sources never
        // encrypt, so they don't need the key.
        if (!haveSymmetricKey) {
            var offending = new ArrayList<String>();
            for (var h : http) {
                if (h.isEncrypt() && !h.isPassThrough()) {
                    offending.add(h.getUri().toString());
                }
            }
            for (var s : s3) {
                if (s.isEncrypt() && !s.isPassThrough()) {
                    offending.add(s.getUri().toString());
                }
            }
            for (var g : gcs) {
                if (g.isEncrypt() && !g.isPassThrough()) {
                    offending.add(g.getUri().toString());
                }
            }
            for (var f : file) {
                if (f.isEncrypt() && !f.isPassThrough()) {
                    offending.add(ReposCsvRoutes.fileSourceUri(f.getPath()));
                }
            }
            // All of these checks throw before any task is scheduled, so a misconfigured source
            // stops bean creation with nothing left running.
            if (!offending.isEmpty()) {
                throw new IllegalStateException(
                        "Sources have encrypt: true (the default) but "
                                + "moderne.connector.crypto.symmetric-key is not configured. "
                                + "Either set the key, or set encrypt: false on each source. "
                                + "Affected sources: " + offending);
            }
        }

        // An encrypting FileSource must carry its own non-empty poll: block.
        var needPollFile = new ArrayList<String>();
        for (var f : file) {
            // Pass-through file sources are exempt because they are skipped below and never
            // enriched.
            if (f.isEncrypt() && !f.isPassThrough()
                    && (f.getPoll() == null || f.getPoll().isEmpty())) {
                needPollFile.add(ReposCsvRoutes.fileSourceUri(f.getPath()));
            }
        }
        if (!needPollFile.isEmpty()) {
            throw new IllegalStateException(
                    "FileSource with encrypt: true requires a poll: block \u2014 a local CSV "
                            + "has no remote auth context to fetch the rows' publishUris. Either "
                            + "add a poll: block, or set encrypt: false on these sources. "
                            + "Affected sources: " + needPollFile);
        }

        for (var source : http) {
            if (source.isPassThrough()) {
                log.info("Pass-through HTTP source {} - skipping enrichment", source.getUri());
                continue;
            }
            var strategy = strategyFor(source.getUri(), source.isEncrypt(), source.getPoll(), fetcher.forSource(source));
            scheduleTask(interval, () -> runHttp(source, strategy));
            log.info("Scheduled HTTP organization sync for {} every {}", source.getUri(), interval);
        }
        for (var source : s3) {
            if (source.isPassThrough()) {
                log.info("Pass-through S3 source {} - skipping enrichment", source.getUri());
                continue;
            }
            var strategy = strategyFor(source.getUri(), source.isEncrypt(), source.getPoll(), fetcher.forSource(source));
            scheduleTask(interval, () -> runS3(source, strategy));
            log.info("Scheduled S3 organization sync for {} every {}", source.getUri(), interval);
        }
        for (var source : gcs) {
            var strategy = strategyFor(source.getUri(), source.isEncrypt(), source.getPoll(), fetcher.forSource(source));
            scheduleTask(interval, () -> runGcs(source, strategy));
            log.info("Scheduled Cloud Storage organization sync for {} every {}", source.getUri(), interval);
        }
        for (var source : file) {
            if (source.isPassThrough()) {
                log.info("Pass-through file source {} - skipping enrichment", source.getPath());
                continue;
            }
            // This synthetic URI must equal the cacheKey built in runFile and
            // republishCachedState. Otherwise the cache, metrics and republish would track the
            // source under different keys.
            URI sourceUri = URI.create(ReposCsvRoutes.fileSourceUri(source.getPath()));
            // File sources get no CSV fetcher; they are expected to use a poll: block.
            var strategy = strategyFor(sourceUri, source.isEncrypt(), source.getPoll(), null);
            scheduleTask(interval, () -> runFile(source, strategy));
            log.info("Scheduled file organization sync for {} every {}", source.getPath(), interval);
        }
    }

    private void scheduleTask(Duration interval, Runnable task) {
        // PeriodicTrigger with fixedRate=false gives fixed-delay semantics: the
        // next tick is scheduled relative to the *completion* of the previous run.
        // The first run starts after a short initial delay.
        var trigger = new PeriodicTrigger(interval);
        trigger.setFixedRate(false);
        // With a 60 s interval, the first run starts about 5 s after scheduling. Each later run
        // starts 60 s after the previous one finished, so a slow cycle never overlaps the next
        // tick of the same source.
        trigger.setInitialDelay(Duration.ofSeconds(5));
        var scheduled = taskScheduler.schedule(task, trigger);
        // Only scheduled futures are kept, so stop() cancels exactly what was started.
        if (scheduled != null) {
            scheduledTasks.add(scheduled);
        }
    }

    @PreDestroy
    void stop() {
        for (ScheduledFuture<?> task : scheduledTasks) {
            // false lets a cycle already in progress finish. Its heartbeat is then cancelled by
            // runOne's own finally block.
            task.cancel(false);
        }
        scheduledTasks.clear();
    }

    void runHttp(OrganizationSources.HttpSource source, EnrichmentStrategy strategy) {
        runOne(source.getUri().toString(), source.getUri(), () -> fetcher.fetch(source), strategy);
    }

    void runS3(OrganizationSources.S3Source source, EnrichmentStrategy strategy) {
        runOne(source.getUri().toString(), source.getUri(), () -> fetcher.fetch(source), strategy);
    }

    void runGcs(OrganizationSources.GcsSource source, EnrichmentStrategy strategy) {
        runOne(source.getUri().toString(), source.getUri(), () -> fetcher.fetch(source), strategy);
    }

    void runFile(OrganizationSources.FileSource source, EnrichmentStrategy strategy) {
        // Sources diff/log/metric under a synthetic URI derived from the path; the
        // original source is preserved for fetcher.fetch.
        String cacheKey = ReposCsvRoutes.fileSourceUri(source.getPath());
        // Only the diff, log and metric key is synthetic. The fetch still uses the FileSource
        // itself.
        URI sourceUri = URI.create(cacheKey);
        runOne(cacheKey, sourceUri, () -> fetcher.fetch(source), strategy);
    }

    /**
     * Build the strategy for one source. When the per-source {@code poll:} slice
     * has at least one configured repo, that selects {@link PollingEnrichmentStrategy};
     * otherwise {@link LockEnrichmentStrategy} runs with the per-source CSV fetcher.
     * Both receive the source's effective {@code encrypt} flag.
     */
    EnrichmentStrategy strategyFor(URI sourceUri,
                                   boolean encrypt,
                                   OrganizationSources.@Nullable Poll perSourcePoll,
                                   @Nullable Function<URI, Mono<InputStream>> sourceFetcher) {
        Map<URI, ArtifactRepository> sourcePollRepos = sliceFor(perSourcePoll);
        // Encrypt only when a usable key is configured.
        boolean encryptEffective = encrypt && symmetricKey != null && !symmetricKey.isBlank();
        // Built for both strategies even when encryption is off, and then symmetricKey may be
        // null.
        EncryptedLstUploader lstUploader = new EncryptedLstUploader(
                pipeline, uploader, symmetricKey, sourceUri);
        // A non-empty slice wins even when a CSV fetcher was supplied. A poll block whose URIs are
        // all unknown to pollRepos falls through to the lock strategy.
        if (!sourcePollRepos.isEmpty()) {
            return new PollingEnrichmentStrategy(
                    sourceUri,
                    sourcePollRepos,
                    encryptEffective,
                    new ArtifactDescriber(rangeDescriber),
                    lstUploader,
                    lstOperationScheduler,
                    downloadParallelism);
        }
        // A null sourceFetcher is only acceptable when the poll slice is non-empty. File sources
        // pass null, so a file source without a matching poll repo throws NullPointerException
        // here. That happens inside start(), before its task is scheduled.
        return new LockEnrichmentStrategy(
                sourceUri,
                encryptEffective,
                Objects.requireNonNull(sourceFetcher),
                lstUploader,
                lstOperationScheduler,
                downloadParallelism);
    }

    /**
     * Pull the per-run inputs, dispatch enrichment, update the cache, then push
     * the merged result to the gateway. Failures are logged and counted but don't
     * propagate (so one bad source can't break the others); a failed cycle skips
     * the /cycle-complete push and leaves reconciliation to the next cycle.
     *
     * <p>Two lifecycle gates before we touch enrichment:
     * <ol>
     *   <li>Gateway not connected → the cycle is deferred.</li>
     *   <li>Bootstrap not complete → the cycle is deferred until
     *       {@link #bootstrapAndRepublish()} has flipped {@code bootstrapDone}.</li>
     * </ol>
     */
    private void runOne(String cacheKey, URI sourceUri,
                       Supplier<byte[]> fetch,
                       EnrichmentStrategy strategy) {
        // Deferred cycles return before a cycleId is assigned and before anything is fetched. The
        // next tick retries.
        if (gatewayRequester.get() == null) {
            log.debug("Gateway not connected - deferring enrichment cycle for {}", sourceUri);
            return;
        }
        // Cycles stay deferred until the baseline seed and republish have run, so live pushes
        // never precede the republished state.
        if (!bootstrapDone.get()) {
            log.debug("Bootstrap not complete - deferring enrichment cycle for {}", sourceUri);
            return;
        }
        String sourceUriStr = sourceUri.toString();
        String sourceId = ReposCsvRoutes.sourceIdFor(sourceUriStr);
        // The id is taken before the fetch, so a cycle that fails still uses up its number, while
        // a cycle deferred by the two gates above does not. republishOne draws from the same
        // counter. Bootstrap runs before the latch opens, so a republish gets a lower id than any
        // live cycle of that source. For example, republish gets 1 and the first live cycle gets
        // 2.
        long cycleId = cycleIds.computeIfAbsent(sourceId, k -> new AtomicLong()).incrementAndGet();
        try {
            byte[] raw = fetch.get();
            // The raw push blocks so it completes before any /enrich push of this cycle.
            publisher.pushRaw(sourceId, new RawCsvPush(connectorId, sourceUriStr, cycleId, raw)).block();

            // Snapshot taken once per cycle. Its merged bytes are the previous output the strategy
            // diffs against, not anything written during this enrich().
            var prev = cache.snapshot();

            // Periodic heartbeat: emit empty /enrich pushes every
            // heartbeatInterval for the duration of enrich().
            ScheduledFuture<?> heartbeat = taskScheduler.scheduleAtFixedRate(
                    () -> publisher.pushEnrichments(sourceId,
                                    new EnrichBatch(connectorId, sourceUriStr, cycleId, List.of()))
                            .subscribe(
                                    null,
                                    e -> log.debug("Heartbeat /enrich failed for {}: {}", sourceId, e.toString())),
                    connectorOrganizationConfig.getHeartbeatInterval());

            // Declared outside the try so it is only read after enrich() returned normally. An
            // exception skips the cache update and the tail push.
            byte[] enriched;
            try {
                enriched = strategy.enrich(
                        raw,
                        prev.mergedBytes(),
                        connectorOrganizationConfig.getEnrichBatchSize(),
                        // Fire-and-forget: each batch is pushed without awaiting its
                        // ack; errors are logged by the subscribe handler.
                        rows -> publisher.pushEnrichments(sourceId,
                                        new EnrichBatch(connectorId, sourceUriStr, cycleId, rows))
                                .subscribe(
                                        null,
                                        e -> log.debug("Incremental /enrich failed for {}: {}",
                                                sourceId, e.toString()))
                );
            } finally {
                // Always stop the heartbeat - even on exception - so we don't
                // leak a fixed-rate task that outlives the cycle.
                heartbeat.cancel(false);
            }
            // Only update the cache on a successful cycle. If enrich() throws,
            // the prior cache stays intact.
            cache.update(cacheKey, enriched);

            var wire = ReposCsvPublisher.extractWireRows(enriched);
            // Blocks, so any failure here reaches the catch below. The cache was already updated
            // on the line above, so a failed tail push leaves the new bytes cached without a
            // /cycle-complete for this cycleId.
            publisher.pushCycleTail(connectorId, sourceUriStr, sourceId, cycleId, wire).block();
        } catch (Exception e) {
            // Skipping the cycle-complete push is the intended soft-failure shape;
            // the counter lets operators alert on repeated failures.
            Counter.builder("moderne.connector.organization.cycle.failures")
                    .description("Count of enrichment cycles that failed before /cycle-complete was sent")
                    .tag("source", ReposCsvRoutes.sourceTag(sourceUri.toString()))
                    .tag("exception", e.getClass().getSimpleName())
                    .register(Metrics.globalRegistry)
                    .increment();
            // The trailing exception argument makes SLF4J log the stack trace as well as the
            // message.
            log.warn("Enrichment cycle failed for {}: {} - skipping cycle-complete; next cycle will reconcile",
                    sourceUri, e.getMessage(), e);
        }
    }

    /**
     * Return the subset of {@link #pollRepos} that this source's per-source poll:
     * block references, selected by catalog-entry URI. Without a non-empty block
     * the slice is empty.
     */
    private Map<URI, ArtifactRepository> sliceFor(OrganizationSources.@Nullable Poll perSourcePoll) {
        if (perSourcePoll == null || perSourcePoll.isEmpty()) {
            return Map.of();
        }
        var slice = new HashMap<URI, ArtifactRepository>();
        for (var a : perSourcePoll.getArtifactory()) {
            var repo = pollRepos.get(a.getUri());
            if (repo != null) {
                slice.put(a.getUri(), repo);
            }
        }
        for (var m : perSourcePoll.getMaven()) {
            var repo = pollRepos.get(m.getUri());
            if (repo != null) {
                slice.put(m.getUri(), repo);
            }
        }
        return slice;
    }

    /**
     * Listener fired once the gateway connection is established. Schedules
     * {@link #bootstrapAndRepublish()} on {@link #taskScheduler} so the work
     * runs off the event-publishing thread.
     */
    @EventListener
    public void onGatewayConnected(GatewayRequesterHolder.GatewayConnectedEvent event) {
        // Every connect event schedules a run. On reconnects, bootstrapAndRepublish returns at
        // once because the latch is already set.
        taskScheduler.schedule(this::bootstrapAndRepublish, Instant.now());
    }

    /**
     * One-shot on first gateway connect (per process lifetime): seed the
     * in-memory cache from the gateway's current state, then republish the
     * cached state to the gateway. The latch is opened even if either step
     * throws, so live cycles proceed regardless.
     */
    void bootstrapAndRepublish() {
        // Later connects are no-ops, so the baseline is seeded at most once per process lifetime.
        if (bootstrapDone.get()) {
            return;
        }
        try {
            seedBaselineFromGateway();
            republishCachedState();
        } finally {
            // Set in finally so a failed seed or republish never blocks runOne forever. Live
            // cycles then start from whatever the cache holds, possibly nothing.
            bootstrapDone.set(true);
        }
    }

    /**
     * Fetch the gateway baseline once and partition it by the sources this
     * connector owns, seeding the cache with the result. If there is no
     * baseline or nothing matches, the cache stays empty and the first cycle
     * enriches from scratch.
     */
    private void seedBaselineFromGateway() {
        try {
            // Blocks the scheduler thread until the gateway answers. A null result means the Mono
            // completed empty, which is handled the same as an empty baseline.
            var maybe = baselineFetcher.fetchBaseline().block();
            if (maybe == null || maybe.isEmpty()) {
                log.info("No gateway baseline available - first cycle will enrich from scratch");
                return;
            }
            var sliced = baselineFetcher.partitionByOwnedSources(maybe.get());
            // Rows belonging to sources this connector does not own are dropped, so a non-empty
            // baseline can still seed nothing.
            if (sliced.isEmpty()) {
                log.info("Gateway baseline contained {} bytes but matched no owned sources",
                        maybe.get().length);
                return;
            }
            cache.seedBaseline(sliced);
        } catch (Exception e) {
            // Seeding is best-effort - on failure the cache stays empty and the
            // first cycle enriches from scratch. The republish step still runs.
            log.warn("Baseline-from-gateway bootstrap failed: {}", e.toString());
        }
    }

    /**
     * If the cache has any content, fire one {@code republishSource} per
     * non-pass-through source that has cached bytes. Best-effort: a failing
     * push chain is only logged.
     */
    void republishCachedState() {
        // Keys are the same cacheKeys runOne passes to cache.update: the URI string, or the
        // synthetic file URI.
        Map<String, byte[]> snapshot = cache.snapshotPerSource();
        if (snapshot.isEmpty()) {
            log.debug("Skip republish - no cached source bytes yet");
            return;
        }
        OrganizationSources sources = organizationProperties.getSources();
        int count = 0;
        for (var source : sources.getHttp()) {
            if (source.isPassThrough()) continue;
            if (republishOne(source.getUri().toString(), source.getUri(), snapshot)) count++;
        }
        for (var source : sources.getS3()) {
            if (source.isPassThrough()) continue;
            if (republishOne(source.getUri().toString(), source.getUri(), snapshot)) count++;
        }
        // GCS pass-through sources never get past start(), so this skip only matters if that check
        // changes.
        for (var source : sources.getGcs()) {
            if (source.isPassThrough()) continue;
            if (republishOne(source.getUri().toString(), source.getUri(), snapshot)) count++;
        }
        for (var source : sources.getFile()) {
            if (source.isPassThrough()) continue;
            var cacheKey = ReposCsvRoutes.fileSourceUri(source.getPath());
            if (republishOne(cacheKey, URI.create(cacheKey), snapshot)) count++;
        }
        if (count > 0) {
            log.info("Republished cached state for {} source(s) on gateway connect", count);
        }
    }

    private boolean republishOne(String cacheKey, URI sourceUri,
                                 Map<String, byte[]> snapshot) {
        var enriched = snapshot.get(cacheKey);
        // An empty byte array counts as nothing cached, so no republish and no cycleId are used
        // for it.
        if (enriched == null || enriched.length == 0) {
            return false;
        }
        String sourceUriStr = sourceUri.toString();
        String sourceId = ReposCsvRoutes.sourceIdFor(sourceUriStr);
        long cycleId = cycleIds.computeIfAbsent(sourceId, k -> new AtomicLong()).incrementAndGet();
        // Subscribed without waiting, so the latch in bootstrapAndRepublish can open while this
        // push is still running. A live cycle of the same source may overlap it, told apart only
        // by its higher cycleId.
        publisher.republishSource(connectorId, sourceUriStr, sourceId, cycleId, enriched)
                .subscribe(
                        null,
                        e -> log.warn("Republish: push chain failed for {}", sourceUri, e));
        return true;
    }

    private static @Nullable String symmetricKey(ConnectorConfig config) {
        ConnectorOnlyConfig.CryptoConfig crypto = config.getConnector().getCrypto();
        if (crypto == null) return null;
        var k = crypto.getSymmetricKey();
        // A blank key is treated as absent, so haveSymmetricKey is false for both a missing and a
        // whitespace-only key.
        return (k == null || k.isBlank()) ? null : k;
    }
}
