package io.moderne.connector.organization;

import io.moderne.connector.util.Sha256;
import io.moderne.organizations.Organization;
import io.moderne.organizations.OrganizationReader;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Thread-safe cache holding the latest raw CSV blob per source, together with
 * the merged result of all sources:
 *
 * <ul>
 *   <li>{@link Snapshot#mergedBytes()} — the merged CSV bytes of all sources.</li>
 *   <li>{@link Snapshot#contentHash()} — the SHA-256 of {@link Snapshot#mergedBytes()}.</li>
 * </ul>
 *
 * <p>{@link #update} compares the new bytes against the per-source slice it
 * last held and skips the remerge when they are unchanged.
 */
@Slf4j
@Component
public class ReposCsvCache {

    private volatile byte @Nullable [] mergedBytes;
    private volatile @Nullable String contentHash;
    private volatile @Nullable Instant lastUpdated;

    /**
     * Per-source latest CSV bytes, keyed by the source's cache key. Guarded
     * by {@code this} (see {@link #update}).
     */
    private final Map<String, byte[]> perSource = new HashMap<>();

    /**
     * Push the latest enriched CSV for a given source and return the current
     * {@link Snapshot}. Unchanged bytes for a source skip the remerge.
     */
    public synchronized Snapshot update(String cacheKey, byte[] enrichedCsv) {
        byte[] existing = perSource.get(cacheKey);
        if (existing != null && Arrays.equals(existing, enrichedCsv)) {
            return new Snapshot(mergedBytes, contentHash, lastUpdated);
        }
        perSource.put(cacheKey, enrichedCsv);

        byte[] merged = mergeSources();
        String hash = Sha256.hex(merged);
        if (!hash.equals(contentHash)) {
            mergedBytes = merged;
            contentHash = hash;
            lastUpdated = Instant.now();
            log.info("ReposCsvCache updated: source={} merged-bytes={} hash={}",
                    cacheKey, merged.length, hash);
        }
        return new Snapshot(merged, hash, lastUpdated);
    }

    /**
     * Seed the cache with baseline bytes, keyed by each source's cache key.
     * Does nothing when the input is empty or when any source is already held
     * in the cache. Empty entries are skipped.
     */
    public synchronized void seedBaseline(Map<String, byte[]> bytesByCacheKey) {
        if (bytesByCacheKey.isEmpty()) {
            return;
        }
        if (!perSource.isEmpty()) {
            // Live bytes are already present; don't overwrite them with baseline content.
            log.info("Skipping baseline seed - {} live source(s) already in cache",
                    perSource.size());
            return;
        }
        for (Map.Entry<String, byte[]> e : bytesByCacheKey.entrySet()) {
            if (e.getValue() == null || e.getValue().length == 0) {
                continue;
            }
            perSource.put(e.getKey(), e.getValue());
        }
        byte[] merged = mergeSources();
        if (merged.length == 0) {
            return;
        }
        mergedBytes = merged;
        contentHash = Sha256.hex(merged);
        lastUpdated = Instant.now();
        log.info("ReposCsvCache seeded from gateway baseline: sources={} merged-bytes={} hash={}",
                perSource.size(), merged.length, contentHash);
    }

    public synchronized Snapshot snapshot() {
        return new Snapshot(mergedBytes, contentHash, lastUpdated);
    }

    /**
     * Copy of the per-source enriched CSV bytes currently held by the
     * cache, keyed by source cache key. Empty until the first write.
     */
    public synchronized Map<String, byte[]> snapshotPerSource() {
        return new HashMap<>(perSource);
    }

    /**
     * Combine all per-source CSV bytes into one logical blob via
     * {@link OrganizationReader} + {@link Organization#merge}, then serialize back to
     * CSV with {@link EnrichmentMaterializationCodec#writer()}. Empty-input sources
     * are skipped. When only one source is held, its bytes are returned unchanged
     * (no round-trip).
     */
    private byte[] mergeSources() {
        if (perSource.isEmpty()) {
            return new byte[0];
        }
        if (perSource.size() == 1) {
            return perSource.values().iterator().next();
        }
        OrganizationReader<EnrichmentMaterialization> reader = EnrichmentMaterializationCodec.reader();
        Organization<EnrichmentMaterialization> root = null;
        for (byte[] csv : perSource.values()) {
            if (csv == null || csv.length == 0) {
                continue;
            }
            Organization<EnrichmentMaterialization> parsed = reader.fromCsv(new String(csv, StandardCharsets.UTF_8));
            root = root == null ? parsed : root.merge(parsed);
        }
        if (root == null) {
            return new byte[0];
        }
        return EnrichmentMaterializationCodec.writer()
                .toCsv(root)
                .getBytes(StandardCharsets.UTF_8);
    }

    public record Snapshot(byte @Nullable [] mergedBytes, @Nullable String contentHash, @Nullable Instant lastUpdated) {

        public boolean isEmpty() {
            return mergedBytes == null || mergedBytes.length == 0;
        }
    }
}
