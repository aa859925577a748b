package io.moderne.connector.organization;

import io.moderne.connector.GatewayRequesterHolder;
import io.moderne.connector.config.OrganizationProperties;
import io.moderne.connector.config.OrganizationSources;
import io.moderne.connector.organization.wire.RepoKey;
import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositorySpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.messaging.rsocket.RSocketRequester;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

/**
 * Fetches the merged {@code repos.csv} baseline from the gateway and partitions it into
 * per-source CSV byte arrays keyed by the source URI string (or {@code file:<path>} for file
 * sources). Pass-through sources are skipped.
 */
@Slf4j
@Component
public class ReposCsvBaselineFetcher {

    private final GatewayRequesterHolder gatewayRequester;
    private final ReposCsvFetcher reposCsvFetcher;
    private final OrganizationProperties organizationProperties;

    public ReposCsvBaselineFetcher(GatewayRequesterHolder gatewayRequester,
                                   ReposCsvFetcher reposCsvFetcher,
                                   OrganizationProperties organizationProperties) {
        this.gatewayRequester = gatewayRequester;
        this.reposCsvFetcher = reposCsvFetcher;
        this.organizationProperties = organizationProperties;
    }

    /**
     * The gateway's baseline bytes, or {@code Optional.empty()} when there's no usable baseline:
     * no RSocket channel, empty or no response, or a failed request.
     */
    public Mono<Optional<byte[]>> fetchBaseline() {
        RSocketRequester requester = gatewayRequester.get();
        if (requester == null) {
            log.debug("RSocket channel not connected - skipping baseline fetch");
            return Mono.just(Optional.empty());
        }
        // A zero-length payload, an error and an empty response all collapse to Optional.empty(),
        // so callers never see a failure signal from this method.
        return requester.route("/organization/repos-csv/bootstrap")
                .retrieveMono(byte[].class)
                .map(bytes -> bytes.length == 0 ? Optional.<byte[]>empty() : Optional.of(bytes))
                .onErrorResume(e -> {
                    log.warn("Baseline fetch from gateway failed: {}", e.toString());
                    return Mono.just(Optional.empty());
                })
                .defaultIfEmpty(Optional.empty());
    }

    /**
     * Splits {@code mergedCsv} into one byte array per owned (non-pass-through) HTTP / S3 / GCS /
     * File source: each source's raw CSV is fetched, its repo keys collected, and only the rows of
     * {@code mergedCsv} with those keys are kept. Sources with no matching rows get no entry.
     */
    public Map<String, byte[]> partitionByOwnedSources(byte[] mergedCsv) {
        // Null or empty merged bytes yield no slices, and no source is fetched.
        if (mergedCsv == null || mergedCsv.length == 0) {
            return Map.of();
        }
        OrganizationSources sources = organizationProperties.getSources();
        // Entries are keyed by a string, so a later source with the same key replaces an earlier
        // source's slice.
        Map<String, byte[]> result = new HashMap<>();
        for (OrganizationSources.HttpSource s : sources.getHttp()) {
            if (s.isPassThrough()) continue;
            // Each source's raw CSV is fetched synchronously, one source after another. A slow
            // source delays all the ones after it.
            sliceForSource(mergedCsv, s.getUri().toString(),
                            () -> reposCsvFetcher.fetch(s))
                    .ifPresent(bytes -> result.put(s.getUri().toString(), bytes));
        }
        for (OrganizationSources.S3Source s : sources.getS3()) {
            if (s.isPassThrough()) continue;
            sliceForSource(mergedCsv, s.getUri().toString(),
                            () -> reposCsvFetcher.fetch(s))
                    .ifPresent(bytes -> result.put(s.getUri().toString(), bytes));
        }
        for (OrganizationSources.GcsSource s : sources.getGcs()) {
            if (s.isPassThrough()) continue;
            sliceForSource(mergedCsv, s.getUri().toString(),
                            () -> reposCsvFetcher.fetch(s))
                    .ifPresent(bytes -> result.put(s.getUri().toString(), bytes));
        }
        for (OrganizationSources.FileSource s : sources.getFile()) {
            if (s.isPassThrough()) continue;
            // FileSource has no URI; synthesise a "file:<path>" key, so two file sources with
            // the same path share one entry.
            String cacheKey = "file:" + s.getPath();
            sliceForSource(mergedCsv, cacheKey,
                            () -> reposCsvFetcher.fetch(s))
                    .ifPresent(bytes -> result.put(cacheKey, bytes));
        }
        return result;
    }

