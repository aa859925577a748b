package io.moderne.connector.organization;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.connector.GatewayRequesterHolder;
import io.moderne.connector.organization.wire.CycleComplete;
import io.moderne.connector.organization.wire.EnrichBatch;
import io.moderne.connector.organization.wire.EnrichRow;
import io.moderne.connector.organization.wire.RawCsvPush;
import io.moderne.connector.organization.wire.RepoKey;
import io.moderne.organizations.Publication;
import io.moderne.organizations.RepositorySpec;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.openrewrite.internal.MetricsHelper;
import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.stereotype.Controller;

import reactor.core.publisher.Mono;

/**
 * Publishes the connector's enriched {@code repos.csv} to the gateway over
 * RSocket.
 *
 * <p>Three payloads, three routes (see {@link io.moderne.connector.organization.wire}):
 * <ol>
 *   <li>{@link #pushRaw} — structural CSV ({@code /raw}), with
 *       {@code publication} and {@code changeset} stripped.
 *   <li>{@link #pushEnrichments} — a batch of per-row enrichment results
 *       ({@code /enrich}).
 *   <li>{@link #pushCycleComplete} — per-cycle close ({@code /cycle-complete}).
 *       Carries the full observed key set.
 * </ol>
 *
 * <p>If the gateway RSocket channel is not connected at the instant a push
 * runs, the push is skipped (debug log) and an empty {@link Mono} is returned.
 */
@Controller
@Slf4j
public class ReposCsvPublisher {

    /**
     * Records the size after publication and changeset are stripped, not the size of the bytes
     * passed in. The value is recorded before the request is sent, so failed pushes are counted
     * too.
     */
    private static final DistributionSummary RAW_BYTES = DistributionSummary
            .builder("moderne.connector.organization.publish.csv.bytes")
            .baseUnit("bytes")
            .description("Size of the raw source CSV pushed to the gateway")
            .register(Metrics.globalRegistry);

    private final GatewayRequesterHolder gatewayRequester;
    /**
     * Holds the System.nanoTime() of the last successful push on any of the three routes. Zero
     * means no push has succeeded yet.
     */
    private final AtomicLong lastSuccessfulPushNanos = new AtomicLong();

    public ReposCsvPublisher(GatewayRequesterHolder gatewayRequester) {
        this.gatewayRequester = gatewayRequester;
        // Reports NaN until the first success. After that it reports elapsed seconds: a push
        // stored 2,500,000,000 ns ago reads 2.5.
        Metrics.globalRegistry.gauge(
                "moderne.connector.organization.publish.csv.last.success.seconds.ago",
                lastSuccessfulPushNanos, ts -> {
                    long stored = ts.get();
                    return stored == 0L ? Double.NaN : (System.nanoTime() - stored) / 1.0e9;
                });
    }

