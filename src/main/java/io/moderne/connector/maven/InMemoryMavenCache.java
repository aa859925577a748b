package io.moderne.connector.maven;

import com.github.benmanes.caffeine.cache.AsyncCache;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.Ticker;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.binder.cache.CaffeineCacheMetrics;

import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * In-process Caffeine-backed cache for POM/metadata artifacts. The cache key
 * is the request URI; the value is the response body bytes.
 *
 * <p>Per-entry TTL is assigned by {@link Expiry} based on the file type
 * encoded in the cache key. Negative (404) entries are cached for
 * {@link MavenCache#NOT_FOUND_TTL}.
 *
 * <p>Cacheable client errors are tracked in a secondary Caffeine cache with
 * a fixed TTL of {@link MavenCache#CLIENT_ERROR_CACHE_DURATION}, without
 * populating the primary cache.
 */
public class InMemoryMavenCache implements MavenCache {

    /**
     * Optional.empty() is the stored 404. The async cache shares one in-flight future among
     * concurrent callers for a key.
     */
    private final AsyncCache<String, Optional<byte[]>> cache;
    private final Cache<String, HttpStatusException> clientErrors;

    /**
     * Upper bound on the primary cache's total weight: 256 MiB. The weigher
     * counts the URI length plus the body bytes of each entry.
     */
    static final long MAX_CACHE_WEIGHT = 256L * 1024 * 1024;

    public InMemoryMavenCache(Duration pomTtl, Duration metadataTtl) {
        this(pomTtl, metadataTtl, Ticker.systemTicker());
    }

    /**
     * Package-private constructor variant that accepts a custom {@link Ticker}.
     */
    InMemoryMavenCache(Duration pomTtl, Duration metadataTtl, Ticker ticker) {
        // Weight is URI chars plus body bytes. For example, a 40-char URI with a 10,000-byte body
        // weighs 10,040.
        this.cache = Caffeine.newBuilder()
                .ticker(ticker)
                .maximumWeight(MAX_CACHE_WEIGHT)
                .weigher((String uri, Optional<byte[]> value) ->
                        uri.length() + value.map(b -> b.length).orElse(0))
                .expireAfter(new Expiry<String, Optional<byte[]>>() {
                    // TTL is fixed at creation: 404s get NOT_FOUND_TTL, metadata gets metadataTtl,
                    // everything else gets pomTtl.
                    @Override
                    public long expireAfterCreate(String uri, Optional<byte[]> value, long currentTime) {
                        if (value.isEmpty()) {
                            return NOT_FOUND_TTL.toNanos();
                        }
                        return MavenCache.isMetadata(uri) ? metadataTtl.toNanos() : pomTtl.toNanos();
                    }

                    @Override
                    public long expireAfterUpdate(String uri, Optional<byte[]> value, long currentTime,
                                                  long currentDuration) {
                        // Returning the remaining duration means updates and reads never extend an
                        // entry's life.
                        return currentDuration;
                    }

                    @Override
                    public long expireAfterRead(String uri, Optional<byte[]> value, long currentTime,
                                                long currentDuration) {
                        return currentDuration;
                    }
                })
                .recordStats()
                .buildAsync();

        // Client errors live only here, for a fixed write TTL, so they never occupy primary-cache
        // weight.
        this.clientErrors = Caffeine.newBuilder()
                .ticker(ticker)
                .expireAfterWrite(CLIENT_ERROR_CACHE_DURATION)
                .recordStats()
                .build();

        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, cache.synchronous(),
                "Connector Maven cache - " + InMemoryMavenCache.class.getSimpleName());
        CaffeineCacheMetrics.monitor(Metrics.globalRegistry, clientErrors,
                "Connector Maven cache - " + InMemoryMavenCache.class.getSimpleName() + " client errors");
    }

    @Override
    public Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        // A remembered client error short-circuits before the primary cache is consulted.
        HttpStatusException cachedError = clientErrors.getIfPresent(uri);
        if (cachedError != null) {
            return Mono.error(cachedError);
        }
        // Detect outcome via invocation of the loader: "loader fired" means
        // "this was a miss". When the loader didn't fire we distinguish a true
        // "hit" (key was already present) from a "coalesced" lookup (joined an
        // in-flight load).
        CompletableFuture<Optional<byte[]>> existing = cache.getIfPresent(uri);
        // This snapshot is taken before get. If a load finishes in between, the call is reported
        // as "coalesced" although no load was joined.
        boolean alreadyCached = existing != null && existing.isDone() && !existing.isCompletedExceptionally();
        AtomicBoolean loaderInvoked = new AtomicBoolean(false);
        // Caffeine runs the mapping function only for the caller that creates the entry; joiners
        // never set loaderInvoked.
        return Mono.fromFuture(cache.get(uri, (key, executor) -> {
            loaderInvoked.set(true);
            return loader.apply(key).toFuture();
        }))
                .map(value -> {
                    String outcome;
                    if (loaderInvoked.get()) {
                        outcome = "miss";
                    } else if (alreadyCached) {
                        outcome = "hit";
                    } else {
                        outcome = "coalesced";
                    }
                    return new CacheResult(value, outcome);
                })
                .doOnError(error -> {
                    // Drops the failed future so the next call reloads instead of reusing the
                    // error.
                    cache.synchronous().invalidate(uri);
                    // Only cacheable client errors are remembered; other failures are retried on
                    // the next call.
                    if (error instanceof HttpStatusException hse && hse.isCacheableClientError()) {
                        clientErrors.put(uri, hse);
                    }
                });
    }

    @Override
    public void flush() {
        cache.synchronous().invalidateAll();
        clientErrors.invalidateAll();
    }
}