    /**
     * Extracts one source's slice. Empty when the source owns no keys, none of its keys are in
     * {@code mergedCsv}, or fetching / parsing fails.
     */
    private Optional<byte[]> sliceForSource(byte[] mergedCsv,
                                            String cacheKey,
                                            Fetch<byte[]> rawFetch) {
        // Any fetch or parse error skips only this source. The other sources are still sliced.
        try {
            byte[] rawCsv = rawFetch.get();
            Set<RepoKey> ownedKeys = collectKeys(rawCsv);
            if (ownedKeys.isEmpty()) {
                return Optional.empty();
            }
            byte[] slice = sliceTo(mergedCsv, ownedKeys);
            if (slice.length == 0) {
                return Optional.empty();
            }
            log.info("Baseline slice for {}: ownedKeys={} bytes={}",
                    cacheKey, ownedKeys.size(), slice.length);
            return Optional.of(slice);
        } catch (Exception e) {
            log.warn("Skipping baseline slice for {}: {}", cacheKey, e.toString());
            return Optional.empty();
        }
    }

    /**
     * Collects the distinct repo keys of every repository in {@code csv}, parsed with
     * {@link EnrichmentCsv#parse}.
     */
    private static Set<RepoKey> collectKeys(byte[] csv) {
        // A set, so repos repeated across organizations count once in ownedKeys.
        Set<RepoKey> keys = new HashSet<>();
        EnrichmentCsv.ParsedCsv parsed = EnrichmentCsv.parse(csv);
        parsed.tree().forEachOrganization(org -> {
            for (RepositorySpec<EnrichmentMaterialization> r : org.getRepositories()) {
                keys.add(EnrichmentCsv.keyOf(r));
            }
        });
        return keys;
    }

    /**
     * Walks the full tree, removes every {@link RepositorySpec} whose {@code RepoKey} isn't in
     * {@code ownedKeys}, then serialises. Returns an empty array when no repository is retained.
     */
    private static byte[] sliceTo(byte[] mergedCsv, Set<RepoKey> ownedKeys) {
        // The merged CSV is re-parsed for every source because the tree is pruned in place.
        // Reusing one tree would lose rows that other sources own.
        EnrichmentCsv.ParsedCsv parsed = EnrichmentCsv.parse(mergedCsv);
        Organization<EnrichmentMaterialization> tree = parsed.tree();
        // A one-element array, because the lambda cannot change a local int.
        int[] retained = {0};
        tree.forEachOrganization(org -> {
            List<RepositorySpec<EnrichmentMaterialization>> toDrop = new ArrayList<>();
            for (RepositorySpec<EnrichmentMaterialization> r : org.getRepositories()) {
                if (!ownedKeys.contains(EnrichmentCsv.keyOf(r))) {
                    toDrop.add(r);
                } else {
                    retained[0]++;
                }
            }
            // Removal happens after the loop so the list is not changed while it is being
            // iterated.
            org.getRepositories().removeAll(toDrop);
        });
        // An empty array tells sliceForSource that this source gets no entry.
        if (retained[0] == 0) {
            return new byte[0];
        }
        return EnrichmentCsv.serialize(tree, parsed.metadata());
    }

    @FunctionalInterface
    private interface Fetch<T> {
        T get();
    }
}