    /**
     * Push the structural CSV, with publication and changeset stripped from
     * every repo row.
     */
    public Mono<Void> pushRaw(String sourceId, RawCsvPush payload) {
        // The requester is read when this method is called, not on subscription. A Mono built
        // while disconnected stays empty even if the channel connects before it is subscribed.
        RSocketRequester r = gatewayRequester.get();
        if (r == null) {
            log.debug("RSocket channel not connected - skipping /raw push for {}", sourceId);
            return Mono.empty();
        }
        // Deferred so that stripping and the timer start happen on subscription. A parse failure
        // then arrives as an error signal instead of a throw. That error comes before the chain
        // below is built, so it is neither logged nor timed.
        return Mono.defer(() -> {
            RawCsvPush structureOnly = new RawCsvPush(
                    payload.connectorId(),
                    payload.sourceUri(),
                    payload.cycleId(),
                    structureOnlyCsv(payload.csvBytes()));
            Timer.Builder timer = Timer.builder("moderne.connector.organization.publish.csv")
                    .description("RSocket repos.csv push to the gateway")
                    .tag("route", "raw");
            RAW_BYTES.record(structureOnly.csvBytes().length);
            Timer.Sample sample = Timer.start();
            return r.route("/organization/repos-csv/source/{sourceId}/raw", sourceId)
                    .data(structureOnly)
                    .retrieveMono(Void.class)
                    .doOnSuccess(v -> {
                        lastSuccessfulPushNanos.set(System.nanoTime());
                        log.info("Pushed raw repos.csv for {}: cycleId={} bytes={}",
                                sourceId, structureOnly.cycleId(), structureOnly.csvBytes().length);
                    })
                    .doOnError(e -> log.warn("Failed to push raw repos.csv for {}", sourceId, e))
                    .doOnEach(signal -> {
                        if (signal.isOnComplete()) {
                            sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry));
                        } else if (signal.isOnError() && signal.getThrowable() != null) {
                            sample.stop(MetricsHelper.errorTags(timer, signal.getThrowable())
                                    .register(Metrics.globalRegistry));
                        }
                    });
        });
    }

    /**
     * Strip {@code publication} and {@code changeset} from every repo row before
     * sending to the gateway's {@code /raw} endpoint.
     */
    static byte[] structureOnlyCsv(byte @Nullable [] csvBytes) {
        // A null input becomes an empty array. An empty input is returned as the same instance,
        // without parsing.
        if (csvBytes == null) {
            return new byte[0];
        }
        if (csvBytes.length == 0) {
            return csvBytes;
        }
        EnrichmentCsv.ParsedCsv parsed = EnrichmentCsv.parse(csvBytes);
        parsed.tree().forEachOrganization(org -> {
            // Iterates a copy because the loop removes from and adds to the live collection. If
            // that collection is a list, moving every row in order keeps their relative order.
            List<RepositorySpec<EnrichmentMaterialization>> originals = new ArrayList<>(org.getRepositories());
            for (RepositorySpec<EnrichmentMaterialization> repo : originals) {
                org.getRepositories().remove(repo);
                // Publication is replaced with an empty one (null URI, no alternates) rather than
                // set to null.
                org.getRepositories().add(repo.withPublication(new Publication(null, List.of()))
                        .withChangeset(null));
            }
        });
        // The parsed metadata is passed back so that it survives re-serialization.
        return EnrichmentCsv.serialize(parsed.tree(), parsed.metadata());
    }

    /**
     * Push a batch of enrichment results to the gateway.
     */
    public Mono<Void> pushEnrichments(String sourceId, EnrichBatch batch) {
        RSocketRequester r = gatewayRequester.get();
        if (r == null) {
            log.debug("RSocket channel not connected - skipping /enrich push for {}", sourceId);
            return Mono.empty();
        }
        // Unlike pushRaw, the sample starts when this method is called, not when the result is
        // subscribed.
        Timer.Builder timer = Timer.builder("moderne.connector.organization.publish.csv")
                .description("RSocket repos.csv push to the gateway")
                .tag("route", "enrich");
        Timer.Sample sample = Timer.start();
        return r.route("/organization/repos-csv/source/{sourceId}/enrich", sourceId)
                .data(batch)
                .retrieveMono(Void.class)
                .doOnSuccess(v -> {
                    lastSuccessfulPushNanos.set(System.nanoTime());
                    log.debug("Pushed {} enrichments for {} (cycleId={})",
                            batch.rows().size(), sourceId, batch.cycleId());
                })
                .doOnError(e -> log.warn("Failed to push enrichments for {}", sourceId, e))
                .doOnEach(signal -> {
                    if (signal.isOnComplete()) {
                        sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry));
                    } else if (signal.isOnError() && signal.getThrowable() != null) {
                        sample.stop(MetricsHelper.errorTags(timer, signal.getThrowable())
                                .register(Metrics.globalRegistry));
                    }
                });
    }

    /**
     * Push the cycle-tail (enrich rows, if any, then cycle-complete) to the
     * gateway without pushing the raw CSV.
     *
     * @param wire       full wire result (observed-repos + enrich rows)
     */
    public Mono<Void> pushCycleTail(String connectorId, String sourceUri, String sourceId,
                                    long cycleId, WireRows wire) {
        // With no enrich rows, /enrich is skipped entirely and cycle-complete is still sent.
        Mono<Void> enrichStep = wire.enrichRows().isEmpty()
                ? Mono.empty()
                : pushEnrichments(sourceId, new EnrichBatch(connectorId, sourceUri, cycleId, wire.enrichRows()));
        // pushCycleComplete is evaluated here as an argument, so its connection check and timer
        // start now. Only its request waits for the enrich step. If enrichment fails, the error
        // propagates and cycle-complete is not sent.
        return enrichStep.then(pushCycleComplete(sourceId,
                new CycleComplete(connectorId, sourceUri, cycleId, wire.observedRepos())));
    }

    /**
     * Re-publish an already-enriched CSV: calls {@link #extractWireRows} on the
     * bytes, then pushes {@code /raw}, the {@code /enrich} rows and
     * {@code /cycle-complete}.
     */
    public Mono<Void> republishSource(String connectorId, String sourceUri, String sourceId,
                                      long cycleId, byte[] enrichedBytes) {
        // Parsed eagerly, so a malformed CSV throws from this method before any push is built.
        // pushRaw parses the same bytes again.
        WireRows wire = extractWireRows(enrichedBytes);
        // A failed /raw push stops the tail. A disconnected channel makes /raw empty, and the
        // tail, built at the same moment, is empty as well.
        return pushRaw(sourceId, new RawCsvPush(connectorId, sourceUri, cycleId, enrichedBytes))
                .then(pushCycleTail(connectorId, sourceUri, sourceId, cycleId, wire));
    }

    /**
     * Parse an enriched CSV and produce its {@link WireRows}: per-row
     * enrichments are read off the in-memory tree built by
     * {@link EnrichmentCsv#parse(byte[])}, and the observed-repos set is the
     * full key set of every row.
     *
     * <p>Rows with neither a publication URL nor an enrichment failure reason
     * are skipped on the enrichment side (there's nothing to push for them)
     * but still contribute to the observed set.
     */
    public static WireRows extractWireRows(byte[] csv) {
        List<EnrichRow> rows = new ArrayList<>();
        // A set, so duplicate keys collapse. The observed count can be smaller than the row count,
        // while enrich rows are not deduplicated.
        Set<RepoKey> observed = new HashSet<>();
        for (EnrichmentCsv.OrgRepo orgRepo : EnrichmentCsv.collectRepos(EnrichmentCsv.parse(csv).tree())) {
            RepositorySpec<EnrichmentMaterialization> repo = orgRepo.spec();
            // Added before the null check, so rows with nothing to push still count as observed.
            observed.add(EnrichmentCsv.keyOf(repo));
            EnrichRow row = toEnrichRow(repo);
            if (row != null) {
                rows.add(row);
            }
        }
        return new WireRows(rows, observed);
    }

    /**
     * Build an {@link EnrichRow} from a materialized repository. Returns
     * {@code null} when there is nothing worth pushing — no publication URL
     * and no failure reason.
     */
    public static @Nullable EnrichRow toEnrichRow(RepositorySpec<EnrichmentMaterialization> repo) {
        Publication pub = repo.getPublication();
        String publishUri = null;
        String alt = null;
        Instant published = null;
        if (pub != null) {
            URI primary = pub.getRemoteUri();
            if (primary != null) {
                publishUri = primary.toString();
            }
            List<URI> alternates = pub.getAlternateRemoteUris();
            if (alternates != null && !alternates.isEmpty()) {
                // Only the first alternate URI is sent; the rest are dropped.
                alt = alternates.get(0).toString();
            }
            published = pub.getPublished();
        }
        EnrichmentMaterialization mat = repo.getMaterialized();
        String reason = mat == null ? null : mat.enrichFailedReason();
        // A published timestamp or changeset on its own does not make a row worth sending.
        if (publishUri == null && alt == null && reason == null) {
            return null;
        }
        return new EnrichRow(
                EnrichmentCsv.keyOf(repo),
                repo.getChangeset(),
                publishUri,
                alt,
                published,
                reason);
    }

    /**
     * Signal cycle close to the gateway, with the set of repos observed this
     * cycle.
     */
    public Mono<Void> pushCycleComplete(String sourceId, CycleComplete payload) {
        RSocketRequester r = gatewayRequester.get();
        if (r == null) {
            log.debug("RSocket channel not connected - skipping /cycle-complete push for {}", sourceId);
            return Mono.empty();
        }
        // The connection check and sample start happen at call time, as in pushEnrichments.
        Timer.Builder timer = Timer.builder("moderne.connector.organization.publish.csv")
                .description("RSocket repos.csv push to the gateway")
                .tag("route", "cycle-complete");
        Timer.Sample sample = Timer.start();
        return r.route("/organization/repos-csv/source/{sourceId}/cycle-complete", sourceId)
                .data(payload)
                .retrieveMono(Void.class)
                .doOnSuccess(v -> {
                    lastSuccessfulPushNanos.set(System.nanoTime());
                    log.info("Pushed cycle-complete for {}: cycleId={} observed={}",
                            sourceId, payload.cycleId(), payload.observedRepos().size());
                })
                .doOnError(e -> log.warn("Failed to push cycle-complete for {}", sourceId, e))
                .doOnEach(signal -> {
                    if (signal.isOnComplete()) {
                        sample.stop(MetricsHelper.successTags(timer).register(Metrics.globalRegistry));
                    } else if (signal.isOnError() && signal.getThrowable() != null) {
                        sample.stop(MetricsHelper.errorTags(timer, signal.getThrowable())
                                .register(Metrics.globalRegistry));
                    }
                });
    }

    /**
     * Wire-side rows derived from a single enriched CSV.
     *
     * @param enrichRows     rows with enrichment results (success or failure)
     * @param observedRepos  full key set of every row
     */
    public record WireRows(List<EnrichRow> enrichRows, Set<RepoKey> observedRepos) {}
}
