package io.moderne.connector.maven;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * Cache for Maven POM and metadata artifacts. The cache sits in
 * front of {@link MavenController}'s upstream WebClient call, keyed by the
 * request URI.
 *
 * <p>Implementations are expected to:
 * <ul>
 *   <li>Cache full successful artifact bodies.</li>
 *   <li>Cache negative (404) results briefly to suppress repeat upstream probes.</li>
 *   <li>Coalesce concurrent loads for the same key so a burst of N
 *       callers produces one upstream request.</li>
 *   <li>Not cache failed loads as values &mdash; those propagate
 *       back to the caller as errors.</li>
 * </ul>
 *
 * <p>The response body is stored as a {@code byte[]}; the
 * controller wraps the bytes in a {@code DataBuffer} on the response side.
 * The Optional contract makes "the artifact doesn't exist" (404) a
 * cached value distinct from "the request failed" (a propagated exception).
 */
public interface MavenCache {

    /**
     * Outcome of a {@link #get(String, Function)} lookup. {@code value}
     * carries the artifact bytes (or {@link Optional#empty()} for a 404).
     * {@code outcome} is one of {@code "hit"}, {@code "miss"}, or
     * {@code "coalesced"} &mdash; the value the controller tags onto
     * {@code moderne.connector.maven.pom.cache.get}.
     */
    record CacheResult(Optional<byte[]> value, String outcome) {
    }

    /**
     * @return true when the URI points at a Maven metadata file, which uses
     * the metadata TTL rather than the POM TTL
     */
    static boolean isMetadata(String uri) {
        // Matches only a file named exactly maven-metadata.xml after a slash. Checksums such as
        // maven-metadata.xml.sha1 and differently named metadata files fall under the POM TTL if
        // they reach the cache.
        return uri.endsWith("/maven-metadata.xml");
    }

    /** Short TTL applied to negative-cache (404) entries. */
    Duration NOT_FOUND_TTL = Duration.ofSeconds(60);

    /** Duration for which cacheable upstream client errors are remembered. */
    Duration CLIENT_ERROR_CACHE_DURATION = Duration.ofMinutes(10);

    /**
     * Returns the cached artifact bytes for {@code uri}. If no entry is
     * present, {@code loader} is invoked and the resulting bytes are stored.
     *
     * @param uri    the request URI
     * @param loader invoked only on cache miss; the returned Mono must
     *               complete with the upstream body bytes or {@link Optional#empty()}
     *               for a 404 (or an error on failure)
     */
    Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader);

    /** Drop every entry from the cache. */
    void flush();
}
