package io.moderne.connector.maven;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.KeyScanCursor;
import io.lettuce.core.KeyValue;
import io.lettuce.core.RedisClient;
import io.lettuce.core.RedisURI;
import io.lettuce.core.ScanArgs;
import io.lettuce.core.ScanCursor;
import io.lettuce.core.SetArgs;
import io.lettuce.core.SocketOptions;
import io.lettuce.core.TimeoutOptions;
import io.lettuce.core.api.StatefulRedisConnection;
import io.lettuce.core.api.reactive.RedisReactiveCommands;
import io.lettuce.core.api.sync.RedisCommands;
import io.lettuce.core.codec.ByteArrayCodec;
import io.lettuce.core.codec.RedisCodec;
import io.lettuce.core.codec.StringCodec;
import io.moderne.connector.config.artifact.PomCacheConfiguration;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Redis-backed cache for POM/metadata artifacts, shared by every connector pointing at the same
 * Redis. Keys are the request URI under {@link #KEY_PREFIX}.
 *
 * <p>An artifact entry holds a one-byte tag followed by the body: {@code 1} and the body bytes for
 * a found artifact (kept for the POM or metadata TTL), a lone {@code 0} for a 404 (kept for
 * {@link MavenCache#NOT_FOUND_TTL}). Cacheable client errors are kept under their own keys for
 * {@link MavenCache#CLIENT_ERROR_CACHE_DURATION}. Concurrent loads of one key are coalesced within
 * this process only.
 *
 * <p>Redis being unavailable after start-up does not fail requests: a failed read is treated as a
 * miss and a failed write is logged.
 */
@Slf4j
public class RedisMavenCache implements MavenCache, AutoCloseable {

    static final String KEY_PREFIX = "moderne:connector:maven-cache:";
    private static final String ARTIFACT_PREFIX = KEY_PREFIX + "artifact:";
    private static final String CLIENT_ERROR_PREFIX = KEY_PREFIX + "client-error:";

    private static final byte NOT_FOUND_TAG = 0;
    private static final byte BODY_TAG = 1;

    /** Connect and command timeout when none is configured. */
    static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(3);

    private final Duration pomTtl;
    private final Duration metadataTtl;
    private final RedisClient client;
    private final StatefulRedisConnection<String, byte[]> connection;
    private final RedisReactiveCommands<String, byte[]> commands;

    /** Loads running in this process, by URI; joined by concurrent callers of the same URI. */
    private final ConcurrentHashMap<String, CompletableFuture<Optional<byte[]>>> inFlight = new ConcurrentHashMap<>();

    /**
     * Connects eagerly, so an unreachable or misconfigured Redis fails here.
     */
    public RedisMavenCache(PomCacheConfiguration.Redis redis, Duration pomTtl, Duration metadataTtl) {
        this.pomTtl = pomTtl;
        this.metadataTtl = metadataTtl;

        Duration timeout = redis.getTimeout() != null ? redis.getTimeout() : DEFAULT_TIMEOUT;
        RedisURI.Builder uri = RedisURI.Builder.redis(redis.getHost(), redis.getPort())
                .withDatabase(redis.getDatabase())
                .withSsl(redis.isSsl())
                .withTimeout(timeout);
        if (redis.getPassword() != null) {
            if (redis.getUsername() != null) {
                uri.withAuthentication(redis.getUsername(), redis.getPassword());
            } else {
                uri.withPassword((CharSequence) redis.getPassword());
            }
        }

        this.client = RedisClient.create();
        client.setOptions(ClientOptions.builder()
                .socketOptions(SocketOptions.builder().connectTimeout(timeout).build())
                .timeoutOptions(TimeoutOptions.enabled(timeout))
                // While disconnected, commands fail at once instead of queueing until the
                // timeout; lookups then fall through to the upstream.
                .disconnectedBehavior(ClientOptions.DisconnectedBehavior.REJECT_COMMANDS)
                .build());
        try {
            this.connection = client.connect(RedisCodec.of(StringCodec.UTF8, ByteArrayCodec.INSTANCE), uri.build());
        } catch (RuntimeException e) {
            client.shutdown();
            throw e;
        }
        this.commands = connection.reactive();
        log.info("Maven POM cache uses Redis at {}:{} (database {})", redis.getHost(), redis.getPort(),
                redis.getDatabase());
    }

    @Override
    public Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        String artifactKey = ARTIFACT_PREFIX + uri;
        String errorKey = CLIENT_ERROR_PREFIX + uri;
        return commands.mget(errorKey, artifactKey)
                .collectList()
                .onErrorResume(e -> {
                    log.warn("Redis lookup failed for {}; loading from upstream", uri, e);
                    return Mono.just(List.of());
                })
                .flatMap(values -> {
                    // A remembered client error short-circuits before the artifact entry.
                    byte[] error = value(values, 0);
                    if (error != null) {
                        return Mono.error(new HttpStatusException(
                                Integer.parseInt(new String(error, StandardCharsets.US_ASCII))));
                    }
                    byte[] artifact = value(values, 1);
                    if (artifact != null && artifact.length > 0) {
                        return Mono.just(new CacheResult(decode(artifact), "hit"));
                    }
                    return load(uri, loader);
                });
    }

    /**
     * The first caller of a URI runs the loader, detached from its own subscription so that a
     * cancelled caller does not fail the callers that joined it; later callers join until the
     * result is stored.
     */
    private Mono<CacheResult> load(String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        CompletableFuture<Optional<byte[]>> load = new CompletableFuture<>();
        CompletableFuture<Optional<byte[]>> running = inFlight.putIfAbsent(uri, load);
        if (running != null) {
            return Mono.fromFuture(running, true).map(value -> new CacheResult(value, "coalesced"));
        }
        // The entry is dropped only after the outcome is written, so a caller arriving later
        // finds it in Redis.
        load.whenComplete((value, error) -> inFlight.remove(uri, load));
        Mono.defer(() -> loader.apply(uri))
                .flatMap(value -> store(uri, value).thenReturn(value))
                .onErrorResume(error -> rememberClientError(uri, error).then(Mono.error(error)))
                .subscribe(load::complete, load::completeExceptionally, () -> load.complete(null));
        return Mono.fromFuture(load, true).map(value -> new CacheResult(value, "miss"));
    }

    private Mono<Void> store(String uri, Optional<byte[]> value) {
        Duration ttl = value.isEmpty() ? NOT_FOUND_TTL : MavenCache.isMetadata(uri) ? metadataTtl : pomTtl;
        return write(ARTIFACT_PREFIX + uri, encode(value), ttl);
    }

    private Mono<Void> rememberClientError(String uri, Throwable error) {
        if (error instanceof HttpStatusException hse && hse.isCacheableClientError()) {
            return write(CLIENT_ERROR_PREFIX + uri,
                    Integer.toString(hse.getStatusCode()).getBytes(StandardCharsets.US_ASCII),
                    CLIENT_ERROR_CACHE_DURATION);
        }
        return Mono.empty();
    }

    private Mono<Void> write(String key, byte[] value, Duration ttl) {
        // A TTL under a millisecond means the entry would expire at once, so it is not written.
        if (ttl.toMillis() <= 0) {
            return Mono.empty();
        }
        return commands.set(key, value, SetArgs.Builder.px(ttl))
                .onErrorResume(e -> {
                    log.warn("Redis write failed for {}", key, e);
                    return Mono.empty();
                })
                .then();
    }

    private static byte @Nullable [] value(List<KeyValue<String, byte[]>> values, int index) {
        return index < values.size() ? values.get(index).getValueOrElse(null) : null;
    }

    private static byte[] encode(Optional<byte[]> value) {
        if (value.isEmpty()) {
            return new byte[]{NOT_FOUND_TAG};
        }
        byte[] body = value.get();
        byte[] encoded = new byte[body.length + 1];
        encoded[0] = BODY_TAG;
        System.arraycopy(body, 0, encoded, 1, body.length);
        return encoded;
    }

    private static Optional<byte[]> decode(byte[] encoded) {
        return encoded[0] == NOT_FOUND_TAG ? Optional.empty() : Optional.of(Arrays.copyOfRange(encoded, 1, encoded.length));
    }

    /**
     * Deletes every key under {@link #KEY_PREFIX}, remembered client errors included. Blocks until
     * done.
     */
    @Override
    public void flush() {
        RedisCommands<String, byte[]> sync = connection.sync();
        ScanArgs match = ScanArgs.Builder.matches(KEY_PREFIX + "*").limit(500);
        long deleted = 0;
        KeyScanCursor<String> cursor = sync.scan(match);
        while (true) {
            if (!cursor.getKeys().isEmpty()) {
                deleted += sync.del(cursor.getKeys().toArray(new String[0]));
            }
            if (cursor.isFinished()) {
                break;
            }
            cursor = sync.scan(ScanCursor.of(cursor.getCursor()), match);
        }
        log.info("Flushed {} Maven cache entries from Redis", deleted);
    }

    @Override
    public void close() {
        connection.close();
        client.shutdown();
    }
}
