package io.moderne.connector.maven;

import java.util.Optional;
import java.util.function.Function;

import reactor.core.publisher.Mono;

/**
 * {@link MavenCache} implementation without caching: every lookup invokes the
 * loader and returns its result as a "miss" &mdash; no caching, no coalescing.
 */
public class NoOpMavenCache implements MavenCache {

    @Override
    public Mono<CacheResult> get(String uri, Function<String, Mono<Optional<byte[]>>> loader) {
        // Each call loads independently. Errors pass straight through, and client errors are not
        // remembered.
        return loader.apply(uri)
                .map(value -> new CacheResult(value, "miss"));
    }

    @Override
    public void flush() {
        // no-op
    }
}
